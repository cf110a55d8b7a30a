/*
 * Translates a parsed BML XML document into the source of a Java class that rebuilds and wires the
 * described beans when run. Each element is dispatched by processElement to a handler that returns
 * a BMLObjInfo pairing a Java type with a source expression, while statements, fields, constructor
 * code, methods and imports build up in one CodeBuffer. Callers must run initiateProcessing, then
 * processNode for each top-level node, then terminateProcessing, then generateJavaFile;
 * processDocument runs all four and main drives it from the command line. The BMLDep flag chooses
 * generated code that uses a BMLEnvironment's registries at run time or code that inlines adders
 * and convertors. Errors are printed to stderr and counted rather than thrown.
 */
package com.ibm.bml.compiler;

import com.ibm.bml.Adder;
import com.ibm.bml.BMLEnvironment;
import com.ibm.bml.BMLException;
import com.ibm.bml.BMLProcessor;
import com.ibm.bml.BMLSelfRegisterable;
import com.ibm.bml.TypeConvertor;
import com.ibm.bml.Utils;
import com.ibm.bsf.BSFException;
import com.ibm.bsf.BSFManager;
import com.ibm.cs.util.CodeBuffer;
import com.ibm.cs.util.ObjInfo;
import com.ibm.cs.util.ReflectionUtils;
import com.ibm.cs.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.EventSetDescriptor;
import java.beans.FeatureDescriptor;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

import sun.tools.javac.Main;

/**
 *
 * This class is the central object used to perform compiles.  Generally,
 * the sequence of steps one must perform as follows:
 * <UL>
 * <LI>
 * Instantiate a compiler:
 * <PRE><CODE>
 *
 * BMLCompiler compiler = new BMLCompiler();
 *
 * </CODE></PRE>
 * </LI>
 *
 * <LI>
 * Call initiateProcessing():
 * <PRE><CODE>
 *
 * CodeBuffer buffer = new CodeBuffer();
 *
 * compiler.initiateProcessing(buffer);
 *
 * </CODE></PRE>
 * </LI>
 *
 * <LI>
 * Process BML top-level nodes as desired:
 * <PRE><CODE>
 *
 * compiler.processNode(node1, buffer);
 *
 * compiler.processNode(node2, buffer);
 *
 * .
 * .
 * .
 *
 * </CODE></PRE>
 * </LI>
 *
 * <LI>
 * Call terminateProcessing():
 * <PRE><CODE>
 *
 * compiler.terminateProcessing(buffer);
 *
 * </CODE></PRE>
 * </LI>
 *
 * <LI>
 * Finally, call generateJavaFile(), which returns an instace of Writer:
 * <PRE><CODE>
 *
 * Writer writer = (Writer)compiler.generateJavaFile(buffer);
 *
 * writer.close();
 *
 * </CODE></PRE>
 * By default, the Java file is written to System.out.
 * A different target Writer can be set through <code>setOutputWriter()</code>.
 * </LI>
 * </UL>
 *
 * Alternatively, processDocument() performs all of these steps for a whole document.
 *
 */
public class BMLCompiler extends BMLProcessor
{
   /**
    * Sentinel that getNodeType returns for a null node, so sibling loops can compare one short
    * type and need no separate null test; -1 equals no DOM node type constant, since those are all
    * positive.
    */
   private static final int NO_NODE = -1;


   /*****************************************
    *
    * Static Members
    *
    *****************************************/

   public static final String DEFAULT_CODE_DESC  =  "<STDIN>";
   /**
    * An empty package name makes main write the .java file straight into the current folder;
    * setClassName replaces it when given a dotted class name.
    */
   public static final String DEFAULT_PACKAGE_NAME  =  "";
   /**
    * Default names of the generated class and its service method; terminateProcessing copies the
    * current values into the CodeBuffer, and main's -class and -method options replace them.
    */
   public static final String DEFAULT_CLASS_NAME  =  "Test";
   public static final String DEFAULT_METHOD_NAME  =  "exec";

   /**
    * Tag arrays may nest other arrays; buildVector flattens them depth-first, so BEAN_VALUED_ELEMS
    * expands to these six tags followed by the cast tag, seven names in all.
    */
   private static final Object[] COMMON_ELEMS =
   {
      Utils.ELEM_BEAN, Utils.ELEM_STRING, Utils.ELEM_CALL_METHOD,
      Utils.ELEM_FIELD, Utils.ELEM_PROPERTY, Utils.ELEM_SCRIPT,
   };
   /**
    * Tags whose result is a value that can be passed on, used for children of args, property,
    * field, call-method, cast and add.
    */
   private static final Object[] BEAN_VALUED_ELEMS =
   {
      COMMON_ELEMS, Utils.ELEM_CAST,
   };
   /**
    * Statement-level tags allowed as children of a bean, where each child acts on that bean as its
    * context; args appears here so the first-child args element of a bean passes the allowed-tag
    * check.
    */
   private static final Object[] STMT_ELEMS =
   {
      Utils.ELEM_ARGS, COMMON_ELEMS, Utils.ELEM_EVENT_BINDING,
      Utils.ELEM_ADD,
   };
   /**
    * Every statement tag plus cast; processNode also uses this set, so top-level elements are
    * handled like the body of a BML script.
    */
   private static final Object[] SCRIPT_ELEMS =
   {
      STMT_ELEMS, Utils.ELEM_CAST,
   };
   /**
    * An event binding's child is either a listener bean or a script, and processEventBinding
    * branches on which of the two it finds.
    */
   private static final Object[] EVENT_BIND_ELEMS =
   {
      Utils.ELEM_BEAN, Utils.ELEM_SCRIPT,
   };

   /**
    * Each vector is the set of child tag names accepted inside one parent; processElement rejects
    * any tag missing from the vector it is given and names the parent in its error.
    */
   private static Vector BEAN_TYPES =  buildVector(null, STMT_ELEMS);
   private static Vector ARGS_TYPES  =  buildVector(null, BEAN_VALUED_ELEMS);
   private static Vector PROP_TYPES  =  buildVector(null, BEAN_VALUED_ELEMS);
   private static Vector FIELD_TYPES  =  buildVector(null, BEAN_VALUED_ELEMS);
   private static Vector EVENT_BIND_TYPES  =  buildVector(null, EVENT_BIND_ELEMS);
   private static Vector CALL_METHOD_TYPES  =  buildVector(null, BEAN_VALUED_ELEMS);
   private static Vector CAST_TYPES  =  buildVector(null, BEAN_VALUED_ELEMS);
   private static Vector ADD_TYPES  =  buildVector(null, BEAN_VALUED_ELEMS);
   private static Vector SCRIPT_TYPES  =  buildVector(null, SCRIPT_ELEMS);

   /**
    * Imports added to every generated class; the generated main refers to Window, Frame, Component
    * and WindowAdapter through these wildcards.
    */
   private static String BASE_IMPORTS[] =
   {
      "java.beans.*", "java.io.*", "java.awt.*", "java.awt.event.*",
   };
   /**
    * Added only when BMLDep is true, because the generated code then names BMLEnvironment, Adder
    * and TypeConvertor without qualification.
    */
   private static String BML_DEP_IMPORTS[] =
   {
      "com.ibm.bml.*",
   };
   /**
    * Added by buildEventProcessor for each event binding it builds, since that generated code
    * names EventProcessor and EventAdapter without qualification.
    */
   private static String BML_DEP_EVT_IMPORTS[] =
   {
      "com.ibm.cs.event.*",
   };


   /*****************************************
    *
    * Members
    *
    *****************************************/

   private int errorCount;
   /**
    * Controls printStatus only; errors and warnings always reach stderr.
    */
   private boolean showStatus =  true;
   /**
    * Passed to CodeBuffer.print by generateJavaFile, and also decides whether the formatted-target
    * status line is printed.
    */
   private boolean formatOutput  =  true;

   /**
    * When true the generated class creates its own BMLEnvironment in an initializer; when false
    * initiateProcessing adds an env constructor argument instead, which limits how
    * printIndependentMainBlock can instantiate the class.
    */
   private boolean useDefaultEnv =  true;
   /**
    * Selects generated code that calls the BML runtime (env registries, EventProcessor, event
    * adapters) versus code that inlines adders and convertors as private methods. It must be set
    * before initiateProcessing, and registerAppropriateArgs changes it temporarily and restores it
    * before returning.
    */
   private boolean BMLDep  =  true;
   /**
    * Read only by initiateProcessing when BMLDep is false; when true, the generated class gets its
    * own BSFManager field bound to the symbol bsf, which non-BML scripts and id registrations need
    * in that mode.
    */
   private boolean BSFDep  =  false;
   /**
    * Prefixes status messages and is passed as the source description to the BSF compileExpr call;
    * main sets it to the input file name.
    */
   private String codeDesc =  DEFAULT_CODE_DESC;
   private String packageName =  DEFAULT_PACKAGE_NAME;
   private String className =  DEFAULT_CLASS_NAME;
   private String methodName =  DEFAULT_METHOD_NAME;

   // Names of the generated adder/typeConvertor variables or methods,
   // keyed by the class of the Adder/TypeConvertor.
   private Hashtable adderCache = new Hashtable();
   /**
    * Both caches map an Adder or TypeConvertor class to the symbol generated for it, so each such
    * class gets one field or method per buffer. reset clears them, because names from an earlier
    * buffer do not exist in a new one.
    */
   private Hashtable typeConvertorCache = new Hashtable();

   /**
    * Defaults to stdout; generateJavaFile writes to it and returns it, and the caller is the one
    * that closes it, as main does.
    */
   private Writer outWriter =  new OutputStreamWriter(System.out);


   /*****************************************
    *
    * Methods
    *
    *****************************************/

   public BMLCompiler()
   {
   }

   /**
    * Hands env to BMLProcessor; this compiler then uses it for class loading, the adder,
    * convertor, event adapter and object registries, the BSF manager and the parser while
    * compiling.
    */
   public BMLCompiler (BMLEnvironment env)
   {
      super(env);
   }

   /**
    * Flattens a possibly nested Object array of tag names into v, creating v when null. For
    * BEAN_VALUED_ELEMS the first element is an array, so the six common tags are added by
    * recursion before cast is appended. Non-array entries must be Strings or the cast below
    * throws.
    */
   private static Vector buildVector(Vector v, Object[] array)
   {
      if (v == null)
         v = new Vector();

      for (int i = 0; i < array.length; i++)
      {
         // Recursing with the same vector keeps names in depth-first order of the arrays.
         if (array[i].getClass().isArray())
            v = buildVector(v, (Object[])array[i]);
         else
            v.addElement((String)array[i]);
      }
      return v;
   }


   /*****************************************
    *
    * Some other methods
    *
    *****************************************/

   /** Resets to initial state to enable the instance to be reused. */
   public void reset()
   {
      // Clearing the caches forces adder and convertor fields or methods to be generated again in
      // the next buffer; resetting the count lets getErrorCount reflect only the next run.
      adderCache.clear();
      typeConvertorCache.clear();
      resetErrorCount();
   }

   /**
    * Central dispatcher: checks the tag against allowedTypes and calls the matching handler. It
    * returns that handler's result, or null on a rejected tag, on an args element, or on any
    * handler failure, and callers treat null as failure.
    */
   private BMLObjInfo processElement(Element elem, BMLObjInfo context, URL url, String nestingContext,
                                     Vector allowedTypes, CodeBuffer codeBuf)
   {
      String elemName = elem.getTagName();
      BMLObjInfo objInfo = null;

      // A rejected tag yields an error naming both the parent context and the offending tag, and
      // the null result makes the caller stop.
      if (allowedTypes.contains(elemName))
      {
         if (elemName.equals(Utils.ELEM_ADD))
            objInfo = processAdd(elem, context, url, codeBuf);
         else if (elemName.equals(Utils.ELEM_BEAN))
            objInfo = processBean(elem, context, url, codeBuf);
         else if (elemName.equals(Utils.ELEM_PROPERTY))
            objInfo = processProperty(elem, context, url, codeBuf);
         else if (elemName.equals(Utils.ELEM_FIELD))
            objInfo = processField(elem, context, url, codeBuf);
         else if (elemName.equals(Utils.ELEM_EVENT_BINDING))
            objInfo = processEventBinding(elem, context, url, codeBuf);
         else if (elemName.equals(Utils.ELEM_CALL_METHOD))
            objInfo = processCallMethod(elem, context, url, codeBuf);
         else if (elemName.equals(Utils.ELEM_CAST))
            objInfo = processCast(elem, context, url, codeBuf);
         else if (elemName.equals(Utils.ELEM_STRING))
            objInfo = processString(elem, context, url, codeBuf);
         else if (elemName.equals(Utils.ELEM_SCRIPT))
            objInfo = processScript(elem, context, url, null, codeBuf);
         else if (elemName.equals(Utils.ELEM_ARGS))
         {
            // getChildArgs marks each args element it evaluates with this attribute; an args
            // element reaching here unmarked was not the first child of a bean or script. A marked
            // one still returns null with no message, since its values were already used.
            String processed = Utils.getAttribute(elem, "_processed");

            if (processed == null  ||  !processed.equals("true"))
               printError("An <" + Utils.ELEM_ARGS + "> may exist only as the " +
                          "first child of a <" + Utils.ELEM_BEAN + "> or a <" +
                          Utils.ELEM_SCRIPT + ">.");
         }
      }
      else
         printError("A <" + nestingContext + "> may not contain a <" + elemName + ">.");

      return objInfo;
   }

   /**
    * Handles processing instructions whose target is the BML target and whose data is name/value
    * pairs. Only the register name acts: it instantiates a BMLSelfRegisterable class and calls
    * register on the compile-time env, so later elements see its registrations. Other names are
    * skipped silently.
    */
   private void processPI(Node node, CodeBuffer codeBuf)
   {
      ProcessingInstruction pi = (ProcessingInstruction) node;
      String target = pi.getTarget();

      if (target == null  ||  !target.equals(Utils.PI_BML))
      {
         printError("The target of this PI is unknown: " + target);
         return;
      }

      String data = pi.getData();

      // Trimming in place makes data of only whitespace count as empty.
      if (data == null  ||  (data = data.trim()).equals(""))
      {
         printError("A PI should contain data.");
         return;
      }

      // data is a whitespace-separated list of name/value pairs
      StringTokenizer tokens = new StringTokenizer(data);

      // An odd token count means some name has no value; three tokens are rejected before any pair
      // runs, so a malformed PI registers nothing.
      if (tokens.countTokens() % 2 != 0)
      {
         printError("The format of the data in this PI is incorrect: " + data);
         return;
      }

      while (tokens.hasMoreTokens())
      {
         // The next name/value pair
         String name = tokens.nextToken();
         String value = tokens.nextToken();

         if (name.equals(Utils.PI_REGISTER))
         {
            // resolveClass prints its own error, so nothing more is reported when it returns null.
            Class cls = resolveClass(value);  // value is a fully-qualified class name
            if (cls != null)
            {
               if (BMLSelfRegisterable.class.isAssignableFrom(cls))
               {
                  // Registration runs at compile time first; only when it succeeds and BMLDep is
                  // set is the same registration added to the generated initializer, so the
                  // run-time env matches what the compiler relied on.
                  try
                  {
                     ( (BMLSelfRegisterable) cls.newInstance()).register(env);
                     if (BMLDep)
                        codeBuf.addInitializerStatement("new " + StringUtils.getClassName(cls) +
                                                      "().register(env);");
                  }
                  catch (Exception ex)
                  {
                     // The catch also covers exceptions thrown by register itself, though the
                     // message speaks only of instantiation.
                     printError ("The class " + value + " could not be instantiated.");
                  }
               }
               else
                  printError("The class " + value +
                             " does not implement BMLSelfRegisterable.");
            }
         }
      }
   }

   /**
    * Null-safe node type: a null node gives NO_NODE (-1), which ends every sibling loop in this
    * class.
    */
   private short getNodeType (Node node)
   {
      return (node == null) ? NO_NODE : node.getNodeType();
   }

   /**
    * Returns the first element child of parent, or null for a null parent or when there is none.
    * With handleProcInsts true every PI among the children is processed, both before and after
    * that element; callers pass false when they will later walk the children with getChildArgs or
    * processBeanChildNode, which handle PIs themselves.
    */
   private Element getFirstChildElement (Element parent, boolean handleProcInsts,
                                         CodeBuffer codeBuf)
   {
      if (parent == null)
         return null;

      Node node = parent.getFirstChild();
      short type = getNodeType(node);

      // Text, comment and PI nodes before the first element are skipped, with PIs processed in
      // document order when asked.
      while (node != null  &&  type != Node.ELEMENT_NODE)
      {
         if (handleProcInsts &&  type == Node.PROCESSING_INSTRUCTION_NODE)
            // so its registrations take effect
            processPI(node, codeBuf);

         node = node.getNextSibling();
         type = getNodeType(node);
      }

      // The first element child of parent.
      Element firstChild  =  (type == Node.ELEMENT_NODE)  ?
                             (Element) node  :  null;

      // The loop restarts at the first element, which is not a PI, and scans every later sibling;
      // other elements and text are passed over and only PIs are processed.
      if (handleProcInsts  &&  node != null)
      {
         // Look for more processing instructions since the first element.
         for (; node != null; node = node.getNextSibling(),
              type = getNodeType(node))
         {
            if (type == Node.PROCESSING_INSTRUCTION_NODE)
               // so its registrations take effect
               processPI(node, codeBuf);
         }
      }

      return firstChild;
   }


   /*****************************************
    *
    * Cast
    *
    *****************************************/

   private BMLObjInfo processCast (Element elem, BMLObjInfo context, URL url,
                                   CodeBuffer codeBuf)
   {
      // Yields an expression of the named class, taken from the value attribute parsed by
      // validateArgument, or else from the first child element's result converted by convertClass.
      // Example: class long with value "42" gives the literal 42L.
      String clsName = getRequiredAttribute(elem, Utils.ATT_CLASS);
      String valueStr = getImpliedAttribute(elem, Utils.ATT_VALUE);

      Object value = null;
      BMLObjInfo result = null;
      Class cls;
      Class valueClass = null;

      // getRequiredAttribute has already printed the error.
      if (clsName == null)
         return null;

      cls = resolveClass(clsName);
      if (cls == null)
         return null;

      // The value is either the value attribute or the result of the first child element.
      value = valueStr;

      // The attribute wins; the child element is consulted only when no value attribute is given.
      if (valueStr == null  &&  elem.hasChildNodes())
      {
         Element child = getFirstChildElement(elem, true, codeBuf);

         if (child != null)
         {
            value = processElement(child, context, url, Utils.ELEM_CAST, CAST_TYPES,
                                   codeBuf);
            // The child's handler has already reported the failure.
            if (value == null)
               return null;

            valueClass = ( (BMLObjInfo) value).objClass;
         }
      }

      if (value != null)
      {
         // A String value goes through validateArgument, a BMLObjInfo through convertClass; both
         // print their own error and return null on failure.
         String valueName = buildSnapshotAssignment(value, cls, codeBuf);

         if (valueName != null)
            result = new BMLObjInfo(cls, valueName);
      }

      // Reached both with no value at all and after a failed conversion; a reference class then
      // yields the literal null and a primitive class fails.
      if (result == null)
      {
         // If we reached this part, we need to assign "null" to the variable.
         if (!cls.isPrimitive())
            result = new BMLObjInfo(cls, "null");
         else
         {
            printError("A null cannot be cast to a " + StringUtils.getClassName(cls) +
                       " (or any primitive type).");
            return null;
         }
      }

      return result;
   }


   /*****************************************
    *
    * Event Bindings
    *
    *****************************************/

   private BMLObjInfo processEventBinding (Element elem, BMLObjInfo context,
                                           URL url, CodeBuffer codeBuf)
   {
      // Binds a listener to the event set named by the name attribute on the target, which
      // defaults to the context. The descriptor comes from Introspector; a bean child is passed
      // straight to the add-listener method, while a script child is wrapped in a generated
      // listener. The result is a void BMLObjInfo whose name is the add-listener call, emitted
      // later as a statement.
      String targetAttVal = getImpliedAttribute(elem, Utils.ATT_TARGET);
      String nameAttVal = getRequiredAttribute(elem, Utils.ATT_NAME);
      String filterAttVal = getImpliedAttribute(elem, Utils.ATT_FILTER);

      if (nameAttVal == null)
         return null;

      BMLObjInfo target = resolveDeclaredObject(Utils.ELEM_EVENT_BINDING, targetAttVal,
                                                context, codeBuf);
      if (target == null)
         return null;

      // PIs inside the binding are processed here so their registrations are in effect before
      // adapter lookup and child processing.
      Element elemChild = getFirstChildElement(elem, true, codeBuf);

      if (elemChild == null)
      {
         printError("An <event-binding> must contain either a <bean> or a <script>.");
         return null;
      }

      BeanInfo beanInfo = getBeanInfo(target.objClass);
      if (beanInfo == null)
         return null;

      EventSetDescriptor esd = getEventSetDescriptor(nameAttVal, beanInfo);
      if (esd == null)
         return null;

      // The listener interface type; a bean listener and any registered adapter class must both
      // implement it.
      Class pListener = esd.getListenerType();
      // getAddListenerMethod prefers an overload taking a String and the listener, which makes
      // property-name filtering through the add method possible.
      Method addListener = getAddListenerMethod(target, esd);

      if (addListener == null)
         return null;

      String methodName = addListener.getName();
      String childTag = elemChild.getTagName();

      if (childTag.equals(Utils.ELEM_BEAN))
      {
         BMLObjInfo listener = processBean(elemChild, context, url, codeBuf);
         if (listener == null)
            return null;

         // representedClass is set when the target came from a class: reference; such a Class
         // object is no listener instance.
         if (listener.representedClass != null)
         {
            printError("The listener of an <event-binding> cannot be a class object.");
            return null;
         }

         // The count is bumped here without a message of its own, so this failed check is counted
         // even though printError is not called.
         if (!listener.implementsInterface(pListener, true))
         {
            errorCount++;
            return null;
         }

         boolean filterIsThere = false;

         // A listener bean cannot be wrapped, so a filter works only when the add method takes the
         // property name. Example: filter "text" on a property change binding with a two-parameter
         // add method produces a call passing "text" before the listener.
         if (filterAttVal != null)
         {
            // A listener bean can only be filtered by an add-listener method
            // that takes the property name.
            if ( (nameAttVal.equals(Utils.ATTVAL_PROPERTY_CHANGE)  ||  nameAttVal.equals(Utils.ATTVAL_VETOABLE_CHANGE))  &&
                 hasPropNameParam(addListener))
               filterIsThere = true;
            else
            {
               printError("The <filter> attribute \"" + filterAttVal + "\" is not supported " +
                          "for conventional event bindings under JDK1.1.*, only for " +
                          "propertyChange and vetoableChange events under JDK1.2.");
               return null;
            }
         }

         // The call text has the form target.addMethod(listener), with the quoted filter inserted
         // as the first argument when present.
         return new BMLObjInfo(void.class, target.objName + "." + methodName + "(" +
                               (filterIsThere ? "\"" + filterAttVal + "\", " : "") +
                               listener.objName + ")");
      }

      // Three filter modes: for events other than the two change events the filter names one
      // listener method; for those two it is a property name, handed to a two-parameter add method
      // when one exists and otherwise tested at run time against getPropertyName.
      if (childTag.equals(Utils.ELEM_SCRIPT))
      {
         // The filter is passed to the add-listener method.
         boolean propNameParamFilter = false;
         // The filter is checked against the property name in the generated code.
         boolean propertyNameFilter = false;
         // The filter names the listener method that runs the script.
         boolean methodNameFilter = false;

         if (filterAttVal != null)
         {
            if (!nameAttVal.equals(Utils.ATTVAL_PROPERTY_CHANGE)  &&  !nameAttVal.equals(Utils.ATTVAL_VETOABLE_CHANGE))
               methodNameFilter = true;
            else if (hasPropNameParam(addListener))
               propNameParamFilter = true;
            else
               propertyNameFilter = true;
         }

         // In BMLDep mode an adapter must be registered for the listener type at compile time, so
         // a missing one is reported now rather than failing inside the generated code.
         if (BMLDep)
         {
            Class adapterClass;

            try
            {
               adapterClass = env.eventAdapterRegistry.lookup(pListener);
            }
            catch (BMLException ex)
            {
               printError ("EventAdapter not found for this event: " + nameAttVal);
               return null;
            }

            // The adapter class is wrapped with no name only so implementsInterface can check it
            // against the listener type.
            BMLObjInfo adapterObj = new BMLObjInfo(adapterClass, null);

            if (!adapterObj.implementsInterface(pListener, true))
            {
               errorCount++;
               return null;
            }

            return buildEventProcessor(nameAttVal, target, pListener, methodName,
                                       filterAttVal, propNameParamFilter,
                                       propertyNameFilter, methodNameFilter,
                                       elemChild, context, url, codeBuf);
         }
         else
         {
            return buildEventAdapter(nameAttVal, target, pListener, methodName,
                                     filterAttVal, propNameParamFilter,
                                     propertyNameFilter, methodNameFilter,
                                     elemChild, context, url, codeBuf);
         }
      }

      // Reached when the first child element is neither a bean nor a script.
      printError("An <event-binding> must contain either a <bean> or a <script>.");
      return null;
   }


   /*****************************************
    *
    * <Script>
    *
    *****************************************/

   private Vector getScriptArgs (Element scriptElem, BMLObjInfo context, URL url, CodeBuffer codeBuf)
   throws BMLException
   {
      // Returns the evaluated values of an args element when it is the first child element, or
      // null when there is none. On failure it throws a BMLException with an empty message so
      // callers abort; the generic message is printed only if no error has been counted in the run
      // yet.
      Vector args = null;

      Element firstChild = getFirstChildElement(scriptElem, false, codeBuf);

      if (firstChild != null  &&  firstChild.getTagName().equals(Utils.ELEM_ARGS))
      {
         if ( (args = getChildArgs(firstChild, context, url, Utils.ELEM_ARGS,
                                   ARGS_TYPES, codeBuf)) == null)
         {
            if (errorCount == 0)   // no error was printed yet
               printError("Unable to evaluate script <args>.");

            throw new BMLException(BMLException.REASON_OTHER_ERROR, "");
         }
      }

      return args;
   }

   private void registerAppropriateArgs (Element scriptElem, BMLObjInfo context, URL url,
                                         String language, Vector args, Vector eventArgs,
                                         ObjInfo bsfObj, CodeBuffer codeBuf)
   throws BMLException
   {
      // For a non-BML language BMLDep is forced false while registering, so registerReturnValue
      // emits registerBean calls on the bsf symbol, where such scripts look up their arguments,
      // instead of env.objectRegistry.
      boolean wasBMLDep = BMLDep;
      boolean newBMLDep = BMLDep && language.equals(Utils.ATTVAL_LANGUAGE_BML);

      BMLDep = newBMLDep;  // since these are creating symbols for the new buffer

      // Registered as event:arg0, event:arg1 and so on. Callers put the method name or filter
      // string first, so event:arg0 is that string and event:arg1 is the first listener parameter.
      if (eventArgs != null)
         for (int i = 0; i < eventArgs.size(); i++)
            registerReturnValue((BMLObjInfo) eventArgs.elementAt(i),
                                "event:arg" + i, codeBuf);

      // processInlineFile passes its constructor args in; script elements pass null, so their args
      // child is evaluated here instead.
      if (args == null)
      {
         // The <args> expressions belong to the enclosing code, so they are evaluated under the
         // caller's setting. If getScriptArgs throws, BMLDep is already back at wasBMLDep when
         // the exception propagates.
         BMLDep = wasBMLDep;   // since this is getting from the current buffer

         args = getScriptArgs(scriptElem, context, url, codeBuf);

         BMLDep = newBMLDep;
      }

      if (args != null)
         for (int i = 0; i < args.size(); i++)
            registerReturnValue((BMLObjInfo) args.elementAt(i),
                                "script:arg" + i, codeBuf);

      // Restores the caller's setting on normal exit; processScript tests BMLDep again afterwards
      // to choose how to restore the registry.
      BMLDep = wasBMLDep;
   }

   private String getInnerRegistry (ObjInfo objInfo, CodeBuffer codeBuf)
   {
      // Emits code that saves the current object registry into a fresh variable and installs a new
      // registry constructed from it, returning the variable's name so callers can emit code that
      // restores it after the nested scope. A non-null objInfo selects the BSF manager's registry,
      // null selects env.objectRegistry.
      String registry = codeBuf.buildNewSymbol(StringUtils.classNameToVarName("ObjectRegistry"));

      if (objInfo != null)   // registry of the BSF manager
      {
         codeBuf.addServiceMethodStatement(
            "com.ibm.cs.util.ObjectRegistry " + registry + " = " +
            objInfo.objName + ".getObjectRegistry();");
         codeBuf.addServiceMethodStatement(
            objInfo.objName + ".setObjectRegistry(" +
            "new com.ibm.cs.util.ObjectRegistry(" + registry + "));");
      }
      else  // registry of the BML environment
      {
         codeBuf.addServiceMethodStatement(
            "com.ibm.cs.util.ObjectRegistry " + registry + " = env.objectRegistry;");
         codeBuf.addServiceMethodStatement(
            "env.objectRegistry = " +
            "new com.ibm.cs.util.ObjectRegistry(" + registry + ");");
      }

      return registry;
   }

   private BMLObjInfo processScript(Element elem, BMLObjInfo context, URL url,
                                    Vector eventArgs, CodeBuffer codeBuf)
   {
      // BML scripts are compiled inline from their child elements into codeBuf; other languages
      // are handed as text to the BSF manager, whose compileExpr appends code to codeBuf. Either
      // way ids registered inside live in a new symbol table, and the script's last value is
      // returned.
      String langAttVal = getImpliedAttribute(elem, Utils.ATT_LANGUAGE);
      BMLObjInfo result = null;

      if (langAttVal == null)
         langAttVal = Utils.ATTVAL_LANGUAGE_BML;

      if (langAttVal.equals(Utils.ATTVAL_LANGUAGE_BML))
      {
         // 1) register args, 2) process child nodes as BML, 3) restore the registry
         String registry = null;

         ObjInfo bsfObj = null;

         // A nested script gets its own object registry.

         if (context != null)
         {
            // Only nested scripts (non-null context) get a nested registry in the BML branch;
            // without BMLDep and without a bsf symbol no registry is nested at all.
            if (BMLDep)
               registry = getInnerRegistry(null, codeBuf);
            else if ( (bsfObj = codeBuf.getSymbol("bsf")) != null)
               registry = getInnerRegistry(bsfObj, codeBuf);
         }

         try
         {
            // 1)
            codeBuf.pushSymbolTable();

            try
            {
               registerAppropriateArgs(elem, context, url, langAttVal, null,
                                       eventArgs, bsfObj, codeBuf);
            }
            catch (BMLException ex)
            {
               return null;   // error is printed in getScriptArgs()
            }

            // 2)
            result = processBeanChildNode(elem.getFirstChild(), context, url,
                                          Utils.ELEM_SCRIPT, SCRIPT_TYPES, true,
                                          codeBuf);
         }
         finally
         {
            // 3)
            codeBuf.popSymbolTable();

            // The restore statement comes after every body statement, undoing getInnerRegistry's
            // swap through the same BMLDep-then-bsf choice.
            if (registry != null)
            {
               if (BMLDep)
                  codeBuf.addServiceMethodStatement
                  ("env.objectRegistry = " + registry + ";");
               else if (bsfObj != null)
                  codeBuf.addServiceMethodStatement
                  (bsfObj.objName + ".setObjectRegistry(" + registry + ");");
            }
         }
      }
      else   // Not BML
      {
         // A non-BML script needs the bsf symbol, which initiateProcessing binds when BMLDep is
         // set (to env.BSFmgr) or when BSFDep is set.
         ObjInfo bsfObj = codeBuf.getSymbol("bsf");

         if (bsfObj != null)
         {
            // Unlike the BML branch, this branch nests the registry whatever the context.
            String registry = getInnerRegistry(bsfObj, codeBuf);

            try
            {
               // 1)
               codeBuf.pushSymbolTable();

               try
               {
                  registerAppropriateArgs(elem, context, url, langAttVal, null,
                                          eventArgs, bsfObj, codeBuf);
               }
               catch (BMLException ex)
               {
                  return null;   // error is printed in getScriptArgs()
               }

               // 2)
               String script = Utils.getChildCharacterData(elem);

               try
               {
                  // The compiled expression is appended to codeBuf.

                  if (script != null)
                  {
                     env.BSFmgr.compileExpr(langAttVal, codeDesc, 0, 0,
                                            script, codeBuf);
                     // The final service method statement left by compileExpr is taken as the
                     // script's value and cleared, so it is not emitted again later; executable
                     // results are assigned to a field.
                     result = getBMLObjFromObj(codeBuf.getFinalServiceMethodStatement());

                     if (result != null)
                     {
                        codeBuf.setFinalServiceMethodStatement(null);
                        if (result.isExecutable())
                           buildAssignment(result, codeBuf);
                     }
                  }
               }
               catch (BSFException ex)
               {
                  // Compile errors from BSF are reported and leave result null.
                  printError("While compiling script: " + ex);
               }
            }
            finally
            {
               codeBuf.popSymbolTable();

               // Restored unconditionally because this branch always nested the registry.
               codeBuf.addServiceMethodStatement(
                  bsfObj.objName + ".setObjectRegistry(" + registry + ");");
            }
         }
         else
            printError("<script>s in languages other than BML are not supported while "+
                       "generating BML-independent code.");
      }

      return result;
   }

   private BMLObjInfo buildEventAdapter (String eventName, BMLObjInfo target,
                                         Class pListener, String addListenerMethod,
                                         String filterAttVal, boolean hasPropNameParam,
                                         boolean isPropertyNameFilter,
                                         boolean isMethodNameFilter,
                                         Element scriptElem,
                                         BMLObjInfo context, URL url, CodeBuffer codeBuf)
   {
      // Generates a field holding an anonymous class that implements every listener method, with
      // the script compiled into each. The code is built in adapterCodeBuf and merged only at the
      // end, so an early return null leaves codeBuf without any of it.
      CodeBuffer adapterCodeBuf = new CodeBuffer(codeBuf);
      Class[] eArgTypes;
      String listenerClass = pListener.getName();
      // The name is reserved in the outer buffer so it cannot clash with symbols there.
      String adapterName = codeBuf.buildNewSymbol(StringUtils.classNameToVarName(listenerClass));

      adapterCodeBuf.addFieldDeclaration("private " + listenerClass + " " + adapterName + ";");
      adapterCodeBuf.addServiceMethodStatement(adapterName + " = ");
      adapterCodeBuf.addServiceMethodStatement("new " + listenerClass + "()");
      adapterCodeBuf.addServiceMethodStatement("{");

      // The argument types shared by the listener's methods; they are named e_0, e_1 and so on,
      // matching the parameter names getMethodDesc writes.
      if ( (eArgTypes = getFilteredArgTypes(pListener, listenerClass, filterAttVal,
                                            hasPropNameParam, isPropertyNameFilter,
                                            isMethodNameFilter)) == null)
         return null;

      // One BMLObjInfo is reused for all methods; its name is rewritten before each script
      // compilation, so event:arg0 is "\"a\"" inside method a and "\"b\"" inside method b.
      BMLObjInfo methodNameObj = new BMLObjInfo(String.class, "\"null\"");
      Vector eventArgs = new Vector();

      eventArgs.addElement(methodNameObj);
      for (int i = 0; i < eArgTypes.length; i++)
         eventArgs.addElement(new BMLObjInfo(eArgTypes[i], "e_" + i));

      Method[] methodList = pListener.getMethods();
      Class[] paramTypes, excTypes;

      for (int i = 0; i < methodList.length; i++)
      {
         String methName = methodList[i].getName();

         methodNameObj.objName = "\"" + methName + "\"";

         paramTypes = methodList[i].getParameterTypes();
         excTypes = methodList[i].getExceptionTypes();

         // A blank line separates consecutive method bodies.
         if (i > 0)
            adapterCodeBuf.addServiceMethodStatement("");
         adapterCodeBuf.addServiceMethodStatement(getMethodDesc(methodList[i],
                                                  paramTypes, excTypes));
         adapterCodeBuf.addServiceMethodStatement("{");

         // A method excluded by a method-name filter gets an empty body, since an interface method
         // must still be implemented.
         if (isMethodNameFilter  &&  !methName.equals(filterAttVal))
            adapterCodeBuf.addServiceMethodStatement("}");
         else
         {
            // Check the property name in the generated code.
            if (isPropertyNameFilter)
            {
               // e_0 is taken as the event object; this branch runs only for property change
               // events, whose event type has getPropertyName.
               adapterCodeBuf.addServiceMethodStatement(
                  "if (e_0.getPropertyName().equals(\"" + filterAttVal + "\"))");
               adapterCodeBuf.addServiceMethodStatement("{");
            }

            adapterCodeBuf.addServiceMethodStatement("try");
            adapterCodeBuf.addServiceMethodStatement("{");

            // The script is compiled once per implemented method, so its code is repeated in each
            // body.
            processScript(scriptElem, context, url, eventArgs, adapterCodeBuf);

            adapterCodeBuf.addServiceMethodStatement("}");
            adapterCodeBuf.addServiceMethodStatement("catch (Exception e)");
            adapterCodeBuf.addServiceMethodStatement("{");

            // Only exception types the listener method declares are rethrown; any other exception
            // ends in the empty catch. Example: a method declaring one exception type gets one "if
            // (e instanceof ...)" test with a cast and rethrow.
            for (int j = 0; j < excTypes.length; j++)
            {
               String className = excTypes[j].getName();

               adapterCodeBuf.addServiceMethodStatement(
                  ( (j > 0) ? "else " : "") +
                  "if (e instanceof " + className + ")");
               adapterCodeBuf.addServiceMethodStatement("{");
               adapterCodeBuf.addServiceMethodStatement(
                  "throw (" + className + ")e;");
               adapterCodeBuf.addServiceMethodStatement("}");
            }

            adapterCodeBuf.addServiceMethodStatement(
               "// The exception should die here.");
            adapterCodeBuf.addServiceMethodStatement("}");

            if (isPropertyNameFilter)
               adapterCodeBuf.addServiceMethodStatement("}");

            adapterCodeBuf.addServiceMethodStatement("}");
         }
      }

      adapterCodeBuf.addServiceMethodStatement("};");

      codeBuf.merge(adapterCodeBuf);

      // Returns the add-listener call; the quoted filter is passed first only when the add method
      // takes the property name.
      return new BMLObjInfo(void.class, target.objName + "." + addListenerMethod + "(" +
                            (hasPropNameParam ? "\"" + filterAttVal + "\", "
                             : "") +
                            adapterName + ")");
   }

   private String getMethodDesc (Method method, Class[] paramTypes, Class[] excTypes)
   {
      // Builds a header for the anonymous class's method; the abstract bit is cleared since
      // interface methods carry it. Example: a void method with one parameter of type X becomes
      // "public void name(X e_0)".
      int numParams = paramTypes.length, numExceptions = excTypes.length;
      // Drop the abstract modifier
      StringBuffer buf = new StringBuffer
      (Modifier.toString(method.getModifiers() & ~Modifier.ABSTRACT) +
       " " + StringUtils.getClassName(method.getReturnType()) + " " +
       method.getName() + "(");

      for (int i = 0; i < numParams; i++)
         buf.append( (i == 0 ? "" : ", ") +
                           (StringUtils.getClassName(paramTypes[i])) + " e_" + i);

      buf.append(")");

      for (int i = 0; i < numExceptions; i++)
         buf.append( (i == 0 ? " throws " : ", ") + excTypes[i].getName());

      return buf.toString();
   }

   private BMLObjInfo buildEventProcessor(String eventName, BMLObjInfo target,
                                          Class pListener, String addListenerMethod,
                                          String filterAttVal, boolean hasPropNameParam,
                                          boolean isPropertyNameFilter,
                                          boolean isMethodNameFilter, Element scriptElem,
                                          BMLObjInfo context, URL url, CodeBuffer codeBuf)
   {
      // BMLDep variant: the generated code takes the listener from env.eventAdapterRegistry at run
      // time and hands it an EventProcessor whose processEvent calls processExceptionableEvent
      // inside a try that swallows exceptions. The script is compiled into
      // processExceptionableEvent, and returning null before the merge discards all of
      // procCodeBuf.
      CodeBuffer procCodeBuf = new CodeBuffer(codeBuf);

      addImports(BML_DEP_EVT_IMPORTS, procCodeBuf);

      String listenerClass = pListener.getName();
      String adapterName          =  codeBuf.buildNewSymbol(StringUtils.classNameToVarName(listenerClass));
      String eventProcName =  codeBuf.buildNewSymbol(StringUtils.classNameToVarName("EventProcessor"));

      procCodeBuf.addFieldDeclaration("private " + listenerClass + " " + adapterName + ";");

      // Instantiate the registered EventAdapter and
      // then setEventProcessor().
      procCodeBuf.addServiceMethodStatement(
         adapterName + " = (" + listenerClass + ")env." +
         "eventAdapterRegistry.lookup(" + listenerClass + ".class).newInstance();");
      procCodeBuf.addServiceMethodStatement("EventProcessor " + eventProcName + " = ");
      procCodeBuf.addServiceMethodStatement("new EventProcessor()");
      procCodeBuf.addServiceMethodStatement("{");
      procCodeBuf.addServiceMethodStatement("public void " +
                                  "processEvent(String filter, Object[] eventInfo)");
      procCodeBuf.addServiceMethodStatement("{");
      printExceptionableCall("processExceptionableEvent(filter, eventInfo);",
                             procCodeBuf);
      procCodeBuf.addServiceMethodStatement("}");
      procCodeBuf.addServiceMethodStatement("");
      procCodeBuf.addServiceMethodStatement("public void processExceptionableEvent " +
                                  "(String filter, Object[] eventInfo) " +
                                  "throws Exception");
      procCodeBuf.addServiceMethodStatement("{");

      // For property-name and method-name filters the filter string passed in at run time must
      // equal the attribute; a filter handed to the add method needs no test here.
      if (isPropertyNameFilter  ||  isMethodNameFilter)
      {
         procCodeBuf.addServiceMethodStatement("if (filter.equals(\"" + filterAttVal + "\"))");
         procCodeBuf.addServiceMethodStatement("{");
      }

      Class[] eArgTypes;

      if ( (eArgTypes = getFilteredArgTypes(pListener, listenerClass, filterAttVal,
                                            hasPropNameParam, isPropertyNameFilter,
                                            isMethodNameFilter)) == null)
         return null;

      Vector eventArgs = new Vector();

      // event:arg0 is the run-time filter string; later arguments are cast out of the eventInfo
      // array.
      eventArgs.addElement(new BMLObjInfo(String.class, "filter"));
      for (int i = 0; i < eArgTypes.length; i++)
      {
         String eInfoAccess = "eventInfo[" + i + "]";
         // Example: an int argument at index 0 becomes "((Integer)eventInfo[0]).intValue()", while
         // a reference type X becomes "(X)eventInfo[0]".
         String fullCast = forceConvertClass(Object.class, eArgTypes[i], eInfoAccess);

         eventArgs.addElement(new BMLObjInfo(eArgTypes[i], "(" + fullCast + ")"));
      }

      processScript(scriptElem, context, url, eventArgs, procCodeBuf);

      if (isPropertyNameFilter  ||  isMethodNameFilter)
         procCodeBuf.addServiceMethodStatement("}");

      procCodeBuf.addServiceMethodStatement("}");

      procCodeBuf.addServiceMethodStatement("};");
      // Connecting the processor to the adapter is the last generated statement, after the
      // processor's class body is complete.
      procCodeBuf.addServiceMethodStatement("((EventAdapter)" + adapterName + ").setEventProcessor(" + eventProcName + ");");

      codeBuf.merge(procCodeBuf);

      return new BMLObjInfo(void.class, target.objName + "." + addListenerMethod + "(" +
                            (hasPropNameParam ? "\"" + filterAttVal + "\", "
                             : "") +
                            adapterName + ")");
   }

   private Class[] getFilteredArgTypes (Class pListener, String listenerClass,
                                        String filterAttVal, boolean hasPropNameParam,
                                        boolean isPropertyNameFilter,
                                        boolean isMethodNameFilter)
   {
      // Returns the parameter types shared by the listener methods, via Utils.getCommonArgTypes,
      // or null after printing an error; callers stop on null.
      Class[] eArgTypes;

      // True for a method-name filter and for no filter, so the filter text is passed on; for a
      // property-name filter null is passed instead, since the filter is not a method name.
      if (!isPropertyNameFilter  &&  !hasPropNameParam)
      {
         if ( (eArgTypes = Utils.getCommonArgTypes(pListener, filterAttVal)) == null)
         {
            if (filterAttVal == null)
               printError("If a filter is not specified, the argument list of each " +
                          "and every method in the ListenerInterface must be identical. " +
                          "Some methods in " + listenerClass + " have argument lists " +
                          "that are not identical.");
            else
               printError("Either a method with the name " + filterAttVal + " was not " +
                          "found in " + listenerClass + ", or there " +
                          "exists more than one method in " + listenerClass + " " +
                          "with the name " + filterAttVal + ".");
         }
      }
      else
      {
         // Look for the common arg types, not the ones of the filterAttVal
         // method name, since the filter is a property name.
         if ( (eArgTypes = Utils.getCommonArgTypes(pListener, null)) == null)
            printError("The argument list of each and every method in the " +
                       "ListenerInterface must be identical. Some methods in " + listenerClass +
                       " have argument " +
                       "lists that are not identical.");
      }

      return eArgTypes;
   }


   /*****************************************
    *
    * Call-Method
    *
    *****************************************/

   private BMLObjInfo processCallMethod(Element elem, BMLObjInfo context,
                                        URL url, CodeBuffer codeBuf)
   {
      // Generates the call expression target.name(args). Every child element is an argument, and
      // their compile-time classes pick the overload. Example: a target named b, method setLabel
      // and one string child give "b.setLabel(\"OK\")" typed by the method's return type.
      String targetAttVal = getImpliedAttribute(elem, Utils.ATT_TARGET);
      String nameAttVal = getRequiredAttribute(elem, Utils.ATT_NAME);
      String idAttVal = getImpliedAttribute(elem, Utils.ATT_ID);

      if (nameAttVal == null)
         return null;

      // This will either be this, the currently beanifying bean, or another.
      BMLObjInfo target = resolveDeclaredObject(Utils.ELEM_CALL_METHOD, targetAttVal,
                                                context, codeBuf);
      if (target == null)
         return null;

      // A target from a class: reference is a static reference; canAccessMember then rejects
      // instance methods.
      boolean isStaticRef = (target.representedClass != null);

      Class targetClass = target.getInvocationClass();
      String targetName = target.getInvocationTarget();

      Vector args = getChildArgs(elem, context, url, Utils.ELEM_CALL_METHOD,
                                 CALL_METHOD_TYPES, codeBuf);
      if (args == null)
         return null;

      Class[] argTypes = getArgTypes(args);
      Method meth = getMethod(targetClass, nameAttVal, argTypes, isStaticRef, true);

      if (meth != null  &&  canAccessMember(isStaticRef, meth, "method", nameAttVal, argTypes))
      {
         BMLObjInfo objInfo = new BMLObjInfo(meth.getReturnType(),
                                             targetName + "." + meth.getName() +
                                             "(" + buildArgString(args) + ")");
         // With an id, registerReturnValue first assigns the call to a field, so the call happens
         // once and its value is registered.
         registerReturnValue(objInfo, idAttVal, codeBuf);

         return objInfo;
      }

      return null;
   }

   /**
    *
    * Builds a String list of the arguments that will need to be specified
    * to a method as evaluated by the objInfos in the Vector.
    *
    * @param objInfoVector a collection of BMLObjInfos, one per arg
    *

    **/
   private String buildArgString (Vector objInfoVector)
   {
      // If the objInfoVector is null, return an empty string.

      if (objInfoVector == null)
         return "";

      // Joins argument expressions with ", "; names a and b give "a, b", and an empty vector gives
      // "".
      StringBuffer argStrBuf = new StringBuffer();
      int numObjs = objInfoVector.size();

      if (numObjs > 0)
         argStrBuf.append( ( (BMLObjInfo) objInfoVector.elementAt(0)).objName);

      for (int i = 1; i < numObjs; i++)
         argStrBuf.append(", " +
                          ( (BMLObjInfo) objInfoVector.elementAt(i)).objName);

      return argStrBuf.toString();
   }

   private void showMethodNotFound (Class referenceCls, String methodName, Class[] argTypes)
   {
      // The message lists the method and its argument class names, the same form buildMethodDesc
      // produces.
      printError("The method " + buildMethodDesc(methodName, argTypes) +
                 " was not found in class " + StringUtils.getClassName(referenceCls));
   }

   private String buildMethodDesc (String methodName, Class[] argTypes)
   {
      // Example: name m with argument classes int and String gives "m(int, String)", using
      // StringUtils.getClassName for each.
      StringBuffer buf = new StringBuffer(methodName + "(");

      if (argTypes.length > 0)
         buf.append(StringUtils.getClassName(argTypes[0]));
      for (int i = 1; i < argTypes.length; i++)
         buf.append(", " + StringUtils.getClassName(argTypes[i]));

      buf.append(")");

      return buf.toString();
   }


   /*****************************************
    *
    * Add
    *
    *****************************************/

   private BMLObjInfo processAdd(Element elem, BMLObjInfo context, URL url, CodeBuffer codeBuf)
   {
      // Adds the values of all child elements to the target through an Adder registered for the
      // target's class. With BMLDep the call is adderField.add(Cls.class, target, new
      // Object[]{...}); without it, the call goes to a generated private method with the same
      // arguments.
      String targetAttVal = getImpliedAttribute(elem, Utils.ATT_TARGET);
      BMLObjInfo target = resolveDeclaredObject(Utils.ELEM_ADD, targetAttVal,
                                                context, codeBuf);
      if (target == null)
         return null;

      // hasAdder stays null until the first lookup, so getAdder runs at most once per BMLObjInfo.
      if (target.hasAdder == null)
         // stores a reference to an Adder registered for the target's class
         getAdder(target, codeBuf);

      if (!target.hasAdder.booleanValue())
      {
         printError("I was unable to find an Adder to add to an object of this type: " +
                    StringUtils.getClassName(target.objClass));

         return null;
      }

      // objects to be added
      Vector objectsToAdd = getChildArgs(elem, context, url, Utils.ELEM_ADD, ADD_TYPES,
                                         codeBuf);

      // A failing child also makes getChildArgs return null, so that case reaches the
      // nothing-to-add error as well.
      if (objectsToAdd != null  &&  objectsToAdd.size() > 0)
         return new BMLObjInfo(void.class,
                               target.adderName + (BMLDep ? ".add(" : "(") +
                               StringUtils.getClassName(target.objClass) + ".class, " +
                               target.objName + ", " +
                               "new Object[]{" + buildArgString(objectsToAdd) + "})");

      printError("I have nothing to add to " + StringUtils.getClassName(target.objClass));
      return null;
   }


   /*****************************************
    *
    * <Args></Args>
    *
    *****************************************/

   private Vector getChildArgs(Element parentElem, BMLObjInfo context, URL url, String parentTag,
                               Vector allowedTypes, CodeBuffer codeBuf)
   {
      // Evaluates each child element in order through processElement and returns their results;
      // PIs among them are processed and text is ignored. Any null result aborts with null, while
      // a parent with no element children yields an empty Vector.
      if (parentTag.equals(Utils.ELEM_ARGS))
         // Mark the <args> as processed so processElement() accepts it.
         parentElem.setAttribute("_processed", "true");

      Vector args = new Vector();

      Node startNode = parentElem.getFirstChild();
      short type = getNodeType(startNode);

      while (startNode != null)
      {
         if (type == Node.ELEMENT_NODE)
         {
            BMLObjInfo objInfo = processElement( (Element) startNode, context, url,
                                                 parentTag, allowedTypes, codeBuf);

            if (objInfo == null)
               return null;

            args.addElement(objInfo);
         }
         else if (type == Node.PROCESSING_INSTRUCTION_NODE)
            // so its registrations take effect
            processPI(startNode, codeBuf);

         startNode = startNode.getNextSibling();
         type = getNodeType(startNode);
      }

      return args;
   }

   private Class[] getArgTypes(Vector objInfoVector)
   {
      // Argument classes are compile-time types, so overload and constructor lookup match the
      // declared type of each expression rather than its run-time class.
      Class[] argTypes = new Class[objInfoVector.size()];

      for (int i = 0; i < argTypes.length; i++)
         argTypes[i] = ( (BMLObjInfo) objInfoVector.elementAt(i)).objClass;

      return argTypes;
   }


   /*****************************************
    *
    * Adders
    *
    *****************************************/

   /** Stores a reference to an Adder registered for the class of the object. */
   private void getAdder(BMLObjInfo objInfo, CodeBuffer codeBuf)
   {
      // Looks the Adder up at compile time. The first time an Adder class is seen, BMLDep emits a
      // field set in the constructor from env.adderRegistry (the constructor then declares
      // BMLException), while otherwise the adder's generated source becomes a private method.
      // Later lookups reuse the cached name.
      Adder adder;

      try
      {
         adder = env.adderRegistry.lookup(objInfo.objClass);

         Class adderClass = adder.getClass();
         String adderName = null;

         if ( (adderName = (String) adderCache.get(adderClass)) != null)
            objInfo.adderName = adderName;
         else
         {
            if (BMLDep)
            {
               objInfo.adderName = codeBuf.buildNewSymbol(StringUtils.classNameToVarName("Adder"));
               codeBuf.addFieldDeclaration("private Adder " + objInfo.adderName + ";");
               codeBuf.addConstructorStatement
               (objInfo.adderName + " = env.adderRegistry.lookup" +
                                              "(" + StringUtils.getClassName(objInfo.objClass) + ".class)" + ";");
               codeBuf.addConstructorException("BMLException");
            }
            else
            {
               objInfo.adderName = codeBuf.buildNewSymbol(StringUtils.classNameToVarName("add"));
               codeBuf.addMethodDeclaration("");
               codeBuf.addMethodDeclaration("private void " + objInfo.adderName +
                                            " " + adder.getCodeGenString());
            }

            adderCache.put(adderClass, objInfo.adderName);
         }

         objInfo.hasAdder = new Boolean(true);
      }
      catch (BMLException ex)
      {
         // A failed lookup is recorded as false so processAdd reports it and later calls skip the
         // lookup.
         objInfo.hasAdder = new Boolean(false);
      }
   }


   /*****************************************
    *
    * <string>
    *
    *****************************************/

   /**
    * Builds a String literal from the value attribute or, if it is
    * missing, from the character data of the <string> element.
    */
   private BMLObjInfo processString (Element elem, BMLObjInfo context, URL url,
                                     CodeBuffer codeBuf)
   {
      // Builds a quoted Java string literal. The value attribute is already escaped by
      // getImpliedAttribute; the fallback character data is escaped here, so text He said "hi"
      // becomes "He said \"hi\"".
      String valAttVal = getImpliedAttribute(elem, Utils.ATT_VALUE);
      String idAttVal = getImpliedAttribute(elem, Utils.ATT_ID);

      if (valAttVal == null)
         valAttVal = cleanString(Utils.getChildCharacterData(elem));

      BMLObjInfo objInfo = new BMLObjInfo(String.class, '"' + valAttVal + '"');

      // With an id the literal is registered under that name and bound in the symbol table.
      registerReturnValue(objInfo, idAttVal, codeBuf);

      return objInfo;
   }


   /*****************************************
    *
    * loaded in .bml file
    *
    *****************************************/

   /** For lack of a better
    * name, an "inline file" is .bml file.  It is inline so that
    * it returns something that can be used with composition. */
   private BMLObjInfo processInlineFile(String fileName, Vector args, BMLObjInfo context,
                                        URL url, CodeBuffer codeBuf)
   {
      // Compiles another .bml file inline, resolved against url, in a new symbol scope and, when
      // nested, a nested object registry. Constructor args become script:arg0 and onward, each
      // top-level node goes through processNode with the current context, and the last value
      // becomes the result.
      String regInner = null;
      BMLObjInfo resultObj = null;
      ObjInfo bsfObj = null;

      if (context != null)
      {
         if (BMLDep)
            regInner = getInnerRegistry(null, codeBuf);
         else if ( (bsfObj = codeBuf.getSymbol("bsf")) != null)
            regInner = getInnerRegistry(bsfObj, codeBuf);
      }

      try
      {
         codeBuf.pushSymbolTable();

         try
         {
            if (args != null)
               registerAppropriateArgs(null, context, url, Utils.ATTVAL_LANGUAGE_BML,
                                       args, null, bsfObj, codeBuf);

            URL fileURL = StringUtils.getURL(url, fileName);
            Reader reader = StringUtils.getContentAsReader(fileURL);
            Node rootNode;

            try
            {
               // The reader is closed even when parsing throws.
               rootNode = env.parserLiaison.readStream(fileName, reader);
            }
            finally
            {
               reader.close();
            }

            if (rootNode != null)
            {
               Node child = rootNode.getFirstChild();

               while (child != null)
               {
                  processNode(child, context, fileURL, codeBuf);
                  child = child.getNextSibling();
               }

               // The last top-level value is taken and cleared, so it is not also emitted by the
               // next processNode call or by terminateProcessing.
               resultObj = getBMLObjFromObj(codeBuf.getFinalServiceMethodStatement());

               if (resultObj != null)
               {
                  // Make sure the assignment of the result happens.
                  codeBuf.setFinalServiceMethodStatement(null);
                  if (resultObj.isExecutable())
                     buildAssignment(resultObj, codeBuf);
               }
            }
         }
         catch (BMLException ex)
         {
            // A BMLException from argument registration or processNode has already been reported;
            // the finally block still restores scope and registry.
            return null;
         }
         catch (MalformedURLException mue)
         {
            printError("The file " + fileName + " was not found.");
         }
         catch (IOException ioe)
         {
            printError("IOException while processing: " + fileName);
         }
      }
      finally
      {
         codeBuf.popSymbolTable();

         if (regInner != null)
         {
            if (BMLDep)
               codeBuf.addServiceMethodStatement
               ("env.objectRegistry = " + regInner + ";");
            else if (bsfObj != null)
               codeBuf.addServiceMethodStatement
               (bsfObj.objName + ".setObjectRegistry(" + regInner + ");");
         }
      }

      return resultObj;
   }


   /*****************************************
    *
    * <bean>
    *
    *****************************************/

   private BMLObjInfo processBean (Element elem, BMLObjInfo context,
                                   URL url, CodeBuffer codeBuf)
   {
      // Three cases: source refers to an existing object (a symbol, a registry entry or a class:
      // reference) whose children then act on it; class creates a new object, by constructor when
      // the first child is args or by Beans.instantiate otherwise; a class ending in .bml compiles
      // that file inline.
      String srcAttVal = getImpliedAttribute(elem, Utils.ATT_SOURCE);
      // The class attribute is read without escaping, since it is used as a class or file name
      // and, quoted, as the bean name passed to Beans.instantiate.
      String clsAttVal = getImpliedAttribute(elem, Utils.ATT_CLASS, false);
      String idAttVal = getImpliedAttribute(elem, Utils.ATT_ID);

      BMLObjInfo objInfo = null;

      if (srcAttVal != null)
      {
         // resolveDeclaredObject() will print the appropriate error message
         objInfo = resolveDeclaredObject(Utils.ELEM_BEAN, srcAttVal, clsAttVal,
                                         context, codeBuf);

         if (objInfo != null)   // if it is valid...
         {
            registerReturnValue(objInfo, idAttVal, codeBuf);

            processBeanChildNode(elem.getFirstChild(), objInfo, url, Utils.ELEM_BEAN,
                                 BEAN_TYPES, false, codeBuf);
         }
      }
      else if (clsAttVal != null)
      {
         Class objClass = null;
         Vector args;

         Element firstChild = getFirstChildElement(elem, false, codeBuf);

         // args is recognised only as the first child element.
         if (firstChild != null  &&  firstChild.getTagName().equals(Utils.ELEM_ARGS))
         {
            if ( (args = getChildArgs(firstChild, context, url, Utils.ELEM_ARGS,
                                      ARGS_TYPES, codeBuf)) == null)
            {
               if (errorCount == 0)   // no error was printed yet
                  printError("Unable to evaluate constructor <args>.");

               return null;
            }

            if (clsAttVal.endsWith(".bml"))
               objInfo = processInlineFile(clsAttVal, args, context, url, codeBuf);
            else  // a bean or class
            {
               if (null != ( (objClass = resolveClass(clsAttVal))))
               {
                  if (modifiersAreCorrect(objClass))
                  {
                     Class[] argTypes = getArgTypes(args);

                     if (objClass.isPrimitive())
                     {
                        // Object can never be a primitive type.
                        printError
                        (StringUtils.getClassName(objClass) + " is a primitive class, " +
                         "it cannot be instantiated.");
                        return null;
                     }

                     try
                     {
                        // The lookup only proves at compile time that a matching constructor
                        // exists; the generated code calls new with the arguments.
                        ReflectionUtils.getConstructor(objClass, argTypes);

                        // see buildInstantiation() for handling of args
                        objInfo = buildInstantiation(elem, context, clsAttVal, objClass,
                                                     args, codeBuf);
                     }
                     catch (NoSuchMethodException ex)
                     {
                        printError("The constructor " + buildMethodDesc(clsAttVal, argTypes) +
                                   " was not found.");
                        return null;
                     }
                     catch (SecurityException ex)
                     {
                        printError("Your JVM's SecurityManager has disallowed looking for " +
                                   "the constructor " +
                                   buildMethodDesc(clsAttVal, argTypes) + ".");
                        return null;
                     }
                  }
                  else   // modifiers are not correct
                     return null;
               }
               else // class could not be resolved
                  return null;
            }
         }
         else  // no args; use bean instantiation
         {
            if (clsAttVal.endsWith(".bml"))
               objInfo = processInlineFile(clsAttVal, null, context, url, codeBuf);
            else  // a bean or class
            {
               // Without args resolveClassFromBean is used, which also accepts a serialized bean.
               if (null != ( (objClass = resolveClassFromBean(clsAttVal))))
                  objInfo = buildInstantiation(elem, context, clsAttVal, objClass,
                                               null, codeBuf);
               else  // class could not be resolved
                  return null;
            }
         }

         // The id is registered before the children run, so a nested element naming that id as its
         // target finds it in the symbol table.
         registerReturnValue(objInfo, idAttVal, codeBuf);

         // hasReturnValue is false, so the last child's executable expression becomes a plain
         // statement and the bean itself remains the value.
         processBeanChildNode(elem.getFirstChild(), objInfo, url, Utils.ELEM_BEAN,
                              BEAN_TYPES, false, codeBuf);
      }
      else
         printError("A <bean> must have either a <class> attribute or a <source> attribute.");

      return objInfo;
   }

   /**
    * Generates the instantiation of a bean and assigns the result.
    */
   private BMLObjInfo buildInstantiation(Element elem, BMLObjInfo context,
                                         String nonResolvedName, Class objClass,
                                         Vector args, CodeBuffer codeBuf)
   {
      // With args the expression is "new Cls(a, b)"; without them it is a cast of
      // Beans.instantiate(classLoader, "name") using the attribute text, so a serialized bean is
      // also found at run time.
      String instExpr;

      // see processBean() for handling of clsAttVal
      if (args != null)
         instExpr = "new " + StringUtils.getClassName(objClass) + "(" + buildArgString(args) + ")";
      else
         // Using the classLoader enables the class to be instantiated within an applet.
         instExpr =  "(" + StringUtils.getClassName(objClass) + ")" +
                             "Beans.instantiate(classLoader, \"" +
                             nonResolvedName + "\")";

      // separate nested instantiations with a blank line
      if (context != null)
         codeBuf.addServiceMethodStatement("");

      BMLObjInfo objInfo = new BMLObjInfo(objClass, instExpr);
      // buildAssignment replaces the expression with a field name, so later references reuse one
      // instance instead of building a new one.
      buildAssignment(objInfo, codeBuf);

      return objInfo;
   }

   private void registerReturnValue (BMLObjInfo objInfo, String idAttVal, CodeBuffer codeBuf)
   {
      // Without an id nothing happens. With one, void values are rejected, executable expressions
      // are first assigned to a field so registration and later uses share one evaluation, and
      // primitives are boxed because registries hold objects.
      if (idAttVal != null)
      {
         if (objInfo != null)
         {
            if (objInfo.objClass == void.class)
            {
               printError
               ("A value of type void cannot be registered (id=\"" + idAttVal + "\").");
               return;
            }
            else if (objInfo.isExecutable())
               buildAssignment(objInfo, codeBuf);
            // Example: an int field x is boxed to "new Integer(x)" by convertClass and assigned to
            // a new Integer field, which is what gets registered.
            if (objInfo.objClass.isPrimitive())
            {
               Class wrapperCls = getWrapperClass(objInfo.objClass);

               if (wrapperCls == null)
                  return;

               String convObj = convertClass(objInfo, wrapperCls, codeBuf);

               if (convObj != null)
               {
                  objInfo = new BMLObjInfo(wrapperCls, convObj);
                  buildAssignment(objInfo, codeBuf);
               }
               else
               {
                  printError ("Unable to register " + StringUtils.getClassName(objInfo.objClass) +
                              " (id=\"" + idAttVal + "\").");
                  return;
               }
            }

            if (BMLDep)
            {
               codeBuf.addServiceMethodStatement
               ("env.objectRegistry.register(\"" +
                idAttVal + "\", " + objInfo.objName + ");");
            }
            else
            {
               ObjInfo bsfObj = codeBuf.getSymbol("bsf");

               // With neither BMLDep nor a bsf symbol nothing is registered at run time; the id
               // still becomes a compile-time symbol.
               if (bsfObj != null)
                  codeBuf.addServiceMethodStatement
                  (bsfObj.objName +
                   ".registerBean(\"" + idAttVal + "\", " + objInfo.objName + ");");
            }

            // The symbol is bound to the possibly boxed info, so later references to the id see
            // the wrapper type.
            codeBuf.putSymbol(idAttVal, objInfo);
         }
         else
            printError("I have no return value to register.");
      }
   }

   /** Handles the written-out code level assignment of all <bean> children.
    *  @param rootNode the first child node to process
   **/
   private BMLObjInfo processBeanChildNode(Node rootNode, BMLObjInfo context, URL url,
                                           String nestedCategory, Vector allowedTypes,
                                           boolean hasReturnValue, CodeBuffer codeBuf)
   {
      // Walks siblings from rootNode. Each element's result is held until the next element arrives
      // and then emitted as a statement if executable, so only the last element's value survives;
      // hasReturnValue decides whether that one is assigned to a field or emitted as a statement.
      BMLObjInfo objInfo = null;

      Node startNode = rootNode;
      short type = getNodeType(startNode);

      while (startNode != null)
      {
         if (type == Node.ELEMENT_NODE)
         {
            // Emitting the held statement before processing the next element keeps the generated
            // statements in document order.
            if (objInfo != null)
               if (objInfo.isExecutable())
                  codeBuf.addServiceMethodStatement(objInfo.objName + ";");

            objInfo = processElement( (Element) startNode, context, url,
                                      nestedCategory, allowedTypes, codeBuf);
         }
         else if (type == Node.PROCESSING_INSTRUCTION_NODE)
            // so its registrations take effect
            processPI(startNode, codeBuf);

         startNode = startNode.getNextSibling();
         type = getNodeType(startNode);
      }

      if (objInfo != null  &&  objInfo.isExecutable())
      {
         if (hasReturnValue)
            buildAssignment(objInfo, codeBuf);
         else
            codeBuf.addServiceMethodStatement(objInfo.objName + ";");
      }

      return objInfo;
   }


   /*****************************************
    *
    * Event listeners
    *
    *****************************************/

   private Method getAddListenerMethod(BMLObjInfo context, EventSetDescriptor esd)
   {
      // Takes the descriptor's add method, whose last parameter is the listener type, and looks on
      // the target class for an overload taking a String first. Example: with
      // addXListener(XListener) it tries addXListener(String, XListener) and falls back to the
      // descriptor's method.
      Method addMethod = esd.getAddListenerMethod();
      Method retMethod;

      Class propertyClass = getPropertyType(addMethod);
      if (propertyClass == null)
         return null;

      Class[] paramArray = {String.class, propertyClass};

      // Errors are suppressed because a missing overload is expected.
      if ( (retMethod = getMethod(context.objClass, addMethod.getName(), paramArray, false,
                                  false)) != null)
         return retMethod;

      // fall back to the descriptor's method
      return addMethod;
   }

   private boolean hasPropNameParam(Method addListener)
   {
      // Only the parameter count is checked; two parameters mean the String-first overload that
      // getAddListenerMethod found.
      Class[] paramTypes = addListener.getParameterTypes();

      if (paramTypes.length != 2)
         return false;

      return true;
   }

   private void printExceptionableCall(String callStr, CodeBuffer codeBuf)
   {
      // Emits the call inside a try whose catch swallows every Exception, so processEvent itself
      // declares nothing.
      codeBuf.addServiceMethodStatement("try");
      codeBuf.addServiceMethodStatement("{");
      codeBuf.addServiceMethodStatement(callStr);
      codeBuf.addServiceMethodStatement("}");
      codeBuf.addServiceMethodStatement("catch (Exception ex)");
      codeBuf.addServiceMethodStatement("{");
      codeBuf.addServiceMethodStatement("// The exception should die here.");
      codeBuf.addServiceMethodStatement("}");
   }


   /*****************************************
    *
    * <property>
    *
    *****************************************/

   private BMLObjInfo processProperty(Element elem, BMLObjInfo context, URL url, CodeBuffer codeBuf)
   {
      return processPropertyOrField(elem, context, url, Utils.ELEM_PROPERTY, PROP_TYPES,
                                    codeBuf);
   }


   /*****************************************
    *
    * <field>
    *
    *****************************************/

   private BMLObjInfo processField(Element elem, BMLObjInfo context, URL url, CodeBuffer codeBuf)
   {
      return processPropertyOrField(elem, context, url, Utils.ELEM_FIELD, FIELD_TYPES, codeBuf);
   }


   /*****************************************
    *
    * <property>/<field>
    *
    *****************************************/

   private BMLObjInfo processPropertyOrField(Element elem, BMLObjInfo context, URL url,
                                             String propType, Vector allowedTypes,
                                             CodeBuffer codeBuf)
   {
      // A value attribute or child element makes this a write, otherwise a read. Properties use
      // BeanInfo accessors and fields use public fields; an index attribute selects the indexed
      // accessor with the index inserted first. Example: a write of "OK" to property text gives
      // target.setText("OK"), and reading field x gives target.x.
      String nameAttVal = getRequiredAttribute(elem, Utils.ATT_NAME);
      String indexAttVal = getImpliedAttribute(elem, Utils.ATT_INDEX);
      String targetAttVal = getImpliedAttribute(elem, Utils.ATT_TARGET);
      String valAttVal = getImpliedAttribute(elem, Utils.ATT_VALUE);
      String idAttVal = getImpliedAttribute(elem, Utils.ATT_ID);

      boolean isProperty = propType.equals(Utils.ELEM_PROPERTY);
      boolean isIndexed  =  (indexAttVal != null);

      BMLObjInfo objInfo = null;

      if (nameAttVal == null)
         return null;

      if (isIndexed)
      {
         // The index must parse as an int; the attribute text is then placed verbatim in the
         // generated call, so index 3 gives setX(3, v).
         if ( (validateArgument(int.class, indexAttVal, codeBuf)) == null)
            return null;
      }

      BMLObjInfo target = resolveDeclaredObject(propType, targetAttVal,
                                                context, codeBuf);
      if (target == null)
         return null;

      boolean isStaticRef = (target.representedClass != null);

      Class targetClass = target.getInvocationClass();
      String targetName = target.getInvocationTarget();

      Element elemChild = null;
      Method writeMethod;
      Method readMethod;
      Field field;

      // Check for the child element only if the value attribute is not there.
      if (valAttVal != null  ||
          (elemChild = getFirstChildElement(elem, true, codeBuf)) != null)
      {
         // Write path; getFirstChildElement ran only when there was no value attribute, so PIs in
         // the element are processed only in that case.
         field = null;
         writeMethod = null;

         if (isProperty)
         {
            writeMethod = (isIndexed  ?  resolveIndexedWriteMethod(targetClass, nameAttVal)
                                       :  resolveWriteMethod(targetClass, nameAttVal));
            if (writeMethod == null)
               return null;
         }
         else  // field
         {
            if ( (field = getField(targetClass, nameAttVal, true)) == null)
               return null;
         }

         // Check for the value attribute first; try it as the
         // contents of a node if it is not given.

         Object valueObj = valAttVal;

         if (valAttVal == null)   // get the class of whatever the prop node evaluated to
         {
            BMLObjInfo valueObjInfo = processElement(elemChild, context, url,
                                                     propType, allowedTypes, codeBuf);
            if (valueObjInfo == null)
               return null;

            valueObj = valueObjInfo;
         }

         String valueName = null;

         if (valueObj != null)
         {
            // The value is converted to the setter's last parameter type, which for an indexed
            // setter skips the int index, or to the field's type.
            valueName = (isProperty  ?
                         buildSnapshotAssignment(valueObj, writeMethod, codeBuf)  :
                         buildSnapshotAssignment(valueObj, field, codeBuf));
         }

         if (valueName != null)
         {
            if (isProperty)
            {
               // When access is refused objInfo stays null, and registerReturnValue then reports
               // that there is nothing to register if an id was given.
               if (canAccessMember(isStaticRef, writeMethod, propType, nameAttVal, null))
                  objInfo = new BMLObjInfo(writeMethod.getReturnType(),
                                           targetName + "." + writeMethod.getName() + "(" +
                                           (isIndexed ? indexAttVal + ", " : "") +
                                           valueName + ")");
            }
            else
            {
               // A final field cannot be assigned in the generated code, so it is rejected here.
               if (Modifier.isFinal(field.getModifiers()))
               {
                  printError("The field " + field.getName() + " in class " +
                             StringUtils.getClassName(field.getDeclaringClass()) + " is final " +
                             "and cannot be assigned a value.");
                  return null;
               }

               if (canAccessMember(isStaticRef, field, propType, nameAttVal, null))
                  objInfo = new BMLObjInfo(field.getType(),
                                           targetName + "." + field.getName() +
                                           " = " + valueName);
            }
         }
      }
      else
      {
         if (isProperty)
         {
            // Read path: an indexed read passes the index as the only argument.
            readMethod = (isIndexed  ?  resolveIndexedReadMethod(targetClass, nameAttVal)
                                      : resolveReadMethod(targetClass, nameAttVal));

            if (readMethod == null)
               return null;
            if (canAccessMember(isStaticRef, readMethod, propType, nameAttVal, null))
               objInfo = new BMLObjInfo(readMethod.getReturnType(),
                                        targetName + "." + readMethod.getName() + "(" +
                                        (isIndexed ? indexAttVal : "") + ")");
         }
         else  // field
         {
            if ( (field = getField(targetClass, nameAttVal, true)) == null)
               return null;
            if (canAccessMember(isStaticRef, field, propType, nameAttVal, null))
               objInfo = new BMLObjInfo(field.getType(),
                                        targetName + "." + nameAttVal);
         }
      }

      registerReturnValue(objInfo, idAttVal, codeBuf);
      return objInfo;
   }

   private boolean canAccessMember (boolean isStaticRef, Member member, String memberType,
                                    String nameAttVal, Class[] argTypes)
   {
      // Only static references are restricted: through a class: target, only static members are
      // reachable. For a method with argument types the message shows the full signature, such as
      // m(int).
      if (isStaticRef  &&  !Modifier.isStatic(member.getModifiers()))
      {
         String memberName = nameAttVal;

         if (argTypes != null  &&  (member instanceof Method))
            memberName = buildMethodDesc(nameAttVal, argTypes);

         printError("You cannot access the instance " + memberType + " " + memberName + " in class " +
                    StringUtils.getClassName(member.getDeclaringClass()) + " through a static reference.");

         return false;
      }

      return true;
   }

   private String buildSnapshotAssignment(Object valueObj, Member member,
                                          CodeBuffer codeBuf)
   {
      // The destination type is a setter's last parameter, so an indexed setter taking (int, T)
      // converts to T, or else a field's type.
      Class dstClass = null;

      if (member instanceof Method)
         dstClass = getPropertyType((Method) member);
      else if (member instanceof Field)
         dstClass = ( (Field) member).getType();
      if (dstClass != null)
         return buildSnapshotAssignment(valueObj, dstClass, codeBuf);

      // Means the call wasn't made with either a Method or a Field.
      return null;
   }

   /**
    * Builds the expression that converts the given value
    * (a String or a BMLObjInfo) to dstClass.
    */
   private String buildSnapshotAssignment(Object valueObj, Class dstClass,
                                          CodeBuffer codeBuf)
   {
      // Dispatches on the value's form: attribute text is parsed by validateArgument, an evaluated
      // expression is converted by convertClass.
      if (valueObj instanceof String)
         return validateArgument(dstClass, (String) valueObj, codeBuf);

      return convertClass((BMLObjInfo) valueObj, dstClass, codeBuf);
   }

   private String convertClass(BMLObjInfo srcObjInfo, Class dstClass, CodeBuffer codeBuf)
   {
      // Returns a Java expression turning the source into dstClass, trying in order: reject null
      // into a primitive, pass through when assignable, parse Strings, turn anything into a
      // String, int into Color, unbox, box, and finally a registered TypeConvertor. Returns null
      // after printing an error on failure.
      Class srcClass = srcObjInfo.objClass;
      String srcShortName = getShortName(srcClass.getName());
      String dstShortName = getShortName(dstClass.getName());
      String srcObjName = srcObjInfo.objName;

      if (srcObjName == null)
         return null;

      // Only the literal null is caught here; a variable that holds null at run time is not.
      if (dstClass.isPrimitive()  &&  srcObjName.equals("null"))
      {
         printError("A null cannot be converted to a " +
                    dstShortName + " (or any primitive type).");
         return null;
      }

      // Assignability is judged on compile-time classes, so the expression is used unchanged.
      if (dstClass.isAssignableFrom(srcClass))
         return srcObjName;

      // from String
      if (srcClass == String.class)
      {
         // decode also accepts hexadecimal and octal forms. Example: String s to Integer gives
         // "Integer.decode(s)".
         if (dstClass == Short.class  ||  dstClass == Integer.class  ||
             dstClass == Byte.class)
            return (dstShortName + ".decode(" + srcObjName + ")");
         if (dstClass == Long.class  ||  dstClass == Float.class  ||
             dstClass == Double.class  ||  dstClass == Boolean.class)
            return (dstShortName + ".valueOf(" + srcObjName + ")");
         if (dstClass == Character.class)
            return ("new Character(" + srcObjName + ".charAt(0))");
         // Only the first character is used, as in ".charAt(0)".
         if (dstClass == char.class)
            return (srcObjName + ".charAt(0)");
         // Example: String s to int gives "Integer.decode(s).intValue()".
         if (dstClass == short.class  ||  dstClass == int.class  ||
             dstClass == byte.class)
            return (getWrapperClassName(dstClass) + ".decode(" +
                    srcObjName + ")." + dstShortName + "Value()");
         // char, short, int and byte are handled above, so this covers long, float, double and
         // boolean; double gives "Double.valueOf(s).doubleValue()".
         if (dstClass.isPrimitive()  &&  dstClass != void.class)
            return (getWrapperClassName(dstClass) + ".valueOf(" +
                    srcObjName + ")." + dstShortName + "Value()");
         if (dstClass == Font.class)
            return ("java.awt.Font.decode(" + srcObjName + ")");
         if (dstClass == Color.class)
            return ("java.awt.Color.decode(" + srcObjName + ")");
      }
      else
      {
         // Concatenation turns any non-void value into a String: x becomes "(x) + \"\"".
         if (dstClass == String.class  &&  srcClass != void.class  &&  srcClass != Void.class)
            return ("(" + srcObjName + ") + \"\"");

         // other
         if (srcClass == int.class  &&  dstClass == Color.class)
            return ("new java.awt.Color(" + srcObjName + ")");
         // getPrimitiveTYPE gives the primitive only when the source is a wrapper class. Example:
         // Integer i to int gives "(i).intValue()".
         if (dstClass == getPrimitiveTYPE(srcClass)  &&  dstClass != void.class)
            return ("(" + srcObjName + ")." +  dstShortName + "Value()");
         // Boxing: int x to Integer gives "new Integer(x)".
         if (srcClass == getPrimitiveTYPE(dstClass)  &&  srcClass != void.class)
            return ("new " + dstShortName + "(" + srcObjName + ")");
      }

      try
      {
         // A missing convertor is signalled by a BMLException, which drops to the shared error
         // below.
         TypeConvertor cvtr = env.typeConvertorRegistry.lookup(srcClass, dstClass);
         Class cvtrClass = cvtr.getClass();
         String cvtrName = (String) typeConvertorCache.get(cvtrClass);

         // Convertors work on objects, so wrap primitive values first.
         if (srcClass.isPrimitive()  &&  srcClass != void.class)
         {
            Class wrapperCls = getWrapperClass(srcClass);

            if (wrapperCls == null)
               return null;

            srcObjName = convertClass(new BMLObjInfo(srcClass, srcObjName),
                                      wrapperCls, codeBuf);
         }

         if (srcObjName != null)
         {
            // The first use of a convertor class emits either a field set in the constructor from
            // env.typeConvertorRegistry or the convertor's source as a private method; the name is
            // cached for later uses.
            if (cvtrName == null)
            {
               if (BMLDep)
               {
                  cvtrName = codeBuf.buildNewSymbol(StringUtils.classNameToVarName("TypeConvertor"));

                  codeBuf.addFieldDeclaration
                  ("private TypeConvertor " + cvtrName + ";");

                  codeBuf.addConstructorStatement
                  (cvtrName + " = env.typeConvertorRegistry.lookup" +
                                                 "(" + StringUtils.getClassName(srcClass) + ".class, " +
                                                 StringUtils.getClassName(dstClass) + ".class)" + ";");
                  codeBuf.addConstructorException("BMLException");
               }
               else
               {
                  cvtrName = codeBuf.buildNewSymbol(StringUtils.classNameToVarName("tc"));
                  codeBuf.addMethodDeclaration("");
                  codeBuf.addMethodDeclaration("private Object " + cvtrName + " " + cvtr.getCodeGenString());
               }

               typeConvertorCache.put(cvtrClass, cvtrName);
            }

            // The convertor returns Object, so the call is cast back to dstClass, and unwrapped
            // when dstClass is primitive.
            return (forceConvertClass(Object.class, dstClass, cvtrName +
                                      (BMLDep ? ".convert(" : "(") +
                                      StringUtils.getClassName(srcClass) + ".class, " +
                                      StringUtils.getClassName(dstClass) + ".class, " +
                                      srcObjName + ")"));
         }
      }
      catch (BMLException ex)
      {
         // no convertor is registered; reported below
      }

      printError("I was unable to find a TypeConvertor to convert an object from " +
                 StringUtils.getClassName(srcClass) + " to " + StringUtils.getClassName(dstClass));

      return null;
   }

   private String forceConvertClass(Class srcClass, Class cvtClass, String expr)
   {
      // Only Object sources are handled: a reference type gets a cast, and a primitive gets a cast
      // to its wrapper plus unboxing, so int gives "((Integer)expr).intValue()".
      String cvtShortName = getShortName(cvtClass.getName());

      if (expr == null)
         return null;

      if (srcClass == Object.class  &&  cvtClass != void.class && cvtClass != Void.class)
      {
         if (cvtClass.isPrimitive())
            return ("((" + getWrapperClassName(cvtClass) + ")" + expr + ")." +
                    cvtShortName + "Value()");
         return ("(" + StringUtils.getClassName(cvtClass) + ")" + expr);
      }

      printError("I am unable to convert an object from " +
                 StringUtils.getClassName(srcClass) + " to " +
                 StringUtils.getClassName(cvtClass));

      return null;
   }

   private String getShortName(String className)
   {
      // Removes the ten-character "java.lang." prefix, so java.lang.Integer becomes Integer, which
      // is also the prefix for the generated xxxValue() method names.
      if (className.startsWith("java.lang."))
         return className.substring(10);
      return className;
   }

   private Class getWrapperClass(Class primClass)
   {
      // Callers pass primitive classes; boolean maps to java.lang.Boolean, loaded through
      // resolveClass.
      String wrapperClassName = getWrapperClassName(primClass);

      return resolveClass("java.lang." + wrapperClassName);
   }

   private String getWrapperClassName(Class primClass)
   {
      // int and char are the two primitives whose wrapper is not just the capitalized name; long
      // gives Long, and void, which counts as primitive, gives Void.
      if (primClass == int.class)
         return "Integer";
      if (primClass == char.class)
         return "Character";
      if (primClass.isPrimitive())
         return getCapitalized(primClass.getName());
      return null;
   }

   private String getCapitalized(String className)
   {
      return (Character.toUpperCase(className.charAt(0)) + className.substring(1));
   }

   private Class getPrimitiveTYPE(Class wrapper)
   {
      Field typeField;
      Class resultClass = null;

      try
      {
         // Reads a wrapper's public static TYPE field, so Integer gives int.class; classes without
         // one give null with no message, since showFieldNotFound is false.
         if ( (typeField = getField(wrapper, "TYPE", false)) != null)
            resultClass = (Class)
                          typeField.get(wrapper);
      }
      catch (Exception ex)
      {
         return null;
      }

      return resultClass;
   }

   private Field getField(Class fieldClass, String fieldName, boolean showFieldNotFound)
   {
      try
      {
         // Class.getField finds public fields only, including inherited ones.
         return (fieldClass.getField(fieldName));
      }
      catch (NoSuchFieldException ex)
      {
         if (showFieldNotFound)
            printError("The field " + fieldName + " was not found in the class " +
                       StringUtils.getClassName(fieldClass) + ".");
         return null;
      }
   }

   /**
    * Returns the type of the last parameter of a set or add-listener method.
    */
   private Class getPropertyType(Method method)
   {
      // The last parameter is the value of a setter, the value of an indexed setter, and the
      // listener of either add-listener form.
      Class[] paramClasses = method.getParameterTypes();
      int numParams = paramClasses.length;

      if (numParams == 0)
      {
         printError("This method takes no parameters: " + method.getName());
         return null;
      }

      return paramClasses[numParams - 1];
   }

   /**
    * Builds a Java expression of type argClass from a string,
    * checking that the string can be parsed as that type.
    */
   private String validateArgument(Class argClass, String argValue, CodeBuffer codeBuf)
   {
      // Turns attribute text into Java source of argClass after checking at compile time that it
      // parses. Examples: char "abc" gives 'a'; boolean "yes" gives false, since Boolean.valueOf
      // accepts only "true" in any case; long "5" gives 5L; Integer "7" gives a new
      // java.lang.Integer(7).
      String retStr = null;

      // char
      if (argClass == char.class)
      {
         if (argValue.length() > 0)
            retStr =  "'" + argValue.charAt(0) + "'";
         else
         {
            printError("The length of an argument to be parsed as a char must be at least 1.");
            return null;
         }
      }
      else if (argClass == boolean.class)
         retStr =  String.valueOf(Boolean.valueOf(argValue).booleanValue());
      // primitive other than char and boolean
      else if (argClass.isPrimitive()  &&  argClass != void.class)
      {
         try
         {
            Class wrapperCls = getWrapperClass(argClass);
            if (wrapperCls == null)
               return null;

            // decode for short, int and byte, which also accepts hexadecimal; valueOf for long,
            // float and double.
            Method method = getMethod
                            (wrapperCls,
                             ( (argClass == short.class  ||  argClass == int.class  ||
                                argClass == byte.class)  ?  "decode" : "valueOf"),
                             new Class[]
                             {
                             String.class}, true, true);

            if (method == null)
            {
               printError("Could not fetch method to validate: " + argValue);
               return null;
            }
            else
            {
               // This should throw the NumberFormatException if it can't be created.
               method.invoke(null, argValue);

               retStr = argValue;

               // The cast is necessary for Float/Short generation.
               if (argClass == short.class || argClass == float.class)
                  retStr = "(" + argClass.getName() + ")" + retStr;
               else if (argClass == long.class)
                  retStr += 'L';
            }
         }
         catch (Exception ex)
         {
            printError("The string " + argValue +
                       " cannot be parsed as a " + argClass.getName());
            return null;
         }
      }
      // Color is handled explicitly this way for now.
      else if (argClass == Color.class)
      {
         try
         {
            Integer.decode(argValue);
            // The text must decode as an int; it is then passed to the Color constructor
            // unchanged.
            retStr =  "new java.awt.Color(" + argValue + ')';
         }
         catch (NumberFormatException ex)
         {
            printError("This string cannot be parsed as an int: " + argValue);
            return null;
         }
      }
      // wrapper other than Color
      else if (argClass == Short.class  ||  argClass == Integer.class  ||
               argClass == Long.class  ||  argClass == Float.class  ||
               argClass == Double.class  ||  argClass == Boolean.class  ||
               argClass == Byte.class  ||  argClass == Character.class)
      {
         // The primitive is validated first; Character "x" becomes a new java.lang.Character('x').
         String primVal = validateArgument(getPrimitiveTYPE(argClass), argValue, codeBuf);
         if (primVal != null)
            retStr = "new " + argClass.getName() + "(" + primVal + ")";
      }
      else if (argClass == String.class)
         retStr = "\"" + argValue + "\"";
      else // process as if it were another class (say Font)
         retStr = convertClass(new BMLObjInfo(String.class, '"' + argValue + '"'),
                               argClass, codeBuf);

      return retStr;
   }

   /**
    * Cleans the string value so that it may be output as a string literal
    * in the generated code, escaping newlines, carriage returns, quotes
    * and backslashes.
    */
   private String cleanString(String val)
   {
      // Print as null.
      if (val == null)
         return null;

      // Escapes only double quote, backslash, newline and carriage return; an input of a"b gives
      // a\"b. Null stays null so callers can tell a missing attribute from an empty one.
      char[] chars = val.toCharArray();
      StringBuffer buf = new StringBuffer();

      // Put a backslash before any embedded quotes and backslashes and
      // write the interpreted newlines.
      for (int i = 0; i < chars.length; i++)
         switch (chars[i])
         {
            case '"':
               buf.append("\\\"");
               break;
            case '\n':
               buf.append("\\n");
               break;
            case '\r':
               buf.append("\\r");
               break;
            case '\\':
               buf.append("\\\\");
               break;
            default:
               buf.append(chars[i]);
         }

      return buf.toString();
   }


   /*****************************************
    *
    * Other
    *
    *****************************************/

   private BeanInfo getBeanInfo(Class objClass)
   {
      try
      {
         // Introspection failures print an error plus the exception and give null, which callers
         // treat as failure.
         return Introspector.getBeanInfo(objClass);
      }
      catch (IntrospectionException ex)
      {
         printError("Unable to retrieve BeanInfo for: " + StringUtils.getClassName(objClass));
         System.err.println(ex);
      }

      return null;
   }

   private EventSetDescriptor getEventSetDescriptor(String eventName, BeanInfo beanInfo)
   {
      // Looks the event set up by exact name; a missing one means the bean class emits no such
      // events.
      EventSetDescriptor retDescr = (EventSetDescriptor)
                                    getFeatureDescriptor(eventName,
                                       beanInfo.getEventSetDescriptors());
      if (retDescr == null)
         printError(StringUtils.getClassName(beanInfo.getBeanDescriptor().getBeanClass()) +
                    " does not emit " + eventName + " events.");

      return retDescr;
   }

   private PropertyDescriptor getPropertyDescriptor(String propName, BeanInfo beanInfo)
   {
      // Looks the property up by exact name and prints an error when it is missing, so the resolve
      // methods need not report that case again.
      PropertyDescriptor retDescr = (PropertyDescriptor)
                                    getFeatureDescriptor(propName,
                                       beanInfo.getPropertyDescriptors());
      if (retDescr == null)
         printError("Unable to find PropertyDescriptor for the property " + propName + " in the " +
                    "class " + StringUtils.getClassName(beanInfo.getBeanDescriptor().getBeanClass()) +
                    ".");

      return retDescr;
   }

   private FeatureDescriptor getFeatureDescriptor(String match, FeatureDescriptor[] fDescrs)
   {
      // Linear, case-sensitive search; the first descriptor with that name wins.
      for (int i = 0; i < fDescrs.length; i++)
         if (match.equals(fDescrs[i].getName()))
            return fDescrs[i];

      return null;
   }

   private String getImpliedAttribute(Element elem, String attName, boolean clean)
   {
      String attVal = Utils.getAttribute(elem, attName);

      // Only the bean class attribute is read without escaping; every other implied attribute is
      // escaped.
      if (clean)
         return cleanString(attVal);
      return attVal;
   }

   private String getImpliedAttribute(Element elem, String attName)
   {
      return getImpliedAttribute(elem, attName, true);
   }

   private String getRequiredAttribute(Element elem, String attName)
   {
      // The required value is escaped; null reports which attribute the element lacks.
      String attVal = Utils.getAttribute(elem, attName);
      String cleanStr = cleanString(attVal);

      if (cleanStr == null)
         printError("A <" + attName + "> attribute is required in a <" +
                    elem.getTagName() + "> element.");

      return cleanStr;
   }

   private Method getMethod(Class referenceCls, String methodName, Class[] argTypes, boolean statically, boolean showMethodNotFound)
   {
      try
      {
         // Finds the method by its argument classes through ReflectionUtils; messages are printed
         // only when showMethodNotFound is true.
         return (ReflectionUtils.getMethod(referenceCls, methodName,
                                           argTypes, false));
      }
      catch (NoSuchMethodException ex)
      {
         if (showMethodNotFound)
            showMethodNotFound(referenceCls, methodName, argTypes);

         return null;
      }
      catch (SecurityException ex)
      {
         if (showMethodNotFound)
            printError
            (
               "Your JVM's SecurityManager has disallowed looking for the method " +
               buildMethodDesc(methodName, argTypes) + " in class " +
               StringUtils.getClassName(referenceCls) + ".");
         return null;
      }
   }

   private boolean modifiersAreCorrect(Class objClass)
   {
      // Checked in order, so a non-public interface is reported as not public.
      int mods = objClass.getModifiers();

      if (!Modifier.isPublic(mods))
      {
         printError(StringUtils.getClassName(objClass) + " is not a public class, " +
                    "it cannot be instantiated.");
         return false;
      }
      else if (Modifier.isInterface(mods))
      {
         printError(StringUtils.getClassName(objClass) + " is an interface, " +
                    "it cannot be instantiated.");
         return false;
      }
      else if (Modifier.isAbstract(mods))
      {
         printError(StringUtils.getClassName(objClass) + " is an abstract class, " +
                    "it cannot be instantiated.");
         return false;
      }

      return true;
   }

   /**
    * Resolves the class of a bean, which may be a serialized bean
    * or a public class with a no-arg constructor.
    */
   private Class resolveClassFromBean(String clsAttVal)
   {
      try
      {
         // Dots become slashes, so a.b.C is looked for as the resource a/b/C.ser through
         // env.classLoader or the system loader.
         String serName = clsAttVal.replace('.', '/') + ".ser";

         URL serURL = (env.classLoader == null)  ?  ClassLoader.getSystemResource(serName)
                                                 :  env.classLoader.getResource(serName);

         if (serURL != null)
         {
            // Using the classLoader enables the class to be instantiated within an applet.
            return (Beans.instantiate(env.classLoader, clsAttVal)).getClass();
         }
         else
         {
            Class objClass = (env.classLoader == null)  ?  Class.forName(clsAttVal)
                                                        :  env.classLoader.loadClass(clsAttVal);

            if (objClass == null)
               throw new ClassNotFoundException(clsAttVal);
            if (!modifiersAreCorrect(objClass))
               return null;

            // Make sure there is a public no-arg constructor.
            objClass.getConstructor();

            return objClass;
         }
      }
      catch (IllegalArgumentException ex)
      {
         printError(clsAttVal + " is not a valid bean or class name.");
         return null;
      }
      catch (NoSuchMethodError ex)
      {
         printError("The bean " + clsAttVal + " cannot be instantiated.");
         return null;
      }
      catch (NoSuchMethodException ex)
      {
         printError("The bean " + clsAttVal + " does not have a no-arg constructor.");
         return null;
      }
      catch (SecurityException ex)
      {
         printError("Your JVM's SecurityManager has disallowed looking for " +
                    "a no-arg constructor for " + clsAttVal + ".");
         return null;
      }
      catch (ClassNotFoundException ex)
      {
         String msg = ex.getMessage();

         // Falls back to the attribute text when the exception has no message.
         if (msg == null  ||  msg.equals(""))
            msg = clsAttVal;

         printError("The class " + msg + " was not found.");
         return null;
      }
      catch (IOException ioe)
      {
         printError("IOException while instantiating: " + clsAttVal);
         return null;
      }
   }

   private Class resolveClass(String clsAttVal)
   {
      if (clsAttVal == null)
         return null;

      // attempt resolution of primitive type
      String[] primNames =
      {
         "boolean", "byte", "char", "short", "int", "long", "float", "double",
      };
      Class[] primClasses =
      {
         boolean.class, byte.class, char.class, short.class, int.class,
         long.class, float.class, double.class,
      };

      for (int i = 0; i < primNames.length; i++)
         if (clsAttVal.equals(primNames[i]))
            return primClasses[i];

      try
      {
         // Uses env.classLoader when set so classes visible only to it resolve; failures print an
         // error and give null.
         if (env.classLoader == null)
            return Class.forName(clsAttVal);
         return env.classLoader.loadClass(clsAttVal);
      }
      catch (IllegalArgumentException ex)
      {
         printError(clsAttVal + " is not a valid class name.");
      }
      catch (ClassNotFoundException ex)
      {
         printError("The class " + clsAttVal + " was not found.");
      }

      return null;
   }

   private BMLObjInfo resolveDeclaredObject(String elemName, String targetAttVal,
                                            BMLObjInfo context, CodeBuffer codeBuf)
   {
      // No expected class is checked on this path.
      return resolveDeclaredObject(elemName, targetAttVal, null, context, codeBuf);
   }

   private BMLObjInfo getBMLObjFromObj(ObjInfo objInfo)
   {
      // Buffer entries may be plain ObjInfo, for example from BSF compilation; they are copied
      // into a BMLObjInfo with the same class and name.
      if (objInfo instanceof BMLObjInfo)
         return (BMLObjInfo) objInfo;
      else if (objInfo != null)
         return new BMLObjInfo(objInfo.objClass, objInfo.objName);

      return null;
   }

   /**
    * Resolves the object named by a target or source attribute: a class
    * reference ("class:" prefix), the context, a local symbol, or an object
    * looked up in the objectRegistry at run time.
    */
   private BMLObjInfo resolveDeclaredObject(String elemName, String objName,
                                            String possibleClsName, BMLObjInfo context,
                                            CodeBuffer codeBuf)
   {
      // Lookup order: a class: prefix gives a Class reference; no name or this gives the context;
      // then the symbol table; then, with BMLDep, the compile-time env.objectRegistry, which also
      // makes the generated code look the object up at run time.
      BMLObjInfo objState = null;

      if (objName != null  &&  objName.startsWith("class:"))
      {
         // Six is the length of "class:"; the rest is the class name, and the result is typed
         // Class with representedClass set and named "Name.class".
         objName = objName.substring(6);

         Class objClass = resolveClass(objName);

         if (objClass == null)   // resolveClass() prints error message
            return null;
         objState = new BMLObjInfo(Class.class, objClass,
                                   StringUtils.getClassName(objClass) + ".class");
      }
      else
      {
         // An element without a target acts on its context; a null context is reported and
         // returned, so the caller stops.
         if (objName == null  ||  objName.equals(Utils.ATTVAL_THIS))
         {
            if (context == null)
               printError ("A <" + elemName + "> may not have a null context.");

            // elements without a target refer to the context
            return context;
         }

         objState = getBMLObjFromObj(codeBuf.getSymbol(objName));

         // This is the case where the state is not resolved locally in the
         // bml file, but it may yet be declared in the objectRegistry.

         if (objState == null)
         {
            if (BMLDep)
            {
               Class objClass = null;

               try
               {
                  // The object found in the compile-time registry fixes the declared type of the
                  // generated variable.
                  objClass = env.objectRegistry.lookup(objName).getClass();

                  if (!classesMatch(objName, objClass, possibleClsName))
                     return null;
               }
               catch (IllegalArgumentException ex)
               {
                  // When the name is missing and a class attribute exists, that class is resolved
                  // instead, with a warning, so the code can still be generated.
                  if (possibleClsName != null)
                  {
                     printWarning("The bean " + objName + " was not found. " +
                                  "I will attempt to resolve the class " +
                                  possibleClsName + ".");

                     // If the class can be resolved, keep track of that.
                     objClass = resolveClass(possibleClsName);
                  }
               }

               if (objClass != null)
               {
                  String className = StringUtils.getClassName(objClass);
                  String varName;

                  // A class that Beans.instantiate cannot create, such as a non-public nested
                  // class, is swapped by getCorrectClass for a public interface or superclass so
                  // the generated declaration compiles.
                  if (!canInstantiate(className))
                  {
                     objClass = getCorrectClass(objClass);
                     className = StringUtils.getClassName(objClass);
                     varName = codeBuf.buildNewSymbol(StringUtils.classNameToVarName(className));
                     objState = new BMLObjInfo(objClass, varName);
                  }
                  else
                  {
                     varName = codeBuf.buildNewSymbol(StringUtils.classNameToVarName(className));
                     objState = new BMLObjInfo(objClass, varName);
                  }

                  codeBuf.addFieldDeclaration("private " + className + " " + varName + ";");

                  if (context != null)
                     codeBuf.addServiceMethodStatement("");
                  // The generated lookup runs each time the service method runs, and its
                  // BMLException is added to the service method's throws clause.
                  codeBuf.addServiceMethodStatement
                  (varName + " = (" + className + ")" +
                   "env.objectRegistry.lookup(\"" + objName + "\");");

                  codeBuf.addServiceMethodException("BMLException");

                  // Binding the name means later references in this scope reuse the field without
                  // another lookup statement.
                  codeBuf.putSymbol(objName, objState);
               }
            }
         }
         else    // the objState was found in the symbol table
            // makes sure that it is of possibleClsName
            if (!classesMatch(objName, objState.objClass, possibleClsName))
               return null;
      }

      // Reached when no symbol exists and either BMLDep is false or both the registry lookup and
      // the class fallback failed.
      if (objState == null)
         printError("This bean was not found: " + objName);

      return objState;
   }

   private boolean classesMatch(String instname, Class objClass, String customClassName)
   {
      // Compared by class name text; with no expected name every class matches.
      if (customClassName != null)
         if (!customClassName.equals(StringUtils.getClassName(objClass)))
         {
            printError("The bean " + instname + " is of type " +
                       StringUtils.getClassName(objClass) + " not " +
                       customClassName + ".");
            return false;
         }

      return true;
   }

   private Class getCorrectClass(Class nonPubClass)
   {
      // Only classes whose name contains '$' and which are not public are replaced: one
      // implemented interface is used, otherwise the superclass. Example: a nested class
      // implementing only one listener interface becomes that interface.
      if ( (nonPubClass.getName()).indexOf('$') != -1)
      {
         if (!Modifier.isPublic(nonPubClass.getModifiers()))
         {
            Class[] interfaces = nonPubClass.getInterfaces();

            // If the class does not implement exactly one interface,
            // use its superclass.
            if (interfaces.length == 1)
               return interfaces[0];

            return nonPubClass.getSuperclass();
         }
         else
            return nonPubClass;
      }

      return nonPubClass;
   }

   private boolean canInstantiate(String beanName)
   {
      try
      {
         // The bean is really instantiated at compile time and thrown away; any Throwable counts
         // as not instantiable.
         Beans.instantiate(env.classLoader, beanName);
         return true;
      }
      catch (Throwable t)
      {
         return false;
      }
   }

   private Method resolveWriteMethod(Class beanClass, PropertyDescriptor propDescr)
   {
      // A null write method means the property is read-only.
      Method writeMethod = propDescr.getWriteMethod();

      if (writeMethod == null)
         printError("The property " + propDescr.getName() +
                    " in class " + StringUtils.getClassName(beanClass) + " is not writeable.");

      return writeMethod;
   }

   private Method resolveWriteMethod(Class beanClass, String propName)
   {
      // BeanInfo and descriptor failures are reported by the helpers, so only a missing setter is
      // reported here.
      BeanInfo beanInfo = getBeanInfo(beanClass);
      PropertyDescriptor propDescr;

      if (beanInfo == null)
         return null;

      if ( (propDescr = getPropertyDescriptor(propName, beanInfo)) == null)
         return null;

      return resolveWriteMethod(beanClass, propDescr);
   }

   private Method resolveIndexedWriteMethod(Class beanClass, String propName)
   {
      Method indexedWriteMethod = null;
      PropertyDescriptor propDescr;
      BeanInfo beanInfo = getBeanInfo(beanClass);

      if (beanInfo != null)
      {
         propDescr = getPropertyDescriptor(propName, beanInfo);

         // Only an IndexedPropertyDescriptor has indexed accessors; a plain descriptor is reported
         // as not indexed, and a missing one was reported by getPropertyDescriptor.
         if (propDescr instanceof IndexedPropertyDescriptor)
         {
            IndexedPropertyDescriptor iPropDescr = (IndexedPropertyDescriptor) propDescr;

            indexedWriteMethod = iPropDescr.getIndexedWriteMethod();
            if (indexedWriteMethod == null)
               printError("The indexed property " + iPropDescr.getName() +
                          " in class " + StringUtils.getClassName(beanClass) + " is not writeable.");
         }
         else if (propDescr != null)
            printError("The property " + propDescr.getName() +
                       " in class " + StringUtils.getClassName(beanClass) + " is not indexed.");
      }

      return indexedWriteMethod;
   }

   private Method resolveIndexedReadMethod(Class beanClass, String propName)
   {
      Method indexedReadMethod = null;
      PropertyDescriptor propDescr;
      BeanInfo beanInfo = getBeanInfo(beanClass);

      if (beanInfo != null)
      {
         propDescr = getPropertyDescriptor(propName, beanInfo);

         // Same checks as the indexed write case, for the indexed getter.
         if (propDescr instanceof IndexedPropertyDescriptor)
         {
            IndexedPropertyDescriptor iPropDescr = (IndexedPropertyDescriptor) propDescr;

            indexedReadMethod = iPropDescr.getIndexedReadMethod();
            if (indexedReadMethod == null)
               printError("The indexed property " + iPropDescr.getName() +
                          " in class " + StringUtils.getClassName(beanClass) + " is not readable.");
         }
         else if (propDescr != null)
            printError("The property " + propDescr.getName() +
                       " in class " + StringUtils.getClassName(beanClass) + " is not indexed.");
      }

      return indexedReadMethod;
   }

   private Method resolveReadMethod(Class beanClass, String propName)
   {
      Method readMethod = null;
      PropertyDescriptor propDescr;
      BeanInfo beanInfo = getBeanInfo(beanClass);

      if (beanInfo != null)
         if ( (propDescr = getPropertyDescriptor(propName, beanInfo)) != null)
         {
            // A null read method means the property is write-only.
            readMethod = propDescr.getReadMethod();
            if (readMethod == null)
               printError("The property " + propDescr.getName() +
                          " in class " + StringUtils.getClassName(beanClass) + " is not readable.");
         }

      return readMethod;
   }

   private String buildAssignment(ObjInfo objInfo, CodeBuffer codeBuf)
   {
      // For a value-returning expression, declares a private field of its class under a fresh
      // name, emits the assignment and rewrites objName to the field, so the expression runs once.
      // Otherwise it emits the expression as a statement and sets objName to "null". The change is
      // seen by every holder of this ObjInfo.
      if (objInfo.isValueReturning())
      {
         String objClassName = StringUtils.getClassName(objInfo.objClass);
         String objName = codeBuf.buildNewSymbol(StringUtils.classNameToVarName(objClassName));

         codeBuf.addFieldDeclaration("private " + objClassName + " " + objName + ";");
         codeBuf.addServiceMethodStatement(objName + " = " + objInfo.objName + ";");
         objInfo.objName = objName;
      }
      else
      {
         codeBuf.addServiceMethodStatement(objInfo.objName + ";");
         // a statement without a value leaves nothing to refer to
         objInfo.objName = "null";
      }

      return objInfo.objName;
   }


   /*****************************************
    *
    * Public Methods
    *
    *****************************************/

   /** If returned true, then some status information will be printed. */
   public boolean getShowStatus()
   {
      return showStatus;
   }
   /** Sets whether or not to print status while processing. */
   public void setShowStatus(boolean showStatus)
   {
      this.showStatus = showStatus;
   }

   /** Returns whether or not to format the output code. */
   public boolean getFormatOutput()
   {
      return formatOutput;
   }
   /** Default is <code>true</code>. */
   public void setFormatOutput(boolean formatOutput)
   {
      this.formatOutput =  formatOutput;
   }

   /** Returns a description of the code being compiled, used in status messages. */
   public String getCodeDesc()
   {
      return codeDesc;
   }
   /** Sets a description of the code being compiled, used in status messages. */
   public void setCodeDesc(String codeDesc)
   {
      this.codeDesc = codeDesc;
   }

   private void setPackageName(String packageName)
   throws IllegalArgumentException
   {
      // Called only from setClassName; an invalid package name throws without changing the field.
      if (StringUtils.isValidPackageName(packageName))
         this.packageName = packageName;
      else
         throw new IllegalArgumentException(packageName + " is not a valid name for a package.");
   }
   /** Returns the package name to be used in generated code. */
   public String getPackageName()
   {
      return packageName;
   }

   /** Returns the name of the class to be used in generated code. */
   public String getClassName()
   {
      return className;
   }
   /** Sets the name of the class to be used in generated code. */
   public void setClassName(String className)
   throws IllegalArgumentException
   {
      if (className == null)
         throw new IllegalArgumentException("A class name may not be null.");

      // A dotted name is split at the last dot: "a.b.Foo" sets package "a.b" and class "Foo".
      int lastDotIndex = className.lastIndexOf('.');

      if (lastDotIndex != -1)
      {
         setPackageName(className.substring(0, lastDotIndex));
         className = className.substring(lastDotIndex + 1);
      }

      if (StringUtils.isValidIdentifierName(className))
         this.className = className;
      else
         throw new IllegalArgumentException(className + " is not a valid name for a class.");
   }

   /** Returns the method name to be used in generated code. */
   public String getMethodName()
   {
      return methodName;
   }
   /** Sets the method name to be used in generated code. */
   public void setMethodName(String methodName)
   throws IllegalArgumentException
   {
      // Must be a valid identifier, since it becomes the generated service method's name.
      if (StringUtils.isValidIdentifierName(methodName))
         this.methodName = methodName;
      else
         throw new IllegalArgumentException(methodName +
                                            " is not a valid name for a method.");
   }

   /**
    * Sets the Writer the generated Java code is written to.
    */
   public void setOutputWriter(Writer outputWriter)
   {
      // generateJavaFile writes the code here and returns this same Writer; closing it is left to
      // the caller.
      this.outWriter = outputWriter;
   }

   /**
    * If true, the generated code creates its own BMLEnvironment;
    * otherwise it takes one as a constructor argument.
    */
   public boolean getUseDefaultEnvironment()
   {
      return useDefaultEnv;
   }
   /**
    * Sets whether the generated code creates its own BMLEnvironment.
    */
   public void setUseDefaultEnvironment(boolean useDefaultEnv)
   {
      this.useDefaultEnv = useDefaultEnv;
   }

   /**
    * Returns whether the generated code depends on BML.
    */
   public boolean getBMLDep()
   {
      return BMLDep;
   }
   /**
    * Sets whether the generated code depends on BML.
    */
   public void setBMLDep(boolean BMLDep)
   {
      // Must be set before initiateProcessing, which chooses imports, fields and the bsf binding
      // from it, and before any element is processed.
      this.BMLDep = BMLDep;
   }

   private void resetErrorCount()
   {
      errorCount = 0;
   }

   /**
    * Returns the number of errors that have occurred since the
    * last reset.
    */
   public int getErrorCount()
   {
      return errorCount;
   }

   private void printError (String msg)
   {
      // Every reported error increments the count; callers check getErrorCount before using the
      // output.
      System.err.println("ERROR: " + msg);
      errorCount++;
   }

   private void printWarning (String msg)
   {
      System.err.println("WARNING: " + msg);
   }

   private void printStatus (String msg)
   {
      // Status goes to stdout, separate from errors on stderr.
      if (showStatus)
         System.out.println(msg);
   }

   /** Compiles a .java file with javac, using the current class path. */
   public static boolean JDKcompile(String fileName)
   {
      // Runs javac in the same process with the current class path; any Throwable, including
      // failure to load the compiler class, is reported and gives false.
      String[] args =
      {
         "-classpath", System.getProperty("java.class.path"), fileName,
      };

      try
      {
         return (new Main(System.err, "javac")).compile(args);
      }
      catch (Throwable t)
      {
         System.err.println("ERROR: Unable to load compiler.");
         return false;
      }
   }

   /**
    * The start: java -jar bml.jar [-class NAME] [-method NAME] [-nobmldep] [-noenv] [-noformat]
    * [-quiet] [-javac] FILE.bml writes the generated class to NAME.java below the current folder,
    * and with -javac compiles it. Ends with a non-zero status after any error.
    */
   public static void main(String[] argv)
   throws IOException
   {
      // The file name must be the last argument; any unrecognised argument stops parsing, which
      // leaves fileName null and prints the usage. Example: "-class a.B x.bml" writes a/B.java
      // from x.bml.
      BMLCompiler compiler = new BMLCompiler();
      String fileName = null;
      boolean javac = false;

      try
      {
         for (int i = 0; i < argv.length; i++)
         {
            // -class and -method match only when a next argument exists; as the last argument they
            // fall through and end parsing.
            boolean hasValue = (i + 1 < argv.length);

            if (argv[i].equals("-class")  &&  hasValue)
               compiler.setClassName(argv[++i]);
            else if (argv[i].equals("-method")  &&  hasValue)
               compiler.setMethodName(argv[++i]);
            else if (argv[i].equals("-nobmldep"))
               compiler.setBMLDep(false);
            else if (argv[i].equals("-noenv"))
               compiler.setUseDefaultEnvironment(false);
            else if (argv[i].equals("-noformat"))
               compiler.setFormatOutput(false);
            else if (argv[i].equals("-quiet"))
               compiler.setShowStatus(false);
            else if (argv[i].equals("-javac"))
               javac = true;
            else if (fileName == null  &&  !argv[i].startsWith("-")  &&  i + 1 == argv.length)
               fileName = argv[i];
            else
               break;
         }
      }
      catch (IllegalArgumentException ex)
      {
         // An invalid class, package or method name exits with status 1.
         System.err.println("ERROR: " + ex.getMessage());
         System.exit(1);
      }

      if (fileName == null)
      {
         System.err.println("Usage: java -jar bml.jar [-class NAME] [-method NAME] [-nobmldep] " +
                            "[-noenv] [-noformat] [-quiet] [-javac] FILE.bml");
         System.exit(1);
      }

      URL url = StringUtils.getURL(null, fileName);
      Document doc = null;

      try
      {
         Reader reader = StringUtils.getContentAsReader(url);

         doc = compiler.env.parserLiaison.readStream(fileName, reader);
         reader.close();
      }
      catch (IOException ex)
      {
         System.err.println("ERROR: " + ex.getMessage());
         System.exit(1);
      }

      // A class in a package goes to the package's folders, so that it runs from here.
      String packageName = compiler.getPackageName();
      // The path mirrors the package, so package a.b and class C give a/b/C.java under the current
      // folder.
      File javaFile = new File( (packageName.equals("") ? "" :
                                 packageName.replace('.', File.separatorChar) + File.separator) +
                                compiler.getClassName() + ".java");

      // Creates missing package folders before the writer opens the file.
      javaFile.getAbsoluteFile().getParentFile().mkdirs();

      Writer writer = new FileWriter(javaFile);

      compiler.setCodeDesc(fileName);
      compiler.setOutputWriter(writer);
      compiler.processDocument(doc, url);
      writer.close();

      // The .java file is written even after errors; the exit status is 1 when any error was
      // counted or when -javac was given and javac failed.
      if (compiler.getErrorCount() > 0  ||  (javac  &&  !JDKcompile(javaFile.getPath())))
         System.exit(1);
   }

   private void printIndependentMainBlock(CodeBuffer codeBuf, PrintWriter out)
   {
      // The BMLObjInfo is potentially used to assign the resulting object.
      ObjInfo rootObj;

      // Writes the body of the generated main: create the class, call its service method, and show
      // a Component result in a window that exits on close. With no final value, main's body stays
      // empty.
      if ( (rootObj = getBMLObjFromObj(codeBuf.getFinalServiceMethodStatement())) != null)
      {
         String className = codeBuf.getClassName();

         String instExpr = "new " + className + "(";

         // Only a single BMLEnvironment argument named env can be supplied, as new
         // BMLEnvironment(); with more constructor arguments main gets no body.
         if (!useDefaultEnv)
         {
            // Only a BMLEnvironment constructor argument can be supplied.
            Vector constructorArgs = codeBuf.getConstructorArguments();

            switch (constructorArgs.size())
            {
               case 0:   // falls out
                  break;
               case 1:
                  ObjInfo constructorArg = (ObjInfo) constructorArgs.elementAt(0);
                  if (constructorArg.objClass == BMLEnvironment.class  &&
                      constructorArg.objName.equals("env"))
                     instExpr += "new BMLEnvironment()";
                  break;
               default:
                  // since it cannot process this expr
                  return;
            }
         }

         // Example with the defaults: "new Test().exec()".
         instExpr += ")." + codeBuf.getServiceMethodName() + "()";

         // Object means the result type is known only at run time, so the else branch emits
         // instanceof tests instead.
         if (rootObj.objClass != Object.class)
         {
            String beanAssignExpr = null;

            // A Window is shown directly; any other Component is added to a Frame titled with the
            // class name.
            if (Window.class.isAssignableFrom(rootObj.objClass))
            {
               out.println("Window window = " + instExpr + ";");
               beanAssignExpr = "window";
            }
            else if (Component.class.isAssignableFrom(rootObj.objClass))
            {
               out.println("Frame frame = new Frame(\"" + className + "\");");
               out.println();
               out.println("frame.add(" + instExpr + ");");
               beanAssignExpr = "frame";
            }
            else
            {
               // A non-Component value is printed to stderr; a void call is still run after the
               // message.
               if (rootObj.isValueReturning())
                  out.println("System.err.println(\"Bean is not an instance of Component: \" + " + instExpr + ");");
               else
               {
                  out.println("System.err.println(\"Bean is not an instance of Component.\");");
                  out.println(instExpr + ";");
               }
            }

            if (beanAssignExpr != null)
            {
               out.println();
               out.println(beanAssignExpr + ".addWindowListener(");
               out.println("new WindowAdapter()");
               out.println("{");
               out.println("public void windowClosing(WindowEvent e)");
               out.println("{");
               out.println("System.exit(0);");
               out.println("}");
               out.println("}");
               out.println(");");
               out.println(beanAssignExpr + ".pack();");
               out.println(beanAssignExpr + ".show();");
            }
         }
         else  // the result type is only known at run time
         {
            out.println("Object result = " + instExpr + ";");
            out.println("Window window = null;");
            out.println();
            out.println("if (result instanceof Window)");
            out.println("{");
            out.println("window = (Window)result;");
            out.println("}");
            out.println("else if (result instanceof Component)");
            out.println("{");
            out.println("window = new Frame(\"" + className + "\");");
            out.println("window.add((Component)result);");
            out.println("}");
            out.println("else");
            out.println("{");
            out.println("System.err.println(\"Bean is not an instance of Component: \" + result);");
            out.println("}");
            out.println();
            out.println("if (window != null)");
            out.println("{");
            out.println("window.addWindowListener(");
            out.println("new WindowAdapter()");
            out.println("{");
            out.println("public void windowClosing(WindowEvent e)");
            out.println("{");
            out.println("System.exit(0);");
            out.println("}");
            out.println("}");
            out.println(");");
            out.println("window.pack();");
            out.println("window.show();");
            out.println("}");
         }
      }
   }

   private void addImports(String[] imports, CodeBuffer codeBuf)
   {
      // CodeBuffer.addImport is given each name in array order.
      for (int i = 0; i < imports.length; i++)
         codeBuf.addImport(imports[i]);
   }

   /**
    * Performs the first step of compilation: performs
    * some initialization and prepares for subsequent calls
    * to processNode() and terminateProcessing().
    *
    * There MUST be a matching call to terminateProcessing()
    * to include all of the variable assignments/
    * evaluations in the correct order.
    */
   public void initiateProcessing(CodeBuffer codeBuf)
   {
      // Make sure this is not called more than once.
      if (codeBuf.getSymbol("BMLCompilerWasInitiated") == null)
      {
         // These imports are useful in any case.
         addImports(BASE_IMPORTS, codeBuf);

         // The classLoader field is used by the generated Beans.instantiate calls; the generated
         // setClassLoader method can replace it.
         codeBuf.addFieldDeclaration("private ClassLoader classLoader;");

         // With BMLDep the class gets an env field from an initializer or a constructor argument,
         // classLoader is copied from env in the constructor, and the bsf symbol means env.BSFmgr.
         if (BMLDep)
         {
            addImports(BML_DEP_IMPORTS, codeBuf);

            codeBuf.addFieldDeclaration("private BMLEnvironment env;");

            if (useDefaultEnv)
               codeBuf.addInitializerStatement("env = new BMLEnvironment();");
            else
            {
               // This constructor argument is what printIndependentMainBlock later detects to pass
               // a new BMLEnvironment.
               codeBuf.addConstructorArgument(new ObjInfo(BMLEnvironment.class, "env"));
               codeBuf.addConstructorStatement("this.env = env;");
            }

            // This way it is possible to set the env.classLoader
            // before beanifying.
            codeBuf.addConstructorStatement("classLoader = env.classLoader;");

            // References to bsf yield the environment's BSFManager.
            if (codeBuf.getSymbol("bsf") == null)
               codeBuf.putSymbol("bsf", new ObjInfo(BSFManager.class, "env.BSFmgr"));
         }
         else if (BSFDep)
         {
            // Without BML, any reference to bsf is to a single
            // BSFManager instance of the generated class.

            if (codeBuf.getSymbol("bsf") == null)
            {
               codeBuf.addFieldDeclaration("private com.ibm.bsf.BSFManager bsf;");
               codeBuf.addInitializerStatement("bsf = new com.ibm.bsf.BSFManager();");

               codeBuf.putSymbol("bsf", new ObjInfo(BSFManager.class, "bsf"));
            }
         }

         // Indicate to subsequent calls to this
         // that the compiler was initialized correctly.
         codeBuf.putSymbol("BMLCompilerWasInitiated", new ObjInfo(boolean.class, Boolean.TRUE.toString()));
      }
   }

   /**
    * The return value of the last call to this method
    * is what the <method-body> of the compiled script
    * will return.  All nodes before that one will
    * be processed normally.
    */
   protected void processNode(Node node, BMLObjInfo context, URL url, CodeBuffer codeBuf)
   throws BMLException
   {
      // Each element's result becomes the buffer's final service method statement after the
      // previous one is emitted if executable, so the last element's value becomes the service
      // method's return value.
      short type = getNodeType(node);

      if (type == Node.ELEMENT_NODE)
      {
         ObjInfo lastStatementObj;

         // Any statements added to the last function statement MUST
         // be executed before the new element is processed.
         if ( (lastStatementObj = getBMLObjFromObj(codeBuf.getFinalServiceMethodStatement())) != null  &&
              lastStatementObj.isExecutable())
            codeBuf.addServiceMethodStatement(lastStatementObj.objName + ";");

         // Top-level elements are checked against the script tag set, with script as the nesting
         // context in errors.
         codeBuf.setFinalServiceMethodStatement
         (processElement( (Element) node, context,
                          url, Utils.ELEM_SCRIPT, SCRIPT_TYPES, codeBuf));
      }
      else if (type == Node.PROCESSING_INSTRUCTION_NODE)
         // so its registrations take effect
         processPI(node, codeBuf);
   }

   /** Compiles a single BML top-level element. */
   public void processNode(Node node, URL url, CodeBuffer codeBuf)
   throws BMLException
   {
      // A null context makes each top-level element the start of a new chain with no implicit
      // target.
      processNode(node, null, url, codeBuf);
   }

   /** Compiles a single BML top-level element. */
   public void processNode(Node node, CodeBuffer codeBuf)
   throws BMLException
   {
      // A null URL is passed as the base for resolving relative files such as inline .bml classes.
      processNode(node, null, codeBuf);
   }

   public void terminateProcessing(CodeBuffer codeBuf)
   {
      // Finalize any settings to the buffer.
      codeBuf.setPackageName(packageName);
      // Finalises the buffer and must follow all processNode calls: names, a setClassLoader
      // method, a try around the whole service body, a return of the last value, catch blocks and
      // the main method, and last the return type.
      codeBuf.setClassName(className);
      codeBuf.setServiceMethodName(methodName);

      StringWriter classLoaderWriter = new StringWriter();
      PrintWriter classLoaderPrinter = new PrintWriter(classLoaderWriter);

      classLoaderPrinter.println();
      classLoaderPrinter.println("public void setClassLoader(ClassLoader cls)");
      classLoaderPrinter.println("{");
      classLoaderPrinter.println("classLoader = cls;");
      classLoaderPrinter.print("}");
      classLoaderPrinter.flush();

      codeBuf.addMethodDeclaration(classLoaderWriter.toString());

      // Wrap the whole service method body in a try.
      codeBuf.getServiceMethodBuffer().insert
      (0, "try" + StringUtils.lineSeparator + "{" +
          StringUtils.lineSeparator);

      // The last value decides what is returned, the catch's default return and the method's
      // return type.
      ObjInfo lastStatementObj = getBMLObjFromObj(codeBuf.getFinalServiceMethodStatement());

      if (lastStatementObj != null)
      {
         if (lastStatementObj.isValueReturning())
         {
            codeBuf.addServiceMethodStatement("");
            codeBuf.addServiceMethodStatement
            ("return " + lastStatementObj.objName + ";");
         }
         else if (lastStatementObj.isExecutable())
            codeBuf.addServiceMethodStatement(lastStatementObj.objName + ";");
      }

      codeBuf.addServiceMethodStatement("}");

      // Loop through all of the exceptions and rethrow them.
      Vector execNameExceptions = codeBuf.getServiceMethodExceptions();
      // Each declared exception is rethrown before the generic catch, so it reaches the caller;
      // exceptions of other types are printed and swallowed.
      for (int i = 0; i < execNameExceptions.size(); i++)
      {
         codeBuf.addServiceMethodStatement
         ("catch (" + execNameExceptions.elementAt(i) + " e)");
         codeBuf.addServiceMethodStatement("{");
         codeBuf.addServiceMethodStatement("throw e;");
         codeBuf.addServiceMethodStatement("}");
      }

      codeBuf.addServiceMethodStatement("catch (Exception e)");
      codeBuf.addServiceMethodStatement("{");
      codeBuf.addServiceMethodStatement("System.err.println(\"ERROR: An exception was thrown:\");");
      codeBuf.addServiceMethodStatement("e.printStackTrace();");

      // A value-returning method must still return a value after an exception.
      if (lastStatementObj != null  &&  lastStatementObj.isValueReturning())
      {
         codeBuf.addServiceMethodStatement("");
         // After an exception a value is still returned: false for boolean, 0 for other
         // primitives, null for references.
         codeBuf.addServiceMethodStatement
         ("return " + (lastStatementObj.objClass.isPrimitive() ?
                       (lastStatementObj.objClass == boolean.class ? "false;" : "0;") : "null;"));
      }
      codeBuf.addServiceMethodStatement("}");

      // Runs before the final statement is cleared below, because printIndependentMainBlock reads
      // it to build main.
      generateStaticMainMethod(codeBuf);

      // finally, set the return type.
      if (lastStatementObj != null)
      {
         codeBuf.setServiceMethodReturnType(lastStatementObj.objClass);
         codeBuf.setFinalServiceMethodStatement(null);
      }
      else
         codeBuf.setServiceMethodReturnType(void.class);

      printStatus(codeDesc + ": Source has been compiled.");
   }

   public void generateStaticMainMethod(CodeBuffer codeBuf)
   {
      StringWriter mainWriter = new StringWriter();
      PrintWriter mainPrinter = new PrintWriter(mainWriter);

      // Cloned so the merge does not change the constructor's own throws list; duplicates are
      // skipped, so BMLException in both lists appears once.
      Vector exceptions = (Vector) codeBuf.getConstructorExceptions().clone();
      Vector serviceMethodExceptions = codeBuf.getServiceMethodExceptions();

      for (int i = 0; i < serviceMethodExceptions.size(); i++)
         if (!exceptions.contains(serviceMethodExceptions.elementAt(i)))
            exceptions.addElement(serviceMethodExceptions.elementAt(i));

      mainPrinter.println ();
      mainPrinter.println ("public static void main(String[] argv)" +
                           (exceptions.size() > 0 ?
                            " throws " + StringUtils.getCommaListFromVector(exceptions) :
                            ""));
      mainPrinter.println("{");
      printIndependentMainBlock(codeBuf, mainPrinter);
      mainPrinter.print("}");
      mainPrinter.flush();

      codeBuf.addMethodDeclaration(mainWriter.toString());
   }

   /** Writes the Java code to the set output Writer. */
   public Object generateJavaFile(CodeBuffer codeBuf)
   {
      // Formatting is chosen by formatOutput; the returned object is the same Writer given to
      // setOutputWriter.
      codeBuf.print(new PrintWriter(outWriter), formatOutput);
      if (formatOutput)
         printStatus(codeDesc + ": Target has been formatted.");

      return outWriter;
   }

   /** Calls <code>processDocument(doc, null)</code>. */
   public Object processDocument(Document doc)
   throws BMLException
   {
      // Passing null means no base URL is available for resolving relative file names.
      return processDocument(doc, null);
   }

   /**
    * Compiles a whole document and returns the output Writer.  The output
    * should NOT be used if getErrorCount() > 0.
    */
   public Object processDocument(Document doc, URL documentURL)
   throws BMLException
   {
      // reset to original state, error level to zero, etc.
      reset();

      // A fresh buffer per call, after reset clears caches and the error count; every child of the
      // document, PIs included, goes through processNode.
      CodeBuffer codeBuf = new CodeBuffer();

      initiateProcessing(codeBuf);

      Node node = doc.getFirstChild();

      while (node != null)
      {
         processNode(node, documentURL, codeBuf);
         node = node.getNextSibling();
      }

      terminateProcessing(codeBuf);

      return generateJavaFile(codeBuf);
   }
}
