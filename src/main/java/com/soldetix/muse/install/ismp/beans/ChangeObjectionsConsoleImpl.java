/*
 * Console counterpart to the change-objection question. display prints each objection with its
 * feature name, problem and solution, then asks whether to resolve them. getResolution is true
 * only if the user chose to resolve and every objection was resolved.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.configurations.ChangeObjection;
import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.TTYDisplay;
import com.installshield.util.TTYTable;
import com.installshield.wizard.WizardPanel;

public class ChangeObjectionsConsoleImpl
{
    /**
     * Starts false, so answering 0 leaves it false.
     */
    private boolean resolution = false;
    ChangeObjection[] cos = null;
    WizardPanel panel = null;

    public boolean getResolution()
    {
        return resolution;
    }

    TTYDisplay tty = null;

    public ChangeObjectionsConsoleImpl(ChangeObjection[] cos, WizardPanel panel, TTYDisplay tty)
    {
        this.cos = cos;
        this.panel = panel;
        this.tty = tty;
    }

    public void display()
    {
        tty.printLine("Change Objections");
        tty.printLine();

        tty.printLine("The following problems appeared when trying to commit your changes:");
        tty.printLine();

        TTYTable objectionsTable = new TTYTable();
        objectionsTable.addRow(new String[]{"Feature", "Problem", "Solution"});
        for ( int i=0; i<cos.length; i++ )
        {
            ChangeObjection co = cos[i];
            // Objections without a solution show "No Solution" in the last column. The feature
            // name is looked up from the product stored in the objection.
            if ( co.getSolutionDescr() == null )
                objectionsTable.addRow(new String[]{ICESerialNumber.getFeature(co.getMuseProductToConfigure()).getName(), co.getProblemDescr(), "No Solution"});
            else
                objectionsTable.addRow(new String[]{ICESerialNumber.getFeature(co.getMuseProductToConfigure()).getName(), co.getProblemDescr(), co.getSolutionDescr()});
        }
        tty.printTable(objectionsTable);

        tty.printLine();
        // Accepts only 0 or 1, with 0 as the default.
        int answer = tty.promptInt("Press 1 to resolve change objection, or 0 to continue", 0, 0, 1);

         if ( answer == 1 )
        {
            int solved = 0;
            resolution = true;

            for ( int i=0; i<cos.length; i++ )
            {
                try
                {
                    // Objections without a solution are skipped and so never counted. A
                    // ConfigurationException from one resolve is printed and reported, and the
                    // loop goes on with the rest.
                    if ( cos[i].getSolutionDescr() != null && cos[i].resolve() )
                        solved++;
                }
                 catch ( ConfigurationException ex )
                 {
                     tty.printLine("Error: " + ex.getMessage());
                     tty.printLine();
                     Util.processException(panel.getWizard().getServices(), this, ex, "err");
                 }
            }

            // Resolution stays true only if every objection was solved; for example, 2 of 3
            // resolved sets it back to false.
            if ( solved == cos.length )
            {
                tty.printLine("All change objections were resolved");
            }
            else
            {
                resolution = false;
                tty.printLine("Not all change objections could be resolved.");
                tty.printLine("The required change could not be commited.");
                tty.printLine();
            }
        }

    }
}
