/*
 * Keeps a licence record (a serial number, a set of registered IP addresses, a start-to-end
 * lifespan and named limit values) and moves it to and from an encrypted text file. load collects
 * this host's addresses and then parses the decrypted file line by line into the shared fields,
 * while save and write emit the same line formats in a fixed order so that load can read them
 * back. The validity checks, toString and toXmlString all read that shared state, and the two text
 * views also expect load to have filled the host address list first.
 */
package com.soldetix.ice.util.serial;

import com.soldetix.ice.util.ICEEncryptedInputStream;
import com.soldetix.ice.util.ICEEncryptedOutputStream;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.net.IPAddress;
import com.soldetix.ice.util.net.MalformedIPAddressException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ICESerialProperties
{
  /**
   * Pattern for both halves of the "lifespan = start-end" line that write emits; getDate parses
   * with the same pattern.
   */
  final String dateFormat = "yyyyMMdd";
  private String serialPropertiesFile = null;
  private String serialNumber = null;
  /**
   * Registered addresses in insertion order, kept free of duplicates and of anything isIPValid
   * rejects, as long as they arrive through load or addIP.
   */
  private Vector  ips = new Vector();
  private String lifeSpan = null;
  /**
   * Every address of the running host; stays null until load runs.
   */
  private Vector<String> allIPAddresses = null;
  private Date startDate = null;
  private Date endDate = null;
  /**
   * Limit name to value; write and the text views list it in Hashtable enumeration order, which is
   * unspecified.
   */
  private Hashtable limits = new Hashtable();

  /**
   * Only load (after a lifespan line parses) or setLifeSpanSet makes this true, so dates from the
   * constructor or the date setters alone never pass isLifeSpanValid.
   */
  private boolean lifeSpanSet = false;

  public ICESerialProperties()
  {
    this(null);
  }

  /**
   * The default lifespan runs from now to the same moment one year later; setting only YEAR and
   * MONTH on a copy of now keeps the current day and time, so month 6 day 10 ends on month 6 day
   * 10 of the next year.
   */
  public ICESerialProperties(String serialPropertiesFile)
  {
    this.serialPropertiesFile = serialPropertiesFile;
    Calendar start = new GregorianCalendar();
    start.setTime(new Date());

    startDate = start.getTime();

    int month = start.get(Calendar.MONTH) + 1;
    int year = start.get(Calendar.YEAR);
    int day = start.get(Calendar.DATE);

    int endMonth = month;
    int endDay = day;
    int endYear = year + 1;

    // default lifespan is one year; a start on Feb 29 ends on Mar 1
    if (day == 29 && month == 2)
    {
      endDay = 1;
      endMonth = 3;
    }

    Calendar end = new GregorianCalendar();
    end.setTime(new Date());

    end.set(Calendar.YEAR, endYear);
    end.set(Calendar.MONTH, endMonth - 1);

    endDate = end.getTime();

  }


  public void load() throws FileNotFoundException, IOException, ParseException
  {
    // Rebuilt on every load, so addresses from a previous call do not pile up.
    allIPAddresses = new Vector<String>();

    try
    {
    	
      try
      {
        HashMap<String, ArrayList<String>> addresses =
          IPAddress.getLocalIPAddressesAndHostnames(false);

        Iterator<ArrayList<String>> entries = addresses.values().iterator();
        while (entries.hasNext())
        {
          ArrayList<String> al = entries.next();
          for (int i = 0; i < al.size(); i++)
          {
            allIPAddresses.add((String) al.get(i));
          }
        }
      }
      catch(Exception e)
      {
    	
        // Used only when listing all interfaces fails; if the local host cannot be resolved
        // either, the outer handler falls back to the loopback address.
        allIPAddresses.add(InetAddress.getLocalHost().getHostAddress());
      
      }
    }
    catch(UnknownHostException e)
    {
    	
      allIPAddresses.add("127.0.0.1");
    
    }
    // The file is decrypted as it is read, so the plain "key = value" lines below are only visible
    // after this stream chain.
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ICEEncryptedInputStream(new FileInputStream(serialPropertiesFile))));
    String line = null;

    // The serial and IP keys have no trailing space and the lifespan and limit keys do, so each
    // value is cut after exactly its key and then trimmed.
    String serialIdentifier = "serial =";
    String ipIdentifier = "IP =";
    String lifespanIdentifier = "lifespan = ";
    String limitNameIdentifier = "limit.name = ";
    String limitValueIdentifier = "limit.value = ";

    String limitName = "";
    String limitValue = "";

    while((line = bufferedReader.readLine()) != null)
    {
      if(line.trim().startsWith(serialIdentifier))
      {
        serialNumber = line.substring(serialIdentifier.length()).trim();
      }

      if (line.trim().startsWith(ipIdentifier))
      {
        String ip = line.substring(ipIdentifier.length()).trim();

        // Malformed or loopback-prefixed entries are dropped without an error; skipping the rest
        // of the loop is harmless because a line starting with the IP key cannot match any other
        // key.
        if (!isIPValid(ip))
        {
          continue;
        }

        if (!ips.contains(ip))
        {
          ips.add(ip);
        }
      }

      if (line.trim().startsWith(lifespanIdentifier))
      {
        // A malformed lifespan throws ParseException out of load, and lifeSpanSet stays unchanged
        // in that case.
        setLifeSpan(line.substring(lifespanIdentifier.length()).trim());

        lifeSpanSet = true;
      }

      if (line.trim().startsWith(limitNameIdentifier))
      {
        limitName = line.substring(limitNameIdentifier.length()).trim();
      }

      if (line.trim().startsWith(limitValueIdentifier))
      {
        limitValue = line.substring(limitValueIdentifier.length()).trim();

        // Limits are paired by order: a name line waits for the next value line. A value line with
        // no pending name is discarded, and a second name line before any value line replaces the
        // first.
        if (!limitName.equals(""))
        {
          limits.put(limitName, limitValue);
          limitName = "";
        }

      }
    }

    bufferedReader.close();
  }

  public void save() throws FileNotFoundException, IOException
  {
    // With the no-argument constructor there is no path, so only write to a caller's stream is
    // usable.
    if (serialPropertiesFile == null)
    {
      throw new IOException("Serial.properties file location is not specified.");
    }

    OutputStream output = new FileOutputStream(serialPropertiesFile);

    write(output);

    output.close();
  }

  public void write(OutputStream output) throws IOException
  {
    // Output is encrypted on the way out, matching the decrypting reader in load.
    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new ICEEncryptedOutputStream(output)));
    bufferedWriter.write("# Information Connection Engine - serial.properties");
    bufferedWriter.newLine();
    bufferedWriter.write("# Copyright (c) 1998-2010 Example Corp. All Rights Reserved.");
    bufferedWriter.newLine();
    bufferedWriter.newLine();

    bufferedWriter.write("serial = " + serialNumber);
    bufferedWriter.newLine();
    // The lifespan is rebuilt from startDate and endDate rather than from the stored string, so
    // dates changed through the setters are the ones written.
    bufferedWriter.write("lifespan = " + formatDate(startDate, dateFormat) + "-" + formatDate(endDate, dateFormat));
    bufferedWriter.newLine();

    Iterator ipIterator = ips.iterator();
    while(ipIterator.hasNext())
    {
      String current = (String)ipIterator.next();
      bufferedWriter.write("IP = " + current);
      bufferedWriter.newLine();
    }

    // Each limit becomes a name line followed directly by its value line, which is exactly the
    // pairing load expects.
    Enumeration keys = limits.keys();
    while(keys.hasMoreElements())
    {
      String name = (String) keys.nextElement();
      String value = (String) limits.get(name);
      bufferedWriter.write("limit.name = " + name);
      bufferedWriter.newLine();
      bufferedWriter.write("limit.value = " + value);
      bufferedWriter.newLine();
    }

    bufferedWriter.close();
  }


  /**
   * An address counts as valid when the IPAddress constructor accepts it and it does not begin
   * with "127", so loopback addresses can never be registered.
   */
  public boolean isIPValid(String ipAddress)
  {
    try
    {
      IPAddress dummy = new IPAddress(ipAddress);
      dummy = null;
    }
    catch(MalformedIPAddressException e)
    {
      return false;
    }

    if (ipAddress.startsWith("127"))
    {
      return false;
    }

    return true;
  }

  public String getSerialNumber()
  {
    return serialNumber;
  }

  public String[] getIPs()
  {
    return (String[]) ips.toArray(new String[0]);
  }

  public void setSerialNumber(String serialNumber)
  {
    this.serialNumber = serialNumber;
  }

  public void addIP(String ipAddress)
  {
    if (isIPValid(ipAddress))
    {
      if (!ips.contains(ipAddress))
      {
        ips.add(ipAddress);
      }
    }
  }

  /**
   * Only the exact string is compared, so two spellings of the same address are not treated as
   * equal.
   */
  public boolean isIPRegistered(String ipAddress) throws MalformedIPAddressException
  {
    if (!isIPValid(ipAddress))
    {
      throw new MalformedIPAddressException();
    }
    return ips.contains(ipAddress);
  }

  public String getLifeSpan()
  {
    // Fixed UK locale, so month abbreviations come out the same whatever the default locale is.
    DateFormat tDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.UK);
    tDateFormat.setLenient(true);

    return tDateFormat.format(getStartDate()) + " - " + tDateFormat.format(getEndDate());
  }

  public Date getStartDate()
  {
    return startDate;
  }

  public void setStartDate(Date startDate)
  {
    this.startDate = startDate;
  }

  public Date getEndDate()
  {
    return endDate;
  }

  public void setEndDate(Date endDate)
  {
    this.endDate = endDate;
  }

  /**
   * Valid only when start is before now, end is after now and start is before end. Any exception,
   * such as a null date set through a setter, also yields false.
   */
  public boolean isLifeSpanValid()
  {
    if(!isLifeSpanSet())
    {
      return false;
    }

    try
    {
      Date currentDate = new Date();
      if (!this.startDate.before(currentDate) ||
          !this.endDate.after(currentDate) ||
          !this.startDate.before(endDate))
      {
        return false;
      }
    }catch(Exception e)
    {
      return false;
    }

    return true;
  }

  /**
   * Both dates are assigned before the ordering check, so when that check fails the object keeps
   * the new dates but the old lifespan string.
   */
  public void setLifeSpan(String lifeSpan) throws ParseException
  {
      if (lifeSpan == null)
      {
        throw new ParseException("Invalid lifespan format: null. Format is yyyyMMdd-yyyyMMdd", 0);
      }
      this.startDate = getDate(lifeSpan, true);
      this.endDate = getDate(lifeSpan, false);

      if (!this.startDate.before(this.endDate))
      {
        throw new ParseException("Invalid lifespan period. Start date is greater than end date. Please correct this situation.", 0);
      }

      this.lifeSpan = lifeSpan;
  }

  /**
   * Splits at the first hyphen and requires exactly eight characters on each side. For example,
   * "20050606-20070601" splits at index 8 into "20050606" and "20070601".
   */
  private Date getDate(String lifeSpan, boolean first) throws ParseException
  {
    String startDate = null;
    String endDate = null;
    int start = lifeSpan.indexOf("-");
    if (start == -1)
    {
      throw new ParseException("Invalid lifespan format. Format is yyyyMMdd-yyyyMMdd", 0);
    }
    startDate = lifeSpan.substring(0, start);
    endDate = lifeSpan.substring(start + 1);

    if (startDate.length() != 8 || endDate.length() != 8)
    {
      throw new ParseException("Invalid lifespan format. Format is yyyyMMdd-yyyyMMdd", 0);
    }

    // Parsing is lenient by default, so out-of-range fields roll over instead of failing: a month
    // of 13 moves into January of the following year.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    Date sDate = sdf.parse(startDate);
    Date eDate = sdf.parse(endDate);

    if(first)
    {
        return sDate;
    }
    else
    {
      return eDate;
    }

  }

  private String formatDate(Date date, String format)
  {
    // Uses the default locale, unlike getLifeSpan's fixed UK locale.
    DateFormat tDateFormat = new SimpleDateFormat(format);
    tDateFormat.setLenient(true);

    return tDateFormat.format(date);
  }

  public boolean isLifeSpanSet()
  {
    return lifeSpanSet;
  }

  public void setLifeSpanSet(boolean lifeSpanSet)
  {
    this.lifeSpanSet = lifeSpanSet;
  }

  public String toString()
  {
    String repString = "";

    repString += "Serial Number: " + getSerialNumber() + "\n\n";

    repString += "Lifespan: " + getLifeSpan() + "\n\n";

    repString += "Registered IPs:\n";
    String[] ips = getIPs();
    for(int i = 0; i < ips.length; i++)
    {
      String currentIP = ips[i];

      repString += "    " + currentIP + "\n";
    }

    // Lists every address of the host taken from load, whether or not it is registered, so load
    // must run before this method.
    repString += "Unregistered IP(s):\n";

    StringBuffer buf = new StringBuffer();
    buf.append("[");
    for (int i = 0; i < allIPAddresses.size(); i++)
    {
      String o = allIPAddresses.get(i);
      buf.append(o);
      if (i < allIPAddresses.size() - 1)
      {
        buf.append(", ");
      }
    }

    buf.append("]");

    repString += "     " + buf.toString() + "\n\n";

    Enumeration keys = limits.keys();

    while(keys.hasMoreElements())
    {
      String name = (String) keys.nextElement();
      String value = (String) limits.get(name);
      repString += name + ": " + value + "\n\n";
    }

    return repString;
  }

  public String toXmlString()
  {
    Document xmlDocument = ICEXmlUtil.createXmlDocument();

    Element serialPropertiesElement = xmlDocument.createElement("SERIAL_PROPERTIES");

    Element serialNumberElement = xmlDocument.createElement("SERIAL_NUMBER");
    Text text = xmlDocument.createTextNode(this.serialNumber);
    serialNumberElement.appendChild(text);
    serialPropertiesElement.appendChild(serialNumberElement);

    Element lifeSpanElement = xmlDocument.createElement("LIFE_SPAN");
    text = xmlDocument.createTextNode(getLifeSpan());
    lifeSpanElement.appendChild(text);
    serialPropertiesElement.appendChild(lifeSpanElement);

    Element currentDateElement = xmlDocument.createElement("CURRENT_DATE");

    // Default locale here, while LIFE_SPAN uses the UK locale, so month names in the two elements
    // can differ.
    DateFormat tDateFormat = new SimpleDateFormat("MMM dd, yyyy");
    tDateFormat.setLenient(true);
    text = xmlDocument.createTextNode(tDateFormat.format(new Date()));
    currentDateElement.appendChild(text);
    serialPropertiesElement.appendChild(currentDateElement);

    Element registeredIPElement = xmlDocument.createElement("REGISTERED_IP");
    for (int i = 0; i < this.ips.size(); i++)
    {
      Element ipElement = xmlDocument.createElement("IP");
      text = xmlDocument.createTextNode((String) this.ips.elementAt(i));
      ipElement.appendChild(text);
      registeredIPElement.appendChild(ipElement);
    }
    serialPropertiesElement.appendChild(registeredIPElement);

    Element unRegisteredIPElement = xmlDocument.createElement("UNREGISTERED_IP");
    // Like toString, this needs the address list that load builds.
    for (int i = 0; i < allIPAddresses.size(); i++)
    {
      Element ipElement = xmlDocument.createElement("IP");
      text = xmlDocument.createTextNode((String) allIPAddresses.get(i));
      ipElement.appendChild(text);
      unRegisteredIPElement.appendChild(ipElement);
    }
    serialPropertiesElement.appendChild(unRegisteredIPElement);

    Enumeration keys = limits.keys();

    while (keys.hasMoreElements())
    {
      // Keys and values are turned into text with toString, so limits set with non-String objects
      // still appear here.
      String name = keys.nextElement().toString();
      String value = limits.get(name).toString();
      Element limitElement = xmlDocument.createElement("LIMIT");
      limitElement.setAttribute("name", name);
      text = xmlDocument.createTextNode(value);
      limitElement.appendChild(text);

      serialPropertiesElement.appendChild(limitElement);

    }

    xmlDocument.appendChild(serialPropertiesElement);

    return ICEXmlUtil.documentToString(xmlDocument);
  }

  public Object getLimit(Object name)
  {
    return limits.get(name);
  }

  public void setLimit(Object name, Object value)
  {
    limits.put(name, value);
  }

  /**
   * Returns null, not an empty array, when there are no limits. The String[] copy needs every key
   * to be a String, which setLimit with arbitrary objects does not enforce.
   */
  public String[] getLimitNames()
  {
    Vector names = new Vector();
    Enumeration keys = limits.keys();

    while (keys.hasMoreElements())
    {
      names.add(keys.nextElement());
    }

    if (names.size() == 0)
    {
      return null;
    }

    return (String[]) names.toArray(new String[0]);
  }

  /**
   * The live Vector is returned, so changes made through it skip the validity and duplicate checks
   * that addIP applies.
   */
  public Vector getIps() {
    return ips;
  }

  public void setIps(Vector ips) {
    this.ips = ips;
  }

  public Hashtable getLimits() {
    return limits;
  }

  public void setLimits(Hashtable limits) {
    this.limits = limits;
  }

  public static void main(String[] args)
  {
    try
    {
      // Builds a sample record and saves it; the second run of addIP calls repeats the same five
      // addresses, so only five are stored.
      ICESerialProperties sp = new ICESerialProperties("d:/muse/use/ice/sp.enc");

      sp.setSerialNumber("Jw8m0sd4WwSm410tBEmWleIirz9iwdAnrbyNaV+1FkU9c9gmtRx4+w==");

      DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

      sp.setStartDate(df.parse("2005-06-06"));
      sp.setEndDate(df.parse("2007-06-01"));

      sp.addIP("203.0.113.44");
      sp.addIP("203.0.113.43");
      sp.addIP("203.0.113.42");
      sp.addIP("203.0.113.41");
      sp.addIP("203.0.113.40");

      sp.addIP("203.0.113.44");
      sp.addIP("203.0.113.43");
      sp.addIP("203.0.113.42");
      sp.addIP("203.0.113.41");
      sp.addIP("203.0.113.40");

      sp.save();

    }catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
