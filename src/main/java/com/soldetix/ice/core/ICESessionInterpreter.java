package com.soldetix.ice.core;

import com.soldetix.ice.message.ICEMessage;
import com.soldetix.ice.util.log.ICELog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessControlException;
import java.security.PrivilegedAction;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.security.auth.Subject;

/**
 * Interpreter for each session.
 */

public class ICESessionInterpreter extends Thread
{
	// error codes used by session interpreter
	private static final int BASE_STATUS_CODE_SI = 900;

	public static final int MSI_UNKNOWN_INSTRUCTION	= BASE_STATUS_CODE_SI + 1;	// 901
	public static final int MSI_WRONG_FORMAT	= BASE_STATUS_CODE_SI + 2;	// 902
	public static final int MSI_BAD_FORMED		= BASE_STATUS_CODE_SI + 3;	// 903
	public static final int MSI_LOGON_FIRST		= BASE_STATUS_CODE_SI + 4;	// 904
	public static final int MSI_UNKNOWN_ERROR	= BASE_STATUS_CODE_SI + 5;	// 905
	public static final int MSI_CRITICAL_ERROR	= BASE_STATUS_CODE_SI + 6;	// 906
	public static final int MSI_SYSTEM_BUSY		= BASE_STATUS_CODE_SI + 7;	// 907

	// error codes for internal error used by session interpreter
	private static final int BASE_STATUS_CODE_SI_INTERNAL = 950;
	public static final int MSI_INTERNAL_IO_ERROR	= BASE_STATUS_CODE_SI_INTERNAL + 1;	// 951



	/** the log used */
	private ICELog		log;

	/** the session associated with this interpreter */
	private ICESession session;

	private volatile boolean runnable;

	/**
	 * <code>ICESessionInterpreter</code> constructor method.
	 * @param log The log used
	 * @param session The session interpreted by this thread
	 */
	public ICESessionInterpreter(ICELog log, ICESession session)
	{
		// With a null session the thread name ends in "null" rather than failing here; the rest of
		// the class still needs a session.
		super("com.soldetix.ice.core.ICESessionInterpreter: "+(session != null ? session.getSessionID() : null));
		setPriority(Thread.MAX_PRIORITY);
		this.log	= log;
		this.runnable = false;
		this.session  = session;
		log(ICELog.NOTICE, "Starting ICE Session Interpreter...");
	}

	/**
	 * Splits the input into the instruction name and its parameters and executes the instruction.
	 * @param input		The input
	 */
	private void execute(String input, ICEMessage iceMessage) throws ICENoSuchInstructionException
	{

		try
		{
			StringTokenizer st = new StringTokenizer(input);
			String instruction = st.nextToken();
			// Parameters are everything after the first token, including the separator before
			// them: "LOGON a b" gives instruction "LOGON" and parameters " a b".
			String parameters  = input.substring(instruction.length());
			execute(instruction, parameters, iceMessage);
		}
		catch (NoSuchElementException e)
		{
			// Empty or all-whitespace input makes nextToken throw, which is reported as an unknown
			// instruction.
			throw new ICENoSuchInstructionException(e.getMessage());
		}
	}


	/**
	 * Execute the instruction by its <code>name</code>.
	 * Names containing '@' address an already running instruction; otherwise the instruction is loaded first.
	 * @param instructionName	The name of the method which must be executed
	 * @param parameters	The set of parameters used by the method
	 */
	private void execute(String instructionName, String parameters, ICEMessage iceMessage)
	throws ICENoSuchInstructionException
	{
		// verify if it is a return result
		Object  instruction;

		instruction = session.getInstruction(instructionName);
		// Names with '@' only address an instruction already held by the session. A message for
		// one that is not there is logged and dropped, with no error reply.
		if (instructionName.indexOf('@') != -1)
		{
			if (instruction != null)
			{
				log(ICELog.DEBUG, "Add new message to the running instruction " + instructionName + ": ");
				log(ICELog.DEBUG, iceMessage);
                ((ICEProcessingModule)instruction).addMessage(iceMessage);
			} else {
				log(ICELog.DEBUG, "Reject instruction: " + instructionName + " called with the message:");
				log(ICELog.DEBUG, iceMessage);
			}
		} else {
			boolean isProcessingModule = false;

			// run() always passes null, so the parameters come from the message data.
			if (parameters == null)
				parameters	= iceMessage.getData();

			try
			{
					// Lookup order is: built-in ICEIE extension, then the session's user loader
					// (plain name, then the modules package), then the shared loader (same two
					// names). Only the first stage runs without the session subject.
					instruction = ICESession.loadObject("com.soldetix.ice.core.extensions.ICEIE"+instructionName);
			}
			catch (ClassNotFoundException e)
			{
				try
				{
					instruction = session.loadUserObject(instructionName);
					isProcessingModule = true;
				}
				catch (ClassNotFoundException f)
				{
					try
					{
						instruction = session.loadUserObject("com.soldetix.ice.modules."+instructionName);
						isProcessingModule = true;
					}
					catch (ClassNotFoundException g)
					{
						try
						{
                            instruction = ICESession.loadObject(instructionName);
							isProcessingModule = true;
						}
						catch (ClassNotFoundException h)
						{
							try
							{
								instruction = ICESession.loadObject("com.soldetix.ice.modules."+instructionName);
								isProcessingModule = true;
							}
							catch (ClassNotFoundException i)
							{
								log(ICELog.DEBUG, "Class not found: "+f.getMessage());
								throw new ICENoSuchInstructionException("Class not found: "+f.getMessage());
							}
							catch (InstantiationException i)
							{
								log(ICELog.DEBUG, "Cannot instantiate: "+i.getMessage());
								throw new ICENoSuchInstructionException("Cannot instantiate: "+g.getMessage());
							}
							catch (IllegalAccessException i)
							{
								log(ICELog.DEBUG, "Illegal access: "+i.getMessage());
								throw new ICENoSuchInstructionException("Illegal access: "+g.getMessage());
							}
						}
						catch (InstantiationException h)
						{
							log(ICELog.DEBUG, "Cannot instantiate: "+g.getMessage());
							throw new ICENoSuchInstructionException("Cannot instantiate: "+g.getMessage());
						}
						catch (IllegalAccessException h)
						{
							log(ICELog.DEBUG, "Illegal access: "+g.getMessage());
							throw new ICENoSuchInstructionException("Illegal access: "+g.getMessage());
						}
					}
				}
			}
			catch (InstantiationException e)
			{
				log(ICELog.DEBUG, "Cannot instantiate: "+e.getMessage());
				throw new ICENoSuchInstructionException("Cannot instantiate: "+e.getMessage());
			}
			catch (IllegalAccessException e)
			{
				log(ICELog.DEBUG, "Illegal access: "+e.getMessage());
				throw new ICENoSuchInstructionException("Illegal access: "+e.getMessage());
			}

			// The anonymous action below can only capture variables that are never reassigned;
			// instruction and parameters are reassigned above.
			final ICEMessage finalICEMessage = iceMessage;
			final Object finalInstruction = instruction;
			final String finalParameters = parameters;

			// mark the instruction with unique ID of instruction
			String instructionID = session.getInstructionID(instructionName);

			// Any loaded class that is not an interpreter extension is refused here, before log,
			// session and ID are set on it.
			if (!(instruction instanceof ICEInterpreterExtension))
				throw new ICENoSuchInstructionException("Not an instruction: "+instructionName);
			((ICEInterpreterExtension)instruction).setLog(log);
			((ICEInterpreterExtension)instruction).setSession(session);
			((ICEInterpreterExtension)instruction).setInstructionID(instructionID);
			log(ICELog.DEBUG, "Instruction: "+instructionName+", Parameters: "+parameters);
			if (isProcessingModule)
			{
				// Processing modules run under the session subject. A permission failure is
				// answered through putError, while an IllegalStateException inside the module is
				// only logged.
				try{
					// processing modules run with the permissions of the session subject
					Subject.doAs(session.getSubject().getSubject(), new PrivilegedAction(){
					public Object run(){
						try{
							((ICEInterpreterExtension)finalInstruction).execute(finalParameters, finalICEMessage);
						}catch(IllegalStateException e){
							ICESessionInterpreter.this.log(ICELog.ERROR, e.getMessage());
						}
						return null;
					}});
				}catch(AccessControlException e){
					session.putError(iceMessage, "Security exception: "+e.getMessage());
				}
			}
			else
				((ICEInterpreterExtension)instruction).execute(parameters, iceMessage);
		}
	}


	/**
	 * The method check if the status code is a critical error.
	 * @param statusCode
	 * @return True if the status code is a critical error
	 */

	public static boolean isCriticalStatus(int statusCode)
	{
		// Unknown error (905) and system busy (907) are the only codes in these ranges that are
		// not critical.
		if ((statusCode == MSI_UNKNOWN_INSTRUCTION) ||
		    (statusCode == MSI_WRONG_FORMAT) ||
		    (statusCode == MSI_BAD_FORMED) ||
		    (statusCode == MSI_LOGON_FIRST) ||
		    (statusCode == MSI_INTERNAL_IO_ERROR) ||
		    (statusCode == MSI_CRITICAL_ERROR)
		   )
			return true;

		return false;
	}



	/**
	* Displays messages on the screen depending on the logLevel.
	* @param _logLevel The log level used (see ICELog table)
	* @param _log The message to display
	*/
	private void log(int _logLevel, String _log)
	{
		if (log != null) log.log(_logLevel, this, _log);
    }

	private void log(int _logLevel, Object _logObj)
	{
		if (log != null) log.log(_logLevel, this, _logObj);
    }


	/**
	 * Reads messages from the session mailbox and executes the addressed instructions.
	 */
	public void run()
	{
		log(ICELog.NOTICE, "Started ICE Session Interpreter.");
		// Set here rather than in the constructor, so a stopThread call made before the thread
		// starts is overridden.
		runnable = true;
		while(runnable)
		{
			ICEMessage iceMessage = null;
			String instruction = null;

			log(ICELog.DEBUG, "Waiting for incoming messages from mailbox...");

			try
			{
				// A null message is the only way the loop ends by itself; stopThread is noticed
				// only once this call returns.
				iceMessage = session.getMessage();

				if (iceMessage == null){
					runnable = false;
					continue;
				}

				String destination	= iceMessage.getMessageDestination();
				String source		= iceMessage.getMessageSource();

				log(ICELog.DEBUG, "Have got ICE-MESSAGE message from mailbox: "+source + " > "+destination);

				instruction = destination;
				if (instruction != null)
				{
					// if the user is not logged
					if (!session.getLogged() && !instruction.equals("LOGON") && !instruction.equals("SCRIPT"))
					{
						if (source == null) throw new ICENotLoggedException("Cannot perform this instruction [" + instruction + "]. Logon first.");
						else
						{
							log(ICELog.DEBUG, "Reject instruction " + instruction + ". Not logged on.");
							continue;
						}
					}

					// execute the instruction and get the result
					execute(instruction, null, iceMessage);
				}
				else
					 throw new ICENoSuchInstructionException("Unsupported instruction.");
			} catch (ICENoSuchInstructionException e) {
				log(ICELog.WARNING, e.getMessage());
				session.putError(iceMessage, e.getMessage(), MSI_UNKNOWN_INSTRUCTION);
			} catch (IOException e) {
				log(ICELog.WARNING, e.getMessage());
				// The instruction in this text may be null when the failure happened before the
				// destination was read.
				session.putError(iceMessage, 	"Cannot perform this instruction [" +
										instruction + "]. Internal ICE Core error.", MSI_INTERNAL_IO_ERROR);
			} catch (ICENotLoggedException e) {
				log(ICELog.WARNING, e.getMessage());
				session.putError(iceMessage, e.getMessage(), MSI_LOGON_FIRST);
			} catch (AccessControlException e) {
				log(ICELog.NOTICE, e.getMessage());
				session.putError(iceMessage,  e.getMessage(), MSI_UNKNOWN_INSTRUCTION);
			} catch (RuntimeException e) {
				log(ICELog.ERROR, "Unknown error: " + e);
				session.putError(iceMessage, "Cannot perform this instruction [" +
										instruction + "]. Unknown error.", MSI_UNKNOWN_ERROR);
			} catch (ClassFormatError e) {
				// a corrupted class may mean an update is in progress
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				log(ICELog.WARNING, "An update may be in progress. The following exception was yiedled:"+stringWriter.toString());
				if ( e.getMessage() != null)
					session.putError(iceMessage, "An update may be in progress. Please wait for a few moments and try again.["+e.getMessage()+"]", MSI_INTERNAL_IO_ERROR);
				else
					session.putError(iceMessage, "An update may be in progress. Please wait for a few moments and try again.", MSI_INTERNAL_IO_ERROR);
			} catch (Error e) {
				// catch unknown errors
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				log(ICELog.ERROR, "Unknown error: " + stringWriter.toString());
				session.putError(iceMessage, "Unknown error: " + stringWriter.toString(), MSI_CRITICAL_ERROR);
			}
		}
		log(ICELog.NOTICE, "ICE Session Interpreter stopped.");
	}

	/**
	 * Only clears the flag; a thread blocked waiting for a message stays there until the next
	 * message or null arrives.
	 */
	void stopThread(){
		if(runnable){
			runnable = false;
		}
	}
}
