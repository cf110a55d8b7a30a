/*
 * Maps an ordered pair of classes to the TypeConvertor registered for it; lookup throws a
 * BMLException instead of returning null when the pair is unknown.
 */
package com.ibm.bml;

import java.util.Arrays;
import java.util.Hashtable;

/** TypeConvertors keyed by the pair of classes they convert between; empty by default. */
public class TypeConvertorRegistry
{
   private Hashtable reg = new Hashtable();

   public void register(Class from, Class to, TypeConvertor cvtr)
   {
      // A List key compares by its elements, so the fresh pair built in lookup finds this entry;
      // registering the same pair again replaces its convertor.
      reg.put(Arrays.asList(from, to), cvtr);
   }

   public TypeConvertor lookup(Class from, Class to)
   throws BMLException
   {
      // Only the exact pair matches; unlike AdderRegistry, no superclass is tried.
      TypeConvertor cvtr = (TypeConvertor) reg.get(Arrays.asList(from, to));

      if (cvtr == null)
         throw new BMLException(BMLException.REASON_OTHER_ERROR,
                                "no TypeConvertor is registered from " + from.getName() +
                                " to " + to.getName());
      return cvtr;
   }
}
