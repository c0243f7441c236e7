/*
 * Wizard bean that holds a configured needed Java version and a list of extra class names. When
 * the installer is built it requests jvmService and those classes, and at run time it reports the
 * running Java version.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

/**
 * <p/>
 * Holds the Java version needed by the product and reports the installed Java version.
 *
 * @see        WizardBean
 */
public class TestJavaVersion
    extends WizardBean {

    private String neededJavaVersion = null;
    private String[] requiredClassNames = new String[0];

    boolean executedExecuteFunction = false;

    /**
     * The body runs at most once per instance, and its only effect is setting the flag.
     */
    public void execute(WizardBeanEvent evt) {
	if (executedExecuteFunction) {
	    return;
	}
	executedExecuteFunction = true;
    }

    public void build(WizardBuilderSupport builder) {
	super.build(builder);

	builder.putRequiredService("jvmService");

	for (int i = 0; i < requiredClassNames.length; i++) {
	    Util.addRequiredClass(this, builder, requiredClassNames[i]);
	}
    }

    public String getNeededJavaVersion() {
	// Placeholders in the configured value are resolved on each read.
	return resolveString(neededJavaVersion);
    }

    public void setNeededJavaVersion(String neededJavaVersion) {
	this.neededJavaVersion = neededJavaVersion;
    }

    public String[] getRequiredClassNames() {
	return requiredClassNames;
    }

    public String getInstalledJavaVersion() {
	String installedJavaVersion = null;

	try {
	    installedJavaVersion = System.getProperty("java.version");
	} catch (Exception ex) {
	    Util.processException(getServices(), this, ex, "wrn");
	}

	// Returns an empty string instead of null when the property is absent or reading it fails; a
	// failure is logged as a warning first.
	return (installedJavaVersion == null) ? "" : installedJavaVersion;
    }

    public void setRequiredClassNames(String[] requiredClassNames) {
	this.requiredClassNames = requiredClassNames;
    }
}
