/*
 * Implements date:add-days, which shifts a date string by a whole number of days and returns the
 * result formatted in UTC with DEFAULT_PATTERN. With two arguments it parses the given string.
 * With one it starts from the current time, formatted by UTCTimeFunction.getUTCTime in the same
 * pattern, so both paths go through the same parse. A parse failure is logged and rethrown as an
 * XPathException.
 */
package com.soldetix.xquery.modules.date.functions;

import com.soldetix.xquery.modules.date.DateModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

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
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;

public class AddDaysFunction extends BasicFunction {
  
  private Log log = LogFactory.getLog(AddDaysFunction.class);

  /**
   * The same pattern parses the input and formats the output, so a two-argument call must supply
   * date, time and a trailing zone in this layout.
   */
  private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss z";

  /**
   * Both signatures share one QName. DateModule registers each, and eval tells them apart by
   * getArgumentCount.
   */
  public final static FunctionSignature[] signatures = {
      new FunctionSignature(
          new QName("add-days", DateModule.NAMESPACE_URI, DateModule.PREFIX),
          "Returns a date obtained by adding the $a number of days to the current date." +
          " The output is in the '" + DEFAULT_PATTERN + "' format.",
          new SequenceType[] {new SequenceType(Type.INT, Cardinality.EXACTLY_ONE)},
          new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)),
      new FunctionSignature(
          new QName("add-days", DateModule.NAMESPACE_URI, DateModule.PREFIX),
          "Returns a date obtained by adding the $b number of days to the " +
          "given $a date. The output is in the '" + DEFAULT_PATTERN + "' format.",
          new SequenceType[] {new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE), new SequenceType(Type.INT, Cardinality.EXACTLY_ONE)},
          new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)) };

  public AddDaysFunction(XQueryContext context, FunctionSignature signature) {
    super(context, signature);
  }

  public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {

    String dateString;
    IntegerValue daysToAdd;
    
    if (getArgumentCount() == 2) {
      
      dateString = args[0].convertTo(Type.STRING).getStringValue();
      daysToAdd = (IntegerValue)args[1].convertTo(Type.INT);
      
    } else {
      
      // getUTCTime formats in exactly DEFAULT_PATTERN, so this string always parses back in
      // addDays.
      dateString = UTCTimeFunction.getUTCTime(new Date());
      daysToAdd = (IntegerValue)args[0].convertTo(Type.INT);
    }

    String result = null;
    try {
      result = addDays(dateString, DEFAULT_PATTERN, daysToAdd.getInt());
    } catch (ParseException e) {
      
      log.error("Failed to add '" + daysToAdd + "' number of days to the '" + dateString + "' date.", e);
      throw new XPathException(e);
    }
    
    return new StringValue(result);
  }

  /**
   * The z field in the pattern reads the zone from the text, so the parsed instant is fixed by the
   * input and not by the host zone. The days are then added in a UTC calendar, where each day is
   * exactly 24 hours; a negative count moves backwards. For example, adding 2 to a time of
   * 23:30:00 UTC gives 23:30:00 UTC two days later.
   */
  private String addDays(String strDate, String strDateFormat, int days)
      throws ParseException {

    Date date = new SimpleDateFormat(strDateFormat).parse(strDate);

    SimpleDateFormat dateFormat = new SimpleDateFormat();
    TimeZone UTCTimeZone = TimeZone.getTimeZone("UTC");

    Calendar UTCCalendar = Calendar.getInstance(UTCTimeZone);
    UTCCalendar.setTimeInMillis(date.getTime());

    UTCCalendar.add(Calendar.DATE, days);

    dateFormat.setTimeZone(UTCTimeZone);
    dateFormat.applyPattern(strDateFormat);

    return dateFormat.format(UTCCalendar.getTime());
  }
}
