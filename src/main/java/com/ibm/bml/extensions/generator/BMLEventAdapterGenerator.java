/*
 * Builds, with ASM, a class for a listener interface and defines it in a fresh loader. The class
 * holds an EventProcessor stored by setEventProcessor. Each abstract listener method, when a
 * processor is set, passes a filter string and its arguments boxed into an Object array to
 * processEvent, or to processExceptionableEvent when the method declares exceptions, then returns
 * the zero value of its return type. A static counter, guarded by the synchronized method, keeps
 * generated names apart, and any failure while building or defining yields null.
 */
package com.ibm.bml.extensions.generator;

import com.ibm.cs.event.EventAdapter;
import com.ibm.cs.event.EventProcessor;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.*;

/**
 * Generates event adapters: classes implementing a listener interface and EventAdapter that hand
 * each event to the EventProcessor that was set.
 */
public class BMLEventAdapterGenerator
{
   private static final String PROC = Type.getInternalName(EventProcessor.class);

   // Wrapper classes and zero values, indexed by Type.getSort().
   private static final String[] BOX = {null, "Boolean", "Character", "Byte", "Short", "Integer",
                                        "Float", "Long", "Double"};
   /**
    * Sorts 0 to 8 are void and the primitives; void pushes nothing (NOP), and the array and object
    * sorts, 9 and 10, push null.
    */
   private static final int[] ZERO = {NOP, ICONST_0, ICONST_0, ICONST_0, ICONST_0, ICONST_0,
                                      FCONST_0, LCONST_0, DCONST_0, ACONST_NULL, ACONST_NULL};

   /**
    * Incremented once per call, even when that call later fails, so no two generated names
    * coincide.
    */
   private static int count = 0;

   /**
    * Returns a new adapter class for listenerClass, defined in a loader of its own, or null if it
    * cannot be made. writeClassFile is not used.
    */
   public static synchronized Class makeEventAdapterClass(Class listenerClass,
                                                          boolean writeClassFile)
   {
      try
      {
         // For ActionListener the first call gives
         // com/ibm/bml/extensions/generator/adapters/ActionListenerAdapter_0, the next
         // ActionListenerAdapter_1.
         String name = "com/ibm/bml/extensions/generator/adapters/" +
                       listenerClass.getSimpleName() + "Adapter_" + count++;
         // COMPUTE_FRAMES and COMPUTE_MAXS make ASM work out stack map frames and stack sizes,
         // which is why every visitMaxs below passes zeros.
         ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);

         cw.visit(V1_8, ACC_PUBLIC | ACC_SUPER, name, null, "java/lang/Object",
                  new String[] {Type.getInternalName(listenerClass),
                                Type.getInternalName(EventAdapter.class)});
         cw.visitField(ACC_PRIVATE, "processor", "L" + PROC + ";", null, null).visitEnd();

         MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
         mv.visitCode();
         mv.visitVarInsn(ALOAD, 0);
         mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
         mv.visitInsn(RETURN);
         mv.visitMaxs(0, 0);
         mv.visitEnd();

         // Until this is called the processor field is null and every listener method returns
         // without doing anything.
         mv = cw.visitMethod(ACC_PUBLIC, "setEventProcessor", "(L" + PROC + ";)V", null, null);
         mv.visitCode();
         mv.visitVarInsn(ALOAD, 0);
         mv.visitVarInsn(ALOAD, 1);
         mv.visitFieldInsn(PUTFIELD, name, "processor", "L" + PROC + ";");
         mv.visitInsn(RETURN);
         mv.visitMaxs(0, 0);
         mv.visitEnd();

         Method[] methods = listenerClass.getMethods();
         Hashtable done = new Hashtable();

         for (int i = 0; i < methods.length; i++)
         {
            Method m = methods[i];
            // Name plus descriptor is the key that spots a method seen through two
            // superinterfaces.
            String desc = Type.getMethodDescriptor(m);

            // A method inherited through two superinterfaces is implemented once.
            if (!Modifier.isAbstract(m.getModifiers())  ||  done.put(m.getName() + desc, m) != null)
               continue;

            Class[] params = m.getParameterTypes();
            Class[] exs = m.getExceptionTypes();
            String[] exNames = new String[exs.length];

            for (int j = 0; j < exs.length; j++)
               exNames[j] = Type.getInternalName(exs[j]);

            // The declared exceptions are copied so the throws clause matches the interface
            // method's.
            mv = cw.visitMethod(ACC_PUBLIC, m.getName(), desc, null, exNames);
            mv.visitCode();

            // Jumped to directly when no processor is set, skipping the call and falling through
            // to the return.
            Label end = new Label();

            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, name, "processor", "L" + PROC + ";");
            mv.visitJumpInsn(IFNULL, end);
            mv.visitVarInsn(ALOAD, 0);
            // The first load was consumed by IFNULL; this second one is the receiver of the
            // interface call.
            mv.visitFieldInsn(GETFIELD, name, "processor", "L" + PROC + ";");

            // The filter is the property name for a PropertyChangeEvent, else the method name.
            if (params.length == 1  &&  params[0] == PropertyChangeEvent.class)
            {
               // Slot 1 holds the event, so a change of property "text" is processed with the
               // filter "text".
               mv.visitVarInsn(ALOAD, 1);
               mv.visitMethodInsn(INVOKEVIRTUAL, "java/beans/PropertyChangeEvent",
                                  "getPropertyName", "()Ljava/lang/String;", false);
            }
            else
               mv.visitLdcInsn(m.getName());

            mv.visitLdcInsn(Integer.valueOf(params.length));
            mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");

            // Slot 0 is this, and long and double take two slots each: for parameters (int, long,
            // Object) the loads come from slots 1, 2 and 4.
            for (int j = 0, slot = 1; j < params.length; j++)
            {
               Type t = Type.getType(params[j]);

               mv.visitInsn(DUP);
               mv.visitLdcInsn(Integer.valueOf(j));
               mv.visitVarInsn(t.getOpcode(ILOAD), slot);
               // Primitives are boxed with the wrapper's valueOf, e.g. an int calls
               // Integer.valueOf(I)Ljava/lang/Integer;, while references are stored as they are.
               if (t.getSort() < BOX.length)
                  mv.visitMethodInsn(INVOKESTATIC, "java/lang/" + BOX[t.getSort()], "valueOf",
                                     "(" + t.getDescriptor() + ")Ljava/lang/" +
                                     BOX[t.getSort()] + ";", false);
               mv.visitInsn(AASTORE);
               slot += t.getSize();
            }

            mv.visitMethodInsn(INVOKEINTERFACE, PROC, exs.length > 0 ?
                               "processExceptionableEvent" : "processEvent",
                               "(Ljava/lang/String;[Ljava/lang/Object;)V", true);
            mv.visitLabel(end);

            Type rt = Type.getReturnType(m);

            // A boolean method ends with ICONST_0 and IRETURN, an object method with ACONST_NULL
            // and ARETURN, a void method with NOP and RETURN.
            mv.visitInsn(ZERO[rt.getSort()]);
            mv.visitInsn(rt.getOpcode(IRETURN));
            mv.visitMaxs(0, 0);
            mv.visitEnd();
         }

         cw.visitEnd();

         byte[] code = cw.toByteArray();

         // defineClass wants the binary name with dots rather than the slashes of the internal
         // name.
         return new Loader(listenerClass.getClassLoader()).define(name.replace('/', '.'), code);
      }
      catch (Throwable t)
      {
         // Callers get null for any failure, an Error included, and must check for it.
         return null;
      }
   }

   /**
    * Delegates to the loader of this class, then to the listener's loader.
    */
   static class Loader extends ClassLoader
   {
      /**
       * The listener interface's loader; it may be null when the interface comes from the
       * bootstrap loader.
       */
      ClassLoader other;

      Loader(ClassLoader other)
      {
         // The parent resolves EventAdapter, EventProcessor and the other library classes the
         // generated code refers to.
         super(BMLEventAdapterGenerator.class.getClassLoader());
         this.other = other;
      }

      /**
       * Only reached when the parent fails, so a listener interface from an unrelated loader is
       * still found; false skips initializing it.
       */
      protected Class findClass(String name) throws ClassNotFoundException
      {
         return Class.forName(name, false, other);
      }

      Class define(String name, byte[] code)
      {
         return defineClass(name, code, 0, code.length);
      }
   }
}
