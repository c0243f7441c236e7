/*
 * Registers two system-level XQuery functions, a package file size lookup and mail sending, under
 * one namespace and prefix. It follows the same pattern as the string module. The function table
 * is sorted once at class load and handed to the base class with an empty parameter map and an
 * ordering flag of true. Each instance declares exception and exception-message module variables
 * with no value.
 */
package com.soldetix.xquery.modules.system;

import com.soldetix.xquery.modules.system.functions.GetPackageFileSizeFunction;
import com.soldetix.xquery.modules.system.functions.SendMailFunction;

import java.util.Arrays;

import org.exist.dom.QName;
import org.exist.xquery.AbstractInternalModule;
import org.exist.xquery.FunctionDef;
import org.exist.xquery.XPathException;

public class SystemModule extends AbstractInternalModule {
	public final static String NAMESPACE_URI = "com.soldetix.xquery.modules.system";
	public static final String PREFIX = "system";
	public static final String RELEASED_IN_VERSION = "eXist-1.2";

	public final static FunctionDef[] functions = {
		new FunctionDef(GetPackageFileSizeFunction.signature, GetPackageFileSizeFunction.class),
		new FunctionDef(SendMailFunction.signature, SendMailFunction.class)
	};
	
	public final static QName EXCEPTION_QNAME = new QName("exception", NAMESPACE_URI, "system");
	public final static QName EXCEPTION_MESSAGE_QNAME = new QName("exception-message", NAMESPACE_URI, "system");

	static {
		// The sort must finish before the first constructor call, and a static block ensures that.
		Arrays.sort(functions, new FunctionComparator());
	}

	public SystemModule() throws XPathException {
		super(functions, java.util.Collections.emptyMap(), true);
		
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
		return "Module that various system related functions.";
	}

	public String getReleaseVersion() {
		return RELEASED_IN_VERSION;
	}
}
