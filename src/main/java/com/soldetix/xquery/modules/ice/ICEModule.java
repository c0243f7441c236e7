/*
 * Registers the serial-number and password functions under the ice prefix for the XQuery engine.
 * Each FunctionDef pairs a signature with the class that implements it. get-applications appears
 * twice, once per arity, and both entries use the same class. The static block sorts the table
 * once, and the constructor passes it to the base module and declares two module variables.
 */
package com.soldetix.xquery.modules.ice;

import com.soldetix.xquery.modules.ice.functions.EncodeToStringFunction;
import com.soldetix.xquery.modules.ice.functions.GetApplicationsFunction;
import com.soldetix.xquery.modules.ice.functions.GetBuildDateFunction;
import com.soldetix.xquery.modules.ice.functions.GetCustomerCodeFunction;
import com.soldetix.xquery.modules.ice.functions.GetFeaturesFunction;
import com.soldetix.xquery.modules.ice.functions.GetTrackingNumberFunction;
import com.soldetix.xquery.modules.ice.functions.GetVersionFunction;
import com.soldetix.xquery.modules.ice.functions.IsSerialNumberValidFunction;

import java.util.Arrays;

import org.exist.dom.QName;
import org.exist.xquery.AbstractInternalModule;
import org.exist.xquery.FunctionDef;
import org.exist.xquery.XPathException;

public class ICEModule extends AbstractInternalModule {

	public static final String RELEASED_IN_VERSION = "eXist-1.2";
	
	public final static String NAMESPACE_URI = "com.soldetix.xquery.modules.ice";
	public final static String PREFIX = "ice";
	
	/**
	 * The order of these entries does not matter, because the static block below re-sorts the
	 * array in place when the class loads.
	 */
	public final static FunctionDef[] functions = {		
		new FunctionDef(EncodeToStringFunction.signature, EncodeToStringFunction.class),
		new FunctionDef(IsSerialNumberValidFunction.signature, IsSerialNumberValidFunction.class),
		new FunctionDef(GetVersionFunction.signature, GetVersionFunction.class),
		new FunctionDef(GetBuildDateFunction.signature, GetBuildDateFunction.class),
		new FunctionDef(GetCustomerCodeFunction.signature, GetCustomerCodeFunction.class),
		new FunctionDef(GetTrackingNumberFunction.signature, GetTrackingNumberFunction.class),
		new FunctionDef(GetFeaturesFunction.signature, GetFeaturesFunction.class),
		new FunctionDef(GetApplicationsFunction.signatures[0], GetApplicationsFunction.class),
		new FunctionDef(GetApplicationsFunction.signatures[1], GetApplicationsFunction.class)
	};
	
	static {
		// This runs once during class initialization, before any constructor can run, so every
		// ICEModule instance receives the array already in comparator order.
		Arrays.sort(functions, new FunctionComparator());
	}
	
	public final static QName EXCEPTION_QNAME = new QName("exception", NAMESPACE_URI, PREFIX);
	public static final QName EXCEPTION_MESSAGE_QNAME = new QName("exception-message", NAMESPACE_URI, PREFIX);	
	
	public ICEModule() throws XPathException {

		// No module parameters are supplied, so the map is empty.
		super(functions, java.util.Collections.emptyMap(), true);

		// Both variables are declared with a null value, so ice:exception and
		// ice:exception-message exist as names as soon as the module is constructed.
		declareVariable(EXCEPTION_QNAME, null);
        declareVariable(EXCEPTION_MESSAGE_QNAME, null);
		
	}

	public String getDefaultPrefix() {

		return PREFIX;
		
	}

	public String getNamespaceURI() {

		return NAMESPACE_URI;
		
	}
	
	public String getDescription() {

		return "Module that contains all date/time related functions.";
		
	}

	public String getReleaseVersion() {

		return RELEASED_IN_VERSION;
		
	}
	
}
