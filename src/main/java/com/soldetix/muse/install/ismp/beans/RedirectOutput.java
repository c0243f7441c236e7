/*
 * Wizard bean whose execution swaps standard error for a print stream that writes into an
 * in-memory byte buffer.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class RedirectOutput extends WizardBean {
	 
	public void execute(WizardBeanEvent evt) { 
		ByteArrayOutputStream out = new ByteArrayOutputStream();		
		// Replacement lasts for the whole JVM from this call onward.
		System.setErr(new PrintStream(out));
	}
}
