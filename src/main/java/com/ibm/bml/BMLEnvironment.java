package com.ibm.bml;

import com.ibm.bml.extensions.generator.DynamicEventAdapterRegistry;
import com.ibm.bsf.BSFManager;
import com.ibm.cs.util.ObjectRegistry;

import java.awt.Container;

/**
 * What the compiler and the generated classes work with: the registries, the script manager
 * and the parser.
 */
public class BMLEnvironment
{
   /** Loads the beans; null means the system class loader. */
   public ClassLoader classLoader;
   /**
    * Each environment gets registries of its own, and two environments share nothing.
    */
   public ObjectRegistry objectRegistry = new ObjectRegistry();
   public AdderRegistry adderRegistry = new AdderRegistry();
   public TypeConvertorRegistry typeConvertorRegistry = new TypeConvertorRegistry();
   /**
    * Adapter classes for listeners come from this registry, so <event-binding> depends on it.
    */
   public EventAdapterRegistry eventAdapterRegistry = new DynamicEventAdapterRegistry();
   public BSFManager BSFmgr = new BSFManager();
   public XMLParserLiaison parserLiaison = new XMLParserLiaison();

   public BMLEnvironment()
   {
      // Without it <add> cannot work at all; it serves Swing containers too.
      adderRegistry.register(Container.class, new ContainerAdder());
   }
}
