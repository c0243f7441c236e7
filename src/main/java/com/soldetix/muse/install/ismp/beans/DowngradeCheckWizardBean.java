package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanCondition;

/**
 *  class implements a condition which can be used in the install process; it is true when
 *	the resolved installed value is greater than the resolved current value
 *  (case-insensitive string comparison), both given as parameters

 */

public class DowngradeCheckWizardBean extends WizardBeanCondition {

    /** installed */
    private String installed;

    /** current */
    private String current;

    /**
     * construct
     *
     */
    public DowngradeCheckWizardBean() {
    	super();
    	installed = new java.lang.String();
    	current = new java.lang.String();
    }

    /**
     * evaluate the condition
     */
    protected boolean evaluateTrueCondition() {
        boolean result = false;
        String _installed = this.getInstalled();
        String _current = this.getCurrent();

        // Both values may contain placeholders and are resolved on every evaluation. The stored
        // properties stay unresolved.
        _installed = getWizardBean().getServices().resolveString(_installed);
        _current = getWizardBean().getServices().resolveString(_current);

        try
        {
        	// compareToIgnoreCase compares character by character, not by numeric parts.
        	int res = _installed.compareToIgnoreCase( _current );
        	if( res > 0 )
        		result = true;
        	else
        		result = false;
        }
        catch( Exception e )
        {
            // Any exception during the comparison makes the condition false.
            logEvent(this, "err", "resolve string comparison: " + e.getMessage() );
            result = false;
        }

        return result;
    }

    public String defaultName()
    {
        return "downgradeCheck";
    }

    /**
     * returns the info about the bean
     */
    public String describe()
    {
        String desc = new java.lang.String();

        // 1 is the "match" evaluation mode
        if (this.getEvaluate() == 1)
            desc = this.getInstalled() + " must match " + this.getCurrent();
        else
            desc = this.getInstalled() + " must not match " + this.getCurrent();
        return desc;
    }

    /**
     * returns the value for installed
     * This value will be resolved to a valid Text value before evaluation.
     * @return installed
     */
    public String getInstalled()
    {
        return this.installed;
    }

    /**
     * sets the value for installed
     * This value will be resolved to a valid Text value before evaluation.
     * @param installed
     */
    public void setInstalled(String installed)
    {
        this.installed = installed;
    }

    /**
     * returns the value for current
     * This value will be resolved to a valid Text value before evaluation.
     * @return current
     */
    public String getCurrent()
    {
        return this.current;
    }

    /**
     * sets the value for current
     * This value will be resolved to a valid Text value before evaluation.
     * @param current
     */
    public void setCurrent(String current)
    {
        this.current = current;
    }
}
