// Stand-in for com.ibm.cs.util.CodeBuffer, outside code that no registry serves: collects the
// parts of one Java class (imports, fields, constructor, service method, methods), the symbol
// tables used while they are generated, and prints the class.
package com.ibm.cs.util;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

public class CodeBuffer
{
   private CodeBuffer parent;
   private Vector symbolTables = new Vector();
   private Hashtable symbolCounts = new Hashtable();

   private Vector imports = new Vector();
   private Vector fields = new Vector();
   private Vector methods = new Vector();
   private Vector initializerStatements = new Vector();
   private Vector constructorStatements = new Vector();
   private Vector constructorArguments = new Vector();
   private Vector constructorExceptions = new Vector();
   private Vector serviceMethodExceptions = new Vector();
   private StringBuffer serviceMethodBuffer = new StringBuffer();
   private ObjInfo finalServiceMethodStatement;
   private Class serviceMethodReturnType = void.class;
   private String serviceMethodName;
   private String packageName = "";
   private String className;

   public CodeBuffer()
   {
      pushSymbolTable();
   }

   /** A child buffer sees the parent's symbols, and its new symbols never collide with them. */
   public CodeBuffer(CodeBuffer parent)
   {
      this();
      this.parent = parent;
   }

   /** Appends the parts of child to this buffer. */
   public void merge(CodeBuffer child)
   {
      addAll(imports, child.imports);
      fields.addAll(child.fields);
      methods.addAll(child.methods);
      initializerStatements.addAll(child.initializerStatements);
      constructorStatements.addAll(child.constructorStatements);
      addAll(constructorExceptions, child.constructorExceptions);
      addAll(serviceMethodExceptions, child.serviceMethodExceptions);
      serviceMethodBuffer.append(child.serviceMethodBuffer);
   }

   private static void addAll(Vector v, Vector items)
   {
      for (int i = 0; i < items.size(); i++)
         addOnce(v, items.elementAt(i));
   }

   private static void addOnce(Vector v, Object item)
   {
      if (!v.contains(item))
         v.addElement(item);
   }

   public void addImport(String name)
   {
      addOnce(imports, name);
   }

   public void addFieldDeclaration(String decl)
   {
      fields.addElement(decl);
   }

   public void addMethodDeclaration(String decl)
   {
      methods.addElement(decl);
   }

   public void addInitializerStatement(String stmt)
   {
      initializerStatements.addElement(stmt);
   }

   public void addConstructorStatement(String stmt)
   {
      constructorStatements.addElement(stmt);
   }

   public void addConstructorArgument(ObjInfo arg)
   {
      constructorArguments.addElement(arg);
   }

   public Vector getConstructorArguments()
   {
      return constructorArguments;
   }

   public void addConstructorException(String name)
   {
      addOnce(constructorExceptions, name);
   }

   public Vector getConstructorExceptions()
   {
      return constructorExceptions;
   }

   public void addServiceMethodStatement(String stmt)
   {
      serviceMethodBuffer.append(stmt + StringUtils.lineSeparator);
   }

   public void addServiceMethodException(String name)
   {
      addOnce(serviceMethodExceptions, name);
   }

   public Vector getServiceMethodExceptions()
   {
      return serviceMethodExceptions;
   }

   /** The service method's statements, one a line. */
   public StringBuffer getServiceMethodBuffer()
   {
      return serviceMethodBuffer;
   }

   public ObjInfo getFinalServiceMethodStatement()
   {
      return finalServiceMethodStatement;
   }

   public void setFinalServiceMethodStatement(ObjInfo statement)
   {
      finalServiceMethodStatement = statement;
   }

   public void setServiceMethodReturnType(Class type)
   {
      serviceMethodReturnType = type;
   }

   public String getServiceMethodName()
   {
      return serviceMethodName;
   }

   public void setServiceMethodName(String name)
   {
      serviceMethodName = name;
   }

   public void setPackageName(String name)
   {
      packageName = name;
   }

   public String getClassName()
   {
      return className;
   }

   public void setClassName(String name)
   {
      className = name;
   }

   /** Returns prefix_N, unused so far here and in the parents. */
   public String buildNewSymbol(String prefix)
   {
      if (parent != null)
         return parent.buildNewSymbol(prefix);

      Integer count = (Integer) symbolCounts.get(prefix);
      int n = (count == null) ? 0 : count.intValue();

      symbolCounts.put(prefix, new Integer(n + 1));
      return prefix + "_" + n;
   }

   /** Searches the tables innermost-out, then the parent's. */
   public ObjInfo getSymbol(String name)
   {
      for (int i = symbolTables.size() - 1; i >= 0; i--)
      {
         ObjInfo obj = (ObjInfo) ( (Hashtable) symbolTables.elementAt(i)).get(name);

         if (obj != null)
            return obj;
      }
      return (parent == null) ? null : parent.getSymbol(name);
   }

   public void putSymbol(String name, ObjInfo obj)
   {
      ( (Hashtable) symbolTables.lastElement()).put(name, obj);
   }

   public void pushSymbolTable()
   {
      symbolTables.addElement(new Hashtable());
   }

   public void popSymbolTable()
   {
      symbolTables.removeElementAt(symbolTables.size() - 1);
   }

   /** Writes the class; with format, each line is indented by its brace depth. */
   public void print(PrintWriter out, boolean format)
   {
      StringBuffer text = new StringBuffer();
      String ls = StringUtils.lineSeparator;

      if (!packageName.equals(""))
         text.append("package " + packageName + ";" + ls + ls);
      for (int i = 0; i < imports.size(); i++)
         text.append("import " + imports.elementAt(i) + ";" + ls);
      text.append(ls + "public class " + className + ls + "{" + ls);
      appendLines(text, fields);

      Vector args = new Vector();

      for (int i = 0; i < constructorArguments.size(); i++)
      {
         ObjInfo arg = (ObjInfo) constructorArguments.elementAt(i);

         args.addElement(StringUtils.getClassName(arg.objClass) + " " + arg.objName);
      }
      text.append(ls + "public " + className + "(" + StringUtils.getCommaListFromVector(args) +
                  ")" + getThrowsClause(constructorExceptions) + ls + "{" + ls);
      // The initializer statements come first: a registration PI must see the env set here.
      appendLines(text, initializerStatements);
      appendLines(text, constructorStatements);
      text.append("}" + ls + ls + "public " + StringUtils.getClassName(serviceMethodReturnType) +
                  " " + serviceMethodName + "()" + getThrowsClause(serviceMethodExceptions) +
                  ls + "{" + ls + serviceMethodBuffer + "}" + ls);
      appendLines(text, methods);
      text.append("}");

      String[] lines = text.toString().split("\r?\n");
      int depth = 0;

      for (int i = 0; i < lines.length; i++)
      {
         String line = lines[i];

         if (format)
         {
            line = line.trim();
            // A line that closes a block is written at the outer depth.
            boolean closes = line.startsWith("}");

            if (closes)
               depth--;
            for (int j = 0; j < depth  &&  line.length() > 0; j++)
               out.print("   ");
            depth += getBraceChange(line) + (closes ? 1 : 0);
         }
         out.println(line);
      }
      out.flush();
   }

   private static void appendLines(StringBuffer text, Vector lines)
   {
      for (int i = 0; i < lines.size(); i++)
         text.append(lines.elementAt(i) + StringUtils.lineSeparator);
   }

   private static String getThrowsClause(Vector exceptions)
   {
      return (exceptions.size() > 0) ?
             " throws " + StringUtils.getCommaListFromVector(exceptions) : "";
   }

   /** Opening less closing braces, outside string and char literals and line comments. */
   private static int getBraceChange(String line)
   {
      String code = ObjInfo.withoutLiterals(line);
      int change = 0;

      if (code.indexOf("//") != -1)
         code = code.substring(0, code.indexOf("//"));
      for (int i = 0; i < code.length(); i++)
      {
         if (code.charAt(i) == '{')
            change++;
         else if (code.charAt(i) == '}')
            change--;
      }
      return change;
   }
}
