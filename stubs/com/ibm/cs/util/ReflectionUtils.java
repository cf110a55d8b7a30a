// Stand-in for com.ibm.cs.util.ReflectionUtils, outside code that no registry serves: finds the
// public method or constructor that javac would choose for given argument types, through
// commons-lang3.
package com.ibm.cs.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public class ReflectionUtils
{
   /** isStaticRef is part of the callers' signature; access is checked by the caller. */
   public static Method getMethod(Class cls, String name, Class[] argTypes, boolean isStaticRef)
   throws NoSuchMethodException, SecurityException
   {
      Method method = MethodUtils.getMatchingAccessibleMethod(cls, name, argTypes);

      if (method == null)
         throw new NoSuchMethodException(cls.getName() + "." + name);
      return method;
   }

   public static Constructor getConstructor(Class cls, Class[] argTypes)
   throws NoSuchMethodException, SecurityException
   {
      Constructor constructor = ConstructorUtils.getMatchingAccessibleConstructor(cls, argTypes);

      if (constructor == null)
         throw new NoSuchMethodException(cls.getName() + ".<init>");
      return constructor;
   }
}
