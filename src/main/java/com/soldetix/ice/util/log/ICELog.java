package com.soldetix.ice.util.log;

import com.soldetix.ice.util.mbeans.ICELogMBean;
import com.soldetix.ice.util.mbeans.ICEMBeanUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.management.MBeanServer;

/**
* Provides logging facilities. It constructs a log file with specific debug 
* information. When creating an <code>ICELog</code> object the user specifies the 
* output file name, where the information will be written, the logging level and 
* the format used.
**/
public abstract class ICELog implements ICELogMBean 
{
	/** This is the error levels mask. */
	public static final int ERROR			 = 1;
	/** This is the warning levels mask. */
	public static final int WARNING			 = 2;
	/** This is the notice levels mask. */
	public static final int NOTICE			 = 4;
	/** This is the debug levels mask. */
	public static final int DEBUG			 = 8;
	/** This is the statistics sessions levels mask. */
	public static final int STAT_SESSIONS  	 = 16;
	/** This is the statistics start levels mask. */
	public static final int STAT_SESSIONS_START 	 = 100;
	/** This is the statistics end levels mask. */
	public static final int STAT_SESSIONS_STOP 	 = 200;
	/** This is the statistics logon levels mask. */
	public static final int STAT_SESSIONS_LOGON	 = 300;
	/** This is the statistics logon error levels mask. */
	public static final int STAT_SESSIONS_LOGON_ERR= 301;
	/** This is the statistics logoff levels mask. */
	public static final int STAT_SESSIONS_LOGOFF= 350;	

	/** This is the statistics users levels mask. */
	public static final int STAT_USERS  	 	 = 32;
	/** This is the statistics login levels mask. */
	public static final int STAT_USERS_LOGON		 = 300;
	/** This is the statistics login error levels mask. */
	public static final int STAT_USERS_LOGON_ERR 	 = 301;
	/** This is the statistics logoff levels mask. */
	public static final int STAT_USERS_LOGOFF	 	 = 350;	
	/** This is the statistics users signin levels maks. */
	public static final int STAT_USERS_SIGNIN		 = 400;
	/** This is the statistics users signin error levels maks. */
	public static final int STAT_USERS_SIGNIN_ERR	 = 401;
	/** This is the statistics users signoff levels maks. */
	public static final int STAT_USERS_SIGNOFF		 = 450;
	
	/** This is the statistics instructions levels mask. */
	public static final int STAT_INSTRUCTIONS	 = 64;	
	/** This is the statistics start levels mask. */
	public static final int STAT_INSTRUCTIONS_START	= 100;
	/** This is the statistics end levels mask. */
	public static final int STAT_INSTRUCTIONS_STOP	= 200;

	/** This is the statistics connectors levels mask. */
	public static final int STAT_CONNECTORS		 = 128;
	
	/** This is the statistics system levels mask. */
	public static final int STAT_SYSTEM		 = 256;
	/** This is the statistics start levels mask. */
	public static final int STAT_SYSTEM_START 	 = 100;
	/** This is the statistics system address levels mask. */
	public static final int STAT_SYSTEM_ADDRESS	 = 150;
	/** This is the statistics end levels mask. */
	public static final int STAT_SYSTEM_STOP 	 = 200;
	/** This is the statistics memory levels mask. */
	public static final int STAT_SYSTEM_MEMORY       = 300;
	/** This is the heap statistics memory levels mask. */
	public static final int STAT_SYSTEM_MEMORY_HEAP = 310;
	/** This is the non heap statistics memory levels mask. */
	public static final int STAT_SYSTEM_MEMORY_NONHEAP = 320;
	/** This is the statistics collected is sessions levels mask. */
	public static final int STAT_SYSTEM_SESSIONS     = 400;
	/** This is the statistics threads levels mask. */
	public static final int STAT_SYSTEM_THREADS     = 500;
	/** This is the statistics thread time levels mask. */
	public static final int STAT_SYSTEM_THREAD_TIME = 510;

	/** This is the profiling levels mask. */
	public static final int PROFILING		 = 512;
	
	/** This is the statistics benchmarking levels mask. */
	public static final int STAT_BENCHTEST		 = 1024;
	/** This is the statistics start levels mask. */
	public static final int STAT_BENCHTEST_START	         = 100;
	/** This is the statistics end levels mask. */
	public static final int STAT_BENCHTEST_END	         = 180;
	/** This is the statistics benchmarking batches during validation levels mask. */
	public static final int STAT_BENCHTEST_BATCH_START       = 200;
	/** This is the statistics end levels mask. */
	public static final int STAT_BENCHTEST_BATCH_END	 = 280;
	/** This is the statistics benchmarking statistics session start. */
	public static final int STAT_BENCHTEST_SESSION_START	 = 300;
	/** This is the statistics benchmarking statistics session end. */
	public static final int STAT_BENCHTEST_SESSION_END	 = 380;
	/** This is the statistics benchmarking statistics session error. */
	public static final int STAT_BENCHTEST_SESSION_ERR	 = 390;
	/** This is the statistics benchmarking login test start. */
	public static final int STAT_BENCHTEST_SESSION_LOGON_START = 400;
	/** This is the statistics benchmarking login test end. */
	public static final int STAT_BENCHTEST_SESSION_LOGON_END = 480;
	/** This is the statistics benchmarking login test error. */
	public static final int STAT_BENCHTEST_SESSION_LOGON_ERR = 490;
	/** This is the statistics benchmarking logoff test start. */
	public static final int STAT_BENCHTEST_SESSION_LOGOFF_START = 500;
	/** This is the statistics benchmarking logoff test end. */
	public static final int STAT_BENCHTEST_SESSION_LOGOFF_END = 580;
	/** This is the statistics benchmarking logoff test error. */
	public static final int STAT_BENCHTEST_SESSION_LOGOFF_ERR = 590;
	/** This is the statistics benchmarking search test start. */
	public static final int STAT_BENCHTEST_SESSION_SEARCH_START= 600;
	/** This is the statistics benchmarking search test end. */
	public static final int STAT_BENCHTEST_SESSION_SEARCH_END  = 680;
	/** This is the statistics benchmarking search test error. */
	public static final int STAT_BENCHTEST_SESSION_SEARCH_ERR  = 690;
	/** This is the statistics benchmarking discover test start. */
	public static final int STAT_BENCHTEST_SESSION_DISCOVER_START= 700;
	/** This is the statistics benchmarking discover test end. */
	public static final int STAT_BENCHTEST_SESSION_DISCOVER_END  = 780;
	/** This is the statistics benchmarking discover test error. */
	public static final int STAT_BENCHTEST_SESSION_DISCOVER_ERR  = 790;
	/** This is the statistics benchmarking script test start. */
	public static final int STAT_BENCHTEST_SESSION_SCRIPT_START= 800;
	/** This is the statistics benchmarking script test end. */
	public static final int STAT_BENCHTEST_SESSION_SCRIPT_END  = 880;
	/** This is the statistics benchmarking script test error. */
	public static final int STAT_BENCHTEST_SESSION_SCRIPT_ERR  = 890;
	
	/**
	 * These values sit under the STAT_BENCHTEST group. Like the other sub-codes they are numbers,
	 * not bit masks, so they overlap with codes in other groups.
	 */
	public static final int STAT_BENCHTEST_SESSIONS_COUNT      = 900;
	public static final int STAT_BENCHTEST_ACTIONS_COUNT       = 901;
	
	/** This is the statistics servlet levels mask. */
	public static final int STAT_SERVLET		= 2048;
	/** This is the statistics start levels mask. */
	public static final int STAT_SERVLET_START 	= 100;
	/** This is the statistics end levels mask. */
	public static final int STAT_SERVLET_END 	= 180;
	/** This is the statistics session levels mask. */
	public static final int STAT_SERVLET_SESSION_START = 200;
	/** This is the statistics logon levels mask. */
	public static final int STAT_SERVLET_LOGON	= 220;
	/** This is the statistics session logon error levels mask. */
	public static final int STAT_SERVLET_LOGON_ERROR= 290;
	/** This is the statistics logoff levels mask. */
	public static final int STAT_SERVLET_LOGOFF	= 240;
	/** This is the statistics request levels mask. */
	public static final int STAT_SERVLET_REQUEST_START = 300;
	public static final int STAT_SERVLET_REQUEST_END = 380;
	public static final int STAT_SERVLET_REQUEST_ERROR = 390;
	/** This is the statistics worker levels mask. */
	public static final int STAT_SERVLET_WORKER_START = 400;
	public static final int STAT_SERVLET_WORKER_END = 480;
	public static final int STAT_SERVLET_WORKER_ERROR = 490;

	/** This is the validation errors levels mask. */
	public static final int VALIDATION_ERROR	 = 4096;
	/** This is the validation results levels mask. */
	public static final int VALIDATION_RESULT	 = 8192;
	/** This is the validation levels mask. */
	public static final int VALIDATION		= 16384;
	
	/**
	 * Kept the same as the pattern the constructors install. The format fallback in subclasses
	 * reverts to this one, not to DEFAULT_PATTERN.
	 */
	public static final String LOGGING_FORMAT = "{0, date, medium} {0, time, medium}: {1}: {2}: {3}";
	/** The names associated to the levels constants defined above. */
	public static final String[] nameCodes = { "ERROR", "WARNING", "NOTICE", "DEBUG", "STAT_SESSIONS", "STAT_USERS", "STAT_INSTRUCTIONS", "STAT_CONNECTORS", "STAT_SYSTEM", "STAT_BENCHTEST", "STATISTICS", "PROFILING", "STAT_SERVLET", "VALIDATION_ERROR", "VALIDATION_RESULT", "VALIDATION" };
	/** The levels codes matching the level names. */
	public static final int[] levelCodes = { 	ERROR, WARNING + ERROR, NOTICE + WARNING + ERROR,
												DEBUG + NOTICE + WARNING + ERROR, STAT_SESSIONS, STAT_USERS,
												STAT_INSTRUCTIONS, STAT_CONNECTORS, STAT_SYSTEM, 
												STAT_BENCHTEST, (STAT_SESSIONS + STAT_INSTRUCTIONS + STAT_CONNECTORS + STAT_SYSTEM + STAT_BENCHTEST),
												PROFILING, STAT_SERVLET,
												VALIDATION_ERROR, VALIDATION_RESULT + VALIDATION_ERROR, VALIDATION + VALIDATION_RESULT + VALIDATION_ERROR};
	/** The delimitation char used for joining logging message tokens. */
	public static final char DELIM = '^';
	/** The default message pattern. <date> <time> <logging level>: <object identifier>: <message>. */
	public static final String DEFAULT_PATTERN = "{0, date, short} {0, time, short} {1}: {2}: {3}";

	/**
	* A <code>java.text.MessageFormat</code> object used for formatting the log information.
	**/
	protected MessageFormat messageFormat;
	/**
	* The format for the content of the log file.
	**/
	private String loggingFormat;
	/**
	* The log level mask for the log file.
	* @see ICELogUtil
	**/
	private int loggingLevel;


	/**
	 * When false, every log call returns at once, and the collector is told to stop running
	 * through setEnabled.
	 */
	private boolean enabled = true;
	
	private String loggerName = "default";

	/**
	 * Date pattern of the log file names (attribute "pattern" of LOG), or null.
	 */
	private String pattern = null;

	/**
	 * While false, setLoggingLevel(int) clears the STAT_USERS bit (32). setLoggingMask does not
	 * check this flag.
	 */
	private boolean allowStatUsers = true;
	
    /**
     * Shared with the collector thread. Producers offer to it and the collector drains it, so it
     * must be a thread-safe queue.
     */
    ConcurrentLinkedQueue<String> messageQueue; 
    ICELogCollector collector; 


	/** 
	* Default constructor for <code>ICELog</code> object. It initializes the collector object
	* and sets the stream to accept data.
	**/
	public ICELog()
	{
        // messageFormat must exist before setLoggingFormat is called, because that method applies
        // the pattern to it.
        messageFormat = new MessageFormat( DEFAULT_PATTERN );
        messageQueue= new ConcurrentLinkedQueue<String>();
        collector= new ICELogCollector( messageQueue  );
        collector.setAppend( true );  // default to append
		setLoggingFormat("{0, date, medium} {0, time, medium}: {1}: {2}: {3}");
		loggingLevel = ICELog.NOTICE; //the default logging level
		// Unlike the int-level constructor, this one records a start time for the collector before
		// the thread starts.
		collector.setStartTime( System.currentTimeMillis() ); 
		if ( !collector.isAlive() )
			collector.start();
	}

	/** 
	* Constructor for <code>ICELog</code> object. It uses a <code>ICELogCollector</code> 
	* to accept and write specific data based on the level. If no logging level
	* is specified, no data is written.
	* It initializes the collector object, and set the stream to accept data.
	* @param level the logging level.
	* @see ICELog
	**/
	public ICELog( int level )
	{
        messageFormat = new MessageFormat( DEFAULT_PATTERN );
        messageQueue= new ConcurrentLinkedQueue<String>();
        collector= new ICELogCollector( messageQueue  );
        collector.setAppend( true );  // default to append
		setLoggingFormat( "{0, date, medium} {0, time, medium}: {1}: {2}: {3}");
		setLoggingLevel( level );
		// This constructor never calls setStartTime on the collector.
		if ( !collector.isAlive() )
			collector.start();
	}

	/** 
	* Constructor for <code>ICELog</code> object. It uses a <code>ICELogCollector</code> 
	* to accept and write specific data based on the level. If no logging level
	* is specified, no data is written.
	* It initializes the collector object, and set the stream to accept data.
	* @param level the logging level.
	* @param logFileName the file name of the log file.
	* @param loggingFormat a <code>String</code> value specifying the format of the log file.
	* @param append	boolean value indicating the action in case of existing file
	* @see ICELog
	**/
	public ICELog( int level, String logFileName, String loggingFormat, boolean append )
	{
        messageFormat = new MessageFormat( DEFAULT_PATTERN );
        messageQueue= new ConcurrentLinkedQueue<String>();
        collector= new ICELogCollector( messageQueue  );
        collector.setAppend( append );
        // The file name must be set before the collector thread starts, so the first drained
        // messages go to this file.
        collector.setLogFileName( logFileName, append  );
		// An invalid pattern throws IllegalArgumentException from applyPattern and aborts
		// construction. By then the collector has been created but not started.
		setLoggingFormat( loggingFormat );
		setLoggingLevel( level );
		collector.setStartTime( System.currentTimeMillis() ); 
		if ( !collector.isAlive() )
			collector.start();
	}
	
	/** 
	* Constructor for <code>ICELog</code> object. It uses a <code>ICELogCollector</code> 
	* to accept and write specific data based on the level. If no logging level
	* is specified, no data is written.
	* It initializes the collector object, and set the stream to accept data.
	* @param levelName comma separated list of logging level names.
	* @param logFileName the file name of the log file.
	* @param loggingFormat a <code>String</code> value specifying the format of the log file.
	* @param append	boolean value indicating the action in case of existing file
	* @see ICELog
	**/
	public ICELog( String levelName, String logFileName, String loggingFormat, boolean append )
	{
        messageFormat = new MessageFormat( DEFAULT_PATTERN );
        messageQueue= new ConcurrentLinkedQueue<String>();
        collector= new ICELogCollector( messageQueue  );
        collector.setAppend( append );
        collector.setLogFileName( logFileName, append  );
		setLoggingFormat( loggingFormat );
		// If no name in the list is known, the level stays 0. A new instance starts at 0, so
		// nothing is logged.
		setLoggingLevel( levelName );
		collector.setStartTime( System.currentTimeMillis() ); 
		if ( !collector.isAlive() )
			collector.start();
	}
	
	/**
	* Gets the file name of the log file.
	* @return the <code>String</code> name of the log file.
	**/
	public String getLogFileName()
	{
		return collector.getLogFileName();
	}

	/**
	* Gets the current size of the log file. 
	* @return the <code>long</code> value of the current log file size.
	**/
	public long getLogFileSize()
	{
		return collector.getLogFileSize();
	}

	/**
	* Gets the logging format for the log file.
	* @return the <code>String</code> representing the logging format.
	**/
	public String getLoggingFormat()
	{
		return loggingFormat;
	}

	/**
	* Gets the log level of the output. 
	* @return integer describing the log level.
	**/
	public int getLoggingLevel()
	{
		return loggingLevel;
	}

        /**
        * Get the maximum index of the backup file.
        * @return integer describing the maximum index of the backup file.
        **/
        public int getMaxBackupIndex(){
           return collector.getMaxBackupIndex();
        }
        
	/**
	 * Exposed through the MBean. It reports the name of the single code that fully contains the
	 * current mask.
	 */
	public String getLoggingLevelMask()
	{
		return getLoggingLevelMask(loggingLevel);
	}
	
	/**
	* Gets the log level name of the output. If the level mask is composed by more than
	* one level, the first level bit found is returned
	* @return name describing the log level.
	**/
	public String getLoggingLevelName()
	{
		return getLoggingLevelName(loggingLevel);
	}

	/**
	* Gets the log level name of the corresponding level mask. If the level mask is composed by more than
	* one level, the first level bit found is returned
	* @param level the level mask
	* @return name describing the log level.
	**/
	public static String getLoggingLevelMask(int level)
	{
		// Returns the first entry whose code contains every bit of the level. Because the low
		// codes are cumulative, level 2 gives WARNING (code 3) and level 3 also gives WARNING.
		// Level 0 matches the first entry, ERROR. A level that no single code covers, such as 5,
		// is returned as digits.
		for (int exp = 0; exp < nameCodes.length && exp < 32; exp++) 
		{
			if ((level & levelCodes[exp]) == (level)) 
			{
				return nameCodes[exp];
			}
		}
		return String.valueOf(level);
	}

	/**
	* Gets the log level name of the corresponding level mask. If the level mask is composed by more than
	* one level, the first level bit found is returned
	* @param level mask the level mask
	* @return name describing the log level.
	**/
	public static String getLoggingLevelName(int level)
	{
		// Same search as getLoggingLevelMask. log() relies on it to name the matched bits.
		for (int exp = 0; exp < nameCodes.length && exp < 32; exp++) 
		{
			if ((level & levelCodes[exp]) == (level)) 
			{
				return nameCodes[exp];
			}
		}
		return String.valueOf(level);
	}

	/**
	* Gets the log level names of the corresponding level mask. 
	* @param level the level mask
	* @return names describing the log levels.
	**/
	public static String[] getLoggingLevelNamesFromMask(int level)
	{
		// Two passes, one to count and one to fill, so the array is sized exactly. Cumulative
		// codes make one bit show several names: 1 gives ERROR, WARNING, NOTICE and DEBUG.
		int size = 0;
		for (int exp = 0; exp < nameCodes.length && exp < 32; exp++)
		{
			if ((level & levelCodes[exp]) != 0)
				size++;
		}
		// A mask that touches no known code is returned as its digits, so callers always get at
		// least one element.
		if (size == 0)
			return new String[]{String.valueOf(level)};
		String[] names = new String[size];
		int index = 0;
		for (int exp = 0; exp < nameCodes.length && exp < 32; exp++)
		{
			if ((level & levelCodes[exp]) != 0)
				names[index++] = nameCodes[exp];
		}
		return names;
	}

	/**
	* Gets the log level names of the corresponding level mask. 
	* @param level mask the level mask
	* @return names describing the log levels.
	**/
	public static String[] getLoggingLevelNames(int level)
	{
		int size = 0;
		for (int exp = 0; exp < nameCodes.length && exp < 32; exp++)
		{
			if ((level & levelCodes[exp]) != 0)
				size++;
		}
		if (size == 0)
			return new String[]{String.valueOf(level)};
		String[] names = new String[size];
		int index = 0;
		for (int exp = 0; exp < nameCodes.length && exp < 32; exp++)
		{
			if ((level & levelCodes[exp]) != 0)
				names[index++] = nameCodes[exp];
		}
		return names;
	}

	/**
	* Returns the specific header for the log file.
	* @return <code>String</code> containing the headers for the log file.
	**/
	public abstract String header();

	/**
	* Logs a message to the log file. Before writting, the message will be formatted 
	* using the formatting schema specified via setLoggingFormat method.
	* @param level the level to be logged. If level.getLevel() is not the same
	* as the level specified at creation time, no information will be logged.
	* @param objectIdentifier this is the object identifier. A good practise for this
	* paramater would be: <code>this</code>.
	* @param message the action message.
	* @see ICELog
	**/
	public abstract void log(int level, Object objectIdentifier, String message);

	/**
	* Logs an object to the log file (the object is first transformed to String via toString() method).
	* If the use of this method is desired, you must write you own toString() method for this object.
	* @param level the level to be logged. If level.getLevel() is not the same
	* as the level specified at creation time, no information will be logged.
	* @param objectIdentifier this is the object identifier. A good practise for this
	* paramater would be: <code>this</code>.
	* @param messageCarrier the action message.
	* @see ICELog
	**/
	public abstract void log(int level, Object objectIdentifier, Object messageCarrier);

	/**
	* Logs a message that belongs to no object, such as an access log line formatted by the caller.
	* The object identifier is empty.
	* @param level the level to be logged.
	* @param message the action message.
	**/
	public void log(int level, String message)
	{
		log(level, "", message);
	}

	/**
	* Logs a message to the log file. The supplied array is joined inserting the DELIM character
	* between elements. Before writting, the obtained message will be formatted and logged using
	* the log(int level, Object objectIdentifier, String message) method.
	* @param level the level to be logged. If level.getLevel() is not the same
	* as the level specified at creation time, no information will be logged.
	* @param objectIdentifier this is the object identifier. A good practise for this
	* paramater would be: <code>this</code>.
	* @param tokens the array of Strings to be printed.
	* @see ICELog
	**/
	public void log(int level, Object objectIdentifier, String[] tokens)
	{
		if (!isEnabled())
			return;

		StringBuffer messageBuffer = new StringBuffer();
		// An empty tokens array makes tokens.length - 1 equal -1, so the append below throws
		// ArrayIndexOutOfBoundsException. A null array throws NullPointerException.
		for (int i = 0; i < tokens.length - 1; i++)
			messageBuffer.append(tokens[i]).append(DELIM);
		messageBuffer.append(tokens[tokens.length - 1]);
		log(level, objectIdentifier, messageBuffer.toString());
	}

	
	/**
	* Line break for the end of current line.
	**/
	public abstract String newLine();

	/**
	* Sets the name of the log file.
	* @param logFileName the name of the log file.
	* @param append true to append to the previously saved content of the file.
	**/
	public void setLogFileName(String logFileName, boolean append)
	{
		collector.setLogFileName(logFileName, append);
	}


	/**
	* Sets the max size of the log file.
	* @param logFileSize long value of the max log file size.
	* @see ICELog
	**/
	public void setLogFileSize(long logFileSize)
	{
		collector.setLogFileSize(logFileSize);
	}

	/**
	* Sets the format of the logging file and the parameters that has to be logged.
	* @param a format string (e.g.{0,time} will be substituted with the the current time of the event)
	* The accepted parameters are:
	* {0} - the timestamp value
	* {1} - the level of the event
	* {2} - the identifier of the object having the event
	* {3} - the message of the event
	* {4} - the name of the java class having the event
	*
	* The argument {0} is a java.util.Date object and can use a subformat as specified in MessageFormat
	*
	* @example {0,time} - substituted with hh:mm:ss of the even time
	*          {0,date} - substituted with day/month/year of the even time
	**/
	public void setLoggingFormat(String loggingFormat)
	{
		this.loggingFormat = loggingFormat;
		// The locale is set before the pattern is applied, so date and number subformats are built
		// for US conventions whatever the default locale is.
		messageFormat.setLocale(Locale.US);
		// An invalid pattern throws IllegalArgumentException here, after loggingFormat has already
		// been updated.
		messageFormat.applyPattern(loggingFormat);
	}

	/**
	* Sets the log level for the file. If a 0 value is specified,
	* no logging will be performed.
	* @param loggingLevel int describing the log level. The possible values
	* are bitmasks of the following values:
	* <li>ERROR</li>
	* <li>WARNING</li>
	* <li>NOTICE</li>
	* <li>DEBUG</li>
	* <li>STAT_SESSIONS</li>
	* <li>STAT_USERS</li>
	* <li>STAT_INSTRUCTIONS</li>
	* <li>STAT_CONNECTORS</li>
	* <li>STAT_SYSTEM</li>
	* <li>STAT_BENCHTEST</li>
	* <li>PROFILING</li>
	* <li>STAT_SERVLET</li>
	* <li>VALIDATION_ERROR</li>
	* <li>VALIDATION_RESULT</li> or 
	* <li>VALIDATION</li>
	* @see ICELog
	**/
	public void setLoggingLevel(int loggingLevel)
	{
		if(!isAllowStatUsers()){
                    // Only the STAT_USERS bit is cleared, and every other requested bit is kept.
                    loggingLevel &= ~ICELog.STAT_USERS;
		}
		this.loggingLevel = loggingLevel;
	}
	/**
	* Get the usage state of STAT_USERS option
	**/
	public boolean isAllowStatUsers()
	{
		return allowStatUsers;
	}
	/**
	* Set the usage state of STAT_USERS option
	**/
	public void setAllowStatUsers(boolean allowStatUsers)
	{
		this.allowStatUsers = allowStatUsers;
	}
	
	/**
	* Sets the log level for the file. If a 0 value is specified,
	* no logging will be performed.
	* @param mask int describing the log level. The possible values
	* are bitmasks of the following values:
	* <li>ERROR</li>
	* <li>WARNING</li>
	* <li>NOTICE</li>
	* <li>DEBUG</li>
	* <li>STAT_SESSIONS</li>
	* <li>STAT_USERS</li>
	* <li>STAT_INSTRUCTIONS</li>
	* <li>STAT_CONNECTORS</li>
	* <li>STAT_SYSTEM</li>
	* <li>STAT_BENCHTEST</li>
	* <li>PROFILING</li>
	* <li>STAT_SERVLET</li>
	* <li>VALIDATION_ERROR</li>
	* <li>VALIDATION_RESULT</li> or 
	* <li>VALIDATION</li>
	* @see ICELog
	**/
	public void setLoggingMask(int mask)
	{
		// Sets the mask directly, with no STAT_USERS filtering, unlike setLoggingLevel(int).
		loggingLevel =mask;
	}
	
	
	/**
	* Sets the log level for the file. If no known level name is given,
	* the current level is kept.
	* @param levelNames string describing the log level. The possible values
	* are comma(,) separated strings of the following values
	* <li>ERROR</li>
	* <li>WARNING</li>
	* <li>NOTICE</li>
	* <li>DEBUG</li>
	* <li>STAT_SESSIONS</li>
	* <li>STAT_USERS</li>
	* <li>STAT_INSTRUCTIONS</li>
	* <li>STAT_CONNECTORS</li>
	* <li>STAT_SYSTEM</li>
	* <li>STAT_BENCHTEST</li>
	* <li>STATISTICS</li>
	* <li>PROFILING</li>
	* <li>STAT_SERVLET</li>
	* <li>VALIDATION_ERROR</li>
	* <li>VALIDATION_RESULT</li> or
	* <li>VALIDATION</li>
	* @see ICELog
	**/
	public void setLoggingLevel(String levelNames)
	{
		StringTokenizer st = new StringTokenizer(levelNames,",");
		int newLoggingLevel = 0;
		while (st.hasMoreTokens())
		{
			String levelName = st.nextToken().trim();
			// Unknown names add 0, and names are matched case-sensitively after trimming. For
			// example "WARNING, DEBUG" gives 3 | 15 = 15.
			newLoggingLevel |= getLoggingLevelFromName(levelName);
		}
		// A list with no known names leaves the current level unchanged instead of disabling
		// logging.
		if (newLoggingLevel != 0)
			setLoggingLevel(newLoggingLevel);
	}

	/**
	* Gets the log level mask for a given levelName
	* @param levelName string describing the log level name.
	* @see ICELog
	**/
	public static int getLoggingLevelMaskFromName(String levelName)
	{
		// An exact, case-sensitive match. An unknown name returns 0.
		for (int exp = 0; exp < nameCodes.length; exp++) 
		{
			if (nameCodes[exp].equals(levelName)) 
			{
				return levelCodes[exp];
			}
		}
		return 0;
	}

	/**
	* Gets the logging level for a given levelName
	* @param levelName string describing the log level name.
	* @see ICELog
	**/
	public static int getLoggingLevelFromName(String levelName)
	{
		for (int exp = 0; exp < nameCodes.length; exp++) 
		{
			if (nameCodes[exp].equals(levelName)) 
			{
				return levelCodes[exp];
			}
		}
		return 0;
	}

        /**
        * Sets the maximum index of the backup file. The maximum log files count is
	* the index + 1, because the last file is the active log file (non-rolled-over).
        * @param maxBackupIndex int describing the maximum index of the backup file.
        **/
        public void setMaxBackupIndex(int maxBackupIndex){
           collector.setMaxBackupIndex(maxBackupIndex);
        }

	/**
	* String representation of this <code>ICELog</code> object.
	* @return String representation of this <code>ICELog</code> object.
	**/
	public String toString()
	{
		return"["+getClass().getName()+"]";
	}

	public String getDescription()
	{
		StringBuffer logProperties=new StringBuffer();

		logProperties.append("Debug level: ");logProperties.append( getLoggingLevelMask() ); logProperties.append("\n");					
		logProperties.append("Log class: ");logProperties.append( getClass().getName() ); logProperties.append("\n");
		logProperties.append("Log file name: ");logProperties.append( getLogFileName() ); logProperties.append("\n");
		logProperties.append("Log file size: ");logProperties.append( getLogFileSize() ); logProperties.append("\n");
		logProperties.append("Log format: ");logProperties.append( getLoggingFormat() ); logProperties.append("\n");
		logProperties.append("Log maximum backup index: ");logProperties.append( getMaxBackupIndex() ); 
		
		return logProperties.toString();
	}

	/**
	* Gets the status of the log. If it's enabled log information.
	* @return true if the log is enabled and false otherwise.
	**/
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	* Sets if the log is enable to written any record
	**/
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		// The collector's run state follows the enabled flag, so disabling also pauses draining of
		// queued messages.
		collector.setRunnable(enabled);
	}
	/**
	 * Sets the date pattern of the log file names.
	 */
	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	/**
	 * Returns the date pattern of the log file names, or null when none is configured.
	 */
	public String getPattern()
	{
		return pattern;
	}

	/**
	* Sets the name of the logger
	**/
	public void setLoggerName(String loggerName)
	{
		this.loggerName = loggerName;
	}
	/**
	* get the name of the logger
	**/
	public String getLoggerName()
	{
		return loggerName;
	}

	/**
	* Queues data to be written to the file by the <code>ICELogCollector</code>.
	* @param data the <code>String</code> to be logged.
	* @return the length of the queued data.
	**/
	public int write( String data )
	{
		// Non-blocking, since ConcurrentLinkedQueue is unbounded. The offer throws
		// NullPointerException for null data.
		messageQueue.offer(data);
		// With a flush interval under one second, the collector is woken at once. Longer intervals
		// leave messages until its next timed wake-up.
		if ( getFlushInterval() < 1000L ){
			// notify requires holding the queue's monitor, which the collector presumably waits
			// on.
			synchronized( messageQueue ){
				messageQueue.notify();
			}
		}
		// The returned length is never negative, whether or not the collector writes the data.
		return data.length();
	}

	/**
	* Get time interval to log
	**/
	public long getLogTimeInterval()
	{
		return collector.getLogTimeInterval();
	}

	/**
	* Set time interval to log
	**/
	public void setLogTimeInterval( long logTimeInterval )
	{
		collector.setLogTimeInterval( logTimeInterval );
	}

	/**
	* Set flush interval to log
	**/
	public void setFlushInterval(long flushInterval){
		collector.setSleepTime( flushInterval );
	}

	/**
	* Get flush interval to log
	**/
	public long getFlushInterval(){
		return collector.getSleepTime();
	}
	
	/**
	* Set rotation rules
	**/
	public void setScheduledRotation( ICELogScheduledRotation[] rules ){
		collector.setScheduledRotation( rules );
	}
	
	/**
	* Get rotation rules
	**/
	public ICELogScheduledRotation[] getScheduledRotation(){
		return collector.getScheduledRotation();
	}
	
	public void setRotationRules( String rule ){
		StringTokenizer st = new StringTokenizer( rule, "," );
		// Exactly five fields are taken from the comma list. Missing ones stay null and extra ones
		// are ignored.
		String [] ruleTokens = new String[5];
		for ( int i = 0; i < 5; i++ ){
			ruleTokens[ i ] = null;
			if (st.hasMoreTokens()){
				ruleTokens[ i ] = st.nextToken().trim();
			}
		}
		// Any failure while building the rule is swallowed, and the previous rotation rules stay
		// in effect.
		try{
			ICELogScheduledRotation [ ] iceRule = { new ICELogScheduledRotation( ruleTokens[ 0 ], ruleTokens[ 1 ], ruleTokens[ 2 ], ruleTokens[ 3 ], ruleTokens[ 4 ] ) }; 
			setScheduledRotation( iceRule );
		}catch ( Exception e ){ 
			// silent here
		}
	}

	/**
	 * Each rule is written as type,monthday,weekday,hour,minute, with rules separated by ';'. A
	 * zero monthday or weekday is written as a single space.
	 */
	public String getRotationRules(){
		ICELogScheduledRotation [ ] iceRules = collector.getScheduledRotation();
		String rules = "";
		for ( int i = 0 ; i < iceRules.length; i++){
			rules = rules + iceRules[ i ].getType() + ",";
			rules = rules + ( iceRules[ i ].getMonthday() == 0 ? " " : iceRules[ i ].getMonthday() ) + ",";
			rules = rules + ( iceRules[ i ].getWeekday() == 0 ? " " : iceRules[ i ].getWeekday() ) + ",";
			rules = rules + iceRules[ i ].getHour() + ",";
			rules = rules + iceRules[ i ].getMinute();
			if ( i != iceRules.length -  1 )
				rules = rules + ";";
		}
		return rules;
	}

	/**
	* Used to stop logging. Used before log rotation because it releases the file lock.
	**/
	public void stopLogging(){
		collector.setRunnable( false );
		// The interrupt wakes the collector from sleep or wait so that it sees runnable=false
		// promptly.
		collector.interrupt();
		try{
			// Waits at most 5 seconds, so the collector may still be alive when this method
			// returns.
			collector.join( 5000 );
		}catch ( Exception e ){}
	}

	public void registerLogMBean( MBeanServer mbeanServer ) throws Exception{
		// The ObjectName includes loggerName, so two logs with the same name would collide on
		// registration.
		ICEMBeanUtil.registerMBean( mbeanServer, ICELogMBean.class, this, "com.soldetix.ice.util.log:type=ICELog "+loggerName );
	}
	
	public void registerLogMBean( MBeanServer mbeanServer , String rootObjectName ) throws Exception{
		ICEMBeanUtil.registerMBean( mbeanServer, ICELogMBean.class, this, rootObjectName+",logName="+loggerName );
	}

	public void unregisterLogMBean( MBeanServer mbeanServer , String rootObjectName) throws Exception{
		ICEMBeanUtil.unregisterMBean( mbeanServer, rootObjectName+",logName="+loggerName );
	}

	public static void main(String [] args){
            ICELog log = new ICETextLog();
            log.setLoggingLevel( ICELog.DEBUG );
            System.out.println( "Level value " + log.getLoggingLevel() ); 
        }

}
