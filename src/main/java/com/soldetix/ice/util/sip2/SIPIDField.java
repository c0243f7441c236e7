package com.soldetix.ice.util.sip2;

// ==============================  Class used for fields identified by a two-character ID =================================
public class SIPIDField extends SIPField 
{
	/** Field identifier */
	private String id;
	
	/** Boolean flag. A value of true indicates that the current field is of type fixed, false otherwise */
	private boolean fixed = false;
	
	/** Specifies the terminator of the current field */
	private char fieldTerminator;

	/** Current field value */
	private String field = null;
	
    /**
    * Creates a new instance of type SIPIDField of type variable length,
    * ended by the given field terminator.
    * 
    */
    public SIPIDField(String id, boolean required, char fieldTerminator)
    {
        super(required);

	    // Field IDs must be exactly two characters, such as "AA". Any other length, or null, fails
	    // at construction time rather than when the message is serialized.
	    if ((id == null) || (id.length() != 2))
		    throw new RuntimeException("Invalid field ID.");
	    else
		    this.id = id;
		    
		// The terminator is copied as a char, so later changes to the configuration do not affect
		// fields that already exist.
		this.fieldTerminator = fieldTerminator;
		this.fixed = false;
    }

    
    /**
    * Creates a new instance of type SIPIDField of type fixed length,
    * written without a terminator.
    * 
    */
    public SIPIDField(String id, boolean required)
    {
        super(required);

	    if ((id == null) || (id.length() != 2))
		    throw new RuntimeException("Invalid field ID.");
	    else
		    this.id = id;

	    // This fixed-ID form never writes a terminator, so its value must carry its own length.
	    this.fixed = true;
    }

	/**
	* Sets the current value
	*/
	public void setValue(String field)
	{
		// Null is allowed. For an optional field it is then left out entirely, and for a required
		// field only the ID and terminator are written.
		this.set = true;
		this.field = field;
	}

	/**
	* Returns the current value
	*/
	public String getValue()
	{
		return field;
	}

	/** Returns the concatenation of the field <b><i>ID</b></i> and <b><i>value</b></i>.
	The terminator is added if the current field has a terminator (see hasTerminator() method)
	*/
	public String getCompleteFieldAsString()
	{
		// The terminator is wrapped in a one-element array so it can be turned into a String. For
		// example, ID "AO", value "X" and terminator '|' give "AO" + "X" + "|" = "AOX|".
		char temp[] = new char[1];
		temp[0] = this.fieldTerminator;
		
		// If the field is not required and no value was set, then returns a empty string, e.g no id will be added in front of the value
		if ((!isRequired()) && (field == null))
		   return "";
		else    
		   return id + ((field == null) ? "" : field)  + (fixed ? "" : new String(temp)); 
	}
	
	public boolean isFixedField()
	{
		return fixed;
	}
	
	public boolean hasTerminator()
	{
		// This returns true even for fixed-ID fields, although getCompleteFieldAsString writes no
		// terminator for those.
		return true;
	}

}
