/*
 * Implements date:get-time, the reverse of format-date. It parses $a with the pattern $b and
 * returns the instant as epoch milliseconds in an IntegerValue. A ParseException is logged and
 * rethrown wrapped in an XPathException, so the query fails rather than getting a default value.
 */
package com.soldetix.xquery.modules.date.functions;

import com.soldetix.xquery.modules.date.DateModule;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.exist.dom.QName;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.IntegerValue;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.Type;

public class GetTimeFunction extends BasicFunction {
  
  private Log log = LogFactory.getLog(GetTimeFunction.class);

  public final static FunctionSignature signature = new FunctionSignature(
      new QName("get-time", DateModule.NAMESPACE_URI, DateModule.PREFIX),
      "Returns the number of milliseconds since January 1, 1970, 00:00:00 GMT represented " +
      "by the given $a string. $a is converted into a Date object using the given $b.",
      new SequenceType[] {
          new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
          new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},
      new SequenceType(Type.LONG, Cardinality.EXACTLY_ONE));

  public GetTimeFunction(XQueryContext context) {
    super(context, signature);
  }

  public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {

    String dateString = args[0].convertTo(Type.STRING).getStringValue();
    String formatPattern = args[1].convertTo(Type.STRING).getStringValue();
    Date parsedDate = null;
    try {
      
      parsedDate = parseDate(dateString, formatPattern);
      return new IntegerValue(parsedDate.getTime());
      
    } catch (ParseException e) {
      log.error("Failed to parse '" + dateString + "' with format '" + formatPattern + "'.", e);
      throw new XPathException(e);
    }
  }

  /**
   * A new SimpleDateFormat is built on each call, so separate calls share no formatter state.
   * Unless the pattern contains a zone field, the text is read in the JVM default zone, so the
   * same input can give different milliseconds on different hosts. parse(String) also accepts text
   * that has extra characters after the matched date.
   */
  private Date parseDate(String strDate, String strFormat) throws ParseException {
    DateFormat df = new SimpleDateFormat(strFormat);
    return df.parse(strDate);
  }
}
