/*
 * Interpreter command that aborts a running instruction by ID; an optional -a flag selects
 * clearInstructionEx instead of clearInstruction. On success it replies with the instruction ID.
 * An unknown option, a missing ID or an ICEException from the session each produce a logged error
 * reply and an early return.
 */
package com.soldetix.ice.core.extensions;

import com.soldetix.ice.core.ICEException;
import com.soldetix.ice.core.ICEInterpreterExtension;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.BundleConstants;

public class ICEIEAbort extends ICEInterpreterExtension
{
	private final static String usage = "Abort <instructionID> [-a]";
	private String instructionID = null;
	private boolean allSpawn = false;
	
	public void process(String[] param)
	{
		
		try
		{
			// An empty param array throws here and lands in the outer catch, which reports not
			// enough parameters.
			instructionID = param[0];
			
			for (int i = 1; i < param.length; i++)
			{
			    try
			    {
				    // Any argument after the ID other than -a, e.g. Abort 12 -x, stops processing
				    // before anything is cleared.
				    if (param[i].equals("-a"))
				    {
				        allSpawn = true;
				    }
				    else
				    {
			         log(ICELog.ERROR, "Wrong parameters. Use: " + usage);
			         //MSGKEY: Error -504: Wrong parameters.
					 putErrorI18N(BundleConstants.ERROR_PARAM_WRONG, MIE_WRONG_PARAMETER, new String[]{usage});
					 return;			        
				    }
			    }
			    catch (ArrayIndexOutOfBoundsException e)
			    {
			        log(ICELog.ERROR, "Wrong parameters. Use: " + usage);
			        //MSGKEY: Error -505: Wrong parameters.
					putErrorI18N(BundleConstants.ERROR_PARAM_NOVALUE, MIE_MISSING_PARAMETER_VALUE, new String[]{usage});
					return;
			    }
			}
			
			try
            {
                if (allSpawn)
                    getSession().clearInstructionEx(instructionID);
                else
                    getSession().clearInstruction(instructionID);
				putMessage(instructionID);
				return;
            }
            catch (ICEException e)
            {
                // A failed clear is logged only at debug level and answered with the exception's
                // localized text.
                log(ICELog.DEBUG, "No such instruction " + instructionID);
                //MSGKEY: Error -503: Transparent error.
				putErrorI18N(BundleConstants.ERROR_TRANSPARENT, MIE_INSTRUCTION_NOT_RUNNING, new String[]{e.getLocalizedMessage()});
				return;
             }
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			log(ICELog.ERROR, "Not enough parameters. Use: " + usage);
			//MSGKEY: Error -502: Not enough parameters.
			putErrorI18N(BundleConstants.ERROR_PARAM_NOTENOUGH, MIE_NOT_ENOUGHT_PARAMETERS, new String[]{"ICEIEAbort", usage});
			return;
		}
		
	}
}
