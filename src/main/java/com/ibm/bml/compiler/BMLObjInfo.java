/*
 * Holds an object's class and name plus an optional represented class; when that class is set,
 * invocations resolve against it, using its class name in place of the object name, and interface
 * checks test it instead.
 */
package com.ibm.bml.compiler;

import com.ibm.cs.util.ObjInfo;
import com.ibm.cs.util.StringUtils;

public class BMLObjInfo extends ObjInfo {
	Class representedClass = null; // class that invocations are delegated to, if set
	Boolean hasAdder = null;
	String adderName = null;


	public BMLObjInfo(Class c, String name ) { super( c, name ); }

	BMLObjInfo(Class c, Class referencedClass, String name){
		super(c,name);
		representedClass = referencedClass;
	}

	Class getInvocationClass(){
		if ( representedClass != null )
			return representedClass;
		return objClass;
	}

	String getInvocationTarget( ){
		if ( representedClass != null )
			return StringUtils.getClassName(representedClass);
		return objName;
	}

	/**
	 * Passes when c is the invocation class or any supertype of it; the error goes to standard
	 * error only if reportErrors is true.
	 */
	boolean implementsInterface(Class c, boolean reportErrors ) {
		Class cls = getInvocationClass();
		boolean implemented =  c.isAssignableFrom(  cls );
		if ( !implemented && reportErrors )
			System.err.println("ERROR: "+cls.getName()+ " does not implement "+c);
		return implemented;
	}

}
