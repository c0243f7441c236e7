/*
 * Registers a server to start at login on Windows 9x-style systems by writing a string value under
 * the registry's Run key, and uses the same value name to detect and remove it. The identifier
 * names that value and the command is its content. Both are passed through the wizard's
 * resolveString on every call, so they may hold placeholders. detectServerStatus sets the
 * inherited serverStatus flag. Install and uninstall failures go to Util.processException and are
 * also logged as error events.
 */
package com.soldetix.muse.install.ismp;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.platform.win32.Win32RegistryService;

public class MuseServiceWindows9x extends MuseService{   

    /**
     * Unresolved value name under the Run key; resolved again on every call.
     */
    public String windows9xIdentifier="";
    /**
     * Unresolved command line stored as the Run value's data.
     */
    public String windows9xCommand="";
    
    
    public MuseServiceWindows9x(WizardBean wizardBean,String name, String UID, int defaultStatus, String windows9xIdentifier, String windows9xCommand) {       
        super(wizardBean,name, UID, defaultStatus);
        this.windows9xIdentifier=windows9xIdentifier;
        this.windows9xCommand=windows9xCommand;
    }
    
    public void detectServerStatus(){        
        // Cleared first, so any exception during the lookup leaves the status false.
        serverStatus = false;
        try {
            Win32RegistryService mxWin32RegistryService = (Win32RegistryService) this.wizardBean.getServices().getService("win32RegistryService");
            String keyName="Software\\Microsoft\\Windows\\CurrentVersion\\Run";
            String productIdentifier=this.wizardBean.getServices().resolveString(this.windows9xIdentifier);     
            // Only the presence of the value name counts; its stored command is not compared.
            if (mxWin32RegistryService.valueExists(4, keyName, productIdentifier)) serverStatus = true;            
        } catch (Exception ex){
         Util.processException(this.wizardBean.getServices(),this.wizardBean,ex,"wrn");
        }
    }
    
    protected void installService(){
        String command = this.wizardBean.getServices().resolveString(this.windows9xCommand);
        String product=this.wizardBean.getServices().resolveString(this.windows9xIdentifier);
         try{
            Win32RegistryService mxWin32RegistryService = (Win32RegistryService) this.wizardBean.getServices().getService("win32RegistryService");
            String parentRunKeyName="Software\\Microsoft\\Windows\\CurrentVersion";
            String runKeyShortName="Run";
            String runKeyName=parentRunKeyName+"\\"+runKeyShortName;
            String ourKeyShortName=product;
            String ourKeyValue=command;
            // Creates the Run key under its parent only when it is missing, so the value write
            // below has a key to go into.
            if (!mxWin32RegistryService.keyExists(4, parentRunKeyName+"\\"+runKeyShortName)) mxWin32RegistryService.createKey(4, parentRunKeyName, runKeyShortName);
            mxWin32RegistryService.setStringValue(4,runKeyName,ourKeyShortName,false,ourKeyValue);
         } catch (Exception ex) {
            Util.processException(this.wizardBean.getServices(),this.wizardBean,ex,"err");
            Util.logEvent(this.wizardBean.getServices(),this.wizardBean,"err","The service \""+this.name+"\" was not successfully installed",ex);
        }
    }
    
    protected void uninstallService(){
        String product=this.wizardBean.getServices().resolveString(this.windows9xIdentifier);
        try {
            Win32RegistryService mxWin32RegistryService = (Win32RegistryService) this.wizardBean.getServices().getService("win32RegistryService");
            String runKeyName="Software\\Microsoft\\Windows\\CurrentVersion\\Run";
            String ourKeyShortName=product;
            // Removes only the value named by the identifier and leaves the Run key itself in
            // place.
            mxWin32RegistryService.deleteValue(4,runKeyName,ourKeyShortName,false);
     
        } catch (Exception ex){
            Util.processException(this.wizardBean.getServices(),this.wizardBean,ex,"err");
            Util.logEvent(this.wizardBean.getServices(),this.wizardBean,"err","The service \""+this.name+"\" was not successfully uninstalled", ex);
        }
    }    
        
}
