/*
 * Compiles BML documents with setBMLDep true and false and checks that adders, inline BML files,
 * the register processing instruction and registered convertors work in both outputs, or fail with
 * the expected message. Reg is the class named by PI: it registers a Holder under enHolder and
 * itself as the String to Box convertor, and its getCodeGenString gives the same conversion as
 * Java source. With setBMLDep(false) the generated source carries that code itself, as the add_0
 * and tc_0 checks show. run keeps the last source so a test can inspect it.
 */
package com.ibm.bml.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.bml.BMLEnvironment;
import com.ibm.bml.BMLSelfRegisterable;
import com.ibm.bml.TypeConvertor;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

public class EnvironmentTest
{
   /**
    * Prefix of the binary names of this test's nested classes.
    */
   private static final String T = "com.ibm.bml.compiler.EnvironmentTest$";
   private static final String PI = "<?bml register " + T + "Reg?>";

   public static class Box
   {
      public String s;
   }

   public static class Holder
   {
      private Box box;

      public Box getBox()
      {
         return box;
      }

      public void setBox(Box box)
      {
         this.box = box;
      }
   }

   /** Registers a Holder as enHolder and a String to Box convertor. */
   public static class Reg implements BMLSelfRegisterable, TypeConvertor
   {
      public void register(BMLEnvironment env)
      {
         env.objectRegistry.register("enHolder", new Holder());
         env.typeConvertorRegistry.register(String.class, Box.class, this);
      }

      public Object convert(Class from, Class to, Object obj)
      {
         Box box = new Box();

         box.s = "c:" + obj;
         return box;
      }

      public String getCodeGenString()
      {
         // Java source names a nested class with a dot, so $ is replaced.
         String box = T.replace('$', '.') + "Box";

         // Gives the same text "c:" plus the object as convert does, so both outputs yield an
         // equal Box.
         return "(Class from, Class to, Object obj)\n{\n" + box + " box = new " + box + "();\n" +
                "box.s = \"c:\" + obj;\nreturn box;\n}";
      }
   }

   private static BMLCompiler compiler(boolean dep)
   {
      BMLCompiler compiler = new BMLCompiler();

      compiler.setBMLDep(dep);
      return compiler;
   }

   /** The source generated last by run. */
   private String source;

   /**
    * Compiles without errors, loads the class and returns what exec gives on a new instance.
    */
   private Object run(boolean dep, String name, String bml)
   throws Exception
   {
      BMLCompiler compiler = compiler(dep);

      source = BML.compile(compiler, name, bml);
      assertEquals(BML.err, 0, compiler.getErrorCount());

      Class cls = BML.load(name, source);

      return cls.getMethod("exec").invoke(cls.getConstructor().newInstance());
   }

   @Test
   public void addPutsTheChildrenInThePanelInBothOutputs()
   throws Exception
   {
      // JPanel is a Container, so the default ContainerAdder takes both children.
      String bml = "<bean class='javax.swing.JPanel'><add><bean class='javax.swing.JButton'/>" +
                   "<bean class='javax.swing.JLabel'/></add></bean>";

      assertEquals(2, ((JPanel) run(true, "En1", bml)).getComponentCount());
      assertEquals(2, ((JPanel) run(false, "En2", bml)).getComponentCount());
      // source is from the run with setBMLDep(false), whose output carries the adder as a method
      // of its own.
      assertTrue(source, source.contains("private void add_0"));
   }

   @Test
   public void inlineFilesResolveAgainstTheirOwnURLAndTakeArgs()
   throws Exception
   {
      // part.bml names inner.bml without a directory, so it is found only when resolved against
      // part.bml's own URL; "hi" travels through two levels of args as arg0.
      new java.io.File(BML.DIR, "En_parts").mkdir();
      BML.write("En_parts/part.bml", "<bean class='inner.bml'><args><bean source='script:arg0'/>" +
                                     "</args></bean>");
      BML.write("En_parts/inner.bml", "<bean class='javax.swing.JLabel'><property name='text'>" +
                                      "<bean source='script:arg0'/></property></bean>");
      String bml = "<bean class='En_parts/part.bml'><args><string value='hi'/></args></bean>";

      assertEquals("hi", ((JLabel) run(true, "En3", bml)).getText());
      assertEquals("hi", ((JLabel) run(false, "En4", bml)).getText());
   }

   @Test
   public void registerPIRunsAtCompileTimeAndInTheGeneratedClass()
   throws Exception
   {
      String bml = PI + "<bean source='enHolder'/>";

      assertTrue(run(true, "En5", bml) instanceof Holder);

      BMLCompiler compiler = compiler(true);

      // The generated constructor then takes an environment and runs Reg.register on it, so exec
      // returns the Holder in env.
      compiler.setUseDefaultEnvironment(false);
      Class cls = BML.load("En6", BML.compile(compiler, "En6", bml));
      BMLEnvironment env = new BMLEnvironment();
      Object obj = cls.getConstructor(BMLEnvironment.class).newInstance(env);

      assertSame(env.objectRegistry.lookup("enHolder"), cls.getMethod("exec").invoke(obj));

      // With setBMLDep(false) enHolder is not found while compiling, giving exactly one error.
      compiler = compiler(false);
      BML.compile(compiler, "En7", bml);
      assertEquals(1, compiler.getErrorCount());
      assertTrue(BML.err, BML.err.contains("ERROR: This bean was not found: enHolder"));
   }

   @Test
   public void registeredConvertorReachesAPropertyInBothOutputs()
   throws Exception
   {
      String bml = PI + "<bean class='" + T + "Holder'><property name='box' value='x'/></bean>";

      assertEquals("c:x", ((Holder) run(true, "En8", bml)).getBox().s);
      assertEquals("c:x", ((Holder) run(false, "En9", bml)).getBox().s);
      assertTrue(source, source.contains("private Object tc_0 (Class from"));
   }

   @Test
   public void missingAdderConvertorOrInlineFileIsAnError()
   throws Exception
   {
      // The element is never closed, so parsing fails and the compiler reports an IOException.
      BML.write("En_bad.bml", "<bean class='javax.swing.JLabel'>");
      String holder = "<bean class='" + T + "Holder'>";
      // Holder is not a Container and no adder is registered for it or any superclass; without PI
      // no convertor exists; En_none.bml is never written.
      String[][] cases = {
         {holder + "<add><bean class='javax.swing.JButton'/></add></bean>",
          "find an Adder to add to an object of this type: " + T.replace('$', '.') + "Holder"},
         {holder + "<property name='box' value='x'/></bean>",
          "find a TypeConvertor to convert an object from java.lang.String to " +
          T.replace('$', '.') + "Box"},
         {"<bean class='En_none.bml'/>", "IOException while processing: En_none.bml"},
         {"<bean class='En_bad.bml'/>", "IOException while processing: En_bad.bml"}};

      for (String[] c : cases)
      {
         // A fresh compiler per case so each error count starts at zero and must end at 1.
         BMLCompiler compiler = compiler(true);

         BML.compile(compiler, "En10", c[0]);
         assertTrue(BML.err, BML.err.contains("ERROR: ") && BML.err.contains(c[1]));
         assertEquals(BML.err, 1, compiler.getErrorCount());
      }
   }
}
