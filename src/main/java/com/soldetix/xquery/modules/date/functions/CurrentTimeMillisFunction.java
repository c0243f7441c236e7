/*
 * Implements date:current-time-millis, a zero-argument function that returns
 * System.currentTimeMillis() as an IntegerValue, read at the moment eval runs. The return type is
 * given as a raw type code rather than a Type constant.
 */
package com.soldetix.xquery.modules.date.functions;

import com.soldetix.xquery.modules.date.DateModule;

import org.exist.dom.QName;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.IntegerValue;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;

public class CurrentTimeMillisFunction extends BasicFunction {

  public final static FunctionSignature signature = new FunctionSignature(
      new QName("current-time-millis", DateModule.NAMESPACE_URI, DateModule.PREFIX),
      "Returns a number representing the current time in milliseconds.",
      null,
      new SequenceType(37, Cardinality.EXACTLY_ONE));

  public CurrentTimeMillisFunction(XQueryContext context) {
    super(context, signature);
  }

  public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {

    return new IntegerValue(System.currentTimeMillis());
  }
}
