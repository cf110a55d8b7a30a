// Stand-in for com.ibm.bsf.BSFException, outside code that no registry serves: a checked script
// failure carrying its message.
package com.ibm.bsf;

public class BSFException extends Exception
{
   public BSFException(String message)
   {
      super(message);
   }
}
