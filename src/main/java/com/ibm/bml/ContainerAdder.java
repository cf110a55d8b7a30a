package com.ibm.bml;

import java.awt.Component;
import java.awt.Container;

/** The default adder: adds each object to a Container as a Component. */
public class ContainerAdder implements Adder
{
   public void add(Class cls, Object target, Object[] objs)
   {
      // Objects are added in array order, and a non-Component throws ClassCastException after the
      // earlier ones were added.
      for (int i = 0; i < objs.length; i++)
         ((Container) target).add((Component) objs[i]);
   }

   /**
    * This text must do the same as add, because BML-independent output uses it in place of add.
    */
   public String getCodeGenString()
   {
      return "(Class cls, Object target, Object[] objs)\n" +
             "{\n" +
             "for (int i = 0; i < objs.length; i++)\n" +
             "((Container) target).add((Component) objs[i]);\n" +
             "}";
   }
}
