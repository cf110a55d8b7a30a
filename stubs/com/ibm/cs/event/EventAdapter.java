// Stand-in for com.ibm.cs.event.EventAdapter, outside code that no registry serves: an adapter
// hands the events it receives to the EventProcessor set here.
package com.ibm.cs.event;

public interface EventAdapter
{
   public void setEventProcessor(EventProcessor processor);
}
