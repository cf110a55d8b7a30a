package com.ibm.bml.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class StartTest
{
   @Test
   public void mainWritesTheClassInItsPackageAndCompilesIt()
   throws Exception
   {
      BML.write("start.bml", "<bean class='javax.swing.JLabel'>" +
                             "<property name='text' value='hi'/></bean>");
      BMLCompiler.main(new String[] {"-quiet", "-noformat", "-class", "start.Label",
                                     "-method", "make", "-javac", "start.bml"});

      assertTrue(new File(BML.DIR, "start/Label.class").exists());

      Class cls = new URLClassLoader(new URL[] {BML.DIR.toURI().toURL()})
                  .loadClass("start.Label");
      Object label = cls.getMethod("make").invoke(cls.getConstructor().newInstance());

      assertEquals("hi", ((javax.swing.JLabel) label).getText());
   }

   @Test
   public void generatedMainBuildsTheObject()
   throws Exception
   {
      Class cls = BML.load("St1", BML.compile(new BMLCompiler(), "St1", "<string value='made'/>"));
      String err = BML.errOf(() -> cls.getMethod("main", String[].class)
                                      .invoke(null, (Object) new String[0]));

      assertTrue(err, err.contains("Bean is not an instance of Component: made"));
   }

   /** Runs the start in a JVM of its own; returns its exit status. */
   private int start(String... args)
   throws Exception
   {
      String[] cmd = new String[args.length + 4];

      cmd[0] = System.getProperty("java.home") + "/bin/java";
      cmd[1] = "-cp";
      cmd[2] = System.getProperty("java.class.path");
      cmd[3] = BMLCompiler.class.getName();
      System.arraycopy(args, 0, cmd, 4, args.length);
      return new ProcessBuilder(cmd).directory(BML.DIR).inheritIO().start().waitFor();
   }

   @Test
   public void errorsEndWithANonZeroStatus()
   throws Exception
   {
      BML.write("noname.bml", "<bean class='javax.swing.JLabel'><property value='x'/></bean>");
      BML.write("broken.bml", "<bean class='javax.swing.JLabel'>");
      BML.write("fine.bml", "<bean class='javax.swing.JLabel'/>");

      assertNotEquals(0, start("-quiet", "-class", "NoName", "noname.bml"));
      assertNotEquals(0, start("-quiet", "broken.bml"));
      assertNotEquals(0, start("-quiet", "missing.bml"));
      assertNotEquals(0, start("-bogus", "noname.bml"));
      assertEquals(0, start("-quiet", "-class", "Fine", "fine.bml"));
   }
}
