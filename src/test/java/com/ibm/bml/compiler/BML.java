package com.ibm.bml.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.bml.BMLEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;

import org.w3c.dom.Document;

/**
 * Test helpers: compile a BML document, hand the Java source to javac and run the class. Surefire
 * runs the tests in target/run, where every file goes; each test uses class names of its own.
 */
class BML
{
   /**
    * The working directory, target/run under Surefire; the generated .java, .class and .bml files
    * all go here.
    */
   static final File DIR = new File("").getAbsoluteFile();

   /** What the last compile printed on System.err. */
   static String err;

   static Document parse(String bml)
   throws IOException
   {
      // A fresh environment each time, of which only the parser is used.
      return new BMLEnvironment().parserLiaison.readStream("test", new StringReader(bml));
   }

   static File write(String fileName, String text)
   throws IOException
   {
      File file = new File(DIR, fileName);
      Writer writer = new FileWriter(file);

      writer.write(text);
      writer.close();
      return file;
   }

   interface Task
   {
      void run()
      throws Exception;
   }

   /** What task prints on System.err. */
   static String errOf(Task task)
   throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      PrintStream oldErr = System.err;

      // Autoflush means everything printed is already in bytes when it is read.
      System.setErr(new PrintStream(bytes, true));
      try
      {
         task.run();
      }
      finally
      {
         // The stream is restored even when the task throws, so later tests print to the real
         // stream.
         System.setErr(oldErr);
      }
      return bytes.toString();
   }

   /** The source compiler writes for bml as class name, the document standing in DIR. */
   static String compile(BMLCompiler compiler, String name, String bml)
   throws Exception
   {
      StringWriter out = new StringWriter();

      compiler.setShowStatus(false);
      compiler.setClassName(name);
      compiler.setOutputWriter(out);
      // The URL names DIR/name.bml although no such file is written; relative inline files such as
      // En_parts/part.bml resolve against it.
      err = errOf(() -> compiler.processDocument(parse(bml),
                                                 new File(DIR, name + ".bml").toURI().toURL()));
      return out.toString();
   }

   /** Writes the source to DIR, compiles it with JDKcompile and loads the class. */
   static Class load(String name, String source)
   throws Exception
   {
      assertTrue(BMLCompiler.JDKcompile(write(name + ".java", source).getPath()));
      // A new loader for each call, with the test loader as parent so the generated class sees
      // BMLEnvironment and the test beans. Unique class names keep the loaded classes apart.
      return new URLClassLoader(new URL[] {DIR.toURI().toURL()},
                                BML.class.getClassLoader()).loadClass(name);
   }

   /** Compiles bml without errors, then creates the generated class and returns exec(). */
   static Object run(BMLCompiler compiler, String name, String bml)
   throws Exception
   {
      String source = compile(compiler, name, bml);

      // The captured err is the assertion message, so compile errors show in the report.
      assertEquals(err, 0, compiler.getErrorCount());

      Class cls = load(name, source);

      // This needs the no-argument constructor, which exists only with the default environment.
      return cls.getMethod("exec").invoke(cls.getConstructor().newInstance());
   }

   static Object run(String name, String bml)
   throws Exception
   {
      return run(new BMLCompiler(), name, bml);
   }
}
