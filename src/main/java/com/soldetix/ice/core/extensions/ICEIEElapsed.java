/*
 * Interpreter command that replies with the elapsed time of the instruction whose ID is the first
 * parameter; the debug log reports the value in milliseconds. A null session lookup yields an
 * instruction-not-running error, and a missing ID yields a not-enough-parameters error.
 */
package com.soldetix.ice.core.extensions;

import com.soldetix.ice.core.ICEInterpreterExtension;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;

public class ICEIEElapsed extends ICEInterpreterExtension
{
	private final static String usage = "Elapsed <instructionID>";

	public void process(String[] param)
	{
		try
		{
			String instructionID = null;
			// An empty param array throws here and reaches the catch below.
			instructionID = param[0];
			ICEInterpreterExtension extension = getSession().getInstruction(instructionID);
			long elapsedTime = 0;

			if (extension != null)
			{
				elapsedTime = extension.getElapsedTime();
				log(ICELog.DEBUG, "Elapsed time on " + instructionID + " is " + elapsedTime + " milliseconds.");
				// The reply is the bare number as text, e.g. "1500".
				putMessage(String.valueOf(elapsedTime ));
			}
			else
			{
				log(ICELog.ERROR, "Instruction not running. [" + instructionID + "]");
				//MSGKEY: Error -503  Instruction not running.
				putErrorI18N(BundleConstants.ERROR_INSTRUCTION_NOTRUNNING, MIE_INSTRUCTION_NOT_RUNNING, new String[]{instructionID});
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			log(ICELog.ERROR, "Not enough parameters. Use: " + usage);
			//MSGKEY: Error -502 Not enough parameters.
			putErrorI18N(BundleConstants.ERROR_PARAM_NOTENOUGH, MIE_NOT_ENOUGHT_PARAMETERS, new String[]{"ICEIElapsed", usage});
		}
	}
}
