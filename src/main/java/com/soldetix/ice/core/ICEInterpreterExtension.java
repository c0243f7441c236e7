/*
 * Base for instructions that the interpreter runs: each instance is given a session, an ID and a
 * log, then execute() stores the triggering message and parameters and start() runs them. start()
 * logs a statistics start record and runs prolog() to register the instruction in the session and
 * in its caller's instructionsTable and to send a start-of-messages status. It then calls the
 * subclass's process() with the tokenized parameters and runs epilog() to undo the registration,
 * send end-of-messages and report timing. The putMessage and putError families all reach one
 * method, which routes text through the session and by default addresses it back to the triggering
 * message's source.
 */
package com.soldetix.ice.core;

import com.soldetix.ice.message.ICEMessage;
import com.soldetix.ice.util.ICEProfiler;
import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.data.workroom.ICEWorkroom;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;

/**
 * The ICEInterpreterExtension handles the instructions sent to the {@link ICEInterpreter}. A class that extends this class
 * should send back to the interpreter the result of the work done in the process() methods.
 */
public abstract class ICEInterpreterExtension {

	/**
	 * Flow-marker statuses sit just above 400: 401 starts and 402 ends an instruction's message
	 * stream, and defaultMessagesHandler drops both when they are not errors.
	 */
	private static final int BASE_STATUS_CODE = 400;

	/** Message status indicating the start of the messages flow */
	public static final int MIE_SOM = BASE_STATUS_CODE + 1;

	/** Message status indicating the end of the messages flow */
	public static final int MIE_EOM = BASE_STATUS_CODE + 2;

	/**
	 * Instruction-level error statuses run from 501 to 507, in the declaration order below.
	 */
	private static final int BASE_STATUS_CODE_IE = 500;

	public static final int MIE_INCORRECT_LOGON = BASE_STATUS_CODE_IE + 1;

	public static final int MIE_NOT_ENOUGHT_PARAMETERS = BASE_STATUS_CODE_IE + 2;

	public static final int MIE_INSTRUCTION_NOT_RUNNING = BASE_STATUS_CODE_IE + 3;

	public static final int MIE_WRONG_PARAMETER = BASE_STATUS_CODE_IE + 4;

	public static final int MIE_MISSING_PARAMETER_VALUE = BASE_STATUS_CODE_IE + 5;

	public static final int MIE_ACCOUNT_EXPIRED = BASE_STATUS_CODE_IE + 6;

	public static final int MIE_MAX_USER_SESSIONS = BASE_STATUS_CODE_IE + 7;

	/**
	 * Internal error statuses run from 801 to 805.
	 */
	private static final int BASE_STATUS_CODE_IE_INTERNAL = 800;

	public static final int MIE_INTERNAL_BAD_FORMED = BASE_STATUS_CODE_IE_INTERNAL + 1;

	public static final int MIE_INTERNAL_FILE_NOT_FOUND = BASE_STATUS_CODE_IE_INTERNAL + 2;

	public static final int MIE_INTERNAL_WRONG_FORMAT = BASE_STATUS_CODE_IE_INTERNAL + 3;

	public static final int MIE_INTERNAL_IO_ERROR = BASE_STATUS_CODE_IE_INTERNAL + 4;

	public static final int MIE_INTERNAL_SECURITY = BASE_STATUS_CODE_IE_INTERNAL + 5;

	/**
	 * Message that triggered this run; its source serves both as the caller's instruction ID and
	 * as the default target of replies.
	 */
	private ICEMessage iceMessage = null;

	private String instructionID = null;

	protected ICELog log;

	private String parameters;

	private ICESession session;

	private ICEProfiler profiler = new ICEProfiler();
	
	/**
	 * Status of the most recent putError or putErrorI18N call; putError(String) resets it to 0.
	 */
	private int lastErrorStatus;
	
	/**
	 * Child instructions currently running under this one, keyed by instruction ID; the children's
	 * own prolog() and epilog() fill and empty it, not this instance.
	 */
	Hashtable<String, ICEInterpreterExtension> instructionsTable = new Hashtable<String, ICEInterpreterExtension>();
	
	public ICEInterpreterExtension() {
		super();
		this.log = null;
		this.session = null;
		this.lastErrorStatus = 0;
	}

	/**
	 * Non-error messages with status 401 or 402 are swallowed, and every other message is queued
	 * in the session, including errors with those statuses. A null message is ignored before the
	 * session check, so it never throws.
	 */
	public void defaultMessagesHandler(ICEMessage message) throws IOException {
		if (message == null) {
			return;
		}
		if (session == null) {
			throw new IllegalStateException("Session field not set. Use com.soldetix.ice.core.ICEInterpreterExtension.setSession method.");
		}
		boolean isError = message.getError();
		int messageStatus = 0;
		try {
			// An unparsable status is logged and left at 0, so the message is still forwarded as
			// an ordinary one.
			messageStatus = message.getStatus();
		}
		catch (NumberFormatException x) {
			log(ICELog.ERROR, "Wrong operation status number format.");
		}
		if (isError) {
			switch (messageStatus) {
				default: {
					session.putMessage(message);
				}
			}
		}
		else {
			switch (messageStatus) {
				default: {
					session.putMessage(message);
					break;
				}
				case MIE_SOM:
					break;
				case MIE_EOM:
					break;
			}
		}
	}

	/**
	 * Undoes prolog(). The caller's table entry is removed only when this instruction was found in
	 * the session, but the 402 end marker and the timing report are emitted in either case.
	 */
	void epilog() {
		log(ICELog.DEBUG, "Running the epilog code on: " + instructionID);
		if (session == null) {
			throw new IllegalStateException("Session field not set. Use com.soldetix.ice.core.ICEInterpreterExtension.setSession() method.");
		}
		ICEInterpreterExtension instruction = session.removeInstruction(instructionID);
		if (instruction == null) {
			log(ICELog.DEBUG, "No such instruction in the instructions table: " + instructionID);
		}
		else {
			log(ICELog.DEBUG, "Removed instruction from the instructions table: " + instructionID);
			String callerInstructionID = getCallerInstructionID();
			ICEInterpreterExtension callerInstruction = session.getInstruction(callerInstructionID);
			if (callerInstruction != null) {
				callerInstruction.instructionsTable.remove(instructionID);
				log(ICELog.DEBUG, "Removed instruction " + this.instructionID + " from the " + callerInstructionID + " instructions table: "
						+ callerInstruction.instructionsTable.toString());
			}
		}
		log(ICELog.DEBUG, "Ending to execute: " + instructionID);
		putMessage(instructionID, ICEInterpreterExtension.MIE_EOM);
		// Stop time is taken after the end marker is sent, so the reported time includes that
		// send.
		profiler.peekEndTime();
		profiler.report(instructionID);
	}

	/**
	 * Precondition: setSession must have been called, and setInstructionID as well, since prolog,
	 * epilog and every message use the ID. The run happens synchronously in the calling thread.
	 */
	final void execute(String parameters, ICEMessage iceMessage) {
		if (session == null) {
			throw new IllegalStateException("Session field not set. Use com.soldetix.ice.core.ICEInterpreterExtension.setSession() method.");
		}
		this.iceMessage = iceMessage;
		this.parameters = parameters;
		start();
	}

	/**
	 * Tokenizes the parameters with StreamTokenizer's default syntax: words and quoted strings
	 * keep their text, numbers are rendered back as text, and any other character becomes a
	 * one-character argument. For example, copy "a b" 3 2.5 = yields copy, a b, 3, 2.5 and =. A
	 * null parameter string yields an empty array.
	 */
	protected String[] getArguments() {
		if (parameters == null) {
			return new String[0];
		}
		StreamTokenizer streamTokenizer = new StreamTokenizer(new StringReader(parameters));
		streamTokenizer.eolIsSignificant(false);
		streamTokenizer.slashStarComments(false);
		streamTokenizer.slashSlashComments(false);
		Hashtable<String, String> hashTable = new Hashtable<String, String>();
		int i = 0;
		String argument = null;
		try {
			while (streamTokenizer.nextToken() != StreamTokenizer.TT_EOF) {
				argument = streamTokenizer.sval;
				if (argument == null && streamTokenizer.ttype == StreamTokenizer.TT_NUMBER) {
					// Integral values print without a fraction, so 3 becomes 3 rather than 3.0.
					if (streamTokenizer.nval == (long) streamTokenizer.nval) {
						argument = Long.toString((long) (streamTokenizer.nval));
					}
					else {
						argument = Double.toString(streamTokenizer.nval);
					}
				}
				// ordinary characters are passed as one-character arguments
				if (argument == null) {
					argument = new Character((char) streamTokenizer.ttype).toString();
				}
				// Tokens are keyed by position and copied out in that order below; a read error
				// ends the loop and keeps the tokens read so far.
				hashTable.put(Integer.toString(i), argument);
				log(ICELog.DEBUG, "Argument [" + i + "]: " + argument);
				i++;
			}
		}
		catch (IOException x) {
		}
		String[] args = new String[hashTable.size()];
		for (i = 0; i < hashTable.size(); i++) {
			args[i] = hashTable.get(Integer.toString(i));
		}
		return args;
	}

	/**
	 * The caller is whatever source the triggering message names, so execute() must have stored a
	 * message first.
	 */
	protected String getCallerInstructionID() {
		return this.iceMessage.getMessageSource();
	}

	/**
	 * Adds the escape character \ to: the <b>\</b> and also to the <b>"</b> character. <blockquote><br>
	 * <code>
	 *    put this \ here -> put this \\ here <br>
	 */
	public static String escape(String s) {
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again. Each loop resumes two characters on, past the pair it just wrote.
		// Example: say "hi" \ becomes say \"hi\" \\.
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s);
		int i = 0;
		for (i = 0; (i = sb.toString().indexOf('\\', i)) != -1; i = i + "\\\\".length()) {
			sb.replace(i, i + 1, "\\\\");
		}
		for (i = 0; (i = sb.toString().indexOf('"', i)) != -1; i = i + "\\\"".length()) {
			sb.replace(i, i + 1, "\\\"");
		}
		return sb.toString();
	}

	protected String getInstructionID() {
		return instructionID;
	}

	/**
	 * Gets the elapsed time in milliseconds for this instruction.
	 */
	public long getElapsedTime() {
		return profiler.getElapsedTime();
	}

	public ICELog getLog() {
		return log;
	}

	/**
	 * Only classes whose package name starts with com.soldetix.ice.core receive the session. Every
	 * other subclass gets IllegalStateException.
	 */
	public ICESession getSession() {
		// The check uses the runtime class, so a subclass outside that package prefix is refused
		// even though this base class lies inside it.
		String pn = this.getClass().getPackage().getName();
		if (pn.startsWith("com.soldetix.ice.core")) {
			return session;
		}
		throw new IllegalStateException("Illegal method call.");
	}

	/**
	 * This method and getMaximumEmailsPerUser delegate straight to the session and need one to be
	 * set.
	 */
	public AtomicInteger getSessionSentEmails() {
		return session.getSentEmails();
	}
	
	public int getMaximumEmailsPerUser() {
		return session.getMaximumEmailsPerUser();
	}

	protected String getSessionID() {
		if (session != null) {
			return session.getSessionID();
		}
		return null;
	}

	/**
	 * Skipped when no log is set. The call runs inside doPrivileged and tags each entry with
	 * toString(), which carries the class name and session ID.
	 */
	protected void log(final int level, final String message) {
		if (log != null) {
			final ICELog finalLog = log;
			final String thisString = this.toString();
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					finalLog.log(level, thisString, message);
					return null;
				}
			});
		}
	}

	protected void log(final int level, final Object messageCarrier) {
		if (log != null) {
			final ICELog finalLog = log;
			final String thisString = this.toString();
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					finalLog.log(level, (Object) thisString, messageCarrier);
					return null;
				}
			});
		}
	}

	/**
	 * Varargs form used for structured records such as the STAT_INSTRUCTIONS start and end entries
	 * that start() writes.
	 */
	protected void log(final int level, final String... tokens) {
		if (log != null) {
			final ICELog finalLog = log;
			final String thisString = this.toString();
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					finalLog.log(level, thisString, tokens);
					return null;
				}
			});
		}
	}

	/**
	 * Falls back to the platform line separator when no log is set.
	 */
	protected String newLine() {
		if (log != null) {
			return log.newLine();
		}
		return System.getProperty("line.separator");
	}

	/**
	 * Does the work of the instruction.
	 * 
	 * @param parameters
	 *            an array of parameters.
	 */
	public abstract void process(String[] parameters);

	/**
	 * Registers this instruction in the session. If the session already held something under the
	 * ID, an error is logged and the caller's table is left untouched; otherwise the instruction
	 * is also added to the caller's instructionsTable when the caller is itself registered. Ends
	 * by sending the 401 start marker.
	 */
	void prolog() {
		log(ICELog.DEBUG, "Running the prolog code on: " + instructionID);
		// Start time is taken before the session check, so getElapsedTime covers prolog, process
		// and epilog.
		profiler.peekStartTime();
		if (session == null) {
			throw new IllegalStateException("Session field not set. Use com.soldetix.ice.core.ICEInterpreterExtension.setSession() method.");
		}
		ICEInterpreterExtension instruction = session.putInstruction(instructionID, this);
		if (instruction != null) {
			log(ICELog.ERROR, "Instruction is already in the instructions table: " + instructionID);
		}
		else {
			log(ICELog.DEBUG, "Put instruction in the instructions table: " + instructionID);
			String callerInstructionID = getCallerInstructionID();
			ICEInterpreterExtension callerInstruction = session.getInstruction(callerInstructionID);
			if (callerInstruction != null) {
				callerInstruction.instructionsTable.put(instructionID, this);
				log(ICELog.DEBUG, "Put instruction " + this.instructionID + " to the " + callerInstructionID + " instructions table: "
						+ callerInstruction.instructionsTable.toString());
			}
		}
		log(ICELog.DEBUG, "Starting to execute: " + instructionID);
		putMessage(instructionID, ICEInterpreterExtension.MIE_SOM);
	}

	public ICEMessage putErrorI18N(String key, int status, String... parameters) {
		return putErrorI18N(key, null, status, parameters);
	}

	/**
	 * Records the status, replaces a null or empty source with the subclass's simple name, and
	 * resolves the key and its parameters against the user's resource bundle before sending the
	 * text as an error.
	 */
	public ICEMessage putErrorI18N(String key, String source, int status, String... parameters) {
		this.lastErrorStatus = status;
		String errorMessage = "";
		if (source == null || source.length() == 0) {
			source = getClass().getSimpleName();
		}
		errorMessage = ICEResourceFactory.getMessage(session.getUserResourceBundle(), log, key, parameters);
		return putMessage(null, toUTF8(errorMessage), true, lastErrorStatus, key, source, null, null, null);
	}

	public ICEMessage putErrorI18N(String key, String... parameters) {
		return putErrorI18N(key, null, 0, parameters);
	}

	/**
	 * Sends an error with status 0 and no key or source, whereas the other error overloads fill in
	 * the class name.
	 */
	public ICEMessage putError(String message) {
		this.lastErrorStatus = 0;
		return putMessage(null, toUTF8(message), true, lastErrorStatus, null, null, null);
	}

	public ICEMessage putError(String message, int status) {
		return putError(message, status, null, null);
	}

	public ICEMessage putError(String message, int status, String key, String errorSource) {
		this.lastErrorStatus = status;
		if (errorSource == null || errorSource.length() == 0) {
			errorSource = getClass().getSimpleName();
		}
		return putMessage(null, toUTF8(message), true, lastErrorStatus, key, errorSource, null, null, null);
	}

	/**
	 * Replaces the characters outside the allowed ranges with spaces.
	 */
	private String toUTF8(String message) {
		// Replaces a char with a space when it is 32 or below (except tab, newline and carriage
		// return), lies from 55295 through 57344, or is 65533 or above. For example, a char of
		// value 7 becomes a space while A stays.
		if (message == null) {
			return message;
		}
		char[] text = message.toCharArray();
		char ch = 0;
		for (int i = 0; i < text.length; i++) {
			ch = text[i];
			if ((ch <= 32 || ch >= 55295) && (ch <= 57344 || ch >= '\ufffd') && (ch != 9) && (ch != 10) && (ch != 13)
					&& (ch <= Character.MIN_SUPPLEMENTARY_CODE_POINT || ch >= Character.MAX_CODE_POINT)) {
				text[i] = ' ';
			}
		}
		return new String(text);
	}

	public ICEMessage putMessage(String message) {
		return putMessage(null, message, false, 0, null, null, null);
	}

	public ICEMessage putMessage(String message, int status) {
		return putMessage(null, message, false, status, null, null, null);
	}

	public ICEMessage putMessage(String message, int status, String label) {
		return putMessage(null, message, false, status, null, null, label);
	}

	public ICEMessage putMessage(String target, String message) {
		return putMessage(target, message, false, 0, null, null, null);
	}

	public ICEMessage putMessage(String target, String message, String label) {
		return putMessage(target, message, false, 0, null, null, label);
	}

	public ICEMessage putMessage(String target, String message, int status) {
		return putMessage(target, message, false, status, null, null, null);
	}

	public ICEMessage putMessage(String target, String message, int status, String label) {
		return putMessage(target, message, false, status, null, null, label);
	}

	public ICEMessage putMessage(String target, String[] message) {
		return putMessage(target, message, null);
	}

	/**
	 * Each non-null element is escaped, wrapped in double quotes and followed by a space, and
	 * nulls are skipped, so {a, null, b"c} becomes "a" "b\"c" with a trailing space.
	 */
	public ICEMessage putMessage(String target, String[] message, String label) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < message.length; i++) {
			if (message[i] != null) {
				sb.append("\"" + escape(message[i]) + "\" ");
			}
		}
		return putMessage(target, sb.toString(), false, 0, null, null, label);
	}

	public ICEMessage putMessage(String target, String[] message, int status) {
		return putMessage(target, message, status, null);
	}

	/**
	 * Same quoting as the overload above, with an explicit status.
	 */
	public ICEMessage putMessage(String target, String[] message, int status, String label) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < message.length; i++) {
			if (message[i] != null) {
				sb.append("\"" + escape(message[i]) + "\" ");
			}
		}
		return putMessage(target, sb.toString(), false, status, null, null, label);
	}

	public ICEMessage putMessage(String target, String message, boolean error, int status, String metadata, String script) {
		return putMessage(target, message, error, status, metadata, script, null);
	}

	public ICEMessage putMessage(String target, final String message, boolean error, int status, String metadata, String script, String label) {
		return putMessage(target, message, error, status, null, null, metadata, script, label);
	}

	/**
	 * Every put and error overload ends here. A null target falls back to the triggering message's
	 * source, so replies go to the caller. Without a session the text is printed to standard
	 * output and null is returned; otherwise the session builds and queues the message under
	 * doPrivileged, with the error flag and status passed as strings such as false and 402.
	 */
	public ICEMessage putMessage(String target, final String message, boolean error, final int status, String key, String errorSource, String metadata, String script, String label) {
		String errorString = null;
		if (target == null && iceMessage != null) {
			target = iceMessage.getMessageSource();
		}
		if (error) {
			errorString = "true";
		}
		else {
			errorString = "false";
		}
		if (session == null) {
			if (message != null) {
				System.out.println(message);
			}
			return null;
		}
		final String finalErrorString = errorString;
		final String finalSendTo = target;
		return (ICEMessage) AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				return session.putMessage(iceMessage, finalSendTo, instructionID, message, finalErrorString, Integer.toString(status), key, errorSource, metadata, script, label);
			}
		});
	}

	/**
	 * Must be called before execute(); the ID becomes the session key in prolog and epilog and is
	 * passed to the session with every message.
	 */
	String setInstructionID(String instructionID) {
		this.instructionID = instructionID;
		return instructionID;
	}

	ICESession setSession(ICESession session) {
		this.session = session;
		return session;
	}

	/**
	 * Also hands the log to the profiler, so timing reports go to the same place.
	 */
	public ICELog setLog(ICELog log) {
		this.log = log;
		if (profiler != null) {
			profiler.setLog(log);
		}
		return log;
	}

	/**
	 * Any Throwable from prolog or process is logged with its stack trace and recorded as the
	 * cause of ending, and epilog still runs afterwards. The end record carries the elapsed time
	 * and that cause, which stays Normal when nothing was thrown.
	 */
	void start() {
		String causeOfEnding = "Normal";
		try {
			getArguments();
			// STAT_INSTRUCTIONS takes structured tokens: "100" marks a start. In the later call, "200"
			// marks an end with the elapsed time and the cause.
			log(ICELog.STAT_INSTRUCTIONS, "100", getSessionID(), getInstructionID());
			this.prolog();
			process(getArguments());
		}
		catch (Throwable e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log(ICELog.ERROR, "Unexpected exception: " + sw.toString());
			e.printStackTrace();
			causeOfEnding = "Unexpected exception: " + e.getMessage();
		}
		epilog();
		log(ICELog.STAT_INSTRUCTIONS, "200", getSessionID(), instructionID, Long.toString(getElapsedTime()), causeOfEnding);
		log(ICELog.DEBUG, new Long(getElapsedTime()).toString() + " ms for running " + instructionID);
	}

	/**
	 * Serves as the source tag of every log entry and includes the session ID once a session is
	 * set.
	 */
	public String toString() {
		if (session == null) {
			return "[" + this.getClass().getName() + "]";
		}
		else {
			return "[" + this.getClass().getName() + ": " + session.getSessionID() + "]";
		}
	}

	/**
	 * Without a session, this and the three location getters below fall back to the current
	 * directory.
	 */
	public String getUserProfilesLocation() {
		if (session == null) {
			return "." + File.separator;
		}
		return session.getSubject().getUserProfilesLocation();
	}

	public String getUserStylesheetsLocation() {
		if (session == null) {
			return "." + File.separator;
		}
		return session.getSubject().getUserStyleSheetsLocation();
	}

	public String getUserScriptsLocation() {
		if (session == null) {
			return "." + File.separator;
		}
		return session.getSubject().getUserScriptsLocation();
	}

	public String getUserWorkroomLocation() {
		if (session == null) {
			return "." + File.separator;
		}
		return session.getSubject().getUserWorkroomLocation();
	}

	public ICEProperties getUserProperties() {
		if (session == null) {
			return null;
		}
		return session.getSubject().getUserProperties();
	}

	/**
	 * Tries the session's user loader first, then the bare name, then the name under
	 * com.soldetix.ice.modules and its connectors and writers subpackages, in that order. Only the
	 * last ClassNotFoundException reaches the caller; for example, Foo is tried as Foo, then as
	 * com.soldetix.ice.modules.Foo and so on.
	 */
	public Object loadObject(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Object result = null;
		try {
			result = session.loadUserObject(className);
		}
		catch (ClassNotFoundException f) {
			try {
				result = ICESession.loadObject(className);
			}
			catch (ClassNotFoundException g) {
				try {
					result = ICESession.loadObject("com.soldetix.ice.modules." + className);
				}
				catch (ClassNotFoundException h) {
					try {
						result = ICESession.loadObject("com.soldetix.ice.modules.connectors." + className);
					} 
					catch (ClassNotFoundException w) {
						result = ICESession.loadObject("com.soldetix.ice.modules.writers." + className);
					}
				}
			}
		}
		return result;
	}

	public ClassLoader getClassLoader() {
		return this.getClass().getClassLoader();
	}

	/**
	 * Returns null without a session, unlike the no-argument form, which uses this class's own
	 * loader.
	 */
	public ClassLoader getClassLoader(String className) {
		if (session == null) {
			return null;
		}
		return session.getClassLoader(className);
	}

	public Object getLocalProperty(String key) {
		if (session == null) {
			return null;
		}
		return session.getLocalProperty(key);
	}

	public void setLocalProperty(String key, Object value) {
		if (session == null) {
			return;
		}
		session.setLocalProperty(key, value);
	}

	protected String resolveLocalProperties(String text) {
		if (session == null) {
			return null;
		}
		return session.resolveLocalProperties(text);
	}

	public Document getPPMSPersonalProperties() {
		return session.getPPMSPersonalProperties();
	}

	public ICEWorkroom getWorkroom() {
		if (session == null) {
			return null;
		}
		return session.getWorkroom();
	}

	public ResourceBundle getLocaleResource() {
		if (session == null) {
			return null;
		}
		return session.getUserResourceBundle();
	}

	/**
	 * Locale of the user's resource bundle, or null without a session.
	 */
	protected Locale getLocale() {
		if (session == null) {
			return null;
		}
		return session.getUserResourceBundle().getLocale();
	}

	public String getSessionUID() {
		return (session == null) ? (null) : (session.getUID());
	}

	/**
	 * Without a session, no product counts as available.
	 */
	public boolean isProductAvailable(int prodId) {
		if (session != null) {
			return session.isProductAvailable(prodId);
		}
		else
			return false;
	}

}
