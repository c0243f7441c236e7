/*
 * Builds an NCIP LookupRequest message from per-request properties (getProperty) and session-wide
 * settings (ncipSession.getGlobalProperty), which supply the user identity, the authentication
 * input and every scheme. createMessage first checks that the session is runnable. It then
 * identifies the request in one of two ways: by a unique request id, or by user identity plus item
 * id and request type. After that it appends the optional element-type elements. Elements go into
 * one list in the order they are built, and that order is passed unchanged to the NCIPMessage.
 * Callers can read the accepted property keys from getPropertiesNamesList.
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
 * Class for LookUpRequest service
 */
public class NCIPServiceLookUpRequest extends NCIPService {
  
  /**
   * Property keys this service accepts, with the same strings as the constants below; a new
   * constant needs a matching entry here or it won't appear in getPropertiesNamesList.
   */
  private static String[] propertiesNamesList = {
      "uniqueRequestID",
      "uniqueItemIdIdentifierValue",
      "requestType",
      "uniqueItemIDAgencyIDValue",
      "uniqueRequestAgencyID",
      "requestElementType",
      "itemElementType",
      "userElementType"
  };
    
  /**
   * When this property is non-null it takes precedence: item id, request type and user identity
   * are then neither read nor validated.
   */
  public static final String UNIQUE_REQUEST_IDENTIFIER_VALUE = "uniqueRequestID";
  
  public static final String UNIQUE_ITEM_ID_IDENTIFIER_VALUE = "uniqueItemIdIdentifierValue";
  
  public static final String REQUEST_TYPE_VALUE = "requestType";
  
  /**
   * Not null-checked; whatever it holds becomes the value of the item's UniqueAgencyId, with its
   * scheme taken from the global schemeUniqueItemIDAgencyID.
   */
  public static final String UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "uniqueItemIDAgencyIDValue";
  
  /**
   * Read only in the unique-request-id branch, as the value of that branch's UniqueAgencyId.
   */
  public static final String UNIQUE_REQUEST_AGENCY_ID = "uniqueRequestAgencyID";
  
  public static final String REQUEST_ELEMENT_TYPE = "requestElementType";
  
  /**
   * The value may be a single String or a String[]; each array entry becomes its own
   * ItemElementType element.
   */
  public static final String ITEM_ELEMENT_TYPE = "itemElementType";
  
  /**
   * As with the item element type, a String or a String[] is accepted, and an array yields one
   * UserElementType per entry.
   */
  public static final String USER_ELEMENT_TYPE = "userElementType";    
  
  /**
   * Creates a new LookUpRequest instance
   * @param ncipSession the ncip session
   */
  public NCIPServiceLookUpRequest(NCIPSession ncipSession) {
    // The superclass keeps the session, which createMessage then reads through the ncipSession
    // field for global properties and localized messages.
    super(ncipSession);
  }
  
  /**
   * @see NCIPService#createMessage
   */
  public NCIPMessage createMessage() {
    NCIPHeader messageHeader = createInitiationHeader();
    List<NCIPData> messageData = new ArrayList<NCIPData>();
    NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();
    
    // Refuses to build a message for a stopped session, throwing a localized NCIPException before
    // any property is read.
    if(!ncipSession.getRunnable()) {
      throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));
    }
    
    // Request-id branch: a single UniqueRequestId wrapper identifies the request, and no user or
    // item elements are added.
    if(getProperty(UNIQUE_REQUEST_IDENTIFIER_VALUE) != null) {      
      NCIPDataWrapper uniqueRequestIdData = new NCIPDataWrapper("UniqueRequestId");
      NCIPDataSimple uniqueRequestIdentifierData = new NCIPDataSimple("RequestIdentifierValue",((String)getProperty(UNIQUE_REQUEST_IDENTIFIER_VALUE)));
      // The agency scheme comes from the global schemeToAgencyID, while the agency value comes
      // from the per-request uniqueRequestAgencyID, which may be null.
      NCIPDataComplex uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeToAgencyID") , (String)getProperty(UNIQUE_REQUEST_AGENCY_ID));
      
      // In this wrapper the identifier value comes before the agency, whereas the user and item
      // wrappers below put the agency first.
      uniqueRequestIdData.addDataElement(uniqueRequestIdentifierData);
      uniqueRequestIdData.addDataElement(uniqueAgencyIdData);
      
      messageData.add(uniqueRequestIdData);
    } else if(getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE) == null || getProperty(REQUEST_TYPE_VALUE) == null ||
                (ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue") == null && 
                 ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData") == null && 
                 ncipSession.getGlobalProperty("pinAuthenticationInputData") == null &&
                 ncipSession.getGlobalProperty("authenticationInputData") == null)) {
      // Reached when there is no request id and either item id or request type is null, or none of
      // the four identity globals is set. Only null is tested here, so an empty user id with no
      // other identity passes this guard, and because the branch below skips empty ids, no
      // identity element is built.
      throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "UniqueRequestId or (UniqueUserId, AuthenticationInput, UniqueItemId, RequestType)", "LookUpRequest"));
    } else { //no unique request id: identify by user, item and request type
      // A non-empty user id is the only identity sent: all authentication inputs are in the else
      // branch and are ignored whenever a user id is given.
      if(ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue") != null && ((String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")).length() > 0) {
        NCIPDataWrapper uniqueUserIDData = new NCIPDataWrapper("UniqueUserId");
        NCIPDataComplex uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueUserIDIdentifier"), (String)ncipSession.getGlobalProperty("uniqueUserIDAgencyIDValue"));
        NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("UserIdentifierValue", (String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue"));
        
        uniqueUserIDData.addDataElement(uniqueAgencyIdData);
        uniqueUserIDData.addDataElement(userIdentifierValueData);
        
        messageData.add(uniqueUserIDData); 
      } else { //identify the user by authentication input
        // Barcode, PIN and the generic input are separate if-blocks, so any combination can be
        // present, each as its own AuthenticationInput in the order barcode, PIN, generic.
        if(ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData") != null && ((String)ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")).length() > 0) {
          NCIPDataWrapper barcodeIDData = new NCIPDataWrapper("AuthenticationInput");
          // The format type is always "Text"; only the input type differs between the barcode and
          // PIN wrappers.
          NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
          NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), "Barcode ID");
          NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", (String)ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData"));
          
          barcodeIDData.addDataElement(authenticationFormatTypeData);
          barcodeIDData.addDataElement(authenticationInpuTypeData);
          barcodeIDData.addDataElement(userIdentifierValueData);
        
          messageData.add(barcodeIDData);
        }
        if(ncipSession.getGlobalProperty("pinAuthenticationInputData") != null && ((String)ncipSession.getGlobalProperty("pinAuthenticationInputData")).length() > 0) {
          NCIPDataWrapper pinData = new NCIPDataWrapper("AuthenticationInput");
          NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
          NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), "PIN");
          NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", (String)ncipSession.getGlobalProperty("pinAuthenticationInputData"));
          
          pinData.addDataElement(authenticationFormatTypeData);
          pinData.addDataElement(authenticationInpuTypeData);
          pinData.addDataElement(userIdentifierValueData);
        
          messageData.add(pinData);
        }
        //generic authentication input, given as a single value or as an array
        if(ncipSession.getGlobalProperty("authenticationInputData") != null) {
          // With array data, a type is required. A type array is paired with the data element by
          // element, and a single type string is applied to every data value. A type that is
          // neither String nor String[] adds nothing and throws nothing.
          if(ncipSession.getGlobalProperty("authenticationInputData") instanceof String[]) { //authentication input data is an array
            if(ncipSession.getGlobalProperty("authenticationInputType") == null) { //authentication input type is not set
              // The message names AuthenticateUser as the service, although it is raised while
              // building a LookupRequest.
              throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
            }
            if(ncipSession.getGlobalProperty("authenticationInputType") instanceof String[]) { //authentication input type is an array
              // Example: data {"111","222"} with a one-entry type array gives lengths 2 and 1, so
              // this throws before any pair is added.
              if(((String[])ncipSession.getGlobalProperty("authenticationInputData")).length != ((String[])ncipSession.getGlobalProperty("authenticationInputType")).length) { //data and type arrays must have the same length
                throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
              }
              
              for(int i = 0; i < ((String[])ncipSession.getGlobalProperty("authenticationInputData")).length; i++) {
                NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
                NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
                NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), ((String[])ncipSession.getGlobalProperty("authenticationInputType"))[i]);
                NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", ((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);
                
                authData.addDataElement(authenticationFormatTypeData);
                authData.addDataElement(authenticationInpuTypeData);
                authData.addDataElement(userIdentifierValueData);
              
                messageData.add(authData);
              }
            } else if(ncipSession.getGlobalProperty("authenticationInputType") instanceof String) { //authentication input type is not an array
              // Example: data {"111","222"} with type "PIN" yields two AuthenticationInput
              // wrappers, both typed "PIN", in array order.
              for(int i = 0; i < ((String[])ncipSession.getGlobalProperty("authenticationInputData")).length; i++) {
                NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
                NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
                NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), (String)ncipSession.getGlobalProperty("authenticationInputType")); 
                NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", ((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);
                    
                authData.addDataElement(authenticationFormatTypeData);
                authData.addDataElement(authenticationInpuTypeData);
                authData.addDataElement(userIdentifierValueData);
                  
                messageData.add(authData);
              }
            }
          } else if(ncipSession.getGlobalProperty("authenticationInputData") instanceof String) { //authentication input data is not an array
            // A single data string also requires a type; a missing type raises the same
            // mandatory-parameter error.
            if(ncipSession.getGlobalProperty("authenticationInputType") == null) { //authentication input type is not set
              throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
            }
            // For a single data string only the first entry of a type array is used, so that array
            // must have at least one element.
            if(ncipSession.getGlobalProperty("authenticationInputType") instanceof String[]) { //authentication input type is an array
              NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
              NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
              NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), ((String[])ncipSession.getGlobalProperty("authenticationInputType"))[0]);
              NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", (String)ncipSession.getGlobalProperty("authenticationInputData"));
                
              authData.addDataElement(authenticationFormatTypeData);
              authData.addDataElement(authenticationInpuTypeData);
              authData.addDataElement(userIdentifierValueData);
            
              messageData.add(authData);
            } else {  //authentication input type is not an array
              NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
              NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
              NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), (String)ncipSession.getGlobalProperty("authenticationInputType"));
              NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", (String)ncipSession.getGlobalProperty("authenticationInputData"));
                
              authData.addDataElement(authenticationFormatTypeData);
              authData.addDataElement(authenticationInpuTypeData);
              authData.addDataElement(userIdentifierValueData);
            
              messageData.add(authData);
            }
          }
        }
        
        //unique item id value, mandatory
        if(getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE) == null) {
          throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "UniqueItemId\\ItemIdentifierValue","LookUpRequest"));
        }       
        
        // The item wrapper lists the agency before the identifier value; the agency scheme is
        // global, while the identifier and agency values are per request.
        NCIPDataWrapper uniqueItemIdData = new NCIPDataWrapper("UniqueItemId");
        NCIPDataSimple itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue", (String)getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE));
        NCIPDataComplex itemUniqueAgencyId = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String)getProperty(UNIQUE_ITEM_ID_AGENCY_ID_VALUE));
        
        uniqueItemIdData.addDataElement(itemUniqueAgencyId);
        uniqueItemIdData.addDataElement(itemIdentifierValueData);
        
        messageData.add(uniqueItemIdData);      
        //request type value, mandatory
        if(getProperty(REQUEST_TYPE_VALUE) == null) {
          throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "RequestType","LookUpRequest"));
        }
          
        // The request type value is per request, and its scheme is the global schemeRequestType.
        NCIPDataComplex requestTypeData = new NCIPDataComplex("RequestType", (String)ncipSession.getGlobalProperty("schemeRequestType"), (String)getProperty(REQUEST_TYPE_VALUE));
        messageData.add(requestTypeData);       
      }
    }
    
    // The optional elements are appended after either identification branch, always in this order:
    // request element type, then item element types, then user element types.
    if(getProperty(REQUEST_ELEMENT_TYPE) != null) { //optional parameter
      NCIPDataComplex requestElementTypeData = new NCIPDataComplex("RequestElementType", (String)ncipSession.getGlobalProperty("schemeRequestElementType"), (String)getProperty(REQUEST_ELEMENT_TYPE));
      messageData.add(requestElementTypeData);  
    }
    
    if(getProperty(ITEM_ELEMENT_TYPE) != null) { //optional parameter
      // An array gives one ItemElementType per entry, so two entries give two elements. A plain
      // String gives one, and any other object is skipped without error.
      if(getProperty(ITEM_ELEMENT_TYPE) instanceof String[]) {
        for(int i = 0; i < ((String[])getProperty(ITEM_ELEMENT_TYPE)).length; i++) {
          NCIPDataComplex itemElementTypeData = new NCIPDataComplex("ItemElementType", (String)ncipSession.getGlobalProperty("schemeItemElementType"), ((String[])getProperty(ITEM_ELEMENT_TYPE))[i]);
          messageData.add(itemElementTypeData);
        }
      } else if(getProperty(ITEM_ELEMENT_TYPE) instanceof String) {
        NCIPDataComplex itemElementTypeData = new NCIPDataComplex("ItemElementType", (String)ncipSession.getGlobalProperty("schemeItemElementType"), (String)getProperty(ITEM_ELEMENT_TYPE));
        messageData.add(itemElementTypeData);  
      }
    }       
    
    // This follows the same rules as the item element type, using the global schemeUserElementType
    // for every entry.
    if(getProperty(USER_ELEMENT_TYPE) != null) { //optional parameter
      if(getProperty(USER_ELEMENT_TYPE) instanceof String[]) {
        for(int i = 0; i < ((String[])getProperty(USER_ELEMENT_TYPE)).length; i++) {
          NCIPDataComplex userElementTypeData = new NCIPDataComplex("UserElementType", (String)ncipSession.getGlobalProperty("schemeUserElementType"), ((String[])getProperty(USER_ELEMENT_TYPE))[i]);
          messageData.add(userElementTypeData);
        }
      } else if(getProperty(USER_ELEMENT_TYPE) instanceof String) {
        NCIPDataComplex userElementTypeData = new NCIPDataComplex("UserElementType", (String)ncipSession.getGlobalProperty("schemeUserElementType"), (String)getProperty(USER_ELEMENT_TYPE));
        messageData.add(userElementTypeData);  
      }
    }
    
    // The message element name is "LookupRequest", and its data holds the elements in exactly the
    // order they were appended above.
    return new NCIPMessage("NCIPMessage", "LookupRequest", messageHeader, messageData);
  }
  /**
   * Returns the static array itself rather than a copy, so any change a caller makes to it is
   * visible to every later caller.
   */
  public static String[] getPropertiesNamesList() {
    return propertiesNamesList;
  }
}
