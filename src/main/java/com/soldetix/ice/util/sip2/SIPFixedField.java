package com.soldetix.ice.util.sip2;

// ==============================  Class used for fixed length fields =================================
public class SIPFixedField extends SIPField 
{
	/** Zero based index that specifies the current index in the fixed packet */
	private int index;
  
	/** Value of the field */
	private String field = null;

    /**
    * Creates a new instance of type SIPFixedField.
    * Fixed fields are always required, so the required param is fixed to true
    * 
    */
    public SIPFixedField(int index)
    {
        super(true);
        // The index is stored but never read by this class; the field's position in the packet is
        // governed by whoever builds the packet.
        this.index = index;
    }

	/**
	* Sets the current value
	*/
	public void setValue(String field)
	{
		this.set = true;
		// Null is accepted; getCompleteFieldAsString then returns null rather than an empty
		// string.
		this.field = field;
	}

	/**
	* Returns the current value
	*/
	public String getValue()
	{
		return field;
	}

	public String getCompleteFieldAsString()
	{
		// A fixed field adds no ID and no terminator, so the value must already have the exact
		// width its position in the packet expects.
		return field;
	}
	
	public boolean isFixedField()
	{
		return true;
	}
	
	public boolean hasTerminator()
	{
		return false;
	}

}
