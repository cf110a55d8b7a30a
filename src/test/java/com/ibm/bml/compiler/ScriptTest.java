package com.ibm.bml.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.bml.BMLEnvironment;
import com.ibm.cs.util.CodeBuffer;

import java.io.StringWriter;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.Test;

public class ScriptTest
{
   private static final String LABEL = "<bean class='javax.swing.JLabel'>";

   @Test
   public void bmlScriptReadsItsArgsInANestedRegistry()
   throws Exception
   {
      String bml = "<bean class='javax.swing.JLabel' id='outer'><script>" +
                   "<args><string value='hi'/></args>" +
                   "<property name='text'><bean source='script:arg0'/></property>" +
                   "<bean class='javax.swing.JLabel' id='inner'/></script></bean>";
      BMLCompiler compiler = new BMLCompiler();
      Class cls = BML.load("Sc1", BML.compile(compiler, "Sc1", bml));

      assertEquals(BML.err, 0, compiler.getErrorCount());

      Object obj = cls.getConstructor().newInstance();
      JLabel label = (JLabel) cls.getMethod("exec").invoke(obj);
      Field envField = cls.getDeclaredField("env");

      assertEquals("hi", label.getText());
      envField.setAccessible(true);

      BMLEnvironment env = (BMLEnvironment) envField.get(obj);

      assertEquals(label, env.objectRegistry.lookup("outer"));
      for (String name : new String[] {"inner", "script:arg0"})
      {
         try
         {
            env.objectRegistry.lookup(name);
            fail(name + " outlived its script");
         }
         catch (IllegalArgumentException ex)
         {
         }
      }

      // Nor can a later element refer to it.
      BML.compile(compiler, "Sc2", "<bean class='javax.swing.JPanel'><script>" +
                  "<bean class='javax.swing.JLabel' id='inner'/></script>" +
                  "<property name='name'><property target='inner' name='text'/></property>" +
                  "</bean>");
      assertTrue(BML.err, BML.err.contains("This bean was not found: inner"));
   }

   @Test
   public void javascriptRunsThroughTheScriptManager()
   throws Exception
   {
      JButton button = (JButton) BML.run("Sc3", "<bean class='javax.swing.JButton'>" +
         "<property name='text'><script language='javascript'>" +
         "<args><string value='hi'/></args>bsf.lookupBean(\"script:arg0\") + \"!\"" +
         "</script></property><event-binding name='action'><script language='javascript'>" +
         "var e = bsf.lookupBean(\"event:arg1\");" +
         "e.getSource().setText(e.getActionCommand() + \"?\")" +
         "</script></event-binding></bean>");

      assertEquals("hi!", button.getText());
      button.doClick();
      assertEquals("hi!?", button.getText());
   }

   /** What exec of the class compiled from a label with a script in lang prints on System.err. */
   private String runErr(String name, String lang)
   throws Exception
   {
      String bml = LABEL + "<property name='text'><script language='" + lang +
                   "'>1 +</script></property></bean>";
      Class cls = BML.load(name, BML.compile(new BMLCompiler(), name, bml));
      Object obj = cls.getConstructor().newInstance();
      String err = BML.errOf(() -> cls.getMethod("exec").invoke(obj));

      assertTrue(err, err.contains("ERROR: An exception was thrown:"));
      return err;
   }

   @Test
   public void failingScriptsAreReported()
   throws Exception
   {
      assertTrue(runErr("Sc4", "javascript").contains("BSFException: error in javascript"));
      assertTrue(runErr("Sc5", "nolang")
                 .contains("BSFException: unknown scripting language: nolang"));

      BMLCompiler compiler = new BMLCompiler();

      compiler.setBMLDep(false);
      BML.compile(compiler, "Sc6", LABEL + "<property name='text'>" +
                  "<script language='javascript'>1</script></property></bean>");
      assertEquals(1, compiler.getErrorCount());
      assertTrue(BML.err, BML.err.contains("ERROR: <script>s in languages other than BML are " +
                 "not supported while generating BML-independent code."));
   }

   @Test
   public void stepWiseApiAndReset()
   throws Exception
   {
      BMLCompiler compiler = new BMLCompiler();
      CodeBuffer buffer = new CodeBuffer();
      StringWriter out = new StringWriter();

      compiler.setShowStatus(false);
      compiler.setClassName("Sc7");
      compiler.setOutputWriter(out);
      compiler.initiateProcessing(buffer);
      compiler.processNode(BML.parse("<bean class='javax.swing.JLabel' id='l'>" +
                           "<property name='text' value='hi'/></bean>").getDocumentElement(),
                           buffer);
      compiler.processNode(BML.parse("<property target='l' name='text'/>")
                           .getDocumentElement(), buffer);
      compiler.terminateProcessing(buffer);
      assertEquals(out, compiler.generateJavaFile(buffer));
      assertEquals(0, compiler.getErrorCount());

      Class cls = BML.load("Sc7", out.toString());

      assertEquals("hi", cls.getMethod("exec").invoke(cls.getConstructor().newInstance()));

      BML.compile(compiler, "Sc8", LABEL + "<property value='x'/></bean>");
      assertTrue(compiler.getErrorCount() > 0);
      BML.compile(compiler, "Sc8", LABEL + "</bean>");
      assertEquals(BML.err, 0, compiler.getErrorCount());
   }
}
