// Stand-in for the installer host's wizard build support (com.installshield.wizard.WizardBuilderSupport),
// passed to the installer beans' build() methods.
package com.installshield.wizard;

import com.installshield.archive.ArchiveBuilderSupport;
import com.installshield.archive.ArchiveWriter;

public interface WizardBuilderSupport extends ArchiveBuilderSupport {

    Wizard getWizard();

    ArchiveWriter getWriter();

    /** Records that the setup needs the named wizard service at run time. */
    void putRequiredService(String serviceName);
}
