package com.ibm.bml;

import java.util.Hashtable;

/** Adders keyed by the class of the targets they add to. */
public class AdderRegistry
{
   /**
    * Holds one adder per class; registering the same class again replaces the earlier adder.
    */
   private Hashtable reg = new Hashtable();

   public void register(Class cls, Adder adder)
   {
      reg.put(cls, adder);
   }

   /** The adder registered for cls or else for its nearest superclass. */
   public Adder lookup(Class cls)
   throws BMLException
   {
      // Walks superclasses only, so an adder registered for an interface is never found.
      for (Class c = cls; c != null; c = c.getSuperclass())
      {
         Adder adder = (Adder) reg.get(c);

         if (adder != null)
            return adder;
      }
      throw new BMLException(BMLException.REASON_OTHER_ERROR,
                             "no Adder is registered for " + cls.getName());
   }
}
