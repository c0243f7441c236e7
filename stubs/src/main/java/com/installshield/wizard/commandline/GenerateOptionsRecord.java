// Stand-in for the installer host's options-record writer (com.installshield.wizard.commandline.GenerateOptionsRecord),
// used by the installer's StartupInitializerBean: when the wizard finishes, writes the values then held
// by every bean of the wizard tree (the answers given), as options-file entries, to the file named by
// the first argument.
package com.installshield.wizard.commandline;

import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardEvent;
import com.installshield.wizard.WizardListener;
import com.installshield.wizard.WizardTree;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class GenerateOptionsRecord {

    /** Options-file value type of a record (current values); 1 is a template. */
    public static final int RECORD = 2;

    public void execute(Wizard wizard, String[] args) {
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException("no options file given");
        }
        wizard.addWizardListener(new WizardListener() {
            public void wizardInitializing(WizardEvent event) {
            }

            public void wizardStarted(WizardEvent event) {
            }

            public void currentBeanChanged(WizardEvent event) {
            }

            public void wizardFinished(WizardEvent event) {
                write(wizard, args[0]);
            }
        });
    }

    private void write(Wizard wizard, String file) {
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println("# Options record of " + wizard.getName());
            write(wizard.getWizardTree(), wizard.getWizardTree().getRoot(), out);
        } catch (IOException e) {
            wizard.getServices().logEvent(this, "err", "cannot write options record " + file + ": " + e);
        }
    }

    private void write(WizardTree tree, WizardBean bean, PrintWriter out) {
        if (!bean.isActive()) {
            return;
        }
        for (OptionsTemplateEntry entry : bean.getOptionsTemplateEntries(RECORD)) {
            if (entry == null) {
                continue;
            }
            out.println();
            out.println("#".repeat(78));
            out.println("#");
            out.println("# " + entry.getTitle());
            out.println("#");
            for (String line : String.valueOf(entry.getDocumentation()).split("\r?\n")) {
                out.println("# " + line);
            }
            out.println("#");
            out.println(entry.getValue());
        }
        for (WizardBean child : tree.getChildren(bean)) {
            write(tree, child, out);
        }
    }
}
