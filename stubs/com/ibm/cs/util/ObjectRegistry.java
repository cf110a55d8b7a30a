// Stand-in for com.ibm.cs.util.ObjectRegistry, outside code that no registry serves: named objects,
// looked up here and then in the parent registry.
package com.ibm.cs.util;

import java.util.Hashtable;

public class ObjectRegistry
{
   private Hashtable reg = new Hashtable();
   private ObjectRegistry parent;

   public ObjectRegistry()
   {
   }

   public ObjectRegistry(ObjectRegistry parent)
   {
      this.parent = parent;
   }

   public void register(String name, Object obj)
   {
      reg.put(name, obj);
   }

   /** Throws IllegalArgumentException when no registry in the chain holds the name. */
   public Object lookup(String name)
   throws IllegalArgumentException
   {
      Object obj = reg.get(name);

      if (obj != null)
         return obj;
      if (parent != null)
         return parent.lookup(name);
      throw new IllegalArgumentException("object '" + name + "' not in registry");
   }
}
