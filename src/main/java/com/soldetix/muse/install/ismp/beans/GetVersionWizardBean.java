package com.soldetix.muse.install.ismp.beans;

import com.soldetix.ice.core.ICECore;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class GetVersionWizardBean extends WizardBean {
    
    /**
     * Filled in build from the ICECore on the installer build's classpath.
     */
    private String ICEVersion = "";
    
    private ClassLoader customClassLoader = null;

    private Class museProxy = null;

    private String proxyVersion = "";
                        
    private String installedProxyVersionFormatted = null;
    
    private String installedProxyVersion = null;
    
    private String formattedProxyVersion = null;
    
    private String installedIceVersion = null;
       
    boolean executedExecuteFunction = false;


    
    public void execute( WizardBeanEvent evt ) {


        if(executedExecuteFunction)   {
            return;
        }//if

        



        
        executedExecuteFunction = true;

    }//execute()
    
    
    
        /**
         * build resolves each entry in place, so this static array holds resolved paths after the
         * first build.
         */
        private static String[] requiredArchiveNames= {
                            "$A(MUSE_INSTALL_HOME)/beans/lib/museproxy.jar",
                            "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
                            "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
                            "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar",
                            "$A(MUSE_INSTALL_HOME)/beans/lib/jakarta-regexp-1.3.jar"
                             } ;    
        
        
    @Override
    public void build( WizardBuilderSupport support ) {

        super.build( support );

        ICEVersion =  ICECore.getVersion();

        // A fixed value that replaces anything set through setProxyVersion before build.
        proxyVersion = "4.5.0.3";

        for( int i = 0; i < requiredArchiveNames.length; i++ ) {
            requiredArchiveNames[i] = resolveString( requiredArchiveNames[i] );
            // Each jar is bundled as a file in the built installer.
            Util.addRequiredArchiveAsFile( this, support, requiredArchiveNames[i] );
        }//for    
    
    }//build()


           public String getICEVersion() {
        return ICEVersion;
    }//getICEVersion()

    public void setICEVersion( String ICEVersion) {
        this.ICEVersion = ICEVersion;
    }//setICEVersion()


  
    


    
    
    public String getProxyVersion() {
        return proxyVersion;
    }//getProxyVersion()

    public void setProxyVersion( String proxyVersion) {
        this.proxyVersion = proxyVersion;
    }//setProxyVersion()


    
    
    public String getInstalledProxyVersion() {

      if(installedProxyVersion != null) {
          return installedProxyVersion;
      }//if
      
       // The default is set before the try, so after a failure it is cached and the lookup is not
       // tried again.
       installedProxyVersion = "0.0.0.1";

       try {

           // The install location comes from the wizard bean named in the $W expression, so that
           // bean must have run first.
           String installLocation = resolveString( "$W(installLocationFromVPDRegistry.installLocation)" );
           
           File archiveFile = new File(installLocation + "/proxy/lib/museproxy.jar");
           URL url = new URL("file:" + archiveFile.getAbsolutePath());

	       File archiveFile1 = new File(installLocation + "/proxy/lib/iceutil.jar");
           URL url1 = new URL("file:" + archiveFile1.getAbsolutePath());

           // With no parent given, the system class loader is the parent, so a MuseProxy class on
           // the installer's own classpath would be loaded instead of the one in these jars.
           URLClassLoader customClassLoader = new URLClassLoader( new URL[]{url, url1} );

           Class museProxy = Class.forName( "com.soldetix.muse.proxy.core.MuseProxy" , true, customClassLoader );

           // static field: the argument to get() is ignored
           Field version = museProxy.getField("VERSION");           
           installedProxyVersion = (String) version.get("String");

       } catch(Exception e) {

       }//try

       return installedProxyVersion;
   }//getInstalledProxyVersion()  
   
   
    public String getFormattedProxyVersion () {
      if(formattedProxyVersion != null) {
          return formattedProxyVersion;
      }//if
        
       formattedProxyVersion = "0.0 Build 01";

       // This formats the build-time proxyVersion, not the installed one.
       formattedProxyVersion = Util.getFormattedMuseProxyVersion(proxyVersion);

      return formattedProxyVersion;
   }//getFormattedProxyVersion()
    
    
    
    public String getInstalledProxyVersionFormatted () {

      if(installedProxyVersionFormatted != null) {
          return installedProxyVersionFormatted;
      }//if

       installedProxyVersionFormatted = "0.0 Build 01";

       // Uses getInstalledProxyVersion, which reads and caches the installed version when needed.
       installedProxyVersionFormatted = Util.getFormattedMuseProxyVersion(getInstalledProxyVersion());
       

      return installedProxyVersionFormatted;
   }//getInstalledProxyVersionFormatted()    

    
    
    
    public String getInstalledIceVersion() {

    if(installedIceVersion != null) {
          return installedIceVersion;
      }//if

       // The default is set before the try, so after a failure it is cached and not retried.
       installedIceVersion = "0.0.0.1";

       try {

           String installLocation = resolveString( "$W(installLocationFromVPDRegistry.installLocation)" );

            File archiveFile1 = new File(installLocation + "/use/ice/lib/ice.jar");
	        File archiveFile2 = new File(installLocation + "/use/ice/lib/iceutil.jar");
            File archiveFile3 = new File(installLocation + "/use/ice/lib/commons-cli-1.0.jar");

            ClassLoader customClassLoader = new URLClassLoader( new URL[]{
                                archiveFile1.toURI().toURL(),
                                archiveFile2.toURI().toURL(),
				archiveFile3.toURI().toURL()
                }, null );                    
           Class museIceCore = Class.forName( "com.soldetix.ice.core.ICECore" , true, customClassLoader );
           // A null parameter list selects the no-argument getVersion; invoke ignores its target
           // for a static method, so passing the Class object works.
           Method getVersion = museIceCore.getMethod( "getVersion", null );
           // A null return would throw here and leave the default in place.
           installedIceVersion = getVersion.invoke(museIceCore, null).toString();                

       } catch(Exception e) {

       }//try

       return installedIceVersion;
   }//getInstalledIceVersion() 
   
}//GetVersionWizardBean
