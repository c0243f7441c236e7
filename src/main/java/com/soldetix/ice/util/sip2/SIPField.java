package com.soldetix.ice.util.sip2;

// ==============================  Abstract base class for SIP fields =================================
public abstract class SIPField 
{
    /** Boolean flag. A value of true indicates that the current field is set in its associated packet */
    protected boolean set = false;

    /** Boolean flag. A value of true indicates that the current field is required */
    private boolean required = false;
    
    /** Creates a new instance of type SIPField.
    * Note that this might be instantiated by subclasses only 
    * 
    */
    SIPField(boolean required)
    {
        // The required flag is fixed at construction time. The package-private constructor means
        // only classes in this package can subclass SIPField.
        this.required = required;
    }

    /** Returns true if this is a required field */
    public boolean isRequired()
    {
        return required;
    }
    
    /** Returns true if the current field was set to value */
    public boolean isSet()
    {
        // Only setValue sets this flag to true, and nothing resets it; setting the value to null
        // still counts as set.
        return set;
    }

	/** Sets the current value */
	public abstract void setValue(String value);

	/** Returns the current value */
	public abstract String getValue();

	/** Returns the concatenation of the field <b><i>ID</b></i> and <b><i>value</b></i>.
	The terminator is added if the current field has a terminator (see hasTerminator() method)
	*/
	public abstract String getCompleteFieldAsString();
	
	/** Returns true if this is a fixed-length (fixed) field */
	public abstract boolean isFixedField();
	
	/** Returns true if this field has a terminator at the end of the field value */
	public abstract boolean hasTerminator();

}
