/*
 * Describes one input parameter of a view and checks the values given for it. isValidValue first
 * applies a check chosen by the type field, then an optional regular expression that must match
 * the whole value. getIDError and getIDListError ask a DocumentIdValidator, according to idType,
 * whether IDs exist in the collection named by collectionID. toXMLNode writes the parameter out as
 * a PARAM element.
 */
package com.soldetix.muse.factory.infobase.views;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.util.Validation;
import com.soldetix.muse.factory.infobase.util.data.DocumentIdValidator;

import java.util.StringTokenizer;

import org.apache.regexp.RE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ViewParameter {

	/**
	 * Values for idType: NEW requires that the value is not yet a record ID, EXISTING requires
	 * that it is one, and UNDETERMINED turns both ID checks off.
	 */
	public static class ID_TYPES {
		public static final int UNDETERMINED = 0;
		public static final int NEW = 1;
		public static final int EXISTING = 2;
	}
	
    protected String id;
    protected String name;
    protected boolean optional;
    /**
     * Regular expression the whole value must match; when it is null or blank, any value passes
     * the format stage.
     */
    protected String format;
    protected String defaultValue;
    protected String value;
    protected String type = null;
    protected int idType = ID_TYPES.UNDETERMINED;
    protected String encoding;
    
    protected String collectionID= null;

    /**
     * Leaves defaultValue, encoding and collectionID null and idType UNDETERMINED, so no ID check
     * runs until these are set.
     */
    public ViewParameter(String id, String name) {
        this.id = id;
        this.name = name;
        this.optional = false;
        this.format = null;
        this.value = null;
        type = null;
    }

    public ViewParameter(String id, String name, boolean optional, String defaultValue, String format, String type, String encoding) {
        this.id = id;
        this.name = name;
        this.optional = optional;
        this.defaultValue = defaultValue;
        this.format = format;
        this.type = type;
        this.encoding = encoding;
    }
    
    public String getIDError(String parameterValue, DocumentIdValidator idValidator) {
        
    	// Null is returned unless all four conditions hold, so an optional parameter is never
    	// checked against the collection. Example: idType NEW with a value of 42 that already
    	// exists gives the "already exists" message.
    	if ((idType != ID_TYPES.UNDETERMINED) && (collectionID != null) && (idValidator != null) && (!isOptional())) {
        	if (idType == ID_TYPES.NEW) {
        		if (idValidator.idExists(collectionID, parameterValue))
        		    return ("A record already exists for parameter '" + this.name + "' with value '" + parameterValue + "'.");
        	} else if (idType == ID_TYPES.EXISTING) {
        		if (!idValidator.idExists(collectionID, parameterValue))
        			return ("The record indicated by parameter '" + this.name + "' with value '" + parameterValue + "' does not exist.");
        	}
        }

        return null;
    }

    public String getIDListError(String parameterValue, DocumentIdValidator idValidator) {
        
    	// Unlike getIDError, this method does not consult the optional flag.
    	if ((idType != ID_TYPES.UNDETERMINED) && (collectionID != null) && (idValidator != null)) {
    			// the value holds a list of IDs separated by ';' or ','
    			StringTokenizer strTok = new StringTokenizer(parameterValue != null ? parameterValue : "", ";,");
    			// One CRLF-terminated message is added for each failing ID. Example: "7;8,9" is
    			// checked as 7, 8 and 9. Null is returned when every ID passes, or when the value
    			// is null or empty.
    			StringBuffer buf = new StringBuffer();
    			if (idType == ID_TYPES.NEW) {
    				while (strTok.hasMoreTokens()) {
    					String str = strTok.nextToken();
		    			if (str != null && str.length()>0) {
		    				if (idValidator.idExists(collectionID, str))
		    					buf.append("A record already exists for parameter '" + this.name + "' with value '" + parameterValue + "'.\r\n");
		    			}
    				}
    	    	} else if (idType == ID_TYPES.EXISTING) {
    	    		while (strTok.hasMoreTokens()) {
    	    			String str = strTok.nextToken();
    	    			if (str != null && str.length()>0) {
    		    			if (!idValidator.idExists(collectionID, str))
    		    				buf.append("The record indicated by parameter '" + this.name + "' with value '" + parameterValue + "' does not exist.\r\n");
    	    			}
    	    		}
    	    	}
    			
    		if (buf.length()>0)    		
    			return buf.toString(); 
        	}

        return null;
    }
    
    public boolean isValidValue(String parameterValue) {
        boolean valid = false;
        // Type names are compared ignoring case, and an unknown type skips this stage. Any type
        // failure returns false at once, but passing it does not set valid, which comes only from
        // the format stage below.
        if (type != null && type.length() > 0) {
            if (type.equalsIgnoreCase("int")) {
                if ((null == parameterValue)&&(!optional))
                    return false;
                try {
                    // Only checks that the text parses as an int: "12" passes, while "12a" fails,
                    // and so does "99999999999", which is outside the int range.
                    Integer.parseInt(parameterValue);
                }
                catch (NumberFormatException e) {
                    return false;
                }
            } else if (type.equalsIgnoreCase("IP")) {
            	if ((null == parameterValue)&&(!optional))
            		return false;
            	if (!Validation.validateIP(parameterValue))
            		return false;
            } else if (type.equalsIgnoreCase("URL")) {
            	if ((null == parameterValue)&&(!optional))
            		return false;
            	if (!Validation.isURLValid(parameterValue))
            		return false;
            } else if (type.equalsIgnoreCase("Date")) {
            	if ((null == parameterValue)&&(!optional))
            		return false;
            	if (!Validation.isIBMSDateValid(parameterValue))
            		return false;
            } else if (type.equalsIgnoreCase("IPList")) {
            	if ((null == parameterValue)&&(!optional))
            		return false;
            	// For an optional IPList a null value has no addresses to check.
            	String[] ips = (parameterValue != null) ? parameterValue.split("[;,]") : new String[0];
            	for (int i=0;i<ips.length; i++) {
            		if (!Validation.validateIP(ips[i]))
            			return false;
            	}
            	
            } else if (type.equalsIgnoreCase("notEmptyString")) {
            	if ((null == parameterValue)&&(!optional))
            		return false;
                
                // Only the empty string fails here; a value made of spaces is accepted.
                if ((parameterValue != null) && (parameterValue.equals("")))
                    return false;                
            }
        }

        // Whenever a format is set, a null value fails, even for an optional parameter.
        if (format != null && format.trim().length() != 0) {
            if (parameterValue != null) {
                try {
                    // The pattern is compiled on every call; if it does not compile, the exception
                    // is caught below and the value counts as invalid.
                    RE regExp = new RE(format);

                    // match finds the pattern anywhere in the value, so with format [0-9]+ the
                    // value ab12 matches on 12; the comparison with getParen(0), the whole matched
                    // text, then rejects it.
                    valid = regExp.match(parameterValue);
                    
                    // the whole value must match the format, not only a part of it
                    if (valid) 
                        valid = parameterValue.equals(regExp.getParen(0));
                }
                catch (Exception e) {
                    valid = false;
                }
            }
            else
                valid = false;
        }
        else
            valid = true;

        return valid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    public Element toXMLNode(Document doc) {
        Element paramElement = doc.createElement("PARAM");
        
        // Only id, name, optional, defaultValue and value are written; format, type, encoding,
        // idType and collectionID are left out. DEFAULT_VALUE and VALUE appear only when they are
        // non-null.
        String optionalAttr = (isOptional()?"yes":"no");
        paramElement.setAttribute("optional", optionalAttr);
        

        paramElement.appendChild(ICEXmlUtil.createNode(doc, "ID", getId()));
        paramElement.appendChild(ICEXmlUtil.createNode(doc, "NAME", getName()));
        if (defaultValue != null)
        	paramElement.appendChild(ICEXmlUtil.createNode(doc, "DEFAULT_VALUE", getDefaultValue()));
        
        if (value != null)
            paramElement.appendChild(ICEXmlUtil.createNode(doc, "VALUE", getValue()));

        return paramElement;
    }

	public String getCollectionID() {
		return collectionID;
	}

	public void setCollectionID(String collectionID) {
		this.collectionID = collectionID;
	}

	public int getIdType() {
		return idType;
	}

	public void setIdType(int idType) {
		this.idType = idType;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

}
