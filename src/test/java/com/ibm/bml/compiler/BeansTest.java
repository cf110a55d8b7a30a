/*
 * Compiles BML documents that build and configure Bean objects, runs the generated classes and
 * checks the results. Beans are made in several ways; properties, fields and methods are reached
 * with the conversions the compiler applies; faulty markup is printed and counted as errors. Bean
 * offers a plain and a String constructor, simple and indexed properties, a public boxed field, a
 * final field, a static method and two overloads of kind. The add helper wraps each value in a
 * call to add on the enclosing ArrayList, so the returned list shows the values in document order.
 */
package com.ibm.bml.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.bml.BMLEnvironment;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BeansTest
{
   /**
    * The binary name, with $, because the compiler loads the nested class by name.
    */
   static final String B = "com.ibm.bml.compiler.BeansTest$Bean";

   /**
    * Serializable so an instance can be written to BnSaved.ser and read back as a bean.
    */
   public static class Bean implements Serializable
   {
      public Integer boxed;
      /**
       * Final so that writing it through <field> is reported as an error.
       */
      public final int fixed = 1;
      private int size;
      private boolean on;
      private String text;
      private Color color;
      /**
       * Has a setter but no getter; the test reads the field directly.
       */
      private Font font;
      /**
       * Backs the indexed property items; indexes 0 and 1 are the only valid ones.
       */
      private String[] items = new String[2];

      public Bean()
      {
      }

      public Bean(String text)
      {
         this.text = text;
      }

      public int getSize()
      {
         return size;
      }

      public void setSize(int size)
      {
         this.size = size;
      }

      public boolean isOn()
      {
         return on;
      }

      public void setOn(boolean on)
      {
         this.on = on;
      }

      public String getText()
      {
         return text;
      }

      public void setText(String text)
      {
         this.text = text;
      }

      public Color getColor()
      {
         return color;
      }

      public void setColor(Color color)
      {
         this.color = color;
      }

      public void setFont(Font font)
      {
         this.font = font;
      }

      public String getItems(int i)
      {
         return items[i];
      }

      public void setItems(int i, String item)
      {
         items[i] = item;
      }

      public static String twice(String s)
      {
         return s + s;
      }

      /**
       * The two kind overloads tell, by their result, which argument type the compiler matched.
       */
      public String kind(int i)
      {
         return "int";
      }

      public String kind(String s)
      {
         return "String";
      }
   }

   /** Wraps each value in a call of the surrounding list's add. */
   static String add(String... values)
   {
      // With no values the result is "", which adds nothing to the list.
      String s = "";

      for (String value : values)
         s += "<call-method name='add'>" + value + "</call-method>";
      return s;
   }

   @Test
   public void beansAreInstantiatedSerializedConstructedRegisteredAndReferred()
   throws Exception
   {
      // A serialized bean found on the class path as BnSaved.ser.
      File dir = new File(BML.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir,
                                                                           "BnSaved.ser")));

      // Its text "saved" is what list.get(2) must show after deserializing.
      out.writeObject(new Bean("saved"));
      out.close();

      // outer is registered before compiling so source='outer' resolves while the document is
      // compiled.
      BMLEnvironment env = new BMLEnvironment();
      Bean outer = new Bean();

      env.objectRegistry.register("outer", outer);
      BMLCompiler compiler = new BMLCompiler(env);
      compiler.setUseDefaultEnvironment(false);
      String source = BML.compile(compiler, "Bn1", "<bean class='java.util.ArrayList'>" +
         add("<bean class='" + B + "' id='made'><property name='text' value='new'/></bean>",
             "<bean class='" + B + "'><args><string value='given'/></args></bean>",
             "<bean class='BnSaved'/>",
             "<bean source='made'/>",
             "<bean source='outer'/>",
             "<field target='class:java.awt.Color' name='red'/>",
             "<call-method target='class:" + B + "' name='twice'><string value='ab'/>" +
             "</call-method>") +
         "</bean>");

      assertEquals(BML.err, 0, compiler.getErrorCount());
      // The generated class runs against this new environment, so outer is registered in it as
      // well, and list.get(4) must be that same object.
      env = new BMLEnvironment();
      env.objectRegistry.register("outer", outer);
      // Without the default environment the generated class takes one in its constructor.
      Class cls = BML.load("Bn1", source);
      List list = (List) cls.getMethod("exec").invoke(cls.getConstructor(BMLEnvironment.class)
                                                      .newInstance(env));
      // The list indexes follow the order of the add calls: made, given, saved, made again, outer,
      // red, "abab".
      Bean made = (Bean) list.get(0);

      assertEquals("new", made.getText());
      assertEquals("given", ((Bean) list.get(1)).getText());
      assertEquals("saved", ((Bean) list.get(2)).getText());
      assertSame(made, list.get(3));
      // id='made' registered the bean in the environment handed to the constructor, not only in
      // the list.
      assertSame(made, env.objectRegistry.lookup("made"));
      assertSame(outer, list.get(4));
      assertEquals(Color.red, list.get(5));
      assertEquals("abab", list.get(6));
   }

   @Test
   public void propertiesAndFieldsAreWrittenAndReadWithConversions()
   throws Exception
   {
      // Traced: boxed gets 16 from "0x10", size reads it, text gets "16"; size then gets 32 from
      // "0x20" and boxed copies 32; color 0xFF0000 is red, its string goes to items[0] and on to
      // items[1]; color is last set to blue from "#0000FF".
      Bean bean = (Bean) BML.run("Bn2", "<bean class='" + B + "'>" +
         "<property name='on' value='true'/>" +
         "<field name='boxed' value='0x10'/>" +
         "<property name='size'><field name='boxed'/></property>" +
         "<property name='text'><property name='size'/></property>" +
         "<property name='size'><string>0x20</string></property>" +
         "<field name='boxed'><property name='size'/></field>" +
         "<property name='color' value='0xFF0000'/>" +
         "<property name='items' index='0'><property name='color'/></property>" +
         "<property name='items' index='1'><property name='items' index='0'/></property>" +
         "<property name='color'><string value='#0000FF'/></property>" +
         "<property name='font' value='Serif-BOLD-12'/>" +
         "</bean>");

      assertTrue(bean.isOn());
      assertEquals("16", bean.getText());
      assertEquals(32, bean.getSize());
      assertEquals(Integer.valueOf(32), bean.boxed);
      assertEquals(Color.red.toString(), bean.getItems(1));
      assertEquals(Color.blue, bean.getColor());
      assertEquals(Font.decode("Serif-BOLD-12"), bean.font);
   }

   @Test
   public void methodsAreMatchedOnArgumentTypesStringsAndCasts()
   throws Exception
   {
      // kind with a string argument gives "String" and with a cast to int gives "int"; quotes and
      // backslashes in text survive into the Java source, and casting "0x7" to int gives 7.
      Object list = BML.run("Bn3", "<bean class='java.util.ArrayList'><bean class='" + B +
         "' id='b'/>" +
         add("<call-method target='b' name='kind'><string value='x'/></call-method>",
             "<call-method target='b' name='kind'><cast class='int' value='3'/></call-method>",
             "<string>a\"b\\c</string>",
             "<cast class='int'><string value='0x7'/></cast>") +
         "</bean>");

      assertEquals(Arrays.asList("String", "int", "a\"b\\c", 7), list);
   }

   @Test
   public void errorsArePrintedAndCounted()
   throws Exception
   {
      BMLCompiler compiler = new BMLCompiler();

      // Each of the six faulty children inside the bean raises exactly one error, hence the count
      // of 6.
      BML.compile(compiler, "Bn4", "<bean class='" + B + "'>" +
         "<property value='x'/>" +
         "<bean class='no.Such'/>" +
         "<property name='text'><add><string/></add></property>" +
         "<field name='fixed' value='2'/>" +
         "<property target='class:" + B + "' name='size'/>" +
         "<args/>" +
         "</bean>");

      assertTrue(BML.err, BML.err.contains("ERROR: A <name> attribute is required in a " +
                                           "<property>"));
      assertTrue(BML.err, BML.err.contains("ERROR: The class no.Such was not found."));
      assertTrue(BML.err, BML.err.contains("ERROR: A <property> may not contain a <add>."));
      assertTrue(BML.err, BML.err.contains("ERROR: The field fixed in class " +
                                           "com.ibm.bml.compiler.BeansTest.Bean is final"));
      assertTrue(BML.err, BML.err.contains("ERROR: You cannot access the instance property " +
                                           "size"));
      assertTrue(BML.err, BML.err.contains("ERROR: An <args> may exist only as the first child"));
      assertEquals(BML.err, 6, compiler.getErrorCount());
   }
}
