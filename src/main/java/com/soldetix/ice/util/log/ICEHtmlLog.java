package com.soldetix.ice.util.log;

import java.util.Date;

/**
* Allows logging in HTML format. The content will be written to file using <code>ICELogCollector</code>.
**/
public class ICEHtmlLog extends ICELog 
{
	/**
	* Default constructor of the <code>ICEHtmlLog</code> class.
	**/
	public ICEHtmlLog()
	{
		super();
	}

	/**
	* Constructs a new <code>ICEHtmlLog</code> object and sets the logging level.
	* @param level the logging level.
	**/
	public ICEHtmlLog(int level)
	{ 
		super(level);
	}
	
	/**
	* Constructs a new <code>ICEHtmlLog</code> object and sets the properties for this object.
	* @param level the logging level.
	* @param logFileName the file name of the log.
	* @param loggingFormat the format for the lof file (see {@link java.text.MessageFormat java.text.MessageFormat}).
	* @param append true to append to the previous content of the file or false to override.
	**/
	public ICEHtmlLog(int level, String logFileName, String loggingFormat, boolean append)
	{
		super(level, logFileName, loggingFormat, append);
	}

	/**
	* Constructs a new <code>ICEHtmlLog</code> object and sets the properties for this object.
	* @param levelName this is a comma separated list of logging mask levels.
	* @param logFileName the file name of the log.
	* @param loggingFormat the format for the lof file (see {@link java.text.MessageFormat java.text.MessageFormat}).
	* @param append true to append to the previous content of the file or false to override.
	**/
	public ICEHtmlLog(String levelName, String logFileName, String loggingFormat, boolean append)
	{
		super(levelName, logFileName, loggingFormat, append);
	}
	
	/**
	* Logs a message (String) to the log file.
	* Before writing, the message will be formatted using
	* the formatting schema specified via setLoggingFormat method.
	* The HTML formatting is made here, since we have an <code>ICEHtmlLog</code> object.
	* @param level the level to be logged. If level.getLoggingLevel() is not the same
	* as the level specified when creating <code>ICELog</code> instance, no
	* information will be logged.
	* @param objectIdentifier this is the object identifier. A good practice for this
	* paramter would be: <code>this</code>.
	* @param message the action message.
	**/
	public void log(int level, Object objectIdentifier, String message)
	{
		// A disabled log returns before any formatting, so no Date or HTML string is built.
		if (!isEnabled())
			return;
		
		// A message is written only when the level shares at least one bit with the configured
		// mask. For example, level 8 (DEBUG) under mask 4 (NOTICE) gives 0 and is dropped.
		int andMask = level & getLoggingLevel();
		String levelName = null;
		if (andMask != 0)
		{
			// The name is found from the matched bits rather than from the raw level, so a call
			// that passes several bits is named after what the mask actually lets through.
			levelName = getLoggingLevelName(andMask);
			String className = ICELogUtil.getShortObjectIdentifier(objectIdentifier);

			String formattedLevel = null;
			// The colour is picked from the requested level, and the most severe bit wins. ERROR
			// plus DEBUG (9) is shown in red.
			if ((level & ICELog.ERROR) != 0) formattedLevel = "<B><FONT FACE=\"Arial\" SIZE=1 COLOR=\"#ff0000\">" + levelName + "</B></FONT>";
			else if ((level & ICELog.WARNING) != 0) formattedLevel = "<B><FONT FACE=\"Arial\" SIZE=1 COLOR=\"#0000ff\">" + levelName + "</B></FONT>";
			else if ((level & ICELog.NOTICE) != 0) formattedLevel = "<B><FONT FACE=\"Arial\" SIZE=1 COLOR=\"#008000\">" + levelName + "</B></FONT>";
			else if ((level & ICELog.DEBUG) != 0) formattedLevel = "<B><FONT FACE=\"Arial\" SIZE=1 COLOR=\"#000000\">" + levelName + "</B></FONT>";
			else formattedLevel = "<B><FONT FACE=\"Arial\" SIZE=1 COLOR=\"#000000\">" + levelName + "</B></FONT>";

			String formattedObjectIdentifier = null;
			// A null objectIdentifier throws a NullPointerException here, because toString is
			// called without a check.
			formattedObjectIdentifier = "<FONT FACE=\"Arial Narrow\" SIZE=1 COLOR=\"#800000\">" + escapeHtml(objectIdentifier.toString()) +"</FONT>";

			String formattedMessage = null;
			// Escaping keeps message text from being read as markup. A null message comes back as
			// null, and string concatenation writes it as "null".
			formattedMessage = "<FONT FACE=\"Arial\" SIZE=1>" + escapeHtml(message) + "</FONT>";

			String formattedClassName = null;
			formattedClassName = "<FONT FACE=\"Arial Narrow\" SIZE=1 COLOR=\"#800000\">" + escapeHtml(className) + "</FONT>";
			
			// The order of the array fixes the pattern placeholders: {0} date, {1} level, {2}
			// identifier, {3} message, {4} short class name.
			Object[] arguments = {
				new Date(),
				formattedLevel,
				formattedObjectIdentifier,
				formattedMessage,
				formattedClassName
				};
			String result = null;
			try
			{
				result = messageFormat.format(arguments);
			}
			catch (IllegalArgumentException e)
			{
				// The pattern is invalid
				// revert to the default pattern
				setLoggingFormat(LOGGING_FORMAT);
				// The recursive call logs at WARNING. It can only recurse again if the
				// default pattern also fails to format, which it does not with these arguments.
				log(ICELog.WARNING, this, "Cannot use the current logging format. Using the default instead.");
				result = messageFormat.format(arguments);
			}
			// In this class write always returns the data length, which is never negative, so the
			// stderr fallback does not run with the shown write.
			if (write(result + newLine()) < 0)
			{
				System.err.print(result + newLine());
			}
		}
	}
	
	/**
	* Logs an object (Object) to the log file.
	* Before writing, the message will be formatted using
	* the formatting schema specified via setLoggingFormat method.
	* The HTML formatting is made here, since we have an <code>ICEHtmlLog</code> object.
	* @param level the level to be logged. If level.getLoggingLevel() is not the same
	* as the level specified when creating <code>ICELog</code> instance, no
	* information will be logged.
	* @param objectIdentifier this is the object identifier. A good practice for this
	* paramter would be: <code>this</code>.
	* @param messageCarrier the action message.
	**/
	public void log(int level, Object objectIdentifier, Object messageCarrier)
	{
		// This overload mirrors the String version and differs only in turning messageCarrier into
		// text.
		if (!isEnabled())
			return;

		int andMask = level & getLoggingLevel();
		String levelName = null;
		if (andMask != 0)
		{
			levelName = getLoggingLevelName(andMask);
			String className = ICELogUtil.getShortObjectIdentifier(objectIdentifier);

			String formattedLevel = null;
			if ((level & ICELog.ERROR) != 0) formattedLevel = "<B><FONT FACE=\"Arial\" SIZE=1 COLOR=\"#ff0000\">" + levelName + "</B></FONT>";
			else if ((level & ICELog.WARNING) != 0) formattedLevel = "<B><FONT FACE=\"Arial\" SIZE=1 COLOR=\"#0000ff\">" + levelName + "</B></FONT>";
			else if ((level & ICELog.NOTICE) != 0) formattedLevel = "<B><FONT FACE=\"Arial\" SIZE=1 COLOR=\"#008000\">" + levelName + "</B></FONT>";
			else if ((level & ICELog.DEBUG) != 0) formattedLevel = "<B><FONT FACE=\"Arial\" SIZE=1 COLOR=\"#000000\">" + levelName + "</B></FONT>";
			else formattedLevel = "<B><FONT FACE=\"Arial\" SIZE=1 COLOR=\"#000000\">" + levelName + "</B></FONT>";

			String formattedObjectIdentifier = null;
			formattedObjectIdentifier = "<FONT FACE=\"Arial Narrow\" SIZE=1 COLOR=\"#800000\">" + escapeHtml(objectIdentifier.toString()) +"</FONT>";

			String formattedMessage = null;
			// A null carrier is mapped to null before escaping, so it does not throw the way a
			// null objectIdentifier does.
			String message = messageCarrier == null ? null : messageCarrier.toString();
			formattedMessage = "<FONT FACE=\"Arial\" SIZE=1>" + escapeHtml(message) + "</FONT>";

			String formattedClassName = null;
			formattedClassName = "<FONT FACE=\"Arial Narrow\" SIZE=1 COLOR=\"#800000\">" + escapeHtml(className) + "</FONT>";
			
			Object[] arguments = {
				new Date(),
				formattedLevel,
				formattedObjectIdentifier,
				formattedMessage,
				formattedClassName
				};
			String result = null;
			try
			{
				result = messageFormat.format(arguments);
			}
			catch (IllegalArgumentException e)
			{
				// The pattern is invalid
				// revert to the default pattern
				setLoggingFormat(LOGGING_FORMAT);
				// This call goes to the String overload.
				log(ICELog.WARNING, this, "Cannot use the current logging format. Using the default instead.");
				result = messageFormat.format(arguments);
			}
			if (write(result + newLine()) < 0)
			{
				System.err.print(result + newLine());
			}
		}
	}

	/**
	* Returns the Html header to be written to file.
	* @return the Html header to be written to file.
	**/
	public String header()
	{
		String headerString = "<HTML><HEAD><META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=windows-1252\"><META NAME=\"Generator\" CONTENT=\"com.soldetix.ice.util.log.ICEHtmlLog\"><TITLE>Information Connection Engine - Log file</TITLE></HEAD><BODY>";
		return headerString;
	}

	/**
	 * The HTML line break takes the place of a text newline in the file, so every record ends with
	 * <BR>.
	 */
	public String newLine()
	{
		return"<BR>";
	}

	/**
	 * Replaces the five characters that are special in HTML and in quoted attributes. For example
	 * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Null input gives null.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return null;
		// The initial capacity is the input length. Escaped characters grow the output, and the
		// builder resizes as needed.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
