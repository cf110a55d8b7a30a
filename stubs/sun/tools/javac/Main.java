// Stand-in for sun.tools.javac.Main, the old JDK compiler entry point that no JDK module holds any
// more: hands on to the JDK's own compiler through javax.tools.
package sun.tools.javac;

import java.io.OutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class Main
{
   private OutputStream out;

   /** program names the compiler in messages; javax.tools names its own. */
   public Main(OutputStream out, String program)
   {
      this.out = out;
   }

   /** Compiles with the javac arguments given, its messages to out; true on success. */
   public boolean compile(String[] args)
   {
      JavaCompiler javac = ToolProvider.getSystemJavaCompiler();

      // Gives false without a system compiler, unlike the old class, which compiled by itself.
      return javac != null  &&  javac.run(null, out, out, args) == 0;
   }
}
