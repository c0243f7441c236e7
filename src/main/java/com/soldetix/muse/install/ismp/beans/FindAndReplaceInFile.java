/*
 * Wizard bean that rewrites a text file in place, replacing the first occurrence of oldString with
 * newString on each line. execute resolves the configured path, deletes any existing ".bak" file
 * beside it, reads the whole file into one string and then overwrites the file with that string.
 * Each written line ends in "\n", whatever line endings the file had. A missing file is skipped,
 * and any exception is logged rather than rethrown, so the wizard carries on.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class FindAndReplaceInFile extends WizardBean {

    String muse_home = null;
    ////////////////////////////////////////////////////////
    //
    // Properties
    //
    ////////////////////////////////////////////////////////


    private String xmlFilePath = "";

    private String oldString = "";
    private String newString = "";

    ////////////////////////////////////////////////////////
    //
    // Implementations
    //
    ////////////////////////////////////////////////////////


    public void execute( WizardBeanEvent event ) {
        try {
            String xmlFileStr = resolveString( xmlFilePath );

            File xmlFile = new File( xmlFileStr );
            // This method only removes an old ".bak" file; it never writes a new one.
            File fileToBeBackuped = new File( xmlFileStr + ".bak" );

            if(fileToBeBackuped.exists()
                    ) {
                fileToBeBackuped.delete();
            }//if
            if(xmlFile.exists()) {

                BufferedReader in;
                String s;
                String s2;
                try {
                    in = new BufferedReader ( new FileReader ( xmlFileStr ) );

                    s = "";
                    s2 = "";
                } catch(Exception e) {
                    throw new Exception("nu gasesc un fisier");
                }

                // If reading fails partway, the exception skips the write below, so the file is
                // left unchanged.
                while ( ( s = in.readLine() ) != null ) {
                        // Only the first match on a line is replaced: with oldString "a" and
                        // newString "b", the line "aa" becomes "ba". If oldString is empty,
                        // indexOf returns 0, so newString is put at the start of every line.
                        int index = s.indexOf( oldString );
                        if ( index > -1 ) {
                            // Skipping index + oldString.length() drops the matched text and keeps
                            // the rest of the line.
                            s2 += ( s.substring( 0, index ) + newString + s.substring( index + oldString.length() ) + "\n" );
                        } else {
                            s2 += ( s + "\n" );
                        }//if
                    }//while

                in.close();
                
                // FileWriter truncates the file, which is why the input is read fully and closed
                // before this point.
                PrintWriter out = new PrintWriter ( new BufferedWriter ( new FileWriter ( xmlFileStr ) ) );
                out.write( s2 );
                out.close();

            }//if

        } catch ( Exception e ) {
            // The failure is only logged; the file may be left as it was and the installer is not
            // told.
            Util.logWizardEvent( this, "Can't execute upgrade Ant target :" + e.toString() );
        }//try
    }//execute()



    ////////////////////////////////////////////////////////
    //
    // Bean Properties Setting/Getting
    //
    ////////////////////////////////////////////////////////

    public void setXmlFilePath( String xmlFilePath ) {
        this.xmlFilePath = xmlFilePath;
    }//setXmlFilePath()

    public String getXmlFilePath() {
        return xmlFilePath;
    }//getXmlFilePath()


    public void setOldString( String oldString ) {
        this.oldString = oldString;
    }//setOldString()

    public String getOldString() {
        return this.oldString;
    }//getOldString()




    public void setNewString( String newString ) {
        this.newString = newString;
    }//setNewString()

    public String getNewString() {
        return this.newString;
    }//getNewString()


}//FindAndReplaceInFile
