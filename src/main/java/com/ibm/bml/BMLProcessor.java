package com.ibm.bml;

/** Base of the BML processors: holds the environment they work in. */
public abstract class BMLProcessor
{
   protected BMLEnvironment env;

   public BMLProcessor()
   {
      // Each processor built this way gets a fresh environment and registries of its own.
      this(new BMLEnvironment());
   }

   public BMLProcessor(BMLEnvironment env)
   {
      this.env = env;
   }
}
