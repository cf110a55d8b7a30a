// Stand-in for com.ibm.cs.util.StringUtils, outside code that no registry serves: the string
// helpers that the compiler calls.
package com.ibm.cs.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.lang.model.SourceVersion;

public class StringUtils
{
   public static final String lineSeparator = System.lineSeparator();

   /** The name as Java source writes it: a.B.C for a nested class, T[] for an array. */
   public static String getClassName(Class cls)
   {
      if (cls.isArray())
         return getClassName(cls.getComponentType()) + "[]";
      return cls.getName().replace('$', '.');
   }

   /** java.awt.Button gives button, int[] gives intArray. */
   public static String classNameToVarName(String className)
   {
      String name = className.substring(className.lastIndexOf('.') + 1);
      String suffix = "";

      while (name.endsWith("[]"))
      {
         name = name.substring(0, name.length() - 2);
         suffix += "Array";
      }
      return Character.toLowerCase(name.charAt(0)) + name.substring(1) + suffix;
   }

   /** spec relative to base; a plain file path when base is null. */
   public static URL getURL(URL base, String spec)
   throws MalformedURLException
   {
      if (base == null)
         return new File(spec).getAbsoluteFile().toURI().toURL();
      return new URL(base, spec);
   }

   public static Reader getContentAsReader(URL url)
   throws IOException
   {
      return new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
   }

   public static boolean isValidPackageName(String name)
   {
      return SourceVersion.isName(name);
   }

   public static boolean isValidIdentifierName(String name)
   {
      return SourceVersion.isIdentifier(name)  &&  !SourceVersion.isKeyword(name);
   }

   /** The elements as a, b, c. */
   public static String getCommaListFromVector(Vector v)
   {
      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < v.size(); i++)
         buf.append( (i == 0 ? "" : ", ") + v.elementAt(i));
      return buf.toString();
   }
}
