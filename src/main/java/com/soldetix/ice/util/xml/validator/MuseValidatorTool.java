/*
 * Validates XML documents by running a configurable set of named validator plugins over a parsed
 * DOM and folding their statuses into one overall ExitStatus. Plugins are registered with
 * addValidator or built from "Validator" elements in a configuration file by createValidators.
 * enableValidators can then restrict which of them run. Each validate overload parses or accepts a
 * Document and hands it to a private validate that runs the enabled plugins and records a
 * ValidationResult in a history the caller can read or clear. The command-line entry point loads
 * the configuration, optionally applies an enable list, validates one file and exits with the
 * status code.
 */
package com.soldetix.ice.util.xml.validator;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.log.ICELogFactory;
import com.soldetix.ice.util.xml.validator.plugins.MuseValidator;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MuseValidatorTool 
{
	public static final String VERSION = "0.0.0.1";
	public static final String USAGE = "-f filename [-c configurationFile]";
	/**
	 * Default configuration path; main passes it through ICEConfiguration.resolveVariables before
	 * use, and the -c option replaces it.
	 */
	public static final String CONFIGURATION_FILE = "${USE_HOME}/tools/validator/MuseValidator.xml";

	/**
	 * @link aggregation 
	 * @associates <{MuseValidator}>
	 */
	private HashMap<String, MuseValidator>     validators        = new HashMap<>();

	/**
	 * One entry is appended per call to the private validate and never removed except by
	 * clearValidationReports, so the history grows across calls on the same instance.
	 */
	private Vector<ValidationResult> 		   validationResults = new Vector<>();
	
	private ICELog log = null;
	/**
	 * Static, so it is shared by every instance and by the static logging helpers; only main and
	 * main2 set it.
	 */
	private static boolean verbose = false;

	public MuseValidatorTool()
	{
	}
	
	public MuseValidatorTool(ICELog iceLog)
	{
		this.log = iceLog;
	}
	
	public final void addValidator(MuseValidator validator)
	{
		validators.put(validator.getName(), validator);
	}
		
	public final void createValidators(String configurationFileName) 
	throws Exception
	{ 
		// Variables in the path are resolved before the existence check, so the logged and thrown
		// path is the resolved absolute one.
		File configurationFile = new File(ICEConfiguration.resolveVariables(configurationFileName));
		if(! configurationFile.exists())
		{
			log(ICELog.VALIDATION_ERROR, "Configuration file not found: " + configurationFile.getAbsolutePath());
			throw new Exception("Configuration file not found: " + configurationFile.getAbsolutePath());
		}
		log(ICELog.VALIDATION, "Using configuration file: " + configurationFile.getAbsolutePath());

		Document configuration = ICEXmlUtil.createXmlDocument(configurationFile, false);

		// getElementsByTagName matches "Validator" elements at any depth below the root, not just
		// direct children.
		NodeList validatorList = configuration.getDocumentElement().getElementsByTagName("Validator");
		for(int i = 0; i < validatorList.getLength(); i++)
		{
			Element validatorRoot = (Element)validatorList.item(i);
			MuseValidator validator = MuseValidator.getValidator(validatorRoot, log);
			// A null from getValidator skips that element. Duplicate names overwrite, so the last
			// element with a given name wins.
			if (validator != null) validators.put(validator.getName(), validator);
		}
	}

	public final void enableValidators(String enableList) throws Exception
	{
		// disable all the validator plugins
		Collection<MuseValidator> values = validators.values();
		Iterator<MuseValidator> iterator = values.iterator();
		while (iterator.hasNext())
		{
			MuseValidator museValidator = iterator.next();
			// Disabling happens before the argument checks, so a call that throws still leaves
			// every validator disabled.
			museValidator.setEnabled(false);
		}
		
		if (enableList == null)
		{
			throw new Exception("The specified enableList is null");
		}
		// validate that the enableList has values
		StringTokenizer tokenizer = new StringTokenizer(enableList.trim(), ",");
		// The string is trimmed before tokenizing. For example, " , " trims to ",", which yields
		// zero tokens and fails here. ", ," yields one blank token, so it passes this check and
		// fails the isEmpty check below instead.
		if (tokenizer.countTokens() == 0)
		{
			throw new Exception("The specified enableList is empty");
		}
		// save the validator names
		Vector<String> validatorNames = new Vector<>();
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			if (token.trim().length() > 0) validatorNames.add(token.trim());
		}
		if (validatorNames.isEmpty())
		{
			throw new Exception("The specified enableList is empty");
		}
		
		// check that at least one name is a name of a current validator plugin
		boolean namesFound = false;
		for (String name : validatorNames)
		{
			if (validators.containsKey(name))
			{
				namesFound = true;
				break;
			} 
		}
		// The call fails only when none of the names match. Names that do not exist are merely
		// logged in the loop below, provided at least one name matches.
		if (! namesFound)
		{
			throw new Exception("The specified enableList does not contain any existing validator names: " + enableList);
		}
		
		for (String name : validatorNames)
		{
			MuseValidator validator = validators.get(name);
			if (validator != null)
			{
				validator.setEnabled(true);
			} else
			{
				log(ICELog.VALIDATION, "The validator specified in the enableList does not exist: " + name);
			}
		}
		
	}
	
	public final ExitStatus validate(File file)
    throws Exception
	{
		// Only checks that some validator exists, not that any is enabled. If every validator is
		// disabled, the private validate runs nothing and returns VALID.
		if ((validators == null) || (validators.size() == 0))
		{
			throw new Exception("Cannot validate file. No validators created.");
		}
		
		log(ICELog.VALIDATION, "Validating file: " + file.getAbsolutePath() + " ...");
		
		Document document = ICEXmlUtil.createXmlDocument(file, false);
		
		// The result carries the absolute path as its file name. The Document and InputStream
		// overloads leave it null.
		ValidationResult result = new ValidationResult(file.getAbsolutePath());
		
		return validate(document, result);
	}

	public final ExitStatus validate(Document doc)
    throws Exception
	{
		if ((validators == null) || (validators.size() == 0))
		{
			throw new Exception("Cannot validate file. No validators created.");
		}
	
		ValidationResult result = new ValidationResult();
		
		return validate(doc, result);
	}

	public final ExitStatus validate(InputStream is)
    throws Exception
	{
		if ((validators == null) || (validators.size() == 0))
		{
			throw new Exception("Cannot validate file. No validators created.");
		}
	
		ValidationResult result = new ValidationResult();
		Document doc = ICEXmlUtil.createXmlDocument(is, false);
		
		return validate(doc, result);
	}

	private ExitStatus validate(Document doc, ValidationResult result)
    throws Exception
	{
		// Starts VALID and only ever changes to ERRORS. A WARNINGS status from a plugin is logged
		// but leaves the overall result VALID, so this method never returns WARNINGS.
		ExitStatus finalResult = ExitStatus.VALID;
		// Added before any plugin runs, so the history keeps this result even if a plugin throws.
		// In that case setValidationResult is never reached and the result keeps its default of
		// ERRORS.
		validationResults.add(result);
		ExitStatus valid;
		
		// run all the validators
		Collection<MuseValidator> values = validators.values();
		Iterator<MuseValidator> iterator = values.iterator();
		while (iterator.hasNext())
		{
			MuseValidator validator = iterator.next();
			
			// skip this validator if it is disabled
			if (! validator.isEnabled()) continue;
			
			valid = ExitStatus.VALID;
			try
			{
				valid = validator.validate(doc, result);
			} catch (Throwable t)
			{
				logStackTrace(this, log, 4096, t);
				// Any Throwable from a plugin, including Errors, aborts the whole run as a checked
				// Exception with the cause attached. The remaining plugins are not run.
				throw new Exception("Validation error: " + validator.getDescription() + ". Error message: " + t.getMessage(), t);
			}
			
			String validatorDescription = validator.getName() + "[" + validator.getClass().getSimpleName() + "]";
			if (valid == ExitStatus.VALID)
			{
				log(ICELog.VALIDATION, "File validated by: " + validatorDescription);
			} else if (valid == ExitStatus.WARNINGS)
			{
				log(ICELog.VALIDATION, "File validated by: " + validatorDescription + ". Warnings appeared during the validation process.");
			} else 
			{
				log(ICELog.VALIDATION_ERROR, "File failed validation by: " + validatorDescription);
				finalResult = ExitStatus.ERRORS;
				if (validator.isRequired()) 
				{
					log(ICELog.VALIDATION_ERROR, "Validation failed and validation was required. Exiting validation process...");
					// Only a required plugin stops the loop. Because of HashMap order, which other
					// plugins had already run before the break is not fixed.
					break;
				}
				
			}
		}
		result.setValidationResult(finalResult);
		log(ICELog.VALIDATION_RESULT, "Validation messages: " + result.toString());
		log(ICELog.VALIDATION, "Validation result: " + finalResult);

		return finalResult;
	}
	
	public final String getLastValidationReport()
	throws NoSuchElementException
	{
		// Vector.lastElement throws NoSuchElementException when no validation has been run since
		// construction or the last clear.
		return validationResults.lastElement().toString();	
	}
	
	public final void clearValidationReports()
	{
		validationResults.clear();
	}
	
	public final Vector<ValidationResult> getValidationReports()
	{
		// Returns the live Vector, not a copy, so changes by the caller affect this tool's
		// history.
		return validationResults;
	}

	public final void setLog(ICELog iceLog)
	{
		this.log = iceLog;
	}
	
	public final void log(int level, String message)
	{
		writeMessageToConsole(level, message);
		// The console write, which happens only in verbose mode, comes first. The ICELog write is
		// skipped when no log has been set.
		if (log != null) log.log(level, this,  message);
	}
	
	public static void logStackTrace(Object objectID, ICELog log, int level, Throwable t)
	{
		// Stack traces go only to the ICELog and are never printed to the console, even in verbose
		// mode.
		if (log != null)
		{
			StringWriter w = new StringWriter();
			t.printStackTrace(new PrintWriter(w));
			log.log(level, objectID, w.toString());
		}
	}

	public static void logMessage(Object objectID, ICELog log, int level, String message)
	{
		writeMessageToConsole(level, message);
		if (log != null) log.log(level, objectID, message);
	}

	public static void logMessage(ICELog log, int level, String message)
	{
		writeMessageToConsole(level, message);
		if (log != null) log.log(level, MuseValidatorTool.class,  message); 
	}
	
	/**
	 * Prints only in verbose mode. VALIDATION_ERROR, the level this class uses for failures, goes to
	 * stderr; every other level goes to stdout.
	 */
	private static void writeMessageToConsole(int level, String message)
	{
		if (! verbose) return;
		
		switch(level)
		{
		  case ICELog.VALIDATION_ERROR : System.err.println(message);
		    	   	  break;
		  default	: System.out.println(message);
		}
	}
	
	/**
	 * Collects per-validator messages and error codes for one validation run. Plugins fill it
	 * through putValidationMessage and addValidationExceptionCode while validate sets the final
	 * status.
	 */
	public static class ValidationResult
	{
		String fileName;
		/**
		 * Defaults to ERRORS until setValidationResult is called, so a run that aborted with an
		 * exception reports ERRORS.
		 */
		ExitStatus finalResult = ExitStatus.ERRORS;
		/**
		 * Keyed by validator ID, so each validator keeps only its latest message.
		 */
		Hashtable<String, String> validationResults = new Hashtable<>();
		private Hashtable<String, Vector<Integer>> validationExceptionCodes = new Hashtable<>();
		/**
		 * Insertion-ordered, so getValidationExceptions returns messages in the order each
		 * validator ID was first recorded. Replacing an existing ID keeps its position.
		 */
		private LinkedHashMap<String, String>      validationExceptions     = new LinkedHashMap<>();
		
		ValidationResult(String fileName)
		{
			this.fileName = fileName;
		}
		
		ValidationResult()
		{
		}
		
		public final void putValidationMessage(MuseValidator validator, String validationMessage, ExitStatus exitStatus)
		{
			String vMessage = validator.getDescription() + ", message: " + validationMessage;
			validationResults.put(validator.getID(), vMessage);
			// A null status is treated the same as ERRORS and is recorded as an exception as well
			// as a message.
			if(exitStatus == null || ExitStatus.ERRORS == exitStatus){
				synchronized(validationExceptions){
					validationExceptions.put(validator.getID(), vMessage);
				}
			}
		}
		
		/**
		 * add validation exception codes to current map
		 */
		public final void addValidationExceptionCode(String validatorID, int code)
		{
			if(validatorID != null)
			{
				Vector<Integer> codes = null;
				// Get-or-create happens under the map lock, so two concurrent callers for a new ID
				// share one Vector. The add below is outside the lock and relies on Vector's own
				// synchronization.
				synchronized(validationExceptionCodes)
				{
					codes = validationExceptionCodes.get(validatorID);
					if(codes == null)
					{
						codes = new Vector<>();
						validationExceptionCodes.put(validatorID, codes);
					}
				}
				// Duplicate codes are kept, so the same code added twice appears twice in the
				// arrays returned later.
				codes.add(Integer.valueOf(code));
			}
		}

		/**
		 * return validation exception codes
		 */
		public final int[] getValidationExceptionsCodes(String validatorID)
		{
			// Returns null, not an empty array, both for a null ID and for an ID with no codes
			// recorded.
			if(validatorID == null)
				return null;
			Vector<Integer> codes = validationExceptionCodes.get(validatorID);
			if(codes == null)
				return null;
			int results[] = null;
			synchronized(validationExceptionCodes)
			{
				results = new int[codes.size()];
				for(int i = 0; i < results.length; i++)
					try
					{
						// Round-trips each Integer through its string form. Because the stored
						// values are always Integers, the NumberFormatException branch cannot
						// leave a zero in the array.
						results[i] = Integer.parseInt(codes.get(i).toString());
					}
					catch(NumberFormatException e) { }
			}
			return results;
		}

		/**
		 * get validations exception codes
		 */
		public final HashMap<String, int[]> getValidationExceptionsCodes()
		{
			HashMap<String, int[]> returnValidationCodes = new HashMap<>();
			// getValidationExceptionsCodes(String) locks the same monitor again. Java locks are
			// reentrant, so this nesting does not deadlock.
			synchronized(validationExceptionCodes)
			{
				Enumeration<String> validatorIDs = validationExceptionCodes.keys();
				while(validatorIDs.hasMoreElements())
				{
					String validatorID = validatorIDs.nextElement();
					int[] codes = getValidationExceptionsCodes(validatorID);
					returnValidationCodes.put(validatorID, codes);
				}
			}
			return returnValidationCodes;
		}
	
		public final String getValidationMessage(MuseValidator validator)
		{
			return validationResults.get(validator.getID());
		}
		
		public final String[] getValidationMessages()
		{
			Collection<String> messages = validationResults.values();
			// Hashtable value order is unspecified, so message order in this array and in toString
			// is not the order in which validators ran.
			return messages.toArray(new String[messages.size()]);
		}
		
		/**
		 * return all validation exceptions
		 */
		public final String[] getValidationExceptions()
		{
			Collection<String> messages = null;
			String[] array = null;
			synchronized(validationExceptions){
				messages = validationExceptions.values();
				array = messages.toArray(new String[messages.size()]);
			}
			return array;
		}

		
		public final String getFileName()
		{
			return fileName;
		}
		
		final void setValidationResult(ExitStatus finalResult)
		{
			this.finalResult = finalResult;
		}

		public final ExitStatus getValidationResult()
		{
			return finalResult;
		}
		
		public final String toString()
		{
			StringWriter reportBuffer = new StringWriter();
			
			// For example, a run with one message produces "Validation result: VALID. Details\n"
			// followed by that message and a newline.
			reportBuffer.append("Validation result: ").append(String.valueOf(finalResult)).append(". Details").append("\n");
			Collection<String> values = validationResults.values();
			Iterator iterator = values.iterator();
			while (iterator.hasNext())
			{
				String validationMessage = (String)iterator.next();
				reportBuffer.append(validationMessage).append("\n");
			}
			
			return reportBuffer.toString();
		}
	}
	
	public static String getVersion()
	{
		return VERSION;
	}
	
	/**
	 * OptionBuilder keeps its settings in static state until create is called, so each
	 * withArgName/hasArg/withDescription group must end in create before the next group starts.
	 */
	private static Options initOptions()
	{
		// create the command line options
		Option help = new Option("h", "Print this message");
		Option version = new Option("version", "Print the version information and exit");
		// This local shadows the static verbose field inside this method only.
		Option verbose = new Option("verbose", "Print verbose information. By default no message is printed.");
		
        OptionBuilder.withArgName( "filename" );
        OptionBuilder.hasArg();
        OptionBuilder.withDescription( "Full path to configuration file. Default: ${USE_HOME}/tools/validator/MuseValidator.xml" );
        Option configFile = OptionBuilder.create( "c" );

        OptionBuilder.withArgName( "filename" );
        OptionBuilder.hasArg();
        OptionBuilder.withDescription( "Full path to the file to be validated" );
        Option fileToValidate = OptionBuilder.create( "f" );

        OptionBuilder.withArgName( "enableList" );
        OptionBuilder.hasArg();
        OptionBuilder.withDescription( "Comma delimited list of the velidators to be used. If this option is not used all the validators from the configuration file are used." );
        Option enableList = OptionBuilder.create( "enableList" );

		Options options = new Options();
		
		options.addOption(help);
		options.addOption(version);
		options.addOption(verbose);
		options.addOption(configFile);
		options.addOption(fileToValidate);
		options.addOption(enableList);

		return options;
	}
	
	public static void main2(String[] args)
	{
		String fileName = "c:/muse/use/tools/validator/input/1-NJDExMNI-2009-12-16T190020.xml";
		
		File file = new File(fileName);

		// Builds two validators in code instead of from a configuration file, then validates one
		// file with verbose output enabled.
		MuseValidatorTool tool = new MuseValidatorTool();
		
		MuseValidator xsdValidator = MuseValidator.createValidator("com.soldetix.ice.util.xml.validator.plugins.MuseValidatorXSD", false);
		xsdValidator.setParameter("schema", "${MUSE_HOME}/use/ice/dtd/jxdm/Incident_Reference_Schema.xsd");
		tool.addValidator(xsdValidator);
		
		MuseValidator schematronValidator = MuseValidator.createValidator("com.soldetix.ice.util.xml.validator.plugins.MuseValidatorSchematron", false);
		schematronValidator.setParameter("schema", "${USE_HOME}/tools/validator/stylesheets/njdex.sch");
		schematronValidator.setParameter("schematronImpl", "${USE_HOME}/tools/validator/stylesheets/iso_schematron_skeleton_for_xslt1.xsl");
		schematronValidator.setParameter("validationStylesheet", "${USE_HOME}/tools/validator/stylesheets/validation.xsl");
		schematronValidator.setParameter("errorTag", "Fatal:");
		schematronValidator.setParameter("warningTag", "Warning:");
		tool.addValidator(schematronValidator);
		
		verbose = true;

		ExitStatus valid = ExitStatus.ERRORS;
		try
		{
			valid = tool.validate(file);
		} catch (Exception e)
		{
			valid = ExitStatus.INTERNAL_ERROR;
			System.out.println(valid);
			e.printStackTrace();
		}
		
		// The process exit code is INTERNAL_ERROR's status if validate threw; otherwise it is the
		// status returned by validate.
		System.exit(valid.getStatus());
	}
	
	public static void main(String[] args)
	{
		String configurationFileName = ICEConfiguration.resolveVariables(CONFIGURATION_FILE);
		String fileToValidate = null;
		File file = null;
		
		ICELog log = null;
		
		// create the command line parser
		CommandLineParser parser = new GnuParser();
		// create the Options
		Options options = initOptions();
		// create the formatter that prints the help message
		HelpFormatter formatter = new HelpFormatter();

		CommandLine line = null;
		// parse the command line arguments
		try
		{
			// On a parse error the process exits inside the catch, so line is non-null past this
			// point.
			line = parser.parse(options, args);				
		} catch ( ParseException exp )
		{
			formatter.printHelp( "batchFileName", options, true );
			System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
		}
		
		if (line.hasOption("h"))
		{
			formatter.printHelp( "batchFileName", options, true );
			System.exit(0);
		}
		if (line.hasOption("version"))
		{
			System.out.println("MuseValidatorTool version: " + getVersion());
			System.exit(0);
		}
		// The flags are checked in this order: -h exits first, then -version; -verbose takes
		// effect only if neither was given.
		if (line.hasOption("verbose"))
		{
			verbose = true;
		}
		if (line.hasOption("c"))
		{
			configurationFileName = ICEConfiguration.resolveVariables(line.getOptionValue("c"));
		}
		if (line.hasOption("f"))
		{
			fileToValidate = ICEConfiguration.resolveVariables(line.getOptionValue("f"));
			file = new File(fileToValidate);
			if ((! file.exists()) || (! file.isFile()))
			{
				System.err.println("File does not exist: " + file.getAbsolutePath());
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		} else {
				System.out.println("Please provide an input file to validate.");
				formatter.printHelp( "batchFileName", options, true );
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			
		}
		
		
		// create the logger
		try
		{
			// The same configuration file configures both the logger and the validators. If logger
			// creation fails, the trace is printed and the run continues with a null log, so
			// messages go only to the console in verbose mode.
			log = ICELogFactory.makeLogByName (configurationFileName, null);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		logMessage(log, 16384, "Multi-user Universal Searching Environment - MuseValidator version " + getVersion());
		logMessage(log, 16384, "Copyright (c) 1998-2014 Example Software, Inc. All Rights Reserved."+MuseValidatorTool.newLine(log));
		logMessage(log, 16384, "Starting Muse Validator...");
				
		if (log != null)
		{
			logMessage(log, 16384, "Debug level: " + log.getLoggingLevelMask());
			logMessage(log, 16384, "Log class: " + log.toString());
			logMessage(log, 16384, "Log file name: " + log.getLogFileName());
			logMessage(log, 16384, "Log file size: " + log.getLogFileSize());
			logMessage(log, 16384, "Log format: " + log.getLoggingFormat());
			logMessage(log, 16384, "Log maximum backup index: " + log.getMaxBackupIndex());
		}
		
		MuseValidatorTool tool = new MuseValidatorTool(log);

		ExitStatus valid = ExitStatus.ERRORS;
		try
		{
			tool.createValidators(configurationFileName);
			// Without -enableList, every validator keeps whatever enabled state it was created
			// with from the configuration.
			if (line.hasOption("enableList"))
			{
				String enableList = line.getOptionValue("enableList");
				tool.enableValidators(enableList);
			}
			valid = tool.validate(file);
		} catch (Exception e)
		{
			e.printStackTrace();
			// Missing configuration, parse failures, a bad enable list and plugin exceptions all
			// end as INTERNAL_ERROR rather than ERRORS.
			valid = ExitStatus.INTERNAL_ERROR;
		}
		
		// The logger is stopped before System.exit, since exit does not return and nothing after
		// it would run.
		if (log != null) log.stopLogging();
		
		System.exit(valid.getStatus());
	}

	public static String newLine(ICELog log)
	{
		// The log's own newline takes precedence. The platform line separator is used only when no
		// log exists.
		if (log != null) return log.newLine();
		
		return System.getProperty("line.separator");
	}

}
