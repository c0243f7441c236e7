/*
 * Implements date:parse-date in one- and two-argument forms. It parses $a with DAFAULT_PATTERN or
 * with the $b pattern and returns Date.toString() of the result, not a string in the input
 * pattern. Unlike get-time, failures raise no error: parse problems are logged as warnings and
 * produce an empty string.
 */
package com.soldetix.xquery.modules.date.functions;

import com.soldetix.xquery.modules.date.DateModule;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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

public class ParseDateFunction extends BasicFunction {

  private static final String DAFAULT_PATTERN = "yyyy-MM-dd";

  private Log log = LogFactory.getLog(ParseDateFunction.class);

  public final static FunctionSignature[] signatures = {
      new FunctionSignature(
          new QName("parse-date", DateModule.NAMESPACE_URI, DateModule.PREFIX),
          "Parses the given $a string into a date string using the default pattern( "
              + DAFAULT_PATTERN + " ).",
          new SequenceType[] {
            new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE) },
           new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)),
      new FunctionSignature(
          new QName("parse-date", DateModule.NAMESPACE_URI, DateModule.PREFIX),
          "Parses the given $a string into a date string the provided $b pattern.",
          new SequenceType[] {
            new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
            new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},
          new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)) };

  public ParseDateFunction(XQueryContext context, FunctionSignature signature) {
    super(context, signature);
  }

  public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {

    String strDate = args[0].convertTo(Type.STRING).getStringValue();
    String formatPattern;

    // getArgumentCount selects between the two signatures that DateModule registers for this
    // class.
    if (getArgumentCount() == 1) {
      formatPattern = DAFAULT_PATTERN;
    } else {
      formatPattern = args[1].convertTo(Type.STRING).getStringValue();
    }

    String parsedDate = parseDate(strDate, formatPattern);

    return new StringValue(parsedDate);
  }

  private String parseDate(String dateString, String format) {
    
    try {
      
      if (dateString == null){
        log.warn("Invalid date provided in [parse-date] function.");
        return "";
      }

      DateFormat df = new SimpleDateFormat(format);
      // Date.toString uses its own fixed layout in the JVM default zone. For example, input in the
      // default pattern comes back as midnight of that day, shown with weekday, month name, zone
      // name and year.
      return df.parse(dateString).toString();
      
    } catch (ParseException e) {
      
      log.warn("Failed to parse '" + dateString + "' with format '" + format + "'.", e);
      return "";
    }
  }
}
