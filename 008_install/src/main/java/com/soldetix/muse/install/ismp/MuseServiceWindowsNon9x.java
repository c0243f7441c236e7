/*
 * Manages a Windows service for a server on NT-family systems by running external install, stop
 * and uninstall commands. Detection treats the service as present when a key named by the resolved
 * identifier exists under SYSTEM\CurrentControlSet\Services. installService runs only when
 * serverStatus is false, and uninstallService only when it is true, so the flag should be current,
 * for example from detectServerStatus, before either is called. Both run their command through cmd
 * with an environment built from the install location. Success is judged by phrases in the
 * command's text output, and failures are reported through Util.processException and
 * Util.logEvent.
 */
package com.soldetix.muse.install.ismp;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.platform.win32.Win32RegistryService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class MuseServiceWindowsNon9x extends MuseService{
   
    public String windowsNon9xIdentifier="";
    public String windowsNon9xInstallCommand="";
    public String windowsNon9xUninstallCommand="";
    
    public MuseServiceWindowsNon9x(WizardBean wizardBean, String name, String UID, int defaultStatus, String windowsNon9xIdentifier, String windowsNon9xInstallCommand,String windowsNon9xUninstallCommand) {       
        super(wizardBean,name, UID, defaultStatus);
        this.windowsNon9xIdentifier=windowsNon9xIdentifier;
        this.windowsNon9xInstallCommand=windowsNon9xInstallCommand;
        this.windowsNon9xUninstallCommand=windowsNon9xUninstallCommand;
    }
    
    public void detectServerStatus(){        
        serverStatus = false;
        try {
            Win32RegistryService mxWin32RegistryService = (Win32RegistryService) this.wizardBean.getServices().getService("win32RegistryService");
            String keyName="SYSTEM\\CurrentControlSet\\Services";
            String productIdentifier=this.wizardBean.getServices().resolveString(this.windowsNon9xIdentifier);     
            // The service key's existence is the whole test; nothing inside the key is read.
            if (mxWin32RegistryService.keyExists(4, keyName+"\\"+productIdentifier)) serverStatus = true;            
        } catch (Exception ex){
         Util.processException(this.wizardBean.getServices(),this.wizardBean,ex,"wrn");
        }
    }
              
    protected void installService(){
        String installCommand = this.wizardBean.getServices().resolveString(this.windowsNon9xInstallCommand);
        // Base of every path handed to the child process; the install location is resolved and
        // then passed through Util.convertPath.
        String MUSE_HOME = Util.convertPath(this.wizardBean.getServices().resolveString("$P(absoluteInstallLocation)"));
        String USE_HOME = MUSE_HOME + "\\use";
        String ICE_HOME = MUSE_HOME + "\\use\\ice";
        String MODULES_HOME = MUSE_HOME + "\\use\\modules";
        String CATALINA_HOME = MUSE_HOME + "\\tomcat";
        String MUSE_DRIVE=MUSE_HOME.substring(0,1);
        try{           
                // Passing envp to Runtime.exec gives the child only these six variables instead of
                // the installer's own environment.
                String[] envp = {"MUSE_HOME="+ MUSE_HOME + "", "USE_HOME="+ USE_HOME + "", "ICE_HOME="+ ICE_HOME + "", "MODULES_HOME="+ MODULES_HOME + "", "MUSE_DRIVE="+ MUSE_DRIVE + "", "CATALINA_HOME="+ CATALINA_HOME + ""};
                Process process=null;
                // Skips installation when the service was already detected.
                if (!serverStatus){
                   process = Runtime.getRuntime().exec("cmd /c "+installCommand+"",envp);          
                   BufferedReader reader = null;
                   String line =null;
                   StringBuffer buffer = new StringBuffer();
                   // Only standard output is read, and lines are joined without separators before
                   // the phrase search.
                   reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                   while ((line=reader.readLine()) != null) buffer.append(line);
                   reader.close();
                   String bufferString = buffer.toString();
                   // Either success phrase is enough; otherwise the full output becomes the
                   // exception message that is reported below.
                   if ( (bufferString.indexOf("successfully installed") == -1) && (bufferString.indexOf("has been installed.") == -1) ) throw new Exception(bufferString);
                }
         } catch (Exception ex) {
                Util.processException(this.wizardBean.getServices(),this.wizardBean,ex,"err");
                Util.logEvent(this.wizardBean.getServices(),this.wizardBean,"err","The service \""+this.name+"\" was not successfully installed",ex);
         }
    }
    
    protected void uninstallService(){
        String uninstallCommand = this.wizardBean.getServices().resolveString(this.windowsNon9xUninstallCommand);
        String product=this.wizardBean.getServices().resolveString(this.windowsNon9xIdentifier);
        String MUSE_HOME = Util.convertPath(this.wizardBean.getServices().resolveString("$P(absoluteInstallLocation)"));
        String USE_HOME = MUSE_HOME + "\\use";
        String ICE_HOME = MUSE_HOME + "\\use\\ice";
        String MODULES_HOME = MUSE_HOME + "\\use\\modules";
        String CATALINA_HOME = MUSE_HOME + "\\tomcat";
        String MUSE_DRIVE=MUSE_HOME.substring(0,1);
        
        try {
                String[] envp = {"MUSE_HOME="+ MUSE_HOME + "", "USE_HOME="+ USE_HOME + "", "ICE_HOME="+ ICE_HOME + "", "MODULES_HOME="+ MODULES_HOME + "", "MUSE_DRIVE="+ MUSE_DRIVE + "", "CATALINA_HOME="+ CATALINA_HOME + ""};    
                Process process=null;
                // Does nothing unless the service was detected, so an undetected service is
                // neither stopped nor uninstalled.
                if (serverStatus){                    
                    BufferedReader reader=null;
                    BufferedReader readerErr=null;
                    String line=null;
                    // Treated as running until a stop attempt's output proves otherwise; it
                    // decides the exception after the retry loop.
                    boolean serviceStarted=true;
                    long startCommandTime=System.currentTimeMillis();
                    StringBuffer buffer=new StringBuffer();
                    // retry stopping the service for up to one minute
                    while (true) {        
                        // The product name is quoted so names with spaces reach net stop as one
                        // argument.
                        process = Runtime.getRuntime().exec("net stop \"" + product + "\"",envp);
                        reader=new BufferedReader(new InputStreamReader(process.getInputStream()));
                        readerErr=new BufferedReader(new InputStreamReader(process.getErrorStream()));                
                        // Cleared on each attempt so only the latest net stop output is matched.
                        buffer.delete(0,buffer.length());
                        boolean str1Active=true;
                        boolean str2Active=true;
                        // Polls both stdout and stderr with ready() so neither pipe fills and
                        // stalls the process, reading one line per pass and preferring stdout.
                        while (str1Active || str2Active){
                            boolean str1Ready=!str1Active || reader.ready();
                            boolean str2Ready=!str2Active || readerErr.ready();
                            if ((str1Ready && str1Active) || (str2Ready && str2Active)){
                                if (str1Ready && str1Active) {
                                  line = reader.readLine();
                                  // A null line marks the end of that stream, which is then closed
                                  // and dropped from polling.
                                  if (line == null) {
                                    str1Active=false;
                                    reader.close();
                                  }
                                } else {
                                  line = readerErr.readLine();
                                  if (line == null) {
                                    str2Active=false;
                                    readerErr.close();
                                  }
                                }
                                buffer.append(line);
                            } else {
                                // With no data ready, exitValue throws IllegalThreadStateException
                                // while the process still runs, so the loop sleeps 10 ms and polls
                                // again; once the process has exited it leaves the loop even if a
                                // stream is still open.
                                try {
                                   process.exitValue();
                                   break;
                                } catch (IllegalThreadStateException itse){
                                   Thread.sleep(10);
                                }                       
                            }
                        }
                        reader.close();
                        // Stopped, not started and nonexistent all count as stopped, so uninstall
                        // may proceed.
                        if ((buffer.indexOf("service was stopped successfully") != -1) || (buffer.indexOf("service is not started") != -1) || (buffer.indexOf("service does not exist") != -1)){
                            serviceStarted=false;
                            break;
                        } else Thread.sleep(200);
                        // Attempts are spaced 200 ms apart and stop after 60000 ms, so roughly one
                        // minute of retries.
                        if ( !serviceStarted || (System.currentTimeMillis() - startCommandTime) >= 60000) break;
                    }
                    // Reached only when no attempt's output held a stopped phrase before the time
                    // limit.
                    if (serviceStarted) throw new Exception("The service \""+this.name+"\" could not be stopped.");
                    process = Runtime.getRuntime().exec("cmd /c "+uninstallCommand+"",envp);
                    buffer=new StringBuffer();
                    reader=new BufferedReader(new InputStreamReader(process.getInputStream()));
                    while ((line=reader.readLine()) != null) buffer.append(line);
                    reader.close();
                    // The fragment "uccessfully" matches both "Successfully" and "successfully"; a
                    // missing service also counts as uninstalled.
                    if ( (buffer.indexOf("uccessfully uninstalled") != -1) || (buffer.indexOf("service does not exist") != -1) || (buffer.indexOf("has been removed") != -1)) return; 
                    else throw new Exception(buffer.toString());
                }             
          } catch (Exception ex){
              Util.processException(this.wizardBean.getServices(),this.wizardBean,ex,"err");
              Util.logEvent(this.wizardBean.getServices(),this.wizardBean,"err","The service \""+this.name+"\" was not successfully uninstalled", ex);
          }
    }
                
}
