package com.soldetix.muse.admin.util;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.log.ICELog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Common utilities for the project.
 * The log for this class is initialized by following code:
 * <pre>
 *  MuseAdminUtil.setLog(log);
 * </pre>
 *
 */

public class MuseAdminUtil {

    /**
     * Constant with the class name, used in logging methods.
     */
    private static final String CLASS_NAME = "[com.soldetix.muse.admin.MuseAdminUtil]";

    /** Current used log. */
    private static ICELog log = null;

    /**
     * Default constructor.
     */
    public MuseAdminUtil() {

    }

    /**
     * Set current log object. If you will not call this metohod, the
     * logs will not print any information.
     *
     * @param log the log used.
     */
    public static void setLog(ICELog log) {
        MuseAdminUtil.log = log;
    }

    public static String replace(String source, String replaceWith, String template) {
        if (source == null) {
            return null;
        }

        // A null replacement or template leaves the source unchanged, while a null source yields
        // null.
        if((replaceWith == null) || (template == null)) {
            return source;
        }

        // Only the first occurrence of template is replaced; replaceWith below replaces every
        // occurrence.
        int pos = source.indexOf(template);
        if(pos != -1) {
            int endpos = pos + template.length();
            String temp = source.substring(0, pos);
            temp += (replaceWith + source.substring(endpos));
            return temp;
        }
        return source;
    }

    /**
     * Find a node value from a XML file. Returns the value of the first
     * node with the specified node name.
     *
     * @param xmlPath Path to XML file
     * @param nodeName Name of node
     * @return String value.
     * @throws FileNotFoundException the file cannot be found
     * @throws IOException error occured reading the file
     */
    public static String findNodeValue(String xmlPath, String nodeName) throws  FileNotFoundException, IOException    {
        Document xmlDoc = null;
        try {
            xmlDoc = ICEXmlUtil.createXmlDocument(new File(xmlPath), false);
        } catch (SAXException e) {
            // A SAX exception that wraps another exception carries its useful message in the
            // wrapped one, so that message is preferred here.
            throw(new IOException("Error occurred when parsing XML file [" + xmlPath + "]: " + ((e.getException() != null) ? e.getException().getMessage() : e.getMessage())));
        }


        Node node = ICEXmlUtil.getElementByTagName(xmlDoc, nodeName,0);
        if(node != null) {
            //If a tag like : <tag></tag> is defined node.getFirstChild is null
            return (node.getFirstChild() != null)?node.getFirstChild().getNodeValue() : new String("");
        } else {
            return null;
        }
    }

    /**
     * Write and normalize a XML Document to a specific file name.
     *
     * @param doc the document to be wrote
     * @param xmlPath path to the output file
     * @exception IOException error occured writing the document
     */
    public static void writeXMLDocument (Document doc, String xmlPath) throws IOException {

        // The document is normalized in place, so the caller's document changes too.
        ICEXmlUtil.normalize(doc.getDocumentElement());
        // The document is serialized into memory first, so a serialize error occurs before the
        // target file is opened and leaves any existing file untouched.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            ICEXmlUtil.serialize(doc, buffer);
        } catch (TransformerException e) {
            throw(new IOException("XML Document serialize error: " + e.getMessage()));
        }

        OutputStream out = new FileOutputStream(xmlPath);
        out.write(buffer.toByteArray());
        out.close();
    }


    /**
     * Set child node value for the first child.
     *
     * If the one doesn't exists, will create a node with specified name and value
     * @param node node to set child value
     * @param childTagName child node
     * @param childValue child value to be set
     * @return true if a child was created and false otherwise
     */
    public static boolean setChildNodeValue(Node node, String childTagName, String childValue) {
        NodeList listchild = node.getChildNodes();
		Node child = null;
		int nc = listchild.getLength();
		for (int k =0; k< nc; k++) {
			Node n = listchild.item(k);
			// Only the first direct element child with this name is updated; deeper descendants
			// are ignored.
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(childTagName)) {
				child = n;
				break;
			}
		}
		if (childValue == null)
			childValue = "" ;
		// When no child with the name exists, a new one is appended with a text node; a null value
		// is stored as an empty string.
		if (child == null) {
			Document doc = node.getOwnerDocument();
			child = doc.createElement(childTagName);
			child.appendChild(doc.createTextNode(childValue));
			node.appendChild(child);
            return(true);
		} else {
			ICEXmlUtil.setNodeValue(child,childValue);
		}
        return(false);
    }


    /**
     * Render a xml file following a stylesheet with some params.
     *
     * @param xmlFileName xml file name, as path to file
     * @param xslFileName xsl file name, as path to file
     * @param hashParam hashtable with parameters to be passed to xsl file.
     * @return rezult as a string
     */
    public static String applyXSL(String xmlFileName,String xslFileName,Hashtable hashParam) {
        File xmlFile = new File(xmlFileName);
        InputStream xmlInputStream = null;
        try{
            xmlInputStream = new FileInputStream(xmlFile);
            // Missing files and parse errors are logged and turn into a null return, so callers
            // must check for null.
            Writer writer = ICEXslUtil.renderXmlDocument(xmlInputStream, xslFileName, hashParam);
            return(writer.toString());
        } catch (FileNotFoundException e) {
            log(ICELog.ERROR,"[applyXSL] Error: " + e.getMessage());
        } catch (SAXException e) {
            log(ICELog.ERROR,"[applyXSL] Error: [" + xmlFile + "] and [" + xslFileName + "]: " + (e.getException() != null ? e.getException().getMessage() : e.getMessage()));
        } finally {
            if (xmlInputStream != null) {
                try {
                    xmlInputStream.close();
                } catch (IOException e) {
                    log(ICELog.ERROR,"[applyXSL] Error closing [" + xmlFile + "]: " + e.getMessage());
                }
            }
        }
        return(null);
    }


    /**
     * Apply a xsl stylesheet to a String.
     *
     * @param xmlString XML to apply stylesheet as String
     * @param xslFileName xsl file name, as path to file
     * @param hashParam hashtable with parameters to be passed to xsl file.
     * @return transformed document as a string
     */
    public static String applyXSLtoString(String xmlString, String xslFileName, Hashtable hashParam) {
        log(ICELog.DEBUG,"Apply stylesheets " + xslFileName + " to a String");
        String rez = null;
        if (xmlString == null) {
            log(ICELog.ERROR,"Cannot apply stylesheets to a null String");
            return (null);
        }
        try {

            Reader xmlReadStream = new StringReader(xmlString);
            Writer writer = ICEXslUtil.renderXmlDocument(xmlReadStream, xslFileName, hashParam);
            rez = writer.toString();
            xmlReadStream.close();
        } catch (FileNotFoundException e) {
            log(ICELog.ERROR,"[applyXSLtoString] FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            log(ICELog.ERROR,"[applyXSLtoString] Apply IOExcetion:" + e.getMessage());
        } catch (SAXException e) {
            log(ICELog.ERROR,"[applyXSLtoString] SAXException: [ " + xslFileName + "]: " + (e.getException() != null ? e.getException().getMessage() : e.getMessage()));
        }
        return(rez);
    }


    /**
     * Transform a String in a transformed Stirng based on stylesheet.
     *
     * @param xmlString XML to apply stylesheet as String
     * @param xslString XSL to apply stylesheet as String
     * @param hashParam hashtable with parameters to be passed to xsl file.
     * @return transformed document as a string
     */
    public static String applyXSLStringToString(String xmlString, String xslString, Hashtable hashParam) {
        String rez = null;
        if (xmlString == null) {
            log(ICELog.ERROR,"Cannot apply stylesheets to a null String");
            return (null);
        }
         try {
            Reader xmlReadStream = new StringReader(xmlString);

            // The transform reads its own StringReader for the XML; the xmlReadStream opened above
            // is only closed.
            Source xmlSource = new StreamSource(new StringReader(xmlString));
            Source xslSource = new StreamSource(new StringReader(xslString));



            Writer writer = ICEXslUtil.renderXmlDocument(xmlSource, xslSource, hashParam);
            rez = writer.toString();
             xmlReadStream.close();
        } catch (FileNotFoundException e) {
            log(ICELog.ERROR,e.getMessage());
        } catch (IOException e) {
            log(ICELog.ERROR,"[applyXSLStringToString] IOException:" + e.getMessage());
            log(ICELog.DEBUG,"Apply stylesheets\n " + xslString + " \nto string\n " + xmlString);
        } catch (SAXException e) {
            log(ICELog.ERROR,"[applyXSLStringToString] SAXException :" + (e.getException() != null ? e.getException().getMessage() : e.getMessage()));
            log(ICELog.DEBUG,"Apply stylesheets\n " + xslString + " \nto string\n " + xmlString);
        }
        return(rez);
    }


    /**
     * Generate report in a specific format.
     *
     * @param reportDoc document that contains report data.
     * @param xslReportTemplate path to the template used to generate the report
     * @param out buffer where the report wjill be saved
     * @param reportParameters parameters used to generate report
     * @exception IOException error occured during generating report
     */
    public static void xmlReport2XLS(Document reportDoc, String xslReportTemplate,OutputStream out, Hashtable reportParameters) throws IOException {
        try {
            //get XML report document as a string
            String xmlReportString = ICEXmlUtil.documentToString(reportDoc, false);

            StringReader xmlReadStream = new StringReader(xmlReportString);
            Writer writer = ICEXslUtil.renderXmlDocument(xmlReadStream, xslReportTemplate, reportParameters);
            String rez = writer.toString();
            xmlReadStream.close();
            // The report is always written as UTF-8 bytes. A missing template is reported as an
            // IOException with its own message, and the output stream is left open for the caller.
            out.write(rez.getBytes("UTF-8"));
        } catch (FileNotFoundException e) {
            throw(new IOException("The report template file [" + xslReportTemplate + "] not found."));
        } catch (IOException e) {
            log(ICELog.ERROR,"I/O error occurred when generate report from template:" + e.getMessage());
            throw(new IOException("I/O error occurred when generate report from template:" + e.getMessage()));
        } catch (SAXException e) {
            throw(new IOException("XML parsing error: " + (e.getException() != null ? e.getException().getMessage() : e.getMessage() )));
        }
    }


    /**
    * Formats a period of time.
    *
    * @param milliseconds the number of millescond
    * @param showSeconds parameter that indicates if seconds are printed
    * @return the string representation of milliseconds
    */

    public static String formatTimePeriod(long milliseconds, boolean showSeconds) {
        int multiplier = 1;
        // Algorithm only works properly for positive input.  Fix input and
        // produce "minus" sign as needed
        if (milliseconds < 0) {
            milliseconds = -milliseconds;
            multiplier = -1;
        }

        long seconds = 1000;
        long minute = 60*seconds;
        long hour = 60*minute;
        long day = 24*hour;
        long month = 30*day;

        StringBuffer buffer=new StringBuffer();
        // Months here are fixed at 30 days, so 31 days prints as "1 month 1 day". Each unit after
        // the first is taken from the remainder of the larger unit, and the sign is applied to
        // every nonzero part.
        long mo = multiplier*(milliseconds / month);
        long d = multiplier*((milliseconds%month) / day);
        long h = multiplier*((milliseconds%day) / hour);
        long m = multiplier*((milliseconds%hour) / minute);
        long s = multiplier*((milliseconds%minute) / seconds);


        if (mo != 0) {
            buffer.append(mo);
            buffer.append(" month");
            // Plural is added for every count other than 1, so -1 also prints "months".
            if (mo != 1 ) buffer.append("s");
            buffer.append(" ");
        }

        if (d != 0) {
            buffer.append(d);
            buffer.append(" day");
            if (d != 1 ) buffer.append("s");
            buffer.append(" ");
        }

        if (h != 0) {
            buffer.append(h);
            buffer.append(" hour");
            if (h != 1 ) buffer.append("s");
            buffer.append(" ");
        }

        if (m != 0) {

            buffer.append(m);
            buffer.append(" minute");
            if (m != 1) buffer.append("s");
            buffer.append(" ");
        }
        if (showSeconds && s != 0) {
            buffer.append(s);
            buffer.append(" second");
            if (s != 1) buffer.append("s");
        }

        // A zero or too-small period still returns a unit; e.g. 30000 ms without seconds prints "0
        // minutes ".
        if (buffer.length() == 0 ) buffer.append(showSeconds?"0 seconds ":"0 minutes ");
        return buffer.toString();

    }


    /**
     * Formats the difference between two dates in years, months and days,
     * falling back to hours and minutes when both are on the same day.
     */
    public static String formatDateDifference(Date a, Date b){
        Calendar calendarA = Calendar.getInstance();
        Calendar calendarB = Calendar.getInstance();
        int multiplier = 1;
        if (b.getTime() - a.getTime() > 0) {
            multiplier = -1;
            calendarA.setTime(b);
            calendarB.setTime(a);

        } else {
            multiplier = 1;
            calendarA.setTime(a);
            calendarB.setTime(b);
        }
        int years=0,months=0,days=0;
        //years
        years = calendarA.get(Calendar.YEAR)-calendarB.get(Calendar.YEAR);

        months = calendarA.get(Calendar.MONTH)-calendarB.get(Calendar.MONTH);
        days = calendarA.get(Calendar.DAY_OF_MONTH)-calendarB.get(Calendar.DAY_OF_MONTH);

        // A partial year counts as a year only once both month and day have caught up. Example:
        // from 2005-11-20 to 2006-11-10 the year difference is 1, but months is 0 and days is -10,
        // so years drops to 0.
        if (years > 0){
            if (months < 0 || (months == 0 && days < 0)) {
                years--;
            }
        }
        // A negative day difference means the last month is not complete, so one month is borrowed
        // before the month count is wrapped.
        if (days < 0){
            months--;
        }

        // Wraps a month difference such as 2 - 10 = -8 into 4, the year having already been
        // borrowed above.
        if (months < 0) {
            months += 12;
        }
        //days
        if (calendarA.get(Calendar.DAY_OF_MONTH) < calendarB.get(Calendar.DAY_OF_MONTH) ){
            days = calendarB.getActualMaximum(Calendar.DAY_OF_MONTH)-calendarB.get(Calendar.DAY_OF_MONTH)+calendarA.get(Calendar.DAY_OF_MONTH);
        } else {
            days = calendarA.get(Calendar.DAY_OF_MONTH)-calendarB.get(Calendar.DAY_OF_MONTH);
        }
        StringBuffer sb = new StringBuffer();
        if (years !=0){
            sb.append(years*multiplier);
            sb.append(" year");
            // Plural is chosen on the unsigned count, so -2 prints "years" and -1 prints "year".
            if ((years > 1)) {
                sb.append("s");
            }
            sb.append(" ");
        }
        if (months !=0){
            sb.append(months*multiplier);
            sb.append(" month");
            if ((months > 1)) {
                sb.append("s");
            }
            sb.append(" ");
        }
        if (days != 0){
            sb.append(days*multiplier);
            sb.append(" day");
            if ((days > 1)) {
                sb.append("s");
            }
            sb.append(" ");
        }

        // On the same calendar day the result falls back to hours and minutes from the raw
        // millisecond difference, with seconds dropped; if the difference is under a minute this
        // prints "0 minutes".
        if (years == 0 && months == 0 && days == 0)  {
            sb.append(formatTimePeriod(a.getTime()-b.getTime(),false) );
        }

        return sb.toString().trim();
    }



      /**
     * Returns a string representation of date passed in UTC time.
     *
     * @param date the specified date
     * @return the date as a String
     */
        public static String getUTCDateTime(Date date) {
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
            // The formatter's time zone is what makes the output UTC.
            SimpleDateFormat dateFormat = new SimpleDateFormat();
            TimeZone UTCTimeZone = java.util.TimeZone.getTimeZone("UTC");
            Calendar UTCCalendar = Calendar.getInstance(UTCTimeZone);
            UTCCalendar.setTimeInMillis(date.getTime());

            dateFormat.setTimeZone(UTCTimeZone);
            // The literal 'Z' marks UTC, e.g. 2006-11-17T00:00:00Z.
            dateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
            return (dateFormat.format(date));
        }


    /**
     * Log a message to this log..
     *
     * @param level the log level
     * @param message message is the message text
     */
        private static void log(int level,String message) {
            // Messages are dropped until setLog has been called with a log.
            if (log!= null) {
                log.log(level,MuseAdminUtil.CLASS_NAME,message);
            }
        }


    public static String exceptionToString(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    /**
     * Determine is the given parameter contains a valid name.
     *
     * That means:
     * - is not null neither empty
     * - contains only alpha-numeric characters or '_'
     * - first character is NOT a digit
     *
     * @param name The name to be checked
     * @return true if the name is valid and false otherwise
     */

    public static boolean isValidName(String name) {
        boolean valid = true;
        // A name made only of spaces is rejected here, and a name with a space inside fails the
        // character check below.
        if(name == null || name.trim().length() == 0) {
            valid = false;
        } else {
            char c = name.charAt(0);
            if(isDigit(c)) {
                valid = false;
            } else {
                for(int i=0; i<name.length(); i++) {
                    c = name.charAt(i);
                    if(!(isAlphaNum(c) || c == '_')) {
                        valid = false;
                        break;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Is the given character an alpha-numeric character?
     *
     * @param c The character to be checked
     * @return true if the specified character is a valid alpha-numeric character
     */
    public static boolean isAlphaNum(char c) {
        return (isAlpha(c)) || isDigit(c);
    }

    /**
     * Is the given character an alphabetic character?
     *
     * @param c The character to be checked
     * @return true if the specified character is a alpha character
     */
    public static boolean isAlpha(char c) {
        // Only ASCII letters and digits count, so accented letters are rejected even though
        // Character.isLetter would accept them.
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    /**
     * Is the given character a digit?
     *
     * @param c The character to be checked
     * @return true if the specified character is a digit
     */
    public static boolean isDigit(char c) {
        return (c >= '0' && c <= '9');
    }

    /**
     * Return a new String with the replacement done, or NULL, if no replacement is performed.
     * @param source the original String
     * @param template the template to replace with another string
     * @param replaceWith the replacment string
     * @returns a new String.
     */
    private static String replaces(String source, String template, String replaceWith) {
        String temp = null;
        int currentPos = 0;
        // Unlike replace, this returns null when template is absent, so callers can tell whether a
        // substitution happened. The source must not be null.
        currentPos = source.indexOf(template);
        if (currentPos != -1) {
            temp = source.substring(0, currentPos);
            currentPos +=  template.length();
            temp += replaceWith;
            temp += source.substring(currentPos);
            return(temp);
        }
        return(null);
    }


 /**
    * Replace all appearances of 'what' with 'with' in the target string.
    * Returns a new string.
    */
    private static String replaceWith(String target, String what, String with) {
        // An empty what would match at index 0 forever, so callers must pass a non-empty string. A
        // null with removes each match.
        if( target == null || what == null) return target;
        int k = target.indexOf(what);
        String _with = with != null? with : "";
        // The search restarts from the beginning of the string after each replacement, so a with
        // that contains what never ends the loop.
        while (k != -1) {
            target = target.substring(0,k) + _with + target.substring(k + what.length());
            k = target.indexOf(what);
        }
        return target;
    }

    /**
     * Every separator, whether already written as ${/} or as a forward or back slash, is first
     * reduced to "/" and then turned back into ${/}; e.g. "a\b${/}c" becomes "a${/}b${/}c".
     * Without the first step an existing ${/} would have its slash expanded twice.
     */
    public static String resolveSlashes(String source){
        source = source.replace("${/}", "/");
        source = source.replace("\\", "/");
        return source.replace("/", "${/}");
    }


    public static String[] splitInputParameter(String parameterValue, String separatorRegexp){
        Vector values = new Vector();
        // The separator is a regular expression, so characters such as "|" must be escaped. Blank
        // pieces are dropped and the rest trimmed, so ",a, ,b," yields {"a","b"}.
        String[] rawValues = parameterValue.split(separatorRegexp);
        for(int i = 0; i < rawValues.length; i ++) {
            if (rawValues[i].trim().length() > 0) {
                values.add(rawValues[i].trim());
            }
        }

        return (String[])values.toArray(new String[0]);
    }

    public static boolean isWindowsPlatform() {
        final String WIN_ID = "Windows";

        String os = System.getProperty("os.name");

        // The os.name property is compared by prefix, so any Windows version matches; a missing
        // property returns false.
        if (os != null && os.startsWith(WIN_ID))
             return true;
        else
             return false;
    }

    public static void sortChildNodes(Node root, boolean descending, int depth, Comparator<Node> comparator) {
        if (root == null) {
            return;
        }
        List<Node> nodes = new ArrayList<Node>();

        NodeList childNodeList = root.getChildNodes();
        // Children are sorted depth-first before their parent, and a depth of 0 or less leaves the
        // node untouched. Example: a depth of 1 sorts only the direct children of root.
        if (depth>0 && childNodeList.getLength() > 0) {
            for (int i=0; i< childNodeList.getLength(); i++) {
                Node tNode = childNodeList.item(i);
                sortChildNodes(tNode, descending, depth - 1, comparator);
                // Only element children are reordered; text and comment nodes stay in place, and
                // the sorted elements end up after them.
                if (tNode.getNodeType() == Node.ELEMENT_NODE) {
                    nodes.add(tNode);
                }
            }
            if (descending) {
                // reverseOrder on the comparator keeps equal nodes in their original relative
                // order, because Collections.sort is stable.
                Collections.sort(nodes, Collections.reverseOrder(comparator));
            } else {
                Collections.sort(nodes, comparator);
            }
            Iterator<Node> iter = nodes.iterator();
            while (iter.hasNext()){
                Node element = iter.next();
                // Removing and re-appending each element in sorted order leaves them at the end of
                // root in that order without cloning any node.
                root.removeChild(element);
                root.appendChild(element);
            }

        }
    }

    public static void main(String[] args) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        cal2.set(2006,Calendar.NOVEMBER,17,0,1,0);
        cal1.set(2006,Calendar.NOVEMBER,17,0,0,0);

        Date d1 = cal1.getTime();
        Date d2 = cal2.getTime();
        System.out.println("D1 = " +d1);
        System.out.println("D2 = " +d2);
        System.out.println(MuseAdminUtil.formatDateDifference(d2,d1));
        System.out.println(MuseAdminUtil.getUTCDateTime(new Date()));

    }


}
