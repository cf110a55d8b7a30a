package com.ibm.bml;

/**
 * A class named by <?bml register CLASS?>: it registers its objects, adders and convertors in
 * env, at compile time and again in the generated constructor.
 */
public interface BMLSelfRegisterable
{
   /**
    * This may run more than once and in different environments, so each call must register
    * everything again.
    */
   public void register(BMLEnvironment env);
}
