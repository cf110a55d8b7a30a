// Stand-in for com.ibm.bsf.BSFManager, outside code that no registry serves: scripts run through
// javax.script, with this manager bound as "bsf" and its objects in an ObjectRegistry.
package com.ibm.bsf;

import com.ibm.cs.util.CodeBuffer;
import com.ibm.cs.util.ObjInfo;
import com.ibm.cs.util.ObjectRegistry;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class BSFManager
{
   private ObjectRegistry objectRegistry = new ObjectRegistry();
   private ScriptEngineManager engines = new ScriptEngineManager();

   public BSFManager()
   {
   }

   /** Leaves as cb's final statement a call that evaluates expr through cb's bsf at run time. */
   public void compileExpr(String lang, String source, int lineNo, int columnNo, Object expr,
                           CodeBuffer cb)
   throws BSFException
   {
      ObjInfo bsf = cb.getSymbol("bsf");

      if (bsf == null)
         throw new BSFException("no bsf symbol to compile a " + lang + " script against");
      cb.setFinalServiceMethodStatement(new ObjInfo(Object.class,
         bsf.objName + ".eval(" + quote(lang) + ", " + quote(source) + ", 0, 0, " +
         quote(expr.toString()) + ")"));
   }

   /** s as a Java string literal. */
   private static String quote(String s)
   {
      StringBuffer buf = new StringBuffer("\"");

      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);

         if (c == '\\'  ||  c == '"')
            buf.append('\\').append(c);
         else if (c == '\n')
            buf.append("\\n");
         else if (c == '\r')
            buf.append("\\r");
         else if (c == '\t')
            buf.append("\\t");
         else if (c < ' ')
            buf.append(String.format("\\u%04x", (int) c));
         else
            buf.append(c);
      }
      return buf.append('"').toString();
   }

   public Object eval(String lang, String source, int lineNo, int columnNo, Object expr)
   throws BSFException
   {
      ScriptEngine engine = engines.getEngineByName(lang);

      if (engine == null)
         throw new BSFException("unknown scripting language: " + lang);
      engine.put("bsf", this);
      try
      {
         return engine.eval(expr.toString());
      }
      catch (ScriptException ex)
      {
         throw new BSFException("error in " + lang + " script from " + source + ": " +
                                ex.getMessage());
      }
   }

   public ObjectRegistry getObjectRegistry()
   {
      return objectRegistry;
   }

   public void setObjectRegistry(ObjectRegistry objectRegistry)
   {
      this.objectRegistry = objectRegistry;
   }

   public void registerBean(String name, Object bean)
   {
      objectRegistry.register(name, bean);
   }

   /** The registered object, or null. */
   public Object lookupBean(String name)
   {
      try
      {
         return objectRegistry.lookup(name);
      }
      catch (IllegalArgumentException ex)
      {
         return null;
      }
   }
}
