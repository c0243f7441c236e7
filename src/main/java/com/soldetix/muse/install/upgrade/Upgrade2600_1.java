/*
 * On Linux or Unix hosts, disables the proxy in the /etc/init.d/muse control script. upgradeStep
 * checks os.name and whether the script exists. It then calls uninstallService, which reads the
 * whole script into memory, rewrites every line that mentions START_PROXY= as exactly
 * START_PROXY=0, and writes the result back over the same file. Failures are logged and rethrown
 * at both levels.
 */
package com.soldetix.muse.install.upgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * The {@link Upgrade2600_1} class contains the code for an upgrade step:<br/>
 *
 * on Unix-like systems, disables the proxy in the old /etc/init.d/muse control file by setting START_PROXY=0<br/><br/>
 *
 */
public class Upgrade2600_1 extends UpgradeBase {
    private static final String NON_WINDOWS_IDENTIFIER = "START_PROXY";
    private static String NON_WINDOWS_SERVICES_FILE_NAME = "/etc/init.d/muse";
    /**
     * Lines are rejoined with "\n" on every platform, so any "\r\n" endings in the original become
     * "\n".
     */
    private static String LINE_SEPARATOR = "\n";

    /**
     * {@inheritDoc}
     */
    @Override
    public void upgradeStep() throws Exception {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            // "nux" matches "linux" and "nix" matches names such as "unix". A name like "mac os x"
            // contains neither, so the script is left alone there.
            if ((os.indexOf("nix") >= 0) || (os.indexOf("nux") >= 0)) {
                File serviceFile = new File(NON_WINDOWS_SERVICES_FILE_NAME);
                if (serviceFile.exists()) {
                    uninstallService(serviceFile);
                }
            }
        } catch (Exception e) {
            log(e.toString() + "|" + getStackTraceString(e));
            throw e;
        }
    }
    
    public static void main(String[] args) throws Exception {
    	try{
            UpgradeBase up = new Upgrade2600_1();
            up.execute();
        }catch (Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }
    
    private void uninstallService(File serviceFile) throws Exception {        
        // The identifier is matched anywhere in a line, and the whole line is then replaced. For
        // example, "  #START_PROXY=1 # note" becomes "START_PROXY=0", which drops the comment
        // mark, the indentation and the trailing text.
        String productIdentifier = NON_WINDOWS_IDENTIFIER + "=";
        String productServiceUninstall = productIdentifier + "0";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(serviceFile)));
            StringBuilder fileStrBuilder = new StringBuilder();
            String line;
            // A separator is written before each line except the first, so no trailing newline is
            // written even if the original had one. An empty file stays empty.
            boolean writeLineSeparator = false;
            while((line = reader.readLine()) != null){
               if (!writeLineSeparator) {
                   writeLineSeparator = true;
               } else {
                   fileStrBuilder.append(LINE_SEPARATOR);
               }
               
               if (line.indexOf(productIdentifier) != -1) {
                   fileStrBuilder.append(productServiceUninstall);
               } else {
                   fileStrBuilder.append(line.toCharArray());
               }
            }
            reader.close();
            
            // Reader and writer both use the platform default charset, so bytes outside it may not
            // survive the round trip.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(serviceFile)));
            writer.write(fileStrBuilder.toString());
            writer.flush();
            writer.close();
        } catch (Exception ex) {
	    // log and rethrow the exception
            log(ex.toString()+"|"+getStackTraceString(ex));
            throw ex;
	}
    }
}
