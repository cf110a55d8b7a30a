package com.ibm.bml;

/** Adds objects to a target, for <add>. */
public interface Adder
{
   /** Adds each of objs to target; cls is the class the target was looked up by. */
   public void add(Class cls, Object target, Object[] objs);

   /**
    * The parameter list and body of an equivalent Java method,
    * "(Class cls, Object target, Object[] objs) { ... }", for BML-independent output.
    */
   public String getCodeGenString();
}
