/*
 * Implements date:get-utc-time, which returns the current instant as "yyyy-MM-dd HH:mm:ss z" in
 * UTC. getUTCTime has package visibility, so AddDaysFunction can format its starting date the same
 * way.
 */
package com.soldetix.xquery.modules.date.functions;

import com.soldetix.xquery.modules.date.DateModule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.exist.dom.QName;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;

public class UTCTimeFunction extends BasicFunction {

  public final static FunctionSignature signature = new FunctionSignature(
      new QName("get-utc-time", DateModule.NAMESPACE_URI, DateModule.PREFIX),
      "Returns the current time in UTC format. Eg. '2009-08-10 07:14:19 UTC'",
      null,
      new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE));

  public UTCTimeFunction(XQueryContext context) {
    super(context, signature);
  }

  /**
   * The formatter's zone is set to UTC, so the time and the trailing zone name are the same on
   * every host. AddDaysFunction relies on this layout matching its own DEFAULT_PATTERN.
   */
  static String getUTCTime(Date date) {

    SimpleDateFormat dateFormat = new SimpleDateFormat();
    TimeZone UTCTimeZone = TimeZone.getTimeZone("UTC");

    Calendar UTCCalendar = Calendar.getInstance(UTCTimeZone);
    UTCCalendar.setTimeInMillis(date.getTime());

    dateFormat.setTimeZone(UTCTimeZone);
    dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss z");

    return dateFormat.format(date);
  }

  public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {

    return new StringValue(getUTCTime(new Date()));
  }
}
