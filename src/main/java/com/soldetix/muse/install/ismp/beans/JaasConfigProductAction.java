/*
 * Rewrites the default entry of a JAAS configuration file under the install location, dropping
 * each login module line that contains the identifier of any entryToDelete value. install first
 * resolves every expression in trueConditionsForExecution and stops unless each one resolves to
 * true. It then makes the file path absolute and calls removeEntryFromJaasConfig, which loads the
 * entry through JaasConfigDocument, splits its body on semicolons, rebuilds it without the
 * matching lines and saves the file. replace runs install the same way.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.JaasConfigDocument;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

import java.io.File;

/**
 * 
 * Removes entries from the jaas.config file
*/

public class JaasConfigProductAction extends ProductAction {

    /**
     * Each value must contain a space: the text before the first space is the identifier searched
     * for, and a value without a space makes substring throw.
     */
    private String[] entryToDelete = new String[0];
    private String[] entriesToAdd = new String[0];
    
    /**
     * Wizard expressions that must all resolve to true for install to proceed.
     */
    private String[] trueConditionsForExecution = new String[0];
    /**
     * Path relative to the install location; install overwrites this field with the absolute path.
     */
    private String jaasFile = "proxy/jaas.config";
    
    /**
     * Removes entries from the jaas.config file
     */
    public void install(ProductActionSupport s)
    {

	    for(int i=0; i<trueConditionsForExecution.length; i++) 
	    {
	        String condition = resolveString(trueConditionsForExecution[i]);
	        // A null resolution is logged and then also fails the true test below, so execution
	        // stops.
	        if (condition == null)
	        {
	            logEvent(getServices(), "wrn", "Condition "+trueConditionsForExecution[i]+" is null. BeanID="+getBeanId());
	        }
	        if (!"true".equals(condition))
	        {
    	        logEvent(getServices(), "wrn", "Bean not executet because the condition " +condition+" is false. BeanID="+getBeanId());
    	        return;
	        }
	    }
	    
        // get the MUSE HOME value
        jaasFile = resolveString("$P(absoluteInstallLocation)")  + File.separator + jaasFile;
	
        // Exceptions from loading, rewriting or saving are logged through Util and not rethrown.
        try
        {
            // remove entry to delete
            
            removeEntryFromJaasConfig(jaasFile);
            logEvent(getServices(), "wrn", "Remove Entry From JaasConfig ("+jaasFile+"). BeanID="+getBeanId());

        }
        catch(Exception e)
        {
            Util.logProductEvent(this, s, "Error while trying to add the an entry into the file \"" + jaasFile + "\".\n" +e.getMessage());
            Util.processException(getServices(), this, e, "err");
        }
    }
	
	public void removeEntryFromJaasConfig(String jaasFile_) throws Exception
    {
        JaasConfigDocument jaasConfig = new JaasConfigDocument(jaasFile_);
        jaasConfig.loadUserEntry("default");
        String userEntry = jaasConfig.getLoadedUserEntry("default");
        
        // For an entry default { A required; B sufficient; }; the body between the first { and the
        // last } trims to A required; B sufficient; and splits into A required and B sufficient
        // with a leading space.
        int beginIndex = userEntry.indexOf("{");
        int endIndex = userEntry.lastIndexOf("}");
        userEntry = userEntry.substring(beginIndex+1, endIndex).trim();
        
        String [] entries = userEntry.split(";");
        
        if (entries != null)
        {
            String newLine = System.getProperty("line.separator");
            String userEntries = "default {" + newLine;
            for (String line : entries)
            {
                boolean found = false;
                // With B sufficient plus a trailing space configured, the identifier is B, so
                // every line containing B anywhere is dropped.
                for (int i = 0; i < entryToDelete.length; i ++)
                {
                    String entryID = entryToDelete[i].substring(0, entryToDelete[i].indexOf(" ")); 
                    if (line.contains(entryID))
                    {
                        found = true;
                    }
                }
                if (!found)
                {
                    // Kept lines are trimmed, indented by one space and ended with a semicolon and
                    // the platform line separator.
                    userEntries += " " + line.trim() + ";" + newLine;
                }
            }
            userEntries += "};";
            
            // The rebuilt entry replaces the loaded one, and comments are emptied before the file
            // is saved.
            jaasConfig.setUserEntry("default", userEntries, true);
            jaasConfig.emptyComments();
            jaasConfig.save();
        }
    }
    
    public void replace(ProductAction oldVersion, ProductActionSupport s)
    {
        install(s);
    }

    public void build(ProductBuilderSupport support)
    {
        super.build(support);
        // Declares the file service as required by this action at install time.
        support.putRequiredService("fileService");
        Util.addRequiredClass(this, support, Util.class.getName());
    }


    
    public String getJaasFile()
    {
        return jaasFile;
    }

    
    public void setJaasFile(String jaasFile)
    {
        this.jaasFile = jaasFile;
    }

    
    public String[] getEntriesToAdd()
    {
        return entriesToAdd;
    }

    
    public void setEntriesToAdd(String[] entriesToAdd)
    {
        this.entriesToAdd = entriesToAdd;
    }

    public String[] getEntryToDelete()
    {
        return entryToDelete;
    }

    public void setEntryToDelete(String[] entryToDelete)
    {
        this.entryToDelete = entryToDelete;
    }

    public String[] getTrueConditionsForExecution()
    {
        return trueConditionsForExecution;
    }

    public void setTrueConditionsForExecution(String[] trueConditionsForExecution)
    {
        this.trueConditionsForExecution = trueConditionsForExecution;
    }

    /**
     * Manual entry point that removes one login module from a fixed local file path.
     */
    public static void main(String[] args) throws Exception
    {
        JaasConfigProductAction test = new JaasConfigProductAction();
        test.setEntryToDelete (new String [] {"com.soldetix.ice.security.authentication.ICELoginModuleGAMSReader sufficient "});
        test.removeEntryFromJaasConfig("c:/muse/proxy/jaas.config");
    }
}
