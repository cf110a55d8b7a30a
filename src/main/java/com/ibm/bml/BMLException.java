package com.ibm.bml;

/**
 * Unchecked, so that generated code can rethrow it from a try whose statements do not declare
 * it.
 */
public class BMLException extends RuntimeException
{
   /**
    * Reason codes for the constructor.
    */
   public static final int REASON_UNKNOWN_EVENTADAPTER = 1;
   public static final int REASON_OTHER_ERROR = 2;

   /** reason is one of the REASON_ constants. */
   public BMLException(int reason, String message)
   {
      super(message);
   }
}
