package com.ibm.bml;

/** Converts objects from one class to another, where the compiler has no conversion of its own. */
public interface TypeConvertor
{
   /**
    * One convertor may be registered for several pairs; from and to say which conversion is
    * wanted.
    */
   public Object convert(Class from, Class to, Object obj);

   /**
    * The parameter list and body of an equivalent Java method returning Object,
    * "(Class from, Class to, Object obj) { ... }", for BML-independent output.
    */
   public String getCodeGenString();
}
