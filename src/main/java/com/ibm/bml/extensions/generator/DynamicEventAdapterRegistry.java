/*
 * Maps listener classes to event adapter classes, generating and caching an adapter on the first
 * lookup that misses. Register overwrites any entry, including one cached by lookup.
 */
package com.ibm.bml.extensions.generator;

import com.ibm.bml.BMLException;
import com.ibm.bml.EventAdapterRegistry;

import java.util.Hashtable;

public class DynamicEventAdapterRegistry implements EventAdapterRegistry {
    
    Hashtable reg = new Hashtable();

    public DynamicEventAdapterRegistry(){}

    public void register(Class listenerClass, Class adapterClass ) {
        // Keys are qualified names with dots replaced, e.g. java.awt.event.ActionListener becomes
        // java_awt_event_ActionListener.
        String name = listenerClass.getName().replace('.','_');
        reg.put(name, adapterClass );
    }

    public Class lookup(Class listenerClass) throws BMLException {
        String name = listenerClass.getName().replace('.','_');
        Class adapterClass = (Class) reg.get(name);
        if (adapterClass==null){
            // A null result throws and caches nothing, so the next lookup tries generation again.
            adapterClass = BMLEventAdapterGenerator.makeEventAdapterClass(listenerClass,false);
            if (adapterClass==null){
	       throw new BMLException( BMLException.REASON_UNKNOWN_EVENTADAPTER,
		           "event adapter for listener type '"+
		            listenerClass.getName()+"' is unknown" );
	    }
            reg.put(name, adapterClass);
        }
        return adapterClass;
    }

}
