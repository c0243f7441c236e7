/*
 * Registers the date functions as an eXist internal module under the "date" prefix and
 * NAMESPACE_URI. Each FunctionDef pairs a signature with its implementing class. ParseDateFunction
 * and AddDaysFunction each appear twice, once per arity, so both overloads are callable. The
 * static block sorts the array before any constructor passes it to AbstractInternalModule. Two
 * module variables for exception details are declared with null values.
 */
package com.soldetix.xquery.modules.date;

import com.soldetix.xquery.modules.date.functions.AddDaysFunction;
import com.soldetix.xquery.modules.date.functions.CurrentTimeMillisFunction;
import com.soldetix.xquery.modules.date.functions.FormatDateFunction;
import com.soldetix.xquery.modules.date.functions.GetTimeFunction;
import com.soldetix.xquery.modules.date.functions.ParseDateFunction;
import com.soldetix.xquery.modules.date.functions.UTCTimeFunction;

import java.util.Arrays;

import org.exist.dom.QName;
import org.exist.xquery.AbstractInternalModule;
import org.exist.xquery.FunctionDef;
import org.exist.xquery.XPathException;

public class DateModule extends AbstractInternalModule {

  public final static String NAMESPACE_URI = "com.soldetix.xquery.modules.date";
  public final static String PREFIX = "date";
  public final static String RELEASED_IN_VERSION = "eXist-1.2";

  public final static FunctionDef[] functions = {
      new FunctionDef(UTCTimeFunction.signature, UTCTimeFunction.class),
      new FunctionDef(CurrentTimeMillisFunction.signature, CurrentTimeMillisFunction.class),
      new FunctionDef(FormatDateFunction.signature, FormatDateFunction.class),
      new FunctionDef(GetTimeFunction.signature, GetTimeFunction.class),
      new FunctionDef(ParseDateFunction.signatures[0], ParseDateFunction.class),
      new FunctionDef(ParseDateFunction.signatures[1], ParseDateFunction.class),
      new FunctionDef(AddDaysFunction.signatures[0], AddDaysFunction.class),
      new FunctionDef(AddDaysFunction.signatures[1], AddDaysFunction.class),};

  static {
    // Runs once at class load, so every DateModule instance receives the already sorted array.
    Arrays.sort(functions, new FunctionComparator());
  }

  /**
   * Both QNames live in the module namespace, so queries refer to them with the date prefix.
   */
  public final static QName EXCEPTION_QNAME = new QName("exception", NAMESPACE_URI, PREFIX);
  public final static QName EXCEPTION_MESSAGE_QNAME = new QName("exception-message", NAMESPACE_URI, PREFIX);

  public DateModule() throws XPathException {
    super(functions, java.util.Collections.emptyMap(), true);

    // Declared with null so the names exist in the module, before any value is assigned.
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
