/*
 * Holds three parallel string arrays, the option lines with their titles and descriptions, and
 * turns them into options template entries; executing the bean does nothing.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

public class WriteOptionsWizardBean
    extends WizardBean {

    private String[] options = new String[0];

    public void execute(WizardBeanEvent evt) {
    }

    public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType) {
	// Builds one entry per option. A title or description whose array is shorter gets an empty
	// string; for example, three options and one title give the titles t0, "" and "".
	OptionsTemplateEntry[] optionsTemplateEntries = new OptionsTemplateEntry[options.length];
	String title, descr;
	for (int currentPosition = 0; currentPosition < options.length; currentPosition++) {

	    title = "";
	    descr = "";
	    if (currentPosition < optionTitles.length) {
		title = optionTitles[currentPosition];
	    }
	    if (currentPosition < optionDescriptions.length) {
		descr = optionDescriptions[currentPosition];
	    }

	    optionsTemplateEntries[currentPosition] = new OptionsTemplateEntry(title, descr, options[currentPosition]);
	}

	return optionsTemplateEntries;
    } //end getOptionsTemplateEntries

    /**
     * return value of options property
     */
    public String[] getOptions() {
	return this.options;
    }

    /**
     * set value of options property
     */
    public void setOptions(String[] arg) {
	this.options = arg;
    }

    /**
     * Both default to empty arrays, so entries get empty text until the arrays are set; no array
     * may be set to null, since getOptionsTemplateEntries reads the length of each one.
     */
    private String[] optionTitles = new String[0];
    private String[] optionDescriptions = new String[0];

    /**
     * return value of descriptions property
     */
    public String[] getOptionDescriptions() {
	return this.optionDescriptions;
    }

    /**
     * set value of descriptions property
     */
    public void setOptionDescriptions(String[] arg) {
	this.optionDescriptions = arg;
    }

    /**
     * return value of titles property
     */
    public String[] getOptionTitles() {
	return this.optionTitles;
    }

    /**
     * set value of titles property
     */
    public void setOptionTitles(String[] arg) {
	this.optionTitles = arg;
    }
}
