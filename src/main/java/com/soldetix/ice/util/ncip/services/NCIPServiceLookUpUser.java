/*
 * Builds an NCIP LookupUser request from the session's global properties and this service's own
 * instance properties. createMessage first stops if the session is not runnable. It then adds at
 * most one kind of user identification, chosen in a fixed order of precedence. Next come one
 * UserElementType element per requested type and optional empty flag elements, and the list is
 * wrapped with an initiation header into an NCIPMessage. Scheme names and most identification
 * values come from global properties. The visible user id, element types and flags come from
 * getProperty. A static array lists the property key names.
 */
package com.soldetix.ice.util.ncip.services;

import com.soldetix.ice.util.ncip.NCIPException;
import com.soldetix.ice.util.ncip.NCIPI18N;
import com.soldetix.ice.util.ncip.NCIPSession;
import com.soldetix.ice.util.ncip.data.NCIPData;
import com.soldetix.ice.util.ncip.data.NCIPDataComplex;
import com.soldetix.ice.util.ncip.data.NCIPDataSimple;
import com.soldetix.ice.util.ncip.data.NCIPDataWrapper;
import com.soldetix.ice.util.ncip.data.NCIPHeader;
import com.soldetix.ice.util.ncip.data.NCIPMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance fields of its own, and each createMessage call builds a fresh element list, so
 * properties changed between calls shape the next message.
 */
public class NCIPServiceLookUpUser extends NCIPService {
    
    /**
     * Holds the same 13 key strings, in the same order, as the public constants below;
     * getPropertiesNamesList hands this array out, so a key added to the constants must also be
     * added here for callers that read the list.
     */
    private static String[] propertiesNamesList = {
		"uniqueItemIdIdentifierValue",
		"uniqueRequestID",
		"uniqueItemIDAgencyIDValue",
		"uniqueRequestAgencyID",
		"visibleItemIdentifier",
		"visibleItemIdentifierType",
		"userElementType",
		"loanedItemsDesired",
		"requestedItemsDesired",
		"userFiscalAccountDesired",
		"visibleUserIdentifier",
		"visibleUserIDAgencyIDValue",
		"visibleUserIdentifierType"
    };

    
    // properties
    public static final String UNIQUE_ITEM_ID_IDENTIFIER_VALUE = "uniqueItemIdIdentifierValue";
    public static final String UNIQUE_REQUEST_IDENTIFIER_VALUE = "uniqueRequestID";
    public static final String UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "uniqueItemIDAgencyIDValue";
    public static final String UNIQUE_REQUEST_AGENCY_ID = "uniqueRequestAgencyID";
    public static final String VISIBLE_ITEM_IDENTIFIER_VALUE = "visibleItemIdentifier";
    public static final String VISIBLE_ITEM_IDENTIFIER_TYPE = "visibleItemIdentifierType";
    public static final String USER_ELEMENT_TYPE = "userElementType";
    public static final String LOANED_ITEMS_DESIRED = "loanedItemsDesired";
    public static final String REQUESTED_ITEMS_DESIRED = "requestedItemsDesired";
    public static final String USER_FISCAL_ACCOUNT_DESIRED = "userFiscalAccountDesired";
    /**
     * These three are read together: only VISIBLE_USER_IDENTIFIER decides whether the
     * VisibleUserId branch is taken, and the agency and type values are then passed as they are,
     * null included.
     */
    public static final String VISIBLE_USER_IDENTIFIER = "visibleUserIdentifier";
    public static final String VISIBLE_USER_ID_AGENCY_ID_VALUE = "visibleUserIDAgencyIDValue";
    public static final String VISIBLE_USER_IDENTIFIER_TYPE_VALUE = "visibleUserIdentifierType";

    
	/**
	 * Keeps the session in the inherited ncipSession field, which createMessage reads for the
	 * runnable flag, the localised messages and every global property.
	 */
	public NCIPServiceLookUpUser(NCIPSession ncipSession)
	{
    	super(ncipSession);
	}
	
   /**
    * Returns a new message on each call or throws NCIPException; elements go into messageData in
    * the order they are added, so any identification element comes before the UserElementType
    * elements, which come before the three flag elements.
    */
   public NCIPMessage createMessage()
   {
		NCIPMessage message = null;	   
				
		// The header is built before the runnable check, so createInitiationHeader still runs when
		// the call then fails.
		NCIPHeader messageHeader = createInitiationHeader();
		
	    List<NCIPData> messageData = new ArrayList<NCIPData>();
	    
	    NCIPDataWrapper visibleUserIdData = null;
	    NCIPDataWrapper uniqueUserIDData = null;
	    NCIPDataComplex uniqueAgencyIdData = null;
	    NCIPDataSimple userIdentifierValueData = null;

	    NCIPDataWrapper barcodeIDData = null;
	    NCIPDataWrapper pinData = null;	    	    
	    NCIPDataComplex authenticationFormatTypeData = null;
	    NCIPDataComplex authenticationInpuTypeData = null;
	    NCIPDataComplex visibleUniqueAgencyIdData = null;
	    NCIPDataComplex visibleUserIdentifierTypeData= null;
	    NCIPDataSimple visibleUserIdentifierData = null;
	    	    
	    NCIPDataComplex userElementTypeData = null;
	    
	    NCIPDataSimple loanedItemsDesiredData = null;
	    NCIPDataSimple requestedItemsDesiredData = null;
	    NCIPDataSimple userFiscalAccountDesiredData = null;
	    
	    
	    // Localised message source for every NCIPException thrown below; the extra getMessage
	    // arguments name the offending fields and the service.
	    NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();
	    
	    // A stopped session aborts before any data element is built.
	    if (!ncipSession.getRunnable())
    		throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));
    	
	    
        // visible user id
	    if (getProperty(VISIBLE_USER_IDENTIFIER) != null)
	    {
	        // Highest precedence: a non-null visible user identifier wins even if the session also
	        // holds a unique user id or authentication input, and those are then ignored.
	        visibleUserIdData = new NCIPDataWrapper("VisibleUserId");
	        
	            visibleUniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId", 
	                                                            (String) ncipSession.getGlobalProperty("schemeVisibleUniqueAgencyID"), 
	                                                            (String) getProperty(VISIBLE_USER_ID_AGENCY_ID_VALUE));
	            visibleUserIdentifierTypeData = new NCIPDataComplex("VisibleUserIdentifierType", 
                        											(String) ncipSession.getGlobalProperty("schemeVisibleUserIdentifierType"),	
                        											(String) getProperty(VISIBLE_USER_IDENTIFIER_TYPE_VALUE));
	            visibleUserIdentifierData = new NCIPDataSimple("VisibleUserIdentifier", 
	        	                                                     (String) getProperty(VISIBLE_USER_IDENTIFIER));
	            
	            visibleUserIdData.addDataElement(visibleUniqueAgencyIdData);
	            visibleUserIdData.addDataElement(visibleUserIdentifierTypeData);
	            visibleUserIdData.addDataElement(visibleUserIdentifierData);
	            
	        messageData.add(visibleUserIdData);
	    }
	    else
	    {
	    // unique user id
	    if ((ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue") != null) &&
	        (((String) ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")).length() > 0))
	        {
	        // Second choice, taken only when uniqueUserIdIdentifierValue is a non-empty String; an
	        // empty string, like null, falls through to the barcode check.
	        uniqueUserIDData = new NCIPDataWrapper("UniqueUserId");
	        
	        // Here the scheme and the agency value both come from global properties, unlike the
	        // visible branch, where the agency value is an instance property.
	        uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId", 
                						(String)ncipSession.getGlobalProperty("schemeUniqueUserIDIdentifier"),	
                						(String) ncipSession.getGlobalProperty("uniqueUserIDAgencyIDValue"));
	        
	        userIdentifierValueData = new NCIPDataSimple("UserIdentifierValue", 
	        		(String) ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue"));
	        
	        uniqueUserIDData.addDataElement(uniqueAgencyIdData);
	        uniqueUserIDData.addDataElement(userIdentifierValueData);
	        
	        messageData.add(uniqueUserIDData);
	    }
	    else
	    if ((ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData") != null) &&
		        (((String) ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")).length() > 0))
		{
	    	// Third choice: a non-empty barcode yields a single AuthenticationInput with format
	    	// Text and input type Barcode ID; the PIN branch below has the same shape, with the
	    	// PIN type and its own source property.
	    	barcodeIDData = new NCIPDataWrapper("AuthenticationInput");
	    	
            authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
                            								   (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
                            								   "Text"); 
            authenticationInpuTypeData	= new NCIPDataComplex("AuthenticationInputType",
					 									      (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
					 									      "Barcode ID");

            userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", 
                    					(String) ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData"));

	    	barcodeIDData.addDataElement(authenticationFormatTypeData);
	    	barcodeIDData.addDataElement(authenticationInpuTypeData);
	    	barcodeIDData.addDataElement(userIdentifierValueData);
	    	
	    	messageData.add(barcodeIDData);
		}
	    else
		if ((ncipSession.getGlobalProperty("pinAuthenticationInputData") != null) &&
		        (((String) ncipSession.getGlobalProperty("pinAuthenticationInputData")).length() > 0))
		{
	    	// Reached only when there is no visible id, no unique id and no barcode, so a PIN is
	    	// never sent alongside a barcode.
	    	pinData = new NCIPDataWrapper("AuthenticationInput");
	    	
	    	authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
					   (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
					    "Text");
	    	authenticationInpuTypeData	= new NCIPDataComplex("AuthenticationInputType",
							 									(String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
							 									"PIN");

	    	userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", 
                    					(String) ncipSession.getGlobalProperty("pinAuthenticationInputData"));

	    	pinData.addDataElement(authenticationFormatTypeData);
	    	pinData.addDataElement(authenticationInpuTypeData);
	    	pinData.addDataElement(userIdentifierValueData);
	    	
	    	messageData.add(pinData);
		}
		else
		if ((ncipSession.getGlobalProperty("authenticationInputData")) != null)
		{				
			// Last choice, generic authentication input: the data may be a String or a String[],
			// and so may the type; each combination is handled separately below, and a null type
			// with String or String[] data throws.
			if (ncipSession.getGlobalProperty("authenticationInputData") instanceof String[])
			{
				if ((ncipSession.getGlobalProperty("authenticationInputType")) != null)
				{
					if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String[])
					{
						// Paired arrays must have equal length; for example data {"1234","5678"}
						// with type {"Barcode ID"} throws, while type {"Barcode ID","PIN"} gives
						// two AuthenticationInput elements, the first pairing 1234 with Barcode
						// ID.
						if (((String[]) ncipSession.getGlobalProperty("authenticationInputData")).length !=
							((String[]) ncipSession.getGlobalProperty("authenticationInputType")).length)
						{
							throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", 
											"AuthenticationInputData and AuthenticationInputType", "LookupUser"));
						}
						else
						{
							// Index i of the type array is paired with index i of the data array,
							// so whoever sets the two properties must keep them in the same order;
							// two empty arrays add nothing.
							for (int i = 0; i < ((String[]) ncipSession.getGlobalProperty("authenticationInputData")).length; i++)
							{
								NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
								
					            authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
			                            								   (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
			                            								   "Text"); 
					            authenticationInpuTypeData	= new NCIPDataComplex("AuthenticationInputType",
								 									      (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
								 									      ((String[]) ncipSession.getGlobalProperty("authenticationInputType"))[i]);
			
					            userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", 
			                    					((String[]) ncipSession.getGlobalProperty("authenticationInputData"))[i]);
			
								authData.addDataElement(authenticationFormatTypeData);
								authData.addDataElement(authenticationInpuTypeData);
								authData.addDataElement(userIdentifierValueData);
								
								messageData.add(authData);
							}
						}
					}
					else if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String)
					{
						// A single String type is applied to every data value: data
						// {"1234","5678"} with type "PIN" yields two AuthenticationInput elements,
						// both typed PIN, and an empty data array adds nothing without throwing.
						for (int i = 0; i < ((String[]) ncipSession.getGlobalProperty("authenticationInputData")).length; i++)
						{
							NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
							
				            authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
		                            								   (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
		                            								   "Text"); 
				            authenticationInpuTypeData	= new NCIPDataComplex("AuthenticationInputType",
							 									      (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
							 									      (String) ncipSession.getGlobalProperty("authenticationInputType"));
		
				            userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", 
		                    					(((String[]) ncipSession.getGlobalProperty("authenticationInputData"))[i]));
		
							authData.addDataElement(authenticationFormatTypeData);
							authData.addDataElement(authenticationInpuTypeData);
							authData.addDataElement(userIdentifierValueData);
							
							messageData.add(authData);
						}
					}
				}
				else
				{
					throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", 
							"AuthenticationInputData and AuthenticationInputType", "LookupUser"));
				}
			}
			else if (ncipSession.getGlobalProperty("authenticationInputData") instanceof String)
			{
				if ((ncipSession.getGlobalProperty("authenticationInputType")) != null)
				{
					if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String[])
					{
						// With one data String and a type array, only the first type entry is
						// used: data "1234" with type {"PIN","Barcode ID"} sends one element typed
						// PIN.
						NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
						
			            authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
	                            								   (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
	                            								   "Text"); 
			            authenticationInpuTypeData	= new NCIPDataComplex("AuthenticationInputType",
						 									      (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
						 									      ((String[]) ncipSession.getGlobalProperty("authenticationInputType"))[0]);
	
			            userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", 
	                    					((String) ncipSession.getGlobalProperty("authenticationInputData")));
	
						authData.addDataElement(authenticationFormatTypeData);
						authData.addDataElement(authenticationInpuTypeData);
						authData.addDataElement(userIdentifierValueData);
						
						messageData.add(authData);
					}
					else
					{
						// Any type that is not a String[] lands here and is cast to String for the
						// single AuthenticationInput element.
						NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
						
			            authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
	                            								   (String) ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),
	                            								   "Text"); 
			            authenticationInpuTypeData	= new NCIPDataComplex("AuthenticationInputType",
						 									      (String) ncipSession.getGlobalProperty("schemeAuthenticationInputType"),
						 									      ((String) ncipSession.getGlobalProperty("authenticationInputType")));
	
			            userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", 
	                    					(String) ncipSession.getGlobalProperty("authenticationInputData"));
	
						authData.addDataElement(authenticationFormatTypeData);
						authData.addDataElement(authenticationInpuTypeData);
						authData.addDataElement(userIdentifierValueData);
						
						messageData.add(authData);
					}
				}
				else
				{
					throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", 
							"AuthenticationInputData and AuthenticationInputType", "LookUpUser"));
				}
			}
		}
		else
		{
			// Reached when no identification source is set, including the case where the unique
			// id, barcode and PIN are empty strings and authenticationInputData is null.
			throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", 
	   	            					"VisibleUserId or UniqueUserId or AuthenticationInput", "LookUpUser"));
		}
	    }
	    // user element type
	    if (getProperty(USER_ELEMENT_TYPE) != null)
	    {
	        // UserElementType is mandatory, as the final else shows; an array adds one element per
	        // entry in array order, so a two-entry array gives two UserElementType elements that
	        // share the same scheme.
	        if (getProperty(USER_ELEMENT_TYPE) instanceof String[])
	        {
	            for (int i=0;i<(((String[]) getProperty(USER_ELEMENT_TYPE)).length);i++)
	            {
	                userElementTypeData = new NCIPDataComplex("UserElementType",
												(String) ncipSession.getGlobalProperty("schemeUserElementType"),
												((String[]) getProperty(USER_ELEMENT_TYPE))[i]);	                
	                messageData.add(userElementTypeData);
	            }
	        }
	        else   // element is a String
	        	if (getProperty(USER_ELEMENT_TYPE) instanceof String)               
		        {
		            userElementTypeData = new NCIPDataComplex("UserElementType",
											(String) ncipSession.getGlobalProperty("schemeUserElementType"),
											(String) getProperty(USER_ELEMENT_TYPE));	                
		            messageData.add(userElementTypeData);
		        }
	        
	        
	        // The three flags below are checked only once UserElementType is present; only whether
	        // each property is non-null matters, its value is ignored, and each adds an element
	        // with empty content.
	        if (getProperty(LOANED_ITEMS_DESIRED) != null)
	        {	        
		        loanedItemsDesiredData = new NCIPDataSimple("LoanedItemsDesired", "");
		        messageData.add(loanedItemsDesiredData);
	        }
	        
	        if (getProperty(REQUESTED_ITEMS_DESIRED) != null)
	        {
	        	requestedItemsDesiredData = new NCIPDataSimple("RequestedItemsDesired", "");
	        	messageData.add(requestedItemsDesiredData);
	        }

	        if (getProperty(USER_FISCAL_ACCOUNT_DESIRED) != null)
	        {
	        	userFiscalAccountDesiredData = new NCIPDataSimple("UserFiscalAccountDesired", "");
	        	messageData.add(userFiscalAccountDesiredData);
	        }
	    }
	    else
	    	throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "UserElementType", "LookUpUser"));
	    
	    // Wraps the header and the ordered element list as a LookupUser message under the
	    // NCIPMessage root name.
	    message = new NCIPMessage("NCIPMessage", "LookupUser", messageHeader, messageData);
		
		return message;
   }
   
   /**
    * Returns the shared static array itself, not a copy, so a caller that writes into it changes
    * what every later caller sees.
    */
   public static String[] getPropertiesNamesList()
   {
       return propertiesNamesList;
   }  

}
