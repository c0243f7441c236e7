/*
 * Ships a configurable init file, plus every resource it references, with the installer; places
 * them under the install location and removes them on uninstall. build reads the init file with
 * parseFileList and stores each referenced file, and the init file itself, in the setup archive
 * keyed by its relative path. install and uninstall extract the archived init file under that same
 * key and parse it again, so their list always comes from the archived copy. muse_home is
 * reassigned in each phase: resolved from $A(MUSE_HOME) at build, then the install location.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FactoryInit extends ProductAction {
    private String muse_home = null;
    /**
     * Path of the init file relative to muse_home, set as a bean property. It serves both as its
     * file location and as its archive key, so it must be set before build.
     */
    private String initConfigFile = null;

    public FactoryInit() {
        super();
    }

    /*
     * Adds to the setup archive the init file and every resource it references
     * (lines of the form file:///${MUSE_HOME}/<relative path>").
     */
    public void build(ProductBuilderSupport support) {
        try {
            muse_home = resolveString ("$A(MUSE_HOME)");

            Util.addRequiredClass(this, support, Util.class.getName());
            Util.addRequiredClass(this, support, ConfigurationException.class.getName());

            //file:///${MUSE_HOME}/bin/custom_init.init
            File initFile = new File(muse_home, initConfigFile);

            //ex file:///${MUSE_HOME}/initfiles/TOS_defaults2.xml
            List<String> fileList = parseFileList(initFile);

            // Each resource is stored under its relative path, so install can extract it with the
            // same name.
            for(String resource : fileList){
               URL resourceURL = new File(muse_home, resource).toURI().toURL();
               support.putResource(resourceURL, resource);
            }

            //add the initFile too
            URL initURL = initFile.toURI().toURL();
            support.putResource(initURL, initConfigFile);

        } catch (Exception e) {
            Util.processException(getServices(), this, e, "err");
            support.logEvent(this, "err", "Cannot add a file from \"" + initConfigFile + "\" to the setup archive.");
        }
        // Called even when the try block failed, after the error has been logged.
        super.build(support);
    }

    public void install(ProductActionSupport support) throws com.installshield.product.ProductException {

        try {
            muse_home = resolveString ("$P(absoluteInstallLocation)");

            File initFileFromArchive = Util.extractFullPathStoredArchive(getServices(), initConfigFile);
            List<String> fileList = parseFileList(initFileFromArchive);

            //copy the resources to the final location
            for(String resource : fileList){
               File resourceAtBuild = Util.extractFullPathStoredArchive(getServices(), resource);
               
               File resourceAtInstall = new File(muse_home, resource);
               // Files already present are not overwritten, and the extracted copy is then left
               // unused.
               if( ! resourceAtInstall.exists() ){
                  resourceAtInstall.getParentFile().mkdirs();
                  // Rename moves the extracted file; if rename fails, for example across file
                  // systems, the content is copied instead.
                  boolean ok = resourceAtBuild.renameTo(resourceAtInstall);
                  if( ! ok ){
                     Util.copyFile(resourceAtBuild.getAbsolutePath(), resourceAtInstall.getAbsolutePath());
                  }
               }
            }

            File initFileAtInstall = new File(muse_home, initConfigFile);
            if( ! initFileAtInstall.exists() ){
               initFileAtInstall.getParentFile().mkdirs();
               boolean ok = initFileFromArchive.renameTo(initFileAtInstall);
               if( ! ok ){
                  Util.copyFile(initFileFromArchive.getAbsolutePath(), initFileAtInstall.getAbsolutePath());
               }
            }

        } catch (Exception e) {
            Util.processException(getServices(), this, e, "err");
        }

        super.install(support);
    }

    public void replace( ProductAction arg0,  ProductActionSupport arg1) throws ProductException {
       // Repeats install, which skips any file already present.
       install(arg1);
    }

    private List<String> parseFileList(File file) {
        List<String> fileList = new ArrayList<String>();
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null) {
                // Every line containing the marker is assumed to also hold the MUSE_HOME prefix
                // and a closing quote-parenthesis.
                if (line.indexOf("file:///") > -1) {

                    int filePos = line.indexOf("file:///${MUSE_HOME}/") + "file:///${MUSE_HOME}/".length();
                    String resource = line.substring(filePos, line.indexOf("\")", filePos));
                    fileList.add(resource);
                }
            }
            in.close();
        } catch (Exception e) {
            // A read or parse error, such as no quote-parenthesis after the prefix, is logged, and
            // the entries collected so far are returned.
            Util.processException(getServices(), this, e, "err");
        }
        return fileList;
    }

    public void uninstall(ProductActionSupport support) throws ProductException {
        // The superclass uninstall runs before the listed files are removed.
        super.uninstall(support);

        try {

            muse_home = resolveString ("$P(absoluteInstallLocation)");

            File initFileFromArchive = Util.extractFullPathStoredArchive(getServices(), initConfigFile);

            List<String> fileList = parseFileList(initFileFromArchive);

            //delete the installed resources
            for(String resource : fileList){
               File resourceAtInstall = new File(muse_home, resource);
               // Only the listed files and the init file are deleted; directories created by
               // install remain.
               if( resourceAtInstall.exists() ){
                  resourceAtInstall.delete();
               }
            }

            File initFileAtInstall = new File(muse_home, initConfigFile);
            if( initFileAtInstall.exists() ){
               initFileAtInstall.delete();
            }


       } catch (Exception e) {
           e.printStackTrace();
           Util.processException(getServices(), this, e, "err");
       }
    }

    public String getInitConfigFile() {
        return initConfigFile;
    }

    public void setInitConfigFile(String initConfigFile) {
        this.initConfigFile = initConfigFile;
    }
}
