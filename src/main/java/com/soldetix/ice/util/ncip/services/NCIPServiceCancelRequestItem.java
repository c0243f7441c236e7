/*
 * Builds the NCIP CancelRequestItem request message from two sources: per-service properties read
 * through getProperty, and session-wide values read through ncipSession.getGlobalProperty.
 * createMessage first refuses to run when the session is not runnable, then puts an optional
 * MandatedAction into the header. It then fills the body in a fixed order: user identification,
 * request and/or item identifiers, the mandatory request type, an optional scope, and any item and
 * user element types. Each coded element pairs a scheme taken from a global property with a value
 * taken from a service property. Missing mandatory input stops the build with an NCIPException
 * carrying a localized message.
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
<p>
This class represent the NCIP service CancelRequestItem.
</p>

@see NCIPService
*/
public class NCIPServiceCancelRequestItem extends NCIPService
{

  //the list with all properties that could be put into this object
  private static String[] propertiesNamesList = {
                                                  "mandatedActionDateEvent",
                                                  "uniqueItemIDAgencyIDValue",
                                                  "uniqueItemIdIdentifierValue",
                                                  "uniqueRequestIDAgencyIDValue",
                                                  "uniqueRequestIdIdentifierValue",
                                                  "requestType",
                                                  "requestScopeType",
                                                  "itemElementType",
                                                  "userElementType"
                                                };

  /**
   * These constants are the property keys createMessage passes to getProperty, and each equals an
   * entry of propertiesNamesList, so callers can set values by constant or by the listed name.
   */
  public static final String MANDATED_ACTION_DATE_EVENT = "mandatedActionDateEvent";
  public static final String UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "uniqueItemIDAgencyIDValue";
  public static final String UNIQUE_ITEM_ID_IDENTIFIER_VALUE = "uniqueItemIdIdentifierValue";
  public static final String UNIQUE_REQUEST_ID_AGENCY_ID_VALUE = "uniqueRequestIDAgencyIDValue";
  public static final String UNIQUE_REQUEST_ID_IDENTIFIER_VALUE = "uniqueRequestIdIdentifierValue";
  public static final String REQUEST_TYPE_VALUE = "requestType";
  public static final String REQUEST_SCOPE_TYPE_VALUE = "requestScopeType";
  public static final String ITEM_ELEMENT_TYPE = "itemElementType";
  public static final String USER_ELEMENT_TYPE = "userElementType";


  /**
   * The session is handed to the parent, and createMessage later reads it back through the
   * inherited ncipSession field for the runnable flag, the localized messages and every global
   * property.
   */
  public NCIPServiceCancelRequestItem(NCIPSession ncipSession)
  {
    super(ncipSession);
  }

  /**
    Create for this service a NCIPMessage. After creating the Message can be send to request service.
    Header create with createInitiationHeader method of parent class.

    @return a initialized NCIPMessage.
                              @see NCIPDataWrapper
  */
  public NCIPMessage createMessage()
  {
     // The initiation header comes from the parent class; the MandatedAction block further down
     // adds to this header rather than to the body list.
     NCIPHeader messageHeader = createInitiationHeader();
     List<NCIPData> messageData = new ArrayList<>();

     NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();
     // No body element is built while the session reports itself as not runnable; the caller gets
     // a localized ERROR_MODULE_STOPPED exception instead.
     if(!ncipSession.getRunnable())
       throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));

     NCIPDataWrapper mandatedActionData;
     NCIPDataComplex requestTypeData;
     NCIPDataComplex requestScopeTypeData;
     NCIPDataComplex itemElementTypeData;
     NCIPDataComplex userElementTypeData;

     // A MandatedAction wrapper holding only DateEventOccurred is added to the header when a date
     // is set; without the property the header is left as the parent built it.
     if(getProperty(MANDATED_ACTION_DATE_EVENT)!=null)
     {
       mandatedActionData = new NCIPDataWrapper("MandatedAction");
       NCIPDataSimple dateEventOccuredData = new NCIPDataSimple("DateEventOccurred", (String)getProperty(MANDATED_ACTION_DATE_EVENT));
       mandatedActionData.addDataElement(dateEventOccuredData);
       messageHeader.addData(mandatedActionData);
     }

     // A non-empty unique user identifier takes priority: when present, the user is identified
     // only by UniqueUserId and none of the authentication-input branches below run. An empty
     // string counts as absent and falls through to them.
     if((ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")!=null)&&(((String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")).length()>0))
     {
       NCIPDataWrapper uniqueUserIDData = new NCIPDataWrapper("UniqueUserId");
       NCIPDataComplex uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueUserIDIdentifier"), (String)ncipSession.getGlobalProperty("uniqueUserIDAgencyIDValue"));
       NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("UserIdentifierValue",(String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue"));
       uniqueUserIDData.addDataElement(uniqueAgencyIdData);
       uniqueUserIDData.addDataElement(userIdentifierValueData);
       messageData.add(uniqueUserIDData);
     }
     else
     {
       // The barcode, PIN and generic authentication inputs are checked independently, so several
       // AuthenticationInput elements can be produced. For example, barcode "123" plus PIN "9999"
       // yields two elements, barcode first, each typed Text with input type "Barcode ID" or
       // "PIN".
       if((ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")!=null)&&(((String)ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")).length()>0))
       {
         NCIPDataWrapper barcodeIDData = new NCIPDataWrapper("AuthenticationInput");
         NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",(String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),"Text");
         NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",(String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),"Barcode ID");
         NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",(String)ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData"));
         barcodeIDData.addDataElement(authenticationFormatTypeData);
         barcodeIDData.addDataElement(authenticationInpuTypeData);
         barcodeIDData.addDataElement(userIdentifierValueData);
         messageData.add(barcodeIDData);
       }

       // As with the barcode, an empty PIN string is treated as absent and adds nothing.
       if((ncipSession.getGlobalProperty("pinAuthenticationInputData")!=null)&&(((String)ncipSession.getGlobalProperty("pinAuthenticationInputData")).length()>0))
       {
         NCIPDataWrapper pinData = new NCIPDataWrapper("AuthenticationInput");
         NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",(String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),"Text");
         NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",(String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),"PIN");
         NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",(String)ncipSession.getGlobalProperty("pinAuthenticationInputData"));
         pinData.addDataElement(authenticationFormatTypeData);
         pinData.addDataElement(authenticationInpuTypeData);
         pinData.addDataElement(userIdentifierValueData);
         messageData.add(pinData);
       }

       // The generic authentication data may be a single String or a String[]; its matching
       // authenticationInputType must also be set, or the build fails with a mandatory-parameter
       // error naming AuthenticateUser.
       if(ncipSession.getGlobalProperty("authenticationInputData")!=null)
       {
         if(ncipSession.getGlobalProperty("authenticationInputData") instanceof String[])
         {
           if(ncipSession.getGlobalProperty("authenticationInputType")==null)
             throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
           else
           {
             if(ncipSession.getGlobalProperty("authenticationInputType") instanceof String[])
             {
               // When both data and type are arrays they are paired by index, so their lengths
               // must match. For example, data {"a","b"} with type {"PIN","Barcode ID"} gives two
               // elements, while data of length 2 with type of length 1 throws.
               if(((String[])ncipSession.getGlobalProperty("authenticationInputData")).length != ((String[])ncipSession.getGlobalProperty("authenticationInputType")).length)
                 throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
               // Each loop pass builds a fresh wrapper, so the appended elements keep the array
               // order of the data values.
               for(int i=0;i<((String[])ncipSession.getGlobalProperty("authenticationInputData")).length;i++)
               {
                 NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
                 NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",(String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),"Text");
                 NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",(String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),((String[])ncipSession.getGlobalProperty("authenticationInputType"))[i]);
                 NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);
                 authData.addDataElement(authenticationFormatTypeData);
                 authData.addDataElement(authenticationInpuTypeData);
                 authData.addDataElement(userIdentifierValueData);
                 messageData.add(authData);
               }
             }
             else if(ncipSession.getGlobalProperty("authenticationInputType") instanceof String)
             {
               // A single String type is applied to every data value. For example, data {"a","b"}
               // with type "PIN" yields two AuthenticationInput elements, both typed PIN. A type
               // that is neither String nor String[] adds nothing here.
               for(int i=0;i<((String[])ncipSession.getGlobalProperty("authenticationInputData")).length;i++)
               {
                 NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
                 NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",(String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),"Text");
                 NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",(String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),(String)ncipSession.getGlobalProperty("authenticationInputType"));
                 NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);
                 authData.addDataElement(authenticationFormatTypeData);
                 authData.addDataElement(authenticationInpuTypeData);
                 authData.addDataElement(userIdentifierValueData);
                 messageData.add(authData);
               }
             }
           }
         }
         else if(ncipSession.getGlobalProperty("authenticationInputData") instanceof String)
         {
           // With a single data string, the type must again be present, or the same
           // mandatory-parameter error is raised.
           if(ncipSession.getGlobalProperty("authenticationInputType")==null)
             throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
           else if(ncipSession.getGlobalProperty("authenticationInputType") instanceof String[])
           {
             NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
             NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",(String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),"Text");
             // When the type is an array but the data is a single string, only the type at index 0
             // is used and the remaining array entries are ignored.
             NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",(String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),((String[])ncipSession.getGlobalProperty("authenticationInputType"))[0]);
             NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",(String)ncipSession.getGlobalProperty("authenticationInputData"));
             authData.addDataElement(authenticationFormatTypeData);
             authData.addDataElement(authenticationInpuTypeData);
             authData.addDataElement(userIdentifierValueData);
             messageData.add(authData);
           }
           else
           {
             NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
             NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",(String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),"Text");
             NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",(String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),(String)ncipSession.getGlobalProperty("authenticationInputType"));
             NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",(String)ncipSession.getGlobalProperty("authenticationInputData"));
             authData.addDataElement(authenticationFormatTypeData);
             authData.addDataElement(authenticationInpuTypeData);
             authData.addDataElement(userIdentifierValueData);
             messageData.add(authData);
           }
         }
       }
    }

     // At least one target must be given: either the request identifier or the item identifier.
     // Only null is rejected here, so an empty string passes this check. Both identifiers are
     // emitted when both are set.
     if((getProperty(NCIPServiceCancelRequestItem.UNIQUE_REQUEST_ID_IDENTIFIER_VALUE)==null)&&(((String)getProperty(NCIPServiceCancelRequestItem.UNIQUE_ITEM_ID_IDENTIFIER_VALUE)==null)))
       throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "UniqueRequestID or UniqueItemID", "CancelRequestItem"));

     // UniqueRequestId is built with the identifier value first and the agency id second. Its
     // scheme comes from the global schemeUniqueRequestIDIdentifier and its agency value from the
     // service property.
     if(getProperty(NCIPServiceCancelRequestItem.UNIQUE_REQUEST_ID_IDENTIFIER_VALUE)!=null)
     {
       NCIPDataWrapper uniqueRequestIdData = new NCIPDataWrapper("UniqueRequestId");
       NCIPDataSimple requestIdentifierValueData = new NCIPDataSimple("RequestIdentifierValue",(String)getProperty(NCIPServiceCancelRequestItem.UNIQUE_REQUEST_ID_IDENTIFIER_VALUE));
       NCIPDataComplex requestUniqueAgencyId = new NCIPDataComplex("UniqueAgencyId",(String) ncipSession.getGlobalProperty("schemeUniqueRequestIDIdentifier"), (String)getProperty( NCIPServiceCancelRequestItem.UNIQUE_REQUEST_ID_AGENCY_ID_VALUE ) );
       uniqueRequestIdData.addDataElement(requestIdentifierValueData);
       uniqueRequestIdData.addDataElement(requestUniqueAgencyId);
       messageData.add(uniqueRequestIdData);
     }

     // UniqueItemId is built with the agency id first and the item identifier value second, using
     // the global schemeUniqueItemIDAgencyID scheme.
     if(getProperty(NCIPServiceCancelRequestItem.UNIQUE_ITEM_ID_IDENTIFIER_VALUE)!=null)
     {
       NCIPDataWrapper uniqueItemIdData = new NCIPDataWrapper("UniqueItemId");
       NCIPDataSimple itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue",(String)getProperty(NCIPServiceCancelRequestItem.UNIQUE_ITEM_ID_IDENTIFIER_VALUE));
       NCIPDataComplex itemUniqueAgencyId = new NCIPDataComplex("UniqueAgencyId",(String) ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String)getProperty( NCIPServiceCancelRequestItem.UNIQUE_ITEM_ID_AGENCY_ID_VALUE ) );
       uniqueItemIdData.addDataElement(itemUniqueAgencyId);
       uniqueItemIdData.addDataElement(itemIdentifierValueData);
       messageData.add(uniqueItemIdData);
     }

     // RequestType is the one element this service always requires. It is checked after the
     // identifiers are assembled, but the throw still prevents any message from being returned.
     if(getProperty(NCIPServiceCancelRequestItem.REQUEST_TYPE_VALUE)==null)
       throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "RequestType", "CancelRequestItem"));

     // Like the other coded elements, the scheme comes from a session global property while the
     // value comes from this service's own property.
     requestTypeData = new NCIPDataComplex("RequestType",(String) ncipSession.getGlobalProperty("schemeRequestType"), (String)getProperty(NCIPServiceCancelRequestItem.REQUEST_TYPE_VALUE));
     messageData.add(requestTypeData);

     // RequestScopeType is optional and is added only when set.
     if(getProperty(NCIPServiceCancelRequestItem.REQUEST_SCOPE_TYPE_VALUE)!=null)
     {
       requestScopeTypeData = new NCIPDataComplex("RequestScopeType",(String) ncipSession.getGlobalProperty("schemeRequestScopeType"), (String)getProperty(NCIPServiceCancelRequestItem.REQUEST_SCOPE_TYPE_VALUE));
       messageData.add(requestScopeTypeData);
     }

     if(getProperty(NCIPServiceCancelRequestItem.ITEM_ELEMENT_TYPE)!=null)
     {
       // An array property produces one ItemElementType per entry, in array order. A single String
       // produces exactly one, and any other type is skipped without error.
       if(getProperty(NCIPServiceCancelRequestItem.ITEM_ELEMENT_TYPE) instanceof String[])
         for(int i=0;i<((String[])getProperty(NCIPServiceCancelRequestItem.ITEM_ELEMENT_TYPE)).length;i++)
         {
           itemElementTypeData = new NCIPDataComplex("ItemElementType",(String) ncipSession.getGlobalProperty("schemeItemElementType"), ((String[])getProperty(NCIPServiceCancelRequestItem.ITEM_ELEMENT_TYPE))[i]);
           messageData.add(itemElementTypeData);
         }
       else
       if(getProperty(NCIPServiceCancelRequestItem.ITEM_ELEMENT_TYPE) instanceof String)
       {
         itemElementTypeData = new NCIPDataComplex("ItemElementType",(String) ncipSession.getGlobalProperty("schemeItemElementType"), (String)getProperty(NCIPServiceCancelRequestItem.ITEM_ELEMENT_TYPE));
         messageData.add(itemElementTypeData);
       }
     }

     if(getProperty(NCIPServiceCancelRequestItem.USER_ELEMENT_TYPE)!=null)
     {
       // User element types follow the same rule as item element types and reuse the same scheme
       // lookup pattern, reading schemeUserElementType from the session.
       if(getProperty(NCIPServiceCancelRequestItem.USER_ELEMENT_TYPE) instanceof String[])
         for(int i=0;i<((String[])getProperty(NCIPServiceCancelRequestItem.USER_ELEMENT_TYPE)).length;i++)
         {
           userElementTypeData = new NCIPDataComplex("UserElementType",(String) ncipSession.getGlobalProperty("schemeUserElementType"), ((String[])getProperty(NCIPServiceCancelRequestItem.USER_ELEMENT_TYPE))[i]);
           messageData.add(userElementTypeData);
         }
       else
       if(getProperty(NCIPServiceCancelRequestItem.USER_ELEMENT_TYPE) instanceof String)
       {
         userElementTypeData = new NCIPDataComplex("UserElementType",(String) ncipSession.getGlobalProperty("schemeUserElementType"), (String)getProperty(NCIPServiceCancelRequestItem.USER_ELEMENT_TYPE));
         messageData.add(userElementTypeData);
       }
     }

     // The message is named CancelRequestItem and carries the header plus the body list in the
     // order the elements were appended above.
     return new NCIPMessage("NCIPMessage","CancelRequestItem", messageHeader, messageData);
  }

  /**
      Return all properties names that could be put into this object.

      @return a array with properties names(String)
  */
  public static String[] getPropertiesNamesList()
  {
    // The listed names are the same keys as the public constants and are the ones createMessage
    // reads.
    return propertiesNamesList;
  }
}
