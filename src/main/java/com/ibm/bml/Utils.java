package com.ibm.bml;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/** The names of the BML markup, and helpers for the DOM and for listener interfaces. */
public class Utils
{
   public static final String ELEM_BEAN = "bean";
   public static final String ELEM_STRING = "string";
   public static final String ELEM_CALL_METHOD = "call-method";
   public static final String ELEM_FIELD = "field";
   public static final String ELEM_PROPERTY = "property";
   public static final String ELEM_SCRIPT = "script";
   public static final String ELEM_CAST = "cast";
   public static final String ELEM_ARGS = "args";
   public static final String ELEM_EVENT_BINDING = "event-binding";
   public static final String ELEM_ADD = "add";

   public static final String ATT_CLASS = "class";
   public static final String ATT_VALUE = "value";
   public static final String ATT_TARGET = "target";
   public static final String ATT_NAME = "name";
   public static final String ATT_FILTER = "filter";
   public static final String ATT_ID = "id";
   public static final String ATT_SOURCE = "source";
   public static final String ATT_INDEX = "index";
   public static final String ATT_LANGUAGE = "language";

   public static final String ATTVAL_THIS = "this";
   public static final String ATTVAL_LANGUAGE_BML = "bml";
   // event set names as the Introspector gives them
   public static final String ATTVAL_PROPERTY_CHANGE = "propertyChange";
   public static final String ATTVAL_VETOABLE_CHANGE = "vetoableChange";

   /**
    * <?bml register CLASS?> has the target bml and data that starts with register.
    */
   public static final String PI_BML = "bml";
   public static final String PI_REGISTER = "register";

   /** The value of the attribute, or null when elem does not have it (the DOM gives ""). */
   public static String getAttribute(Element elem, String name)
   {
      return elem.hasAttribute(name) ? elem.getAttribute(name) : null;
   }

   /** The text and CDATA children of elem joined; "" when there are none. */
   public static String getChildCharacterData(Element elem)
   {
      // Only direct children count, so for <a>x<b>y</b>z</a> the result is "xz".
      StringBuffer buf = new StringBuffer();

      // CDATASection extends Text.
      for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling())
         if (node instanceof Text)
            buf.append(((Text) node).getData());

      return buf.toString();
   }

   /**
    * With a methodName, the parameter types of the one method of listener so named; without,
    * the parameter types that all its methods share. Null when there is no such method, when
    * the name is overloaded, or when the lists differ.
    */
   public static Class[] getCommonArgTypes(Class listener, String methodName)
   {
      // For an interface, getMethods includes the methods of its superinterfaces. The order does
      // not matter, because any mismatch returns null.
      Method[] methods = listener.getMethods();
      Class[] types = null;

      for (int i = 0; i < methods.length; i++)
      {
         // With a name, every other method is skipped.
         if (methodName != null  &&  !methods[i].getName().equals(methodName))
            continue;

         Class[] params = methods[i].getParameterTypes();

         // With a name, a second match returns null even when its parameters are equal. Without a
         // name, take methods (ActionEvent) and (ActionEvent): the result is {ActionEvent}; add a
         // (String) method and the result is null.
         if (types != null  &&  (methodName != null  ||  !Arrays.equals(types, params)))
            return null;
         types = params;
      }
      // Also null when the interface has no methods or no method called methodName.
      return types;
   }
}
