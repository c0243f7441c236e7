/*
 * Builds an outgoing NCIP UpdateRequestItem message from per-call properties read with getProperty
 * and from session-wide global properties read from the NCIPSession. createMessage first refuses
 * to run when the session is not runnable. It then identifies the request either by a unique
 * request id or by item id, request type and user identity or authentication input. Next it adds
 * optional DeleteRequestFields and AddRequestFields groups, which share one shape, and then any
 * item and user element types. Each NCIPDataComplex takes its scheme from a "scheme..." global
 * property. getPropertiesNamesList exposes the property keys a caller may set before calling
 * createMessage.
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
 * This class contains the function <i>createMessage</i> which create an NCIP UpdateRequestItem message.
 */
public class NCIPServiceUpdateRequestItem extends NCIPService
{
  /**
   * Names the property keys this service reads, in the same order as the constants declared below:
   * request identification keys first, then the delete-field keys, then the add-field keys. The
   * constants are compile-time string literals, so referring to them before their declarations
   * still yields their values here. getPropertiesNamesList returns this array.
   */
  private static String[] propertiesNamesList = {
	  NCIPServiceUpdateRequestItem.MANDATED_ACTION_DATE_EVENT,
	  NCIPServiceUpdateRequestItem.UNIQUE_REQUEST_IDENTIFIER_VALUE,
	  NCIPServiceUpdateRequestItem.UNIQUE_REQUEST_AGENCY_ID,
	  NCIPServiceUpdateRequestItem.ITEM_ELEMENT_TYPE,
	  NCIPServiceUpdateRequestItem.USER_ELEMENT_TYPE,
	  NCIPServiceUpdateRequestItem.UNIQUE_ITEM_ID_IDENTIFIER_VALUE,
	  NCIPServiceUpdateRequestItem.UNIQUE_ITEM_ID_AGENCY_ID_VALUE,
	  NCIPServiceUpdateRequestItem.REQUEST_TYPE_VALUE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_UNIQUE_USER_IDENTIFIER_VALUE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_UNIQUE_USER_AGENCY_ID_VALUE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_ITEM_IDENTIFIER_VALUE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_ITEM_AGENCY_ID_VALUE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_REQUEST_TYPE_VALUE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_REQUEST_SCOPE_TYPE_VALUE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_REQUEST_STATUS_TYPE_VALUE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_PHYSICAL_ADDRESS_TYPE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_EARLIEST_DATE_NEEDED,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_NEED_BEFORE_DATE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_PICKUP_EXPIRY_DATE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_DATE_OF_USER_REQUEST,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_DATE_AVAILABLE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_MONETARY_VALUE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_CURRENCY_CODE_VALUE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_CARE_OF,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_ELECTRONIC_ADDRESS_DATA,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_ELECTRONIC_ADDRESS_TYPE_VALUE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_DISTRICT,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_POST_OFFICE_BOX,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_STREET,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_LINE1,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_SHIPPING_INSTRUCTIONS,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_SHIPPING_NOTE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_UNSTRUCTURED_ADDRESS_DATA,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_UNSTRUCTURED_ADDRESS_TYPE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_REGION,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_POSTAL_CODE,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_LOCATION_WITHIN_BUILDING,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_LOCALITY,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_LINE2,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_HOUSE_NAME,
	  NCIPServiceUpdateRequestItem.DELETE_FIELD_COUNTRY,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_UNIQUE_USER_IDENTIFIER_VALUE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_UNIQUE_USER_AGENCY_ID_VALUE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_ITEM_IDENTIFIER_VALUE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_ITEM_AGENCY_ID_VALUE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_REQUEST_TYPE_VALUE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_REQUEST_SCOPE_TYPE_VALUE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_REQUEST_STATUS_TYPE_VALUE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_PHYSICAL_ADDRESS_TYPE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_EARLIEST_DATE_NEEDED,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_NEED_BEFORE_DATE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_PICKUP_EXPIRY_DATE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_DATE_OF_USER_REQUEST,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_DATE_AVAILABLE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_MONETARY_VALUE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_CURRENCY_CODE_VALUE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_CARE_OF,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_ELECTRONIC_ADDRESS_DATA,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_ELECTRONIC_ADDRESS_TYPE_VALUE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_DISTRICT,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_POST_OFFICE_BOX,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_STREET,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_LINE1,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_SHIPPING_INSTRUCTIONS,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_SHIPPING_NOTE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_UNSTRUCTURED_ADDRESS_DATA,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_UNSTRUCTURED_ADDRESS_TYPE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_REGION,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_POSTAL_CODE,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_LOCATION_WITHIN_BUILDING,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_LOCALITY,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_LINE2,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_HOUSE_NAME,
	  NCIPServiceUpdateRequestItem.ADD_FIELD_COUNTRY
    };

  /**
   * When set, this value becomes the DateEventOccurred of a MandatedAction, and that
   * MandatedAction is attached to the message header rather than to the body data list.
   */
  public static final String MANDATED_ACTION_DATE_EVENT = "mandatedActionDateEvent";
  /**
   * Presence of this key picks the identification path in createMessage: if it is set, the request
   * is identified by UniqueRequestId alone. Otherwise item id, request type and a user id or
   * authentication input are all required.
   */
  public static final String UNIQUE_REQUEST_IDENTIFIER_VALUE = "uniqueRequestID";
  /**
   * Agency value paired with the request identifier inside UniqueRequestId; its scheme comes from
   * the "schemeToAgencyID" global property. It is read only when the request identifier is set.
   */
  public static final String UNIQUE_REQUEST_AGENCY_ID = "uniqueRequestAgencyID";
  /**
   * May hold a single String or a String[]; createMessage emits one ItemElementType per string and
   * ignores a value of any other type.
   */
  public static final String ITEM_ELEMENT_TYPE = "itemElementType";
  /**
   * Same handling as the item element type: a String or a String[] yields one UserElementType per
   * string, and any other type is ignored.
   */
  public static final String USER_ELEMENT_TYPE = "userElementType";
  /**
   * Required on the path without a unique request id; createMessage throws when it is missing
   * there and ignores it when the request id is set.
   */
  public static final String UNIQUE_ITEM_ID_IDENTIFIER_VALUE = "uniqueItemIdIdentifierValue";
  /**
   * Agency value placed in the UniqueItemId that is built from the item identifier; it is read
   * only on the path without a unique request id.
   */
  public static final String UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "uniqueItemIDAgencyIDValue";
  /**
   * Required on the path without a unique request id, where it becomes a RequestType element whose
   * scheme comes from the "schemeRequestType" global property.
   */
  public static final String REQUEST_TYPE_VALUE = "requestType";
  /**
   * Keys prefixed deleteField feed the DeleteRequestFields group. Only some of them can open that
   * group; the others are read only once it has been opened.
   */
  public static final String DELETE_FIELD_UNIQUE_USER_IDENTIFIER_VALUE = "deleteFieldUniqueUserIdentifierValue";
  public static final String DELETE_FIELD_UNIQUE_USER_AGENCY_ID_VALUE = "deleteFieldUniqueUserAgencyIDValue";
  public static final String DELETE_FIELD_ITEM_IDENTIFIER_VALUE = "deleteFieldItemIdentifierValue";
  public static final String DELETE_FIELD_ITEM_AGENCY_ID_VALUE = "deleteFieldItemAgencyIDValue";
  public static final String DELETE_FIELD_REQUEST_TYPE_VALUE = "deleteFieldRequestTypeValue";
  public static final String DELETE_FIELD_REQUEST_SCOPE_TYPE_VALUE = "deleteFieldRequestScopeTypeValue";
  public static final String DELETE_FIELD_REQUEST_STATUS_TYPE_VALUE = "deleteFieldRequestStatusTypeValue";
  /**
   * Opens the DeleteRequestFields group on its own and selects a PhysicalAddress inside
   * ShippingInformation; it may not be combined with the delete electronic address data.
   */
  public static final String DELETE_FIELD_PHYSICAL_ADDRESS_TYPE = "deleteFieldPhysicalAddressType";
  public static final String DELETE_FIELD_EARLIEST_DATE_NEEDED = "deleteFieldEarliestDateNeeded";
  public static final String DELETE_FIELD_NEED_BEFORE_DATE = "deleteFieldNeedBeforeDate";
  public static final String DELETE_FIELD_PICKUP_EXPIRY_DATE = "deleteFieldPickupExpiryDate";
  public static final String DELETE_FIELD_DATE_OF_USER_REQUEST = "deleteFieldDateOfUserRequest";
  public static final String DELETE_FIELD_DATE_AVAILABLE = "deleteFieldDateAvailable";
  public static final String DELETE_FIELD_MONETARY_VALUE = "deleteFieldMonetaryValue";
  /**
   * Read only together with the delete monetary value; on its own this currency code adds nothing
   * to the message.
   */
  public static final String DELETE_FIELD_CURRENCY_CODE_VALUE = "deleteFieldCurrencyCodeValue";
  public static final String DELETE_FIELD_CARE_OF = "deleteFieldCareOf";
  /**
   * Selects an ElectronicAddress inside the delete ShippingInformation. It cannot open the
   * DeleteRequestFields group by itself, so it is emitted only when one of the opening keys is
   * also set.
   */
  public static final String DELETE_FIELD_ELECTRONIC_ADDRESS_DATA = "deleteFieldElectronicAddressData";
  public static final String DELETE_FIELD_ELECTRONIC_ADDRESS_TYPE_VALUE = "deleteFieldElectronicAddressTypeValue";
  public static final String DELETE_FIELD_DISTRICT = "deleteFieldDistrict";
  public static final String DELETE_FIELD_POST_OFFICE_BOX = "deleteFieldPostOfficeBox";
  public static final String DELETE_FIELD_STREET = "deleteFieldStreet";
  /**
   * Inside a structured address this line excludes district, post office box and street;
   * createMessage throws if it is combined with any of them.
   */
  public static final String DELETE_FIELD_LINE1 = "deleteFieldLine1";
  public static final String DELETE_FIELD_SHIPPING_INSTRUCTIONS = "deleteFieldShippingInstructions";
  public static final String DELETE_FIELD_SHIPPING_NOTE = "deleteFieldShippingNote";
  public static final String DELETE_FIELD_UNSTRUCTURED_ADDRESS_DATA = "deleteFieldUnstructuredAddressData";
  public static final String DELETE_FIELD_UNSTRUCTURED_ADDRESS_TYPE = "deleteFieldUnstructuredAddressType";
  public static final String DELETE_FIELD_REGION = "deleteFieldRegion";
  public static final String DELETE_FIELD_POSTAL_CODE = "deleteFieldPostalCode";
  public static final String DELETE_FIELD_LOCATION_WITHIN_BUILDING = "deleteFieldLocationWithinBuilding";
  public static final String DELETE_FIELD_LOCALITY = "deleteFieldLocality";
  public static final String DELETE_FIELD_LINE2 = "deleteFieldLine2";
  public static final String DELETE_FIELD_HOUSE_NAME = "deleteFieldHouseName";
  public static final String DELETE_FIELD_COUNTRY = "deleteFieldCountry";
  /**
   * Keys prefixed addField mirror the deleteField keys one for one and feed the AddRequestFields
   * group under the same opening and exclusion rules.
   */
  public static final String ADD_FIELD_UNIQUE_USER_IDENTIFIER_VALUE = "addFieldUniqueUserIdentifierValue";
  public static final String ADD_FIELD_UNIQUE_USER_AGENCY_ID_VALUE = "addFieldUniqueUserAgencyIDValue";
  public static final String ADD_FIELD_ITEM_IDENTIFIER_VALUE = "addFieldItemIdentifierValue";
  public static final String ADD_FIELD_ITEM_AGENCY_ID_VALUE = "addFieldItemAgencyIDValue";
  public static final String ADD_FIELD_REQUEST_TYPE_VALUE = "addFieldRequestTypeValue";
  public static final String ADD_FIELD_REQUEST_SCOPE_TYPE_VALUE = "addFieldRequestScopeTypeValue";
  public static final String ADD_FIELD_REQUEST_STATUS_TYPE_VALUE = "addFieldRequestStatusTypeValue";
  public static final String ADD_FIELD_PHYSICAL_ADDRESS_TYPE = "addFieldPhysicalAddressType";
  public static final String ADD_FIELD_EARLIEST_DATE_NEEDED = "addFieldEarliestDateNeeded";
  public static final String ADD_FIELD_NEED_BEFORE_DATE = "addFieldNeedBeforeDate";
  public static final String ADD_FIELD_PICKUP_EXPIRY_DATE = "addFieldPickupExpiryDate";
  public static final String ADD_FIELD_DATE_OF_USER_REQUEST = "addFieldDateOfUserRequest";
  public static final String ADD_FIELD_DATE_AVAILABLE = "addFieldDateAvailable";
  public static final String ADD_FIELD_MONETARY_VALUE = "addFieldMonetaryValue";
  public static final String ADD_FIELD_CURRENCY_CODE_VALUE = "addFieldCurrencyCodeValue";
  public static final String ADD_FIELD_CARE_OF = "addFieldCareOf";
  public static final String ADD_FIELD_ELECTRONIC_ADDRESS_DATA = "addFieldElectronicAddressData";
  public static final String ADD_FIELD_ELECTRONIC_ADDRESS_TYPE_VALUE = "addFieldElectronicAddressTypeValue";
  public static final String ADD_FIELD_DISTRICT = "addFieldDistrict";
  public static final String ADD_FIELD_POST_OFFICE_BOX = "addFieldPostOfficeBox";
  public static final String ADD_FIELD_STREET = "addFieldStreet";
  public static final String ADD_FIELD_LINE1 = "addFieldLine1";
  public static final String ADD_FIELD_SHIPPING_INSTRUCTIONS = "addFieldShippingInstructions";
  public static final String ADD_FIELD_SHIPPING_NOTE = "addFieldShippingNote";
  public static final String ADD_FIELD_UNSTRUCTURED_ADDRESS_DATA = "addFieldUnstructuredAddressData";
  public static final String ADD_FIELD_UNSTRUCTURED_ADDRESS_TYPE = "addFieldUnstructuredAddressType";
  public static final String ADD_FIELD_REGION = "addFieldRegion";
  public static final String ADD_FIELD_POSTAL_CODE = "addFieldPostalCode";
  public static final String ADD_FIELD_LOCATION_WITHIN_BUILDING = "addFieldLocationWithinBuilding";
  public static final String ADD_FIELD_LOCALITY = "addFieldLocality";
  public static final String ADD_FIELD_LINE2 = "addFieldLine2";
  public static final String ADD_FIELD_HOUSE_NAME = "addFieldHouseName";
  public static final String ADD_FIELD_COUNTRY = "addFieldCountry";

  /**
   * Hands the session to NCIPService; createMessage later reads the runnable flag, the i18n
   * messages and the global properties from it.
   */
  public NCIPServiceUpdateRequestItem (NCIPSession ncipSession)
  {
    super(ncipSession);
  }

  /**
   * Assembles the message in a fixed body order: identification, then DeleteRequestFields, then
   * AddRequestFields, then item element types, then user element types. It throws NCIPException
   * when the session is stopped, when mandatory identification is missing, or when mutually
   * exclusive address fields are combined.
   */
  public NCIPMessage createMessage ()
  {
    // The header is built before the runnable check, because the mandated action further down is
    // attached to it instead of to the body list.
    NCIPHeader messageHeader = createInitiationHeader();

    // Body elements are appended in the order they are produced, so the order of the blocks below
    // sets the order of the elements in the returned message.
    List<NCIPData> messageData = new ArrayList<NCIPData>();

    // Error texts are resolved through the session's i18n object by message key, with extra
    // arguments for the parameter and the service named in each message.
    NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();

    // A stopped session makes createMessage fail before any body element is produced, so no
    // partial message is returned.
    if (!ncipSession.getRunnable())
      throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));

    /*** mandated action ***/
    if (getProperty(NCIPServiceUpdateRequestItem.MANDATED_ACTION_DATE_EVENT) != null)
    {
      // MandatedAction wraps a single DateEventOccurred and goes into the header; nothing else in
      // this method writes to the header.
      NCIPDataWrapper mandatedActionData = new NCIPDataWrapper("MandatedAction");

      NCIPDataSimple dateEventOccuredData = new NCIPDataSimple("DateEventOccurred", (String)getProperty(NCIPServiceUpdateRequestItem.MANDATED_ACTION_DATE_EVENT));

      mandatedActionData.addDataElement(dateEventOccuredData);

      messageHeader.addData(mandatedActionData);
    }
    /*** mandated action ***/

    if (getProperty(NCIPServiceUpdateRequestItem.UNIQUE_REQUEST_IDENTIFIER_VALUE) != null)
    {
      // On this path the request id replaces every other identification element: no user id,
      // authentication input, item id or request type is emitted, even if those properties are
      // set.
      NCIPDataWrapper uniqueRequestIdData = new NCIPDataWrapper("UniqueRequestId");

      NCIPDataSimple uniqueRequestIdentifierData = new NCIPDataSimple("RequestIdentifierValue", (String)this.getProperty(NCIPServiceUpdateRequestItem.UNIQUE_REQUEST_IDENTIFIER_VALUE));
      // The request agency uses the "schemeToAgencyID" global as its scheme. Here the identifier
      // value is added before the agency, the reverse of the user and item id wrappers below.
      NCIPDataComplex uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeToAgencyID"), (String)this.getProperty(NCIPServiceUpdateRequestItem.UNIQUE_REQUEST_AGENCY_ID));

      uniqueRequestIdData.addDataElement(uniqueRequestIdentifierData);
      uniqueRequestIdData.addDataElement(uniqueAgencyIdData);

      messageData.add(uniqueRequestIdData);
    }
    else // if UNIQUE_REQUEST_IDENTIFIER_VALUE is not present
    {
      // The precheck needs the item id, the request type and at least one of four session globals.
      // Example: an item id and a request type with only "pinAuthenticationInputData" set pass;
      // with none of the four globals set, the call throws. Only null is tested here, so an empty
      // user id string passes this check.
      if ((getProperty(NCIPServiceUpdateRequestItem.UNIQUE_ITEM_ID_IDENTIFIER_VALUE) == null) ||
          (getProperty(NCIPServiceUpdateRequestItem.REQUEST_TYPE_VALUE) == null) ||
          ((ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue") == null) &&
          (ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData") == null) &&
          (ncipSession.getGlobalProperty("pinAuthenticationInputData") == null) &&
          (ncipSession.getGlobalProperty("authenticationInputData") == null)))
      {
        throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "UniqueRequestId or ((UniqueUserId and AuthenticationInput) and UniqueItemId and RequestType)",
                                                           "UpdateRequest"));
      }

      /*** unique user id ***/
      if ((ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue") != null) && (((String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")).length() > 0))
      {
        // A non-empty user id wins and suppresses every authentication input. If the user id is
        // present but empty, it passed the precheck yet adds nothing here, and the authentication
        // inputs below are tried instead.
        NCIPDataWrapper uniqueUserIDData = new NCIPDataWrapper("UniqueUserId");

        // Inside UniqueUserId the agency element is added before the identifier value; the agency
        // value and its scheme both come from session globals.
        NCIPDataComplex uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueUserIDIdentifier"), (String)ncipSession.getGlobalProperty("uniqueUserIDAgencyIDValue"));
        NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("UserIdentifierValue", (String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue"));

        uniqueUserIDData.addDataElement(uniqueAgencyIdData);
        uniqueUserIDData.addDataElement(userIdentifierValueData);

        messageData.add(uniqueUserIDData);
      }
      else
      {
        
        // The barcode, PIN and generic authentication blocks are independent if statements, so
        // several AuthenticationInput elements can be emitted together, one for each source that
        // is set.
        if ((ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData") != null) && (((String)ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")).length() > 0))
        {
        
          NCIPDataWrapper barcodeIDData = new NCIPDataWrapper("AuthenticationInput");
          
          // The format type is always the literal "Text" and the input type is the literal
          // "Barcode ID"; only the input data itself comes from the session.
          NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
          NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), "Barcode ID");
          NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", (String)ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData"));
          
          barcodeIDData.addDataElement(authenticationFormatTypeData);
          barcodeIDData.addDataElement(authenticationInpuTypeData);
          barcodeIDData.addDataElement(userIdentifierValueData);
          
          messageData.add(barcodeIDData);
        }
        
        // Same shape as the barcode input but typed with the literal "PIN"; an empty PIN string is
        // skipped, like an empty barcode.
        if ((ncipSession.getGlobalProperty("pinAuthenticationInputData") != null) && (((String)ncipSession.getGlobalProperty("pinAuthenticationInputData")).length() > 0))
        {
          NCIPDataWrapper pinData = new NCIPDataWrapper("AuthenticationInput");
          
          NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
          NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), "PIN");
          NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", (String)ncipSession.getGlobalProperty("pinAuthenticationInputData"));
          
          pinData.addDataElement(authenticationFormatTypeData);
          pinData.addDataElement(authenticationInpuTypeData);
          pinData.addDataElement(userIdentifierValueData);
          
          messageData.add(pinData);
        }
        /*** init authentication data ***/
        if (ncipSession.getGlobalProperty("authenticationInputData") != null)
        {
          // Generic authentication data may be a String or a String[], and its matching
          // "authenticationInputType" global may be either form too. Any other data type adds
          // nothing.
          if ((ncipSession.getGlobalProperty("authenticationInputData")) instanceof String[])
          {
            // verificare concordanta type-data
            if (ncipSession.getGlobalProperty("authenticationInputType") == null)
            {
              throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
            }
            if ((ncipSession.getGlobalProperty("authenticationInputType")) instanceof String[])
            {
              // An array of types must pair one to one with an array of data. Example: two data
              // entries with three types throw, while two with two emit two AuthenticationInput
              // elements.
              if (((String[])ncipSession.getGlobalProperty("authenticationInputData")).length != ((String[])ncipSession.getGlobalProperty("authenticationInputType")).length)
              {
                throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
              }
              // Entry i of the data array is paired with entry i of the type array. The length
              // check above keeps both arrays indexable for every i.
              for (int i = 0; i < ((String[])ncipSession.getGlobalProperty("authenticationInputData")).length; i++)
              {
                NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");

                NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
                NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), ((String[])ncipSession.getGlobalProperty("authenticationInputType"))[i]);
                NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", ((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);

                authData.addDataElement(authenticationFormatTypeData);
                authData.addDataElement(authenticationInpuTypeData);
                authData.addDataElement(userIdentifierValueData);

                messageData.add(authData);
              }
            }
            else if ((ncipSession.getGlobalProperty("authenticationInputType")) instanceof String)
              {
                // A single type string is applied to every data entry, so for example three data
                // strings produce three AuthenticationInput elements that share one input type.
                for (int i = 0; i < ((String[])ncipSession.getGlobalProperty("authenticationInputData")).length; i++)
                {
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
          }
          else if ((ncipSession.getGlobalProperty("authenticationInputData")) instanceof String)
            {
              // verificare concordanta type-data
              if (ncipSession.getGlobalProperty("authenticationInputType") == null)
              {
                throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType", "AuthenticateUser"));
              }

              // For a single data string with an array of types, only the first type is used and
              // the remaining entries are ignored.
              if ((ncipSession.getGlobalProperty("authenticationInputType")) instanceof String[])
              {
                NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");

                NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
                NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), ((String[])ncipSession.getGlobalProperty("authenticationInputType"))[0]);
                NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData", (String)ncipSession.getGlobalProperty("authenticationInputData"));

                authData.addDataElement(authenticationFormatTypeData);
                authData.addDataElement(authenticationInpuTypeData);
                authData.addDataElement(userIdentifierValueData);

                messageData.add(authData);
              }
              else
              {
                // This branch is taken for any non-array type value, which is cast to String; a
                // null type was already rejected above.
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
        /*** end authentication data ***/
      }
      /*** end unique user id ***/

      /*** unique item id ***/
      if (getProperty(NCIPServiceUpdateRequestItem.UNIQUE_ITEM_ID_IDENTIFIER_VALUE) == null)
      {
        // The precheck already requires this value on this path; this separate check raises a
        // message that names only the item identifier.
        throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "UniqueItemId\\ItemIdentifierValue", "UpdateRequestItem"));
      }

      // UniqueItemId holds the agency, whose scheme is the "schemeUniqueItemIDAgencyID" global and
      // whose value is the optional item agency property, followed by the identifier value.
      NCIPDataWrapper uniqueItemIdData = new NCIPDataWrapper("UniqueItemId");

      NCIPDataSimple itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue", (String)getProperty(NCIPServiceUpdateRequestItem.UNIQUE_ITEM_ID_IDENTIFIER_VALUE));
      NCIPDataComplex itemUniqueAgencyId = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String)getProperty(NCIPServiceUpdateRequestItem.UNIQUE_ITEM_ID_AGENCY_ID_VALUE));

      uniqueItemIdData.addDataElement(itemUniqueAgencyId);
      uniqueItemIdData.addDataElement(itemIdentifierValueData);

      messageData.add(uniqueItemIdData);
      /*** end unique item id ***/

      /*** request type ***/
      if (getProperty(NCIPServiceUpdateRequestItem.REQUEST_TYPE_VALUE) == null)
      {
        // Like the item id check, this repeats a requirement of the precheck, with a message that
        // names only RequestType.
        throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "RequestType", "UpdateRequestItem"));
      }

      // The request type is the last identification element and comes after UniqueItemId in the
      // body list.
      NCIPDataComplex requestTypeData = new NCIPDataComplex("RequestType", (String)ncipSession.getGlobalProperty("schemeRequestType"), (String)getProperty(NCIPServiceUpdateRequestItem.REQUEST_TYPE_VALUE));

      messageData.add(requestTypeData);
      /*** end request type ***/

    }

    /*** delete request fields ***/
    if ((getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_UNIQUE_USER_IDENTIFIER_VALUE) != null) || (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_ITEM_IDENTIFIER_VALUE) != null) ||
        (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_REQUEST_TYPE_VALUE) != null) || (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_REQUEST_SCOPE_TYPE_VALUE) != null) ||
        (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_REQUEST_STATUS_TYPE_VALUE) != null) || (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_PHYSICAL_ADDRESS_TYPE) != null) ||
        (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_EARLIEST_DATE_NEEDED) != null) || (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_NEED_BEFORE_DATE) != null) ||
        (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_PICKUP_EXPIRY_DATE) != null) || (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_DATE_OF_USER_REQUEST) != null) ||
        (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_DATE_AVAILABLE) != null) || (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_MONETARY_VALUE) != null))
    {
      // The group is opened only by the keys tested above. Electronic address, shipping, currency
      // and the other address keys never open it by themselves, so on their own they are silently
      // dropped. Once opened, the children below are appended in a fixed order.
      NCIPDataWrapper deleteRequestFieldsData = new NCIPDataWrapper("DeleteRequestFields");

      // The delete user id carries its own agency value from the delete properties, while its
      // scheme comes from the same session global as the primary user id.
      if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_UNIQUE_USER_IDENTIFIER_VALUE) != null)
      {
        NCIPDataWrapper deleteUniqueUserIDData = new NCIPDataWrapper("UniqueUserId");

        NCIPDataComplex uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueUserIDIdentifier"), (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_UNIQUE_USER_AGENCY_ID_VALUE));
        NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("UserIdentifierValue", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_UNIQUE_USER_IDENTIFIER_VALUE));

        deleteUniqueUserIDData.addDataElement(uniqueAgencyIdData);
        deleteUniqueUserIDData.addDataElement(userIdentifierValueData);

        deleteRequestFieldsData.addDataElement(deleteUniqueUserIDData);
      }

      // The delete item agency is read only when the delete item identifier is set; without the
      // identifier the agency value is ignored.
      if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_ITEM_IDENTIFIER_VALUE) != null)
      {
        NCIPDataWrapper deleteUniqueItemIdData = new NCIPDataWrapper("UniqueItemId");

        NCIPDataSimple itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_ITEM_IDENTIFIER_VALUE));
        NCIPDataComplex itemUniqueAgencyId = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_ITEM_AGENCY_ID_VALUE));

        deleteUniqueItemIdData.addDataElement(itemUniqueAgencyId);
        deleteUniqueItemIdData.addDataElement(itemIdentifierValueData);

        deleteRequestFieldsData.addDataElement(deleteUniqueItemIdData);
      }

      // The request type, scope type and status type each take their scheme from their own session
      // global, such as "schemeRequestType" here.
      if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_REQUEST_TYPE_VALUE) != null)
      {
        NCIPDataComplex deleteRequestTypeData = new NCIPDataComplex("RequestType", (String)ncipSession.getGlobalProperty("schemeRequestType"), (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_REQUEST_TYPE_VALUE));

        deleteRequestFieldsData.addDataElement(deleteRequestTypeData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_REQUEST_SCOPE_TYPE_VALUE) != null)
      {
        NCIPDataComplex deleteRequestScopeTypeData = new NCIPDataComplex("RequestScopeType", (String)ncipSession.getGlobalProperty("schemeRequestScopeType"), (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_REQUEST_SCOPE_TYPE_VALUE));

        deleteRequestFieldsData.addDataElement(deleteRequestScopeTypeData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_REQUEST_STATUS_TYPE_VALUE) != null)
      {
        NCIPDataComplex deleteRequestStatusTypeData = new NCIPDataComplex("RequestStatusType", (String)ncipSession.getGlobalProperty("schemeRequestStatusType"), (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_REQUEST_STATUS_TYPE_VALUE));

        deleteRequestFieldsData.addDataElement(deleteRequestStatusTypeData);
      }

      // A physical address and an electronic address exclude each other. Example: a delete
      // physical address type "Home" together with delete electronic address data throws
      // ERROR_NCIP_PARAM_ONLYONE before any shipping element is built.
      if ((getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_PHYSICAL_ADDRESS_TYPE) != null) && (((String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_ELECTRONIC_ADDRESS_DATA)) != null))
      {
        throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "StructuredAddress or ElectronicAddress in ShippingInformation",
                                                           "UpdateRequestItem"));
      }

      // ShippingInformation is built only when one address kind is present; the exclusion check
      // above guarantees that at most one of them is.
      if ((getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_PHYSICAL_ADDRESS_TYPE) != null) || (((String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_ELECTRONIC_ADDRESS_DATA)) != null))
      {
        NCIPDataWrapper shippingInformationData = new NCIPDataWrapper("ShippingInformation");

        // Shipping instructions and note are emitted only inside ShippingInformation, so without
        // an address type or electronic data they are dropped even when set.
        if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_SHIPPING_INSTRUCTIONS) != null)
        {
          NCIPDataSimple shippingInstructionsData = new NCIPDataSimple("ShippingInstructions", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_SHIPPING_INSTRUCTIONS));

          shippingInformationData.addDataElement(shippingInstructionsData);
        }

        if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_SHIPPING_NOTE) != null)
        {
          NCIPDataSimple shippingNoteData = new NCIPDataSimple("ShippingNote", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_SHIPPING_NOTE));

          shippingInformationData.addDataElement(shippingNoteData);
        }

        // The electronic address type is read only here, so it has no effect unless the electronic
        // address data is also set.
        if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_ELECTRONIC_ADDRESS_DATA) != null)
        {
          NCIPDataWrapper electronicAddressData = new NCIPDataWrapper("ElectronicAddress");

          NCIPDataComplex electronicAddressTypeData = new NCIPDataComplex("ElectronicAddressType", (String)ncipSession.getGlobalProperty("schemeElectronicAddressType"), (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_ELECTRONIC_ADDRESS_TYPE_VALUE));
          NCIPDataSimple electronicAddressDataData = new NCIPDataSimple("ElectronicAddressData", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_ELECTRONIC_ADDRESS_DATA));

          electronicAddressData.addDataElement(electronicAddressTypeData);
          electronicAddressData.addDataElement(electronicAddressDataData);

          shippingInformationData.addDataElement(electronicAddressData);
        }

        // Both exclusion checks run before the PhysicalAddress is built, so a conflicting
        // combination throws without appending any partial address.
        if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_PHYSICAL_ADDRESS_TYPE) != null)
        {
          if ((getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_DISTRICT) != null) ||
              (((String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_POST_OFFICE_BOX)) != null) ||
              (((String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_STREET)) != null))
          {
            if (((String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_LINE1)) != null)
            {
              throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "Line1 or District or PostOfficeBox or Street in StructuredAddress",
                                                                 "UpdateRequestItem"));
            }
          }

          // Unstructured data conflicts with any structured trigger. Example: unstructured data
          // plus a street throws, while unstructured data alone yields only an
          // UnstructuredAddress.
          if ((getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_UNSTRUCTURED_ADDRESS_DATA) != null) &&
              ((getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_DISTRICT) != null) ||
               (((String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_POST_OFFICE_BOX)) != null) ||
               (((String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_STREET)) != null) ||
               (((String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_LINE1)) != null)))
          {
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "Line1 or District or PostOfficeBox or Street or UnstructuredAddressData in StructuredAddress",
                                                               "UpdateRequestItem"));
          }

          // PhysicalAddressType always comes first, even when neither an unstructured nor a
          // structured part follows it.
          NCIPDataWrapper physicalAddressData = new NCIPDataWrapper("PhysicalAddress");

          NCIPDataComplex physicalAddressTypeData = new NCIPDataComplex("PhysicalAddressType", (String)ncipSession.getGlobalProperty("schemePhysicalAddressType"), (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_PHYSICAL_ADDRESS_TYPE));

          physicalAddressData.addDataElement(physicalAddressTypeData);

          // The unstructured address type is read only inside this block, so without unstructured
          // data it has no effect.
          if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_UNSTRUCTURED_ADDRESS_DATA) != null)
          {
            NCIPDataWrapper unstructuredAddressData = new NCIPDataWrapper("UnstructuredAddress");

            NCIPDataComplex unstructuredAddressTypeData = new NCIPDataComplex("UnstructuredAddressType", (String)ncipSession.getGlobalProperty("schemeUnstructuredAddressType"), (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_UNSTRUCTURED_ADDRESS_TYPE));
            NCIPDataSimple unstructuredAddressDataData = new NCIPDataSimple("UnstructuredAddressData", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_UNSTRUCTURED_ADDRESS_DATA));

            unstructuredAddressData.addDataElement(unstructuredAddressTypeData);
            unstructuredAddressData.addDataElement(unstructuredAddressDataData);

            physicalAddressData.addDataElement(unstructuredAddressData);
          }

          if ((getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_DISTRICT) != null) ||
              (((String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_POST_OFFICE_BOX)) != null) ||
              (((String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_STREET)) != null) ||
              (((String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_LINE1)) != null))
          {
            NCIPDataWrapper structuredAddressData = new NCIPDataWrapper("StructuredAddress");

            // The optional structured fields that follow, location within building through care
            // of, are appended in this fixed order and only inside an opened StructuredAddress.
            if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_LOCATION_WITHIN_BUILDING) != null)
            {
              NCIPDataSimple locationWithinBuildingData = new NCIPDataSimple("LocationWithinBuilding", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_LOCATION_WITHIN_BUILDING));

              structuredAddressData.addDataElement(locationWithinBuildingData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_HOUSE_NAME) != null)
            {
              NCIPDataSimple houseNameData = new NCIPDataSimple("HouseName", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_HOUSE_NAME));

              structuredAddressData.addDataElement(houseNameData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_DISTRICT) != null)
            {
              NCIPDataSimple districtData = new NCIPDataSimple("District", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_DISTRICT));

              structuredAddressData.addDataElement(districtData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_POST_OFFICE_BOX) != null)
            {
              NCIPDataSimple postOfficeBox = new NCIPDataSimple("PostOfficeBox", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_POST_OFFICE_BOX));

              structuredAddressData.addDataElement(postOfficeBox);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_STREET) != null)
            {
              NCIPDataSimple streetBoxData = new NCIPDataSimple("Street", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_STREET));

              structuredAddressData.addDataElement(streetBoxData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_LINE1) != null)
            {
              NCIPDataSimple line1Data = new NCIPDataSimple("Line1", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_LINE1));

              structuredAddressData.addDataElement(line1Data);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_LINE2) != null)
            {
              NCIPDataSimple line2Data = new NCIPDataSimple("Line2", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_LINE2));

              structuredAddressData.addDataElement(line2Data);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_LOCALITY) != null)
            {
              NCIPDataSimple localityData = new NCIPDataSimple("Locality", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_LOCALITY));

              structuredAddressData.addDataElement(localityData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_REGION) != null)
            {
              NCIPDataSimple regionData = new NCIPDataSimple("Region", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_REGION));

              structuredAddressData.addDataElement(regionData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_COUNTRY) != null)
            {
              NCIPDataSimple countryData = new NCIPDataSimple("Country", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_COUNTRY));

              structuredAddressData.addDataElement(countryData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_POSTAL_CODE) != null)
            {
              NCIPDataSimple postalCode = new NCIPDataSimple("PostalCode", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_POSTAL_CODE));

              structuredAddressData.addDataElement(postalCode);
            }

            // CareOf is the last structured field; like the other optional fields, it is dropped
            // unless one of the four structured triggers is set.
            if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_CARE_OF) != null)
            {
              NCIPDataSimple careOf = new NCIPDataSimple("CareOf", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_CARE_OF));

              structuredAddressData.addDataElement(careOf);
            }

            physicalAddressData.addDataElement(structuredAddressData);

          }

          // The PhysicalAddress is attached after any ElectronicAddress; the exclusion check means
          // only one of the two ever appears.
          shippingInformationData.addDataElement(physicalAddressData);
        }

        // ShippingInformation follows the request status type in DeleteRequestFields and comes
        // before the date fields.
        deleteRequestFieldsData.addDataElement(shippingInformationData);
      }

      // The date fields are passed through as the strings given; no parsing or format check
      // happens here.
      if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_EARLIEST_DATE_NEEDED) != null)
      {
        NCIPDataSimple deleteEarliestDateNeededData = new NCIPDataSimple("EarliestDateNeeded", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_EARLIEST_DATE_NEEDED));

        deleteRequestFieldsData.addDataElement(deleteEarliestDateNeededData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_NEED_BEFORE_DATE) != null)
      {
        NCIPDataSimple deleteNeedBeforeDateData = new NCIPDataSimple("NeedBeforeDate", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_NEED_BEFORE_DATE));

        deleteRequestFieldsData.addDataElement(deleteNeedBeforeDateData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_PICKUP_EXPIRY_DATE) != null)
      {
        NCIPDataSimple deletePickupExpiryDateData = new NCIPDataSimple("PickupExpiryDate", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_PICKUP_EXPIRY_DATE));

        deleteRequestFieldsData.addDataElement(deletePickupExpiryDateData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_DATE_OF_USER_REQUEST) != null)
      {
        NCIPDataSimple deleteDateOfUserRequestData = new NCIPDataSimple("DateOfUserRequest", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_DATE_OF_USER_REQUEST));

        deleteRequestFieldsData.addDataElement(deleteDateOfUserRequestData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_DATE_AVAILABLE) != null)
      {
        NCIPDataSimple deleteDateAvailableData = new NCIPDataSimple("DateAvailable", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_DATE_AVAILABLE));

        deleteRequestFieldsData.addDataElement(deleteDateAvailableData);
      }

      // AcknowledgedFeeAmount holds the monetary value first and then the currency code. Example:
      // a value of "5.00" with no currency property still emits a CurrencyCode built with a null
      // value.
      if (getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_MONETARY_VALUE) != null)
      {
        NCIPDataWrapper deleteAcknowledgedFeeAmountData = new NCIPDataWrapper("AcknowledgedFeeAmount");

        NCIPDataSimple deleteMonetaryValueData = new NCIPDataSimple("MonetaryValue", (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_MONETARY_VALUE));
        // The currency code scheme comes from the "schemeCurrencyCode" global, which the add block
        // uses as well.
        NCIPDataComplex deleteCurrencyCodeData = new NCIPDataComplex("CurrencyCode", (String)ncipSession.getGlobalProperty("schemeCurrencyCode"), (String)getProperty(NCIPServiceUpdateRequestItem.DELETE_FIELD_CURRENCY_CODE_VALUE));

        deleteAcknowledgedFeeAmountData.addDataElement(deleteMonetaryValueData);
        deleteAcknowledgedFeeAmountData.addDataElement(deleteCurrencyCodeData);

        deleteRequestFieldsData.addDataElement(deleteAcknowledgedFeeAmountData);
      }

      // DeleteRequestFields is appended after the identification elements and before any
      // AddRequestFields.
      messageData.add(deleteRequestFieldsData);
    }
    /*** end delete request fields ***/


    /*** add request fields ***/
    if ((getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_UNIQUE_USER_IDENTIFIER_VALUE) != null) || (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_ITEM_IDENTIFIER_VALUE) != null) ||
        (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_REQUEST_TYPE_VALUE) != null) || (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_REQUEST_SCOPE_TYPE_VALUE) != null) ||
        (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_REQUEST_STATUS_TYPE_VALUE) != null) || (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_PHYSICAL_ADDRESS_TYPE) != null) ||
        (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_EARLIEST_DATE_NEEDED) != null) || (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_NEED_BEFORE_DATE) != null) ||
        (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_PICKUP_EXPIRY_DATE) != null) || (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_DATE_OF_USER_REQUEST) != null) ||
        (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_DATE_AVAILABLE) != null) || (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_MONETARY_VALUE) != null))
    {
      // The add group repeats the delete logic key for key: the same opening keys, the same
      // exclusion checks and the same child order, but it reads the addField properties.
      NCIPDataWrapper addRequestFieldsData = new NCIPDataWrapper("AddRequestFields");

      // The add user id takes its agency value from the add properties and its scheme from the
      // shared "schemeUniqueUserIDIdentifier" global.
      if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_UNIQUE_USER_IDENTIFIER_VALUE) != null)
      {
        NCIPDataWrapper addUniqueUserIDData = new NCIPDataWrapper("UniqueUserId");

        NCIPDataComplex uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueUserIDIdentifier"), (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_UNIQUE_USER_AGENCY_ID_VALUE));
        NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("UserIdentifierValue", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_UNIQUE_USER_IDENTIFIER_VALUE));

        addUniqueUserIDData.addDataElement(uniqueAgencyIdData);
        addUniqueUserIDData.addDataElement(userIdentifierValueData);

        addRequestFieldsData.addDataElement(addUniqueUserIDData);
      }

      // The add item id follows the same agency-then-identifier order as the other item id
      // wrappers.
      if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_ITEM_IDENTIFIER_VALUE) != null)
      {
        NCIPDataWrapper addUniqueItemIdData = new NCIPDataWrapper("UniqueItemId");

        NCIPDataSimple itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_ITEM_IDENTIFIER_VALUE));
        NCIPDataComplex itemUniqueAgencyId = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_ITEM_AGENCY_ID_VALUE));

        addUniqueItemIdData.addDataElement(itemUniqueAgencyId);
        addUniqueItemIdData.addDataElement(itemIdentifierValueData);

        addRequestFieldsData.addDataElement(addUniqueItemIdData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_REQUEST_TYPE_VALUE) != null)
      {
        NCIPDataComplex addRequestTypeData = new NCIPDataComplex("RequestType", (String)ncipSession.getGlobalProperty("schemeRequestType"), (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_REQUEST_TYPE_VALUE));

        addRequestFieldsData.addDataElement(addRequestTypeData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_REQUEST_SCOPE_TYPE_VALUE) != null)
      {
        NCIPDataComplex addRequestScopeTypeData = new NCIPDataComplex("RequestScopeType", (String)ncipSession.getGlobalProperty("schemeRequestScopeType"), (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_REQUEST_SCOPE_TYPE_VALUE));

        addRequestFieldsData.addDataElement(addRequestScopeTypeData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_REQUEST_STATUS_TYPE_VALUE) != null)
      {
        NCIPDataComplex addRequestStatusTypeData = new NCIPDataComplex("RequestStatusType", (String)ncipSession.getGlobalProperty("schemeRequestStatusType"), (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_REQUEST_STATUS_TYPE_VALUE));

        addRequestFieldsData.addDataElement(addRequestStatusTypeData);
      }

      // Example: an add physical address type together with add electronic address data throws
      // here, and no AddRequestFields element is appended.
      if ((getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_PHYSICAL_ADDRESS_TYPE) != null) && (((String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_ELECTRONIC_ADDRESS_DATA)) != null))
      {
        throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "StructuredAddress or ElectronicAddress in ShippingInformation",
                                                           "UpdateRequestItem"));
      }

      // As in the delete group, shipping instructions and note survive only when an address kind
      // opens ShippingInformation.
      if ((getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_PHYSICAL_ADDRESS_TYPE) != null) || (((String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_ELECTRONIC_ADDRESS_DATA)) != null))
      {
        NCIPDataWrapper shippingInformationData = new NCIPDataWrapper("ShippingInformation");

        if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_SHIPPING_INSTRUCTIONS) != null)
        {
          NCIPDataSimple shippingInstructionsData = new NCIPDataSimple("ShippingInstructions", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_SHIPPING_INSTRUCTIONS));

          shippingInformationData.addDataElement(shippingInstructionsData);
        }

        if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_SHIPPING_NOTE) != null)
        {

          NCIPDataSimple shippingNoteData = new NCIPDataSimple("ShippingNote", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_SHIPPING_NOTE));

          shippingInformationData.addDataElement(shippingNoteData);
        }

        if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_ELECTRONIC_ADDRESS_DATA) != null)
        {
          NCIPDataWrapper electronicAddressData = new NCIPDataWrapper("ElectronicAddress");

          NCIPDataComplex electronicAddressTypeData = new NCIPDataComplex("ElectronicAddressType", (String)ncipSession.getGlobalProperty("schemeElectronicAddressType"), (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_ELECTRONIC_ADDRESS_TYPE_VALUE));
          NCIPDataSimple electronicAddressDataData = new NCIPDataSimple("ElectronicAddressData", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_ELECTRONIC_ADDRESS_DATA));

          electronicAddressData.addDataElement(electronicAddressTypeData);
          electronicAddressData.addDataElement(electronicAddressDataData);

          shippingInformationData.addDataElement(electronicAddressData);
        }

        if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_PHYSICAL_ADDRESS_TYPE) != null)
        {
          if ((getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_DISTRICT) != null) || (((String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_POST_OFFICE_BOX)) != null) ||
              (((String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_STREET)) != null))
          {
            if (((String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_LINE1)) != null)
            {
              throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "Line1 or District or PostOfficeBox or Street in StructuredAddress",
                                                                 "UpdateRequestItem"));
            }
          }

          // Unstructured add data conflicts with any of the four structured triggers, exactly as
          // in the delete group.
          if ((getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_UNSTRUCTURED_ADDRESS_DATA) != null) &&
              ((getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_DISTRICT) != null) || (((String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_POST_OFFICE_BOX)) != null) ||
               (((String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_STREET)) != null) || (((String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_LINE1)) != null)))
          {
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "Line1 or District or PostOfficeBox or Street or UnstructuredAddressData in StructuredAddress",
                                                               "UpdateRequestItem"));
          }

          NCIPDataWrapper physicalAddressData = new NCIPDataWrapper("PhysicalAddress");

          NCIPDataComplex physicalAddressTypeData = new NCIPDataComplex("PhysicalAddressType", (String)ncipSession.getGlobalProperty("schemePhysicalAddressType"), (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_PHYSICAL_ADDRESS_TYPE));

          physicalAddressData.addDataElement(physicalAddressTypeData);

          if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_UNSTRUCTURED_ADDRESS_DATA) != null)
          {
            NCIPDataWrapper unstructuredAddressData = new NCIPDataWrapper("UnstructuredAddress");

            NCIPDataComplex unstructuredAddressTypeData = new NCIPDataComplex("UnstructuredAddressType", (String)ncipSession.getGlobalProperty("schemeUnstructuredAddressType"), (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_UNSTRUCTURED_ADDRESS_TYPE));
            NCIPDataSimple unstructuredAddressDataData = new NCIPDataSimple("UnstructuredAddressData", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_UNSTRUCTURED_ADDRESS_DATA));

            unstructuredAddressData.addDataElement(unstructuredAddressTypeData);
            unstructuredAddressData.addDataElement(unstructuredAddressDataData);

            physicalAddressData.addDataElement(unstructuredAddressData);
          }

          // Without one of these four triggers, the add optional fields such as region, country
          // and care of are not emitted.
          if ((getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_DISTRICT) != null) || (((String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_POST_OFFICE_BOX)) != null) ||
              (((String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_STREET)) != null) || (((String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_LINE1)) != null))
          {
            NCIPDataWrapper structuredAddressData = new NCIPDataWrapper("StructuredAddress");

            if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_LOCATION_WITHIN_BUILDING) != null)
            {
              NCIPDataSimple locationWithinBuildingData = new NCIPDataSimple("LocationWithinBuilding", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_LOCATION_WITHIN_BUILDING));

              structuredAddressData.addDataElement(locationWithinBuildingData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_HOUSE_NAME) != null)
            {
              NCIPDataSimple houseNameData = new NCIPDataSimple("HouseName", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_HOUSE_NAME));

              structuredAddressData.addDataElement(houseNameData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_DISTRICT) != null)
            {
              NCIPDataSimple districtData = new NCIPDataSimple("District", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_DISTRICT));

              structuredAddressData.addDataElement(districtData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_POST_OFFICE_BOX) != null)
            {
              NCIPDataSimple postOfficeBox = new NCIPDataSimple("PostOfficeBox", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_POST_OFFICE_BOX));

              structuredAddressData.addDataElement(postOfficeBox);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_STREET) != null)
            {
              NCIPDataSimple streetBoxData = new NCIPDataSimple("Street", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_STREET));

              structuredAddressData.addDataElement(streetBoxData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_LINE1) != null)
            {
              NCIPDataSimple line1Data = new NCIPDataSimple("Line1", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_LINE1));

              structuredAddressData.addDataElement(line1Data);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_LINE2) != null)
            {
              NCIPDataSimple line2Data = new NCIPDataSimple("Line2", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_LINE2));

              structuredAddressData.addDataElement(line2Data);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_LOCALITY) != null)
            {
              NCIPDataSimple localityData = new NCIPDataSimple("Locality", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_LOCALITY));

              structuredAddressData.addDataElement(localityData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_REGION) != null)
            {
              NCIPDataSimple regionData = new NCIPDataSimple("Region", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_REGION));

              structuredAddressData.addDataElement(regionData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_COUNTRY) != null)
            {
              NCIPDataSimple countryData = new NCIPDataSimple("Country", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_COUNTRY));

              structuredAddressData.addDataElement(countryData);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_POSTAL_CODE) != null)
            {
              NCIPDataSimple postalCode = new NCIPDataSimple("PostalCode", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_POSTAL_CODE));

              structuredAddressData.addDataElement(postalCode);
            }

            if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_CARE_OF) != null)
            {
              NCIPDataSimple careOf = new NCIPDataSimple("CareOf", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_CARE_OF));

              structuredAddressData.addDataElement(careOf);
            }

            physicalAddressData.addDataElement(structuredAddressData);

          }
          // The add PhysicalAddress is attached after any add ElectronicAddress, which the
          // exclusion check rules out anyway.
          shippingInformationData.addDataElement(physicalAddressData);
        }

        // ShippingInformation sits after the status type and before the date fields in
        // AddRequestFields, the same position as in the delete group.
        addRequestFieldsData.addDataElement(shippingInformationData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_EARLIEST_DATE_NEEDED) != null)
      {
        NCIPDataSimple addEarliestDateNeededData = new NCIPDataSimple("EarliestDateNeeded", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_EARLIEST_DATE_NEEDED));

        addRequestFieldsData.addDataElement(addEarliestDateNeededData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_NEED_BEFORE_DATE) != null)
      {
        NCIPDataSimple addNeedBeforeDateData = new NCIPDataSimple("NeedBeforeDate", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_NEED_BEFORE_DATE));

        addRequestFieldsData.addDataElement(addNeedBeforeDateData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_PICKUP_EXPIRY_DATE) != null)
      {
        NCIPDataSimple addPickupExpiryDateData = new NCIPDataSimple("PickupExpiryDate", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_PICKUP_EXPIRY_DATE));

        addRequestFieldsData.addDataElement(addPickupExpiryDateData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_DATE_OF_USER_REQUEST) != null)
      {
        NCIPDataSimple addDateOfUserRequestData = new NCIPDataSimple("DateOfUserRequest", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_DATE_OF_USER_REQUEST));

        addRequestFieldsData.addDataElement(addDateOfUserRequestData);
      }

      if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_DATE_AVAILABLE) != null)
      {
        NCIPDataSimple addDateAvailableData = new NCIPDataSimple("DateAvailable", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_DATE_AVAILABLE));

        addRequestFieldsData.addDataElement(addDateAvailableData);
      }

      // Add currency is emitted only alongside the add monetary value, as in the delete group.
      if (getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_MONETARY_VALUE) != null)
      {
        NCIPDataWrapper addAcknowledgedFeeAmountData = new NCIPDataWrapper("AcknowledgedFeeAmount");

        NCIPDataSimple addMonetaryValueData = new NCIPDataSimple("MonetaryValue", (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_MONETARY_VALUE));
        NCIPDataComplex addCurrencyCodeData = new NCIPDataComplex("CurrencyCode", (String)ncipSession.getGlobalProperty("schemeCurrencyCode"), (String)getProperty(NCIPServiceUpdateRequestItem.ADD_FIELD_CURRENCY_CODE_VALUE));

        addAcknowledgedFeeAmountData.addDataElement(addMonetaryValueData);
        addAcknowledgedFeeAmountData.addDataElement(addCurrencyCodeData);

        addRequestFieldsData.addDataElement(addAcknowledgedFeeAmountData);
      }

      // AddRequestFields is appended after DeleteRequestFields, so when both groups are present
      // the delete group always comes first.
      messageData.add(addRequestFieldsData);
    }

    // Element types are added last. They are added on both identification paths, since this block
    // is outside the request id branch.
    if (getProperty(NCIPServiceUpdateRequestItem.ITEM_ELEMENT_TYPE) != null)
    {
      if ((getProperty(NCIPServiceUpdateRequestItem.ITEM_ELEMENT_TYPE)) instanceof String[])
      {
        // Each array entry becomes its own ItemElementType with the same "schemeItemElementType"
        // scheme; an empty array adds nothing.
        for (int i = 0; i < ((String[])getProperty(NCIPServiceUpdateRequestItem.ITEM_ELEMENT_TYPE)).length; i++)
        {
          NCIPDataComplex itemElementTypeData = new NCIPDataComplex("ItemElementType", (String)ncipSession.getGlobalProperty("schemeItemElementType"), ((String[])getProperty(NCIPServiceUpdateRequestItem.ITEM_ELEMENT_TYPE))[i]);

          messageData.add(itemElementTypeData);
        }
      }
      else if ((getProperty(NCIPServiceUpdateRequestItem.ITEM_ELEMENT_TYPE)) instanceof String)
      {
        NCIPDataComplex itemElementTypeData = new NCIPDataComplex("ItemElementType", (String)ncipSession.getGlobalProperty("schemeItemElementType"), (String)getProperty(NCIPServiceUpdateRequestItem.ITEM_ELEMENT_TYPE));

        messageData.add(itemElementTypeData);
      }
    }

    // User element types follow the item element types and are handled the same way, with the
    // "schemeUserElementType" scheme.
    if (getProperty(NCIPServiceUpdateRequestItem.USER_ELEMENT_TYPE) != null)
    {
      if ((getProperty(NCIPServiceUpdateRequestItem.USER_ELEMENT_TYPE)) instanceof String[])
      {
        for (int i = 0; i < ((String[])getProperty(NCIPServiceUpdateRequestItem.USER_ELEMENT_TYPE)).length; i++)
        {
          NCIPDataComplex userElementTypeData = new NCIPDataComplex("UserElementType", (String)ncipSession.getGlobalProperty("schemeUserElementType"), ((String[])getProperty(NCIPServiceUpdateRequestItem.USER_ELEMENT_TYPE))[i]);

          messageData.add(userElementTypeData);
        }
      }
      else if ((getProperty(NCIPServiceUpdateRequestItem.USER_ELEMENT_TYPE)) instanceof String)
      {
        NCIPDataComplex userElementTypeData = new NCIPDataComplex("UserElementType", (String)ncipSession.getGlobalProperty("schemeUserElementType"), (String)getProperty(NCIPServiceUpdateRequestItem.USER_ELEMENT_TYPE));

        messageData.add(userElementTypeData);
      }
    }

    // The header and the accumulated body list are wrapped into one message named NCIPMessage,
    // with UpdateRequestItem as its service name.
    return new NCIPMessage("NCIPMessage","UpdateRequestItem",messageHeader,messageData);
  }

  /**
   * Returns the static array itself rather than a copy, so every caller sees the same array
   * instance.
   */
  public static String[] getPropertiesNamesList()
  {
    return NCIPServiceUpdateRequestItem.propertiesNamesList;
  }

}
