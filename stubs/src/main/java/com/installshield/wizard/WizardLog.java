// Stand-in for the installer host's wizard log (reached through Wizard.getWizardLog by the installer's
// StartupInitializerBean); logEvent messages of every bean are appended to its file.
package com.installshield.wizard;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WizardLog {

    private String logOutput = new File(System.getProperty("java.io.tmpdir"), "wizard.log").getPath();

    public String getLogOutput() {
        return logOutput;
    }

    public void setLogOutput(String logOutput) {
        this.logOutput = logOutput;
    }

    /** Appends one entry; when the file cannot be written the entry goes to standard error. */
    public synchronized void log(Object source, String type, Object message) {
        String sourceName = source == null ? "" : source instanceof String ? (String) source : source.getClass().getName();
        String text = "(" + new SimpleDateFormat("MMM d, yyyy h:mm:ss a").format(new Date()) + "), "
                + sourceName + ", " + type + ", " + message;
        try (PrintWriter out = new PrintWriter(new FileWriter(logOutput, true))) {
            out.println(text);
        } catch (IOException e) {
            System.err.println(text);
        }
    }
}
