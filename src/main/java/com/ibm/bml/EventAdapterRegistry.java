package com.ibm.bml;

/** Gives the event adapter class for a listener interface. */
public interface EventAdapterRegistry
{
   /**
    * A listener that has no adapter is reported with a BMLException.
    */
   public Class lookup(Class listenerClass)
   throws BMLException;
}
