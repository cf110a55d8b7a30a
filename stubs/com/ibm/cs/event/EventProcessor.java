// Stand-in for com.ibm.cs.event.EventProcessor, outside code that no registry serves: the members
// that the generated classes implement and the event adapters call.
package com.ibm.cs.event;

public interface EventProcessor
{
   public void processEvent(String filter, Object[] eventInfo);

   public void processExceptionableEvent(String filter, Object[] eventInfo)
   throws Exception;
}
