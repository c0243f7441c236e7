/*
 * Builds the NCIP CheckInItem request message from per-service properties and session-wide scheme
 * values. createMessage checks that the session is runnable, adds an optional MandatedAction to
 * the header, requires the item identifier, then appends any item and user element types to the
 * body. getPropertiesNamesList exposes the keys callers may set.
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
This class represent the NCIP service CheckInItem.
</p>

@see NCIPService
*/
public class NCIPServiceCheckInItem extends NCIPService
{

  //the list with all properties that could be put into this object
  private static String[] propertiesNamesList = {
                                                  "mandatedActionDateEvent",
                                                  "itemElementType",
                                                  "userElementType",
                                                  "uniqueItemIDAgencyIDValue",
                                                  "uniqueItemIdIdentifierValue",
                                                };

  /**
   * These keys are passed to getProperty in createMessage and match the entries of
   * propertiesNamesList.
   */
  public static final String MANDATED_ACTION_DATE_EVENT = "mandatedActionDateEvent";
  public static final String ITEM_ELEMENT_TYPE = "itemElementType";
  public static final String USER_ELEMENT_TYPE = "userElementType";
  public static final String UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "uniqueItemIDAgencyIDValue";
  public static final String UNIQUE_ITEM_ID_IDENTIFIER_VALUE = "uniqueItemIdIdentifierValue";

  public NCIPServiceCheckInItem(NCIPSession ncipSession)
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
     NCIPHeader messageHeader = createInitiationHeader();
     List<NCIPData> messageData = new ArrayList<>();

     NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();
     if(!ncipSession.getRunnable())
       throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));

     NCIPDataWrapper mandatedActionData;
     NCIPDataComplex itemElementTypeData;
     NCIPDataComplex userElementTypeData;
     NCIPDataWrapper  uniqueItemIdData;
     NCIPDataSimple itemIdentifierValueData;

     // The mandated action date goes into the header, not the body, and is left out when unset.
     if(getProperty(MANDATED_ACTION_DATE_EVENT)!=null)
     {
       mandatedActionData = new NCIPDataWrapper("MandatedAction");
       NCIPDataSimple dateEventOccuredData = new NCIPDataSimple("DateEventOccurred", (String)getProperty(MANDATED_ACTION_DATE_EVENT));
       mandatedActionData.addDataElement(dateEventOccuredData);
       messageHeader.addData(mandatedActionData);
     }

     // The item identifier is mandatory here; when it is null the build throws before any body
     // element exists. The agency value may be null, and it is passed through unchecked.
     if(getProperty(NCIPServiceCheckInItem.UNIQUE_ITEM_ID_IDENTIFIER_VALUE)==null)
       throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "UniqueItemId\\ItemIdentifierValue", "CheckInItem"));
     else
     {
       uniqueItemIdData = new NCIPDataWrapper("UniqueItemId");
       itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue",(String)getProperty(NCIPServiceCheckInItem.UNIQUE_ITEM_ID_IDENTIFIER_VALUE));
       // The agency id is added before the identifier value inside UniqueItemId, with its scheme
       // taken from the global schemeUniqueItemIDAgencyID.
       NCIPDataComplex itemUniqueAgencyId = new NCIPDataComplex("UniqueAgencyId",(String) ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String)getProperty( NCIPServiceCheckInItem.UNIQUE_ITEM_ID_AGENCY_ID_VALUE ) );
       uniqueItemIdData.addDataElement(itemUniqueAgencyId);
       uniqueItemIdData.addDataElement(itemIdentifierValueData);
       messageData.add(uniqueItemIdData);
     }

     if(getProperty(NCIPServiceCheckInItem.ITEM_ELEMENT_TYPE)!=null)
     {
       // The else below binds to this instanceof check, because the for loop is the whole body of
       // the if. So an array yields one element per entry, a String yields exactly one, and any
       // other type adds nothing.
       if(getProperty(NCIPServiceCheckInItem.ITEM_ELEMENT_TYPE) instanceof String[])
         for(int i=0;i<((String[])getProperty(NCIPServiceCheckInItem.ITEM_ELEMENT_TYPE)).length;i++)
         {
           itemElementTypeData = new NCIPDataComplex("ItemElementType",(String) ncipSession.getGlobalProperty("schemeItemElementType"), ((String[])getProperty(NCIPServiceCheckInItem.ITEM_ELEMENT_TYPE))[i]);
           messageData.add(itemElementTypeData);
         }
         else
         if(getProperty(NCIPServiceCheckInItem.ITEM_ELEMENT_TYPE) instanceof String)
         {
           itemElementTypeData = new NCIPDataComplex("ItemElementType",(String) ncipSession.getGlobalProperty("schemeItemElementType"), (String)getProperty(NCIPServiceCheckInItem.ITEM_ELEMENT_TYPE));
           messageData.add(itemElementTypeData);
         }
     }

     if(getProperty(NCIPServiceCheckInItem.USER_ELEMENT_TYPE)!=null)
     {
       // User element types are handled the same way, with the scheme read from
       // schemeUserElementType.
       if(getProperty(NCIPServiceCheckInItem.USER_ELEMENT_TYPE) instanceof String[])
         for(int i=0;i<((String[])getProperty(NCIPServiceCheckInItem.USER_ELEMENT_TYPE)).length;i++)
         {
           userElementTypeData = new NCIPDataComplex("UserElementType",(String) ncipSession.getGlobalProperty("schemeUserElementType"), ((String[])getProperty(NCIPServiceCheckInItem.USER_ELEMENT_TYPE))[i]);
           messageData.add(userElementTypeData);
         }
         else
         if(getProperty(NCIPServiceCheckInItem.USER_ELEMENT_TYPE) instanceof String)
         {
           userElementTypeData = new NCIPDataComplex("UserElementType",(String) ncipSession.getGlobalProperty("schemeUserElementType"), (String)getProperty(NCIPServiceCheckInItem.USER_ELEMENT_TYPE));
           messageData.add(userElementTypeData);
         }
     }

     // The body holds UniqueItemId first, followed by any item element types and then any user
     // element types.
     return new NCIPMessage("NCIPMessage","CheckInItem", messageHeader, messageData);
  }

  /**
      Return all properties names that could be put into this object.

      @return a array with properties names(String)
  */
  public static String[] getPropertiesNamesList()
  {
    // The returned names match the public key constants that createMessage reads.
    return propertiesNamesList;
  }
}
