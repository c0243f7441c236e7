package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.system.SystemUtilService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * This class is part of the Muse ISMP wizard.
 * It is based on {@link com.installshield.wizard.WizardPanel}.
 * It adds an option to the 'Uninstall' wizard that enables
 * the user to remove all Muse Proxy related files.
 *
 */
public class ProxyDeleteDirPanel extends WizardPanel
{
  private String installLocation = "";
  private boolean deleteFlag = false;

  public String deleteAllMessage = "Delete all Muse Proxy related files";

  public boolean entered(WizardBeanEvent event)
  {
    return true;
  }

  public boolean queryExit(WizardBeanEvent event)
  {
    boolean result = true;

    SystemUtilService systemutilservice = null;

    try
    {
      String location = getInstallLocation();
 
        // Forward slashes are mixed with File.separator; the file APIs on Windows accept both.
        String guruProxyFilesLocation  = location + File.separator + "admin/www/mcaa/products" ;

        String guruProxyStylesheetsLocation = guruProxyFilesLocation + File.separator + "proxy" ;

        String guruProxyEntryProductsDbLocation = guruProxyFilesLocation + File.separator + "products.db" ;
	  	File guruProxyFiles = new File(guruProxyFilesLocation);
        
        systemutilservice = (SystemUtilService) getService(
            "systemUtilService");
        
        if(guruProxyFiles.exists())
        {
            File guruProxyStylesheets = new File(guruProxyStylesheetsLocation);

	        if(guruProxyStylesheets.exists() && guruProxyStylesheets.isDirectory())
	        {
	    		// The stylesheet directory is only queued for deletion; it is removed when the
	    		// wizard exits.
	    		systemutilservice.deleteDirectoryOnExit(guruProxyStylesheetsLocation, true);
	        }


            File guruProxyEntryProductsDb = new File(guruProxyEntryProductsDbLocation);
            
            //need to remove the line from products.db for Proxy as well (this file is to be used by both guru and proxy)
		    if(guruProxyEntryProductsDb.exists())
	        {
	            try
	            {
		            BufferedReader in = new BufferedReader(new FileReader(guruProxyEntryProductsDb));
			
		            String nextLine = "";
		            String nextLine2 = "";
					
		            // Every line except the proxy include line is kept. Each kept line ends with
		            // the platform line separator, including the last.
		            while ((nextLine = in.readLine()) != null)
		            {
		              if (nextLine.equals("<include \"products/proxy/proxy.db\">"))
		              {
		                  // do nothing as this is the line we want to remove
		                  // (thus we take all the lines from the file and concatenate them 
		                  // to the return value last line)
		              }
		              else
		              {
		                nextLine2 += nextLine + System.getProperty("line.separator");
		              }
		            }
		            in.close();			  
 	

	
					// The file is rewritten in full from the copy kept in memory. If the write
					// fails partway, the exception is swallowed and the file may be left
					// truncated.
					PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(guruProxyEntryProductsDb)));

		            out.write(nextLine2);
		            out.close();
		  		}
                catch(Exception e)
                {
                    //do nothing as we only want to remove the line from this file, no big deal if we don't                    
                }
	        	
	        }
		    

         }


        // The whole install location is removed only if the user ticked the delete option.
        if(deleteFlag)
        {
            File museLocation = new File(location);
          String[] museFileNames = museLocation.list();
	      if (museFileNames != null)
	      {
	        for (String fileName : museFileNames)
	        {
                // If a "use" entry exists, the deletion target becomes the "proxy" subfolder with
                // the platform separator, not the whole location.
                if(fileName.equals("use"))
                {
                    //then this is probably a Muse Proxy directory not a simple one
                    location = location + File.separator + "proxy" ;
                    break;
                }
	        }
	      }
    		systemutilservice.deleteDirectoryOnExit(location, true);
        }




    }
    catch(ServiceException e)
    {
      // A missing system util service ends the exit quietly; the wizard still moves on because the
      // result is true.
      return result;
    }

    return result;
  }

  public boolean customQueryExit()
  {
    return true;
  }

  public void execute(WizardBeanEvent event)
  {
  }


    private String getInstallLocation(){


      // The location is resolved once, on first use, from the absoluteInstallLocation product
      // property.
      if(installLocation == null || installLocation.equals("")){
        installLocation = resolveString("$P(absoluteInstallLocation)");
      }
      return installLocation;

    }

    public void build(WizardBuilderSupport support) {
        super.build(support);

        support.putRequiredService("fileService");
        support.putRequiredService("productService");


        Util.addRequiredClass(this, support, ProxyDeleteDirPanel.class.getName());
    }


    public boolean queryEnter(WizardBeanEvent arg0) {


        return super.queryEnter(arg0);
    }

    public String getDeleteAllMessage() {
        return deleteAllMessage;
    }

    public void setDeleteAllMessage(String deleteAllMessage) {
        this.deleteAllMessage = deleteAllMessage;
    }

    public boolean isDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }
}
