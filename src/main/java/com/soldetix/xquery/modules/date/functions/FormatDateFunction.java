/*
 * Implements date:format-date, which turns an epoch-millisecond value into text using a
 * SimpleDateFormat pattern supplied by the caller.
 */
package com.soldetix.xquery.modules.date.functions;

import com.soldetix.xquery.modules.date.DateModule;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.exist.dom.QName;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.IntegerValue;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;

public class FormatDateFunction extends BasicFunction {

  public final static FunctionSignature signature = new FunctionSignature(
      new QName("format-date", DateModule.NAMESPACE_URI, DateModule.PREFIX),
      "Formats the given date given in milliseconds -represented by the $a parameter- " +
      "using the given $b pattern to produce a date.",
      new SequenceType[] {
          new SequenceType(Type.LONG, Cardinality.EXACTLY_ONE),
          new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},
      new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE));

  public FormatDateFunction(XQueryContext context) {
    super(context, signature);
  }

  public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {

    IntegerValue timeStamp = (IntegerValue)args[0].convertTo(Type.LONG);
    String format = args[1].convertTo(Type.STRING).getStringValue();
    // The formatter keeps the JVM default time zone and locale, unlike get-utc-time and add-days,
    // which fix UTC. The same timestamp can therefore format differently on different hosts. A
    // malformed pattern makes applyPattern throw IllegalArgumentException rather than an
    // XPathException.
    SimpleDateFormat dateFormat = new SimpleDateFormat();
    Date date = new Date(timeStamp.getLong());
    
    dateFormat.applyPattern(format);
    
    return new StringValue(dateFormat.format(date));
  }
}
