/*
 * Registers four XQuery string functions under one namespace and prefix so the query engine can
 * find them. A static block sorts the shared function table once, when the class loads. Each
 * module instance then passes that sorted table to the base class, together with an empty
 * parameter map and an ordering flag set to true. Each instance also declares two module
 * variables, exception and exception-message, with no initial value.
 */
package com.soldetix.xquery.modules.string;

import com.soldetix.xquery.modules.string.functions.ResolveStringPath;
import com.soldetix.xquery.modules.string.functions.ResolveTemplate;
import com.soldetix.xquery.modules.string.functions.TokenizeFunction;
import com.soldetix.xquery.modules.string.functions.TrimFunction;

import java.util.Arrays;

import org.exist.dom.QName;
import org.exist.xquery.AbstractInternalModule;
import org.exist.xquery.FunctionDef;
import org.exist.xquery.XPathException;

public class StringModule extends AbstractInternalModule {
	public final static String NAMESPACE_URI = "com.soldetix.xquery.modules.string";
	public static final String PREFIX = "string";
	public static final String RELEASED_IN_VERSION = "eXist-1.2";

	public final static FunctionDef[] functions = {
		new FunctionDef(TokenizeFunction.signature, TokenizeFunction.class),
		new FunctionDef(TrimFunction.signature, TrimFunction.class),
		new FunctionDef(ResolveTemplate.signature, ResolveTemplate.class),
		new FunctionDef(ResolveStringPath.signature, ResolveStringPath.class)
	};
	
	public final static QName EXCEPTION_QNAME = new QName("exception", NAMESPACE_URI, "string");
	public final static QName EXCEPTION_MESSAGE_QNAME = new QName("exception-message", NAMESPACE_URI, "string");

	static {
		// The sort runs once at class load, so the table is already in order before any
		// constructor passes it on with the ordering flag set to true.
		Arrays.sort(functions, new FunctionComparator());
	}

	public StringModule() throws XPathException {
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
		return "Module that contains all string processing functions.";
	}

	public String getReleaseVersion() {
		return RELEASED_IN_VERSION;
	}
}
