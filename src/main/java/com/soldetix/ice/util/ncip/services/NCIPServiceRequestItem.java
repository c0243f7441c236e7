/*
 * Builds an NCIP RequestItem message from per-request properties (getProperty) and session-wide
 * global properties (getGlobalProperty), checking which combinations may appear together.
 * createMessage turns each present value into one of three data element kinds and appends them to
 * a single list in a fixed order. The kinds are simple name/value elements, complex
 * name/scheme/value elements, and wrapper elements that nest others. Every scheme argument is read
 * from the session globals, as are the user id and authentication inputs, while item, request,
 * address, date, fee and type values come from the per-request properties. A missing mandatory
 * value or a forbidden pair throws NCIPException, and no message is returned. The static key list
 * and the public constants spell the same property keys.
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
 * Holds no instance fields of its own, so each createMessage call rebuilds the whole element list
 * from the current session and property values.
 */
public class NCIPServiceRequestItem extends NCIPService {
	/**
	 * The 39 property keys this service reads, the same strings as the constants below;
	 * getPropertiesNamesList hands out this array, so a key added to one place and not the other
	 * leaves the two out of step.
	 */
	private static String[] propertiesNamesList = {"mandatedActionDateEvent", "uniqueItemIDAgencyIDValue", "uniqueItemIdIdentifierValue",
		"uniqueBibliographicItemIdentifierValue", "uniqueBibliographicItemIdentifierCode", "bibliographicRecordIdentifier", "uniqueBibliographicRecordAgencyID", "bibliographicRecordIdentifierCode",
		"uniqueRequestID", "uniqueRequestAgencyId", "requestType", "requestScopeType", "earliestDateNeeded", "needBeforeDate", "pickupExpiryDate", "currencyCodeValue", "monetaryValue", "acknowledgedItemUseRestrictionType",
		"itemElementType", "userElementType",
		"physicalAddressType", "electronicAddressData", "electronicAddressTypeValue", "district", "postOfficeBox", "street", "line1", "shippingInstructions", "shippingNote",
		"unstructuredAddressData", "unstructuredAddressType", "region", "postalCode", "locationWithinBuilding", "locality", "line2", "houseName", "country", "careOf"
	};

	/**
	 * Each constant is a property key, not an element name: the element names are written
	 * literally in createMessage, so key "requestType" produces element "RequestType".
	 */
	public static final String MANDATED_ACTION_DATE_EVENT = "mandatedActionDateEvent";
	public static final String UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "uniqueItemIDAgencyIDValue";
	public static final String UNIQUE_ITEM_ID_IDENTIFIER_VALUE = "uniqueItemIdIdentifierValue";
	public static final String UNIQUE_BIBLIOGRAPHIC_ITEM_IDENTIFIER_VALUE = "uniqueBibliographicItemIdentifierValue";
	public static final String UNIQUE_BIBLIOGRAPHIC_ITEM_IDENTIFIER_CODE = "uniqueBibliographicItemIdentifierCode";
	public static final String UNIQUE_BIBLIOGRAPHIC_RECORD_IDENTIFIER = "bibliographicRecordIdentifier";
	public static final String UNIQUE_BIBLIOGRAPHIC_RECORD_AGENCY_ID_VALUE = "uniqueBibliographicRecordAgencyID";
	public static final String UNIQUE_BIBLIOGRAPHIC_RECORD_IDENTIFIER_CODE = "bibliographicRecordIdentifierCode";
	public static final String UNIQUE_REQUEST_IDENTIFIER_VALUE = "uniqueRequestID";
	public static final String UNIQUE_REQUEST_AGENCY_ID = "uniqueRequestAgencyId";
	public static final String REQUEST_TYPE_VALUE = "requestType";
	public static final String REQUEST_SCOPE_TYPE_VALUE = "requestScopeType";
	public static final String EARLIEST_DATE_NEEDED = "earliestDateNeeded";
	public static final String NEED_BEFORE_DATE = "needBeforeDate";
	public static final String PICKUP_EXPIRY_DATE = "pickupExpiryDate";
	public static final String CURRENCY_CODE_VALUE = "currencyCodeValue";
	public static final String MONETARY_VALUE = "monetaryValue";
	public static final String ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE = "acknowledgedItemUseRestrictionType";
	/**
	 * These two keys, like ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE, may hold a String or a
	 * String[]; an array yields one element per entry.
	 */
	public static final String ITEM_ELEMENT_TYPE = "itemElementType";
	public static final String USER_ELEMENT_TYPE = "userElementType";
	/**
	 * PHYSICAL_ADDRESS_TYPE and ELECTRONIC_ADDRESS_DATA choose the address kind inside
	 * ShippingInformation, and at most one of them may be set.
	 */
	public static final String PHYSICAL_ADDRESS_TYPE = "physicalAddressType";
	public static final String ELECTRONIC_ADDRESS_DATA = "electronicAddressData";
	public static final String ELECTRONIC_ADDRESS_TYPE_VALUE = "electronicAddressTypeValue";
	public static final String DISTRICT = "district";
	public static final String POST_OFFICE_BOX = "postOfficeBox";
	public static final String STREET = "street";
	public static final String LINE1 = "line1";
	public static final String SHIPPING_INSTRUCTIONS = "shippingInstructions";
	public static final String SHIPPING_NOTE = "shippingNote";
	public static final String UNSTRUCTURED_ADDRESS_DATA = "unstructuredAddressData";
	public static final String UNSTRUCTURED_ADDRESS_TYPE = "unstructuredAddressType";

	/**
	 * These structured-address fields are written only when at least one of DISTRICT,
	 * POST_OFFICE_BOX, STREET or LINE1 is set, so REGION or COUNTRY alone produce nothing.
	 */
	public static final String REGION = "region";
	public static final String POSTAL_CODE = "postalCode";
	public static final String LOCATION_WITHIN_BUILDING = "locationWithinBuilding";
	public static final String LOCALITY = "locality";
	public static final String LINE2 = "line2";
	public static final String HOUSE_NAME = "houseName";
	public static final String COUNTRY = "country";
	public static final String CARE_OF = "careOf";

	/**
	 * The session is handed to the superclass; createMessage then reads the inherited ncipSession
	 * for the run flag, the i18n messages and every global property.
	 */
	public NCIPServiceRequestItem(NCIPSession ncipSession) {
		super(ncipSession);
	}

	/**
	 * Appends elements to messageData in this fixed order: MandatedAction, user identity, item
	 * identity, UniqueRequestId, RequestType, RequestScopeType, ShippingInformation, the three
	 * dates, AcknowledgedFeeAmount, then the repeatable restriction, item and user element types.
	 * Any broken rule throws NCIPException partway through, discarding the list built so far.
	 */
	public NCIPMessage createMessage() {
		NCIPHeader messageHeader = createInitiationHeader();
		List<NCIPData> messageData = new ArrayList<NCIPData>();
		NCIPDataWrapper mandatedActionData = null;
		NCIPDataSimple dateEventOccuredData = null;
		NCIPDataWrapper uniqueUserIDData = null;
		NCIPDataComplex uniqueAgencyIdData = null;
		NCIPDataSimple userIdentifierValueData = null;


		// Fetched first because every exception text below is looked up through it, by key plus
		// the element and service names as arguments.
		NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();

		// A stopped session fails here, before any data element is read or built.
		if (!ncipSession.getRunnable())
			throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));

		/* Optional MandatedAction */
		if (getProperty(NCIPServiceRequestItem.MANDATED_ACTION_DATE_EVENT) != null) {
			// Added only when the date property is non-null; its single child DateEventOccurred
			// carries the value exactly as given, with no date parsing or format check.
			mandatedActionData = new NCIPDataWrapper("MandatedAction");
			dateEventOccuredData = new NCIPDataSimple("DateEventOccurred", (String)getProperty(NCIPServiceRequestItem.MANDATED_ACTION_DATE_EVENT));
			mandatedActionData.addDataElement(dateEventOccuredData);
			messageData.add(mandatedActionData);
		}


		/* User identification: UniqueUserId, otherwise AuthenticationInput elements */
		if (ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue") != null && ((String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")).length()>0) {
				// A non-empty global user id takes precedence over every authentication input: in
				// this branch the barcode, PIN and generic inputs are never examined. An empty
				// string counts as absent and falls through to the else branch.
				uniqueUserIDData = new NCIPDataWrapper("UniqueUserId");

				// Scheme and agency value both come from session globals; the agency is added
				// before UserIdentifierValue, so the wrapper's children run agency then
				// identifier.
				uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId",
						(String)ncipSession.getGlobalProperty("schemeUniqueUserIDIdentifier"),
						(String)ncipSession.getGlobalProperty("uniqueUserIDAgencyIDValue")
						);
				userIdentifierValueData = new NCIPDataSimple("UserIdentifierValue",
						(String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue"));

				uniqueUserIDData.addDataElement(uniqueAgencyIdData);
				uniqueUserIDData.addDataElement(userIdentifierValueData);

				messageData.add(uniqueUserIDData);
		} else {
			// Without a user id, three independent sources may each add AuthenticationInput
			// elements: barcode, PIN and the generic authenticationInputData. They are not
			// exclusive, so a barcode and a PIN both set give two elements; with none set, no user
			// identification is written.
			NCIPDataWrapper authData = null;
			NCIPDataComplex authenticationFormatTypeData = null;
			NCIPDataComplex authenticationInpuTypeData = null;


			/* Optional AuthenticationInput - barcode ID */
			if (ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData") != null &&
					((String)ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")).length()>0) {
				// Barcode input fixes the format type to "Text" and the input type to "Barcode
				// ID", so only the data value varies; children are added as format, input type,
				// data.
				authData = new NCIPDataWrapper("AuthenticationInput");

				authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
											(String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");

				authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",
											(String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), "Barcode ID");

				userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
											(String)ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData"));

				authData.addDataElement(authenticationFormatTypeData);
				authData.addDataElement(authenticationInpuTypeData);
				authData.addDataElement(userIdentifierValueData);

				messageData.add(authData);
			}

			/* Optional AuthenticationInput - pin */
			if (ncipSession.getGlobalProperty("pinAuthenticationInputData") != null &&
					((String)ncipSession.getGlobalProperty("pinAuthenticationInputData")).length()>0) {
				// Same shape as the barcode block but typed "PIN"; reusing authData and the child
				// variables is harmless because the earlier objects already sit in messageData.
				authData = new NCIPDataWrapper("AuthenticationInput");

				authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
											(String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");

				authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",
											(String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), "PIN");


				userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",
											(String)ncipSession.getGlobalProperty("pinAuthenticationInputData"));

				authData.addDataElement(authenticationFormatTypeData);
				authData.addDataElement(authenticationInpuTypeData);
				authData.addDataElement(userIdentifierValueData);

				messageData.add(authData);
			}

			/* Optional AuthenticationInput */
			if (ncipSession.getGlobalProperty("authenticationInputData") != null) {
				// authenticationInputData and authenticationInputType may each be a String[] or a
				// single String, and the branches below decide how data values pair with types. A
				// null type is rejected whichever form the data takes.
				if (ncipSession.getGlobalProperty("authenticationInputData") instanceof String[]) {
					if (ncipSession.getGlobalProperty("authenticationInputType") == null)
						throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType","AuthenticateUser"));
					if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String[]) {
						// Two arrays are paired by index, so their lengths must match: data
						// {"1234","abcd"} with types {"Barcode ID","PIN"} gives two elements,
						// while the same data with types {"PIN"} throws here.
						if (((String[])ncipSession.getGlobalProperty("authenticationInputData")).length != ((String[])ncipSession.getGlobalProperty("authenticationInputType")).length) {
							throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType","AuthenticateUser"));
						}
						// Each pass builds fresh wrapper and child objects and adds the wrapper
						// before the next pass, so entry i of the data always travels with entry i
						// of the types.
						for (int i=0; i<((String[])ncipSession.getGlobalProperty("authenticationInputData")).length; i++) {
							authData = new NCIPDataWrapper("AuthenticationInput");

							authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
													  	(String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),"Text");

							authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",
													  	(String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),((String[])ncipSession.getGlobalProperty("authenticationInputType"))[i]);


							userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);

							authData.addDataElement(authenticationFormatTypeData);
							authData.addDataElement(authenticationInpuTypeData);
							authData.addDataElement(userIdentifierValueData);

							messageData.add(authData);
						}
					} else if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String) {
						// An array of data with one String type repeats that type: data {"a","b"}
						// with type "PIN" yields two AuthenticationInput elements, both typed PIN.
						for (int i=0; i<((String[])ncipSession.getGlobalProperty("authenticationInputData")).length; i++) {
							authData = new NCIPDataWrapper("AuthenticationInput");

							authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
													  		(String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),"Text");

							authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",
													  		(String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),(String)ncipSession.getGlobalProperty("authenticationInputType"));
							userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);

							authData.addDataElement(authenticationFormatTypeData);
							authData.addDataElement(authenticationInpuTypeData);
							authData.addDataElement(userIdentifierValueData);

							messageData.add(authData);
						}

					}
				} else if (ncipSession.getGlobalProperty("authenticationInputData") instanceof String) {
					if (ncipSession.getGlobalProperty("authenticationInputType") == null)
						throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationInputData and AuthenticationInputType","AuthenticateUser"));
					// A single data String with a type array uses only the first type: with types
					// {"Barcode ID","PIN"} the one element is typed Barcode ID and the rest are
					// ignored.
					if (ncipSession.getGlobalProperty("authenticationInputType") instanceof String[]) {
						authData = new NCIPDataWrapper("AuthenticationInput");

						authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
												  	(String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"),"Text");

						authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",
													  	(String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),((String[])ncipSession.getGlobalProperty("authenticationInputType"))[0]);


						userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",(String)ncipSession.getGlobalProperty("authenticationInputData"));

						authData.addDataElement(authenticationFormatTypeData);
						authData.addDataElement(authenticationInpuTypeData);
						authData.addDataElement(userIdentifierValueData);

						messageData.add(authData);
					} else {
						// Both single Strings give exactly one AuthenticationInput element with
						// the given type.
						authData = new NCIPDataWrapper("AuthenticationInput");

						authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType",
												  	(String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");

						authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType",
													  	(String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"),(String)ncipSession.getGlobalProperty("authenticationInputType"));


						userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData",(String)ncipSession.getGlobalProperty("authenticationInputData"));

						authData.addDataElement(authenticationFormatTypeData);
						authData.addDataElement(authenticationInpuTypeData);
						authData.addDataElement(userIdentifierValueData);

						messageData.add(authData);
					}
				}
			}

		}


		/* Request Item sequence */
		NCIPDataWrapper uniqueItemIdData = null;
		// Item identity needs exactly one of the item id, the bibliographic item id or the
		// bibliographic record id. The three checks below throw when none is set, when the item id
		// comes with either bibliographic form, and when both bibliographic forms are set.
		NCIPDataSimple itemIdentifierValueData = null;
		NCIPDataComplex itemUniqueAgencyId = null;

		// Example: only bibliographicRecordIdentifier set passes all three checks and reaches the
		// else branch; an item id plus a bibliographic item id throws ERROR_NCIP_PARAM_ONLYONE at
		// the second check.
		if (getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE) == null && 
			(String)getProperty(UNIQUE_BIBLIOGRAPHIC_ITEM_IDENTIFIER_VALUE) == null &&  (String)getProperty(UNIQUE_BIBLIOGRAPHIC_RECORD_IDENTIFIER) == null)
			throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "ItemIdentifierValue or BibliographicItemIdentifier or BibliographicRecordIdentifier","RequestItem"));

		if (getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE) != null &&
			(getProperty(UNIQUE_BIBLIOGRAPHIC_ITEM_IDENTIFIER_VALUE) != null || (String)getProperty(UNIQUE_BIBLIOGRAPHIC_RECORD_IDENTIFIER) != null))
			throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "ItemIdentifierValue or BibliographicItemIdentifier or BibliographicRecordIdentifier","RequestItem"));

		if (getProperty(UNIQUE_BIBLIOGRAPHIC_ITEM_IDENTIFIER_VALUE) != null && (String)getProperty(UNIQUE_BIBLIOGRAPHIC_RECORD_IDENTIFIER) != null)
			throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "BibliographicItemIdentifier or BibliographicRecordIdentifier","RequestItem"));

		// UniqueItemId holds the agency first (scheme from globals, value from
		// uniqueItemIDAgencyIDValue, which is not checked for null here) and then the item
		// identifier value.
		if (getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE) != null) {
				uniqueItemIdData = new NCIPDataWrapper("UniqueItemId");
				itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue",
						(String)getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE));
				itemUniqueAgencyId = new NCIPDataComplex("UniqueAgencyId",
										(String)ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"),
										(String)getProperty(UNIQUE_ITEM_ID_AGENCY_ID_VALUE));
				uniqueItemIdData.addDataElement(itemUniqueAgencyId);
				uniqueItemIdData.addDataElement(itemIdentifierValueData);

				messageData.add(uniqueItemIdData);
		} else {

			/* either BibliographicItemId or BibliographicRecordId */
			NCIPDataWrapper bibliographicItemIdData = null;
			NCIPDataSimple bibliographicItemIdentifierValueData = null;
			NCIPDataComplex bibliographicItemIdentifierCodeData = null;

			NCIPDataWrapper bibliographicRecordIdData = null;
			NCIPDataSimple bibliographicRecordIdentifierValueData = null;
			NCIPDataComplex bibliographicRecordAgencyIdData = null;
			NCIPDataComplex bibliographicRecordIdentifierCodeData = null;

			// Created ahead of both branches; since the checks above leave exactly one
			// bibliographic form set, this wrapper ends with exactly one child,
			// BibliographicItemId or BibliographicRecordId.
			NCIPDataWrapper uniqueBibliographicItemIdData = new NCIPDataWrapper("UniqueBibliographicId");	

			if (getProperty(UNIQUE_BIBLIOGRAPHIC_ITEM_IDENTIFIER_VALUE) != null) {
				bibliographicItemIdData = new NCIPDataWrapper("BibliographicItemId");
				bibliographicItemIdentifierValueData = new NCIPDataSimple("BibliographicItemIdentifier",
						(String)getProperty(UNIQUE_BIBLIOGRAPHIC_ITEM_IDENTIFIER_VALUE));
				// The code value comes from a per-request property and its scheme from the
				// session; it is added after the identifier, and the code property is not
				// required.
				bibliographicItemIdentifierCodeData = new NCIPDataComplex("BibliographicItemIdentifierCode",
										(String)ncipSession.getGlobalProperty("schemeUniqueBibliographicItemIdentifierCode"),
										(String)getProperty(UNIQUE_BIBLIOGRAPHIC_ITEM_IDENTIFIER_CODE));		

				bibliographicItemIdData.addDataElement(bibliographicItemIdentifierValueData);
				bibliographicItemIdData.addDataElement(bibliographicItemIdentifierCodeData);

				uniqueBibliographicItemIdData.addDataElement(bibliographicItemIdData);
			}

			if (getProperty(UNIQUE_BIBLIOGRAPHIC_RECORD_IDENTIFIER) != null) {
				bibliographicRecordIdData = new NCIPDataWrapper("BibliographicRecordId");
				bibliographicRecordIdentifierValueData = new NCIPDataSimple("BibliographicRecordIdentifier",
					(String)getProperty(UNIQUE_BIBLIOGRAPHIC_RECORD_IDENTIFIER));
				
				// The identifier is added before the agency/code check below, but a violation
				// still throws, so the partly built wrapper never reaches messageData.
				bibliographicRecordIdData.addDataElement(bibliographicRecordIdentifierValueData);

				// A record id may carry a UniqueAgencyId or a BibliographicRecordIdentifierCode
				// but not both; with neither, BibliographicRecordId holds only the identifier.
				if (getProperty(UNIQUE_BIBLIOGRAPHIC_RECORD_AGENCY_ID_VALUE) != null 
					&& (String)getProperty(UNIQUE_BIBLIOGRAPHIC_RECORD_IDENTIFIER_CODE) != null)
					throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "UniqueAgencyId or BibliographicRecordIdentifierCode in BibliographicRecordId","RequestItem"));

				if (getProperty(UNIQUE_BIBLIOGRAPHIC_RECORD_AGENCY_ID_VALUE) != null) {
					bibliographicRecordAgencyIdData = new NCIPDataComplex("UniqueAgencyId",
										(String)ncipSession.getGlobalProperty("schemeUniqueBibliographicRecordAgencyID"),
										(String)getProperty(UNIQUE_BIBLIOGRAPHIC_RECORD_AGENCY_ID_VALUE));		

					bibliographicRecordIdData.addDataElement(bibliographicRecordAgencyIdData);
				} else if (getProperty(UNIQUE_BIBLIOGRAPHIC_RECORD_IDENTIFIER_CODE) != null) {

					bibliographicRecordIdentifierCodeData = new NCIPDataComplex("BibliographicRecordIdentifierCode",
										(String)ncipSession.getGlobalProperty("schemeUniqueBibliographicRecordIdentifierCode"),
										(String)getProperty(UNIQUE_BIBLIOGRAPHIC_RECORD_IDENTIFIER_CODE));

					bibliographicRecordIdData.addDataElement(bibliographicRecordIdentifierCodeData);
				}

				uniqueBibliographicItemIdData.addDataElement(bibliographicRecordIdData);
			}

			messageData.add(uniqueBibliographicItemIdData);
		}

		/* Unique Request Id */
		NCIPDataComplex requestTypeData = null;
		// Optional. A new object is assigned to the uniqueAgencyIdData variable from the user
		// block, and its scheme comes from the global "schemeToAgencyID". Children run identifier
		// value then agency, the reverse of the UniqueItemId order.
		if (getProperty(UNIQUE_REQUEST_IDENTIFIER_VALUE) != null) {
			NCIPDataWrapper uniqueRequestIdData = null;
			NCIPDataSimple  uniqueRequestIdentifierData = null;

			uniqueRequestIdData = new NCIPDataWrapper("UniqueRequestId");
			uniqueRequestIdentifierData = new NCIPDataSimple("RequestIdentifierValue", (String)getProperty(UNIQUE_REQUEST_IDENTIFIER_VALUE));
			uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId",(String)ncipSession.getGlobalProperty("schemeToAgencyID"),(String)getProperty(UNIQUE_REQUEST_AGENCY_ID));
			uniqueRequestIdData.addDataElement(uniqueRequestIdentifierData);
			uniqueRequestIdData.addDataElement(uniqueAgencyIdData);

			messageData.add(uniqueRequestIdData);
		}

		/* Request Type */
		if (getProperty(REQUEST_TYPE_VALUE) != null) {
			// Mandatory: a missing request type throws ERROR_NCIP_PARAM_MANDATORY naming
			// RequestType, even though the identity elements before it have already been built.
			requestTypeData = new NCIPDataComplex("RequestType",(String)ncipSession.getGlobalProperty("schemeRequestType"),(String)getProperty(REQUEST_TYPE_VALUE));
			messageData.add(requestTypeData);
		}	else {
			throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "RequestType", "RequestItem"));
		}

		/* Request Scope Type */
		NCIPDataComplex requestScopeTypeData = null;
		// Also mandatory; checked only after RequestType has passed, so with both missing the
		// RequestType error is the one reported.
		if (getProperty(REQUEST_SCOPE_TYPE_VALUE) != null) {
			requestScopeTypeData = new NCIPDataComplex("RequestScopeType",
											(String)ncipSession.getGlobalProperty("schemeRequestScopeType"),
											(String)getProperty(REQUEST_SCOPE_TYPE_VALUE));

			messageData.add(requestScopeTypeData);
		}	else {
			throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "RequestScopeType", "RequestItem"));
		}

		/* Shipping Information */
		NCIPDataWrapper shippingInformationData = null;
		NCIPDataSimple shippingInstructionsData = null;
		NCIPDataSimple shippingNoteData = null;

		// ShippingInformation takes a physical or an electronic address, never both; setting both
		// keys throws before anything is built.
		if (	getProperty(PHYSICAL_ADDRESS_TYPE) != null && (String)getProperty(ELECTRONIC_ADDRESS_DATA) != null)
				throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "StructuredAddress or ElectronicAddress in ShippingInformation","RequestItem"));
		
		// Built only when one address kind is present, so shippingInstructions or shippingNote set
		// without an address are silently dropped. Children run instructions, note, then the
		// address.
		if (	getProperty(PHYSICAL_ADDRESS_TYPE) != null || (String)getProperty(ELECTRONIC_ADDRESS_DATA) != null) {
			shippingInformationData = new NCIPDataWrapper("ShippingInformation");

			if (getProperty(SHIPPING_INSTRUCTIONS) != null) {
				shippingInstructionsData = new NCIPDataSimple("ShippingInstructions",(String)getProperty(SHIPPING_INSTRUCTIONS));
				shippingInformationData.addDataElement(shippingInstructionsData);
			}

			if (getProperty(SHIPPING_NOTE) != null) {
				shippingNoteData = new NCIPDataSimple("ShippingNote",(String)getProperty(SHIPPING_NOTE));
				shippingInformationData.addDataElement(shippingNoteData);
			}

			if (getProperty(ELECTRONIC_ADDRESS_DATA) != null) {
				NCIPDataWrapper electronicAddressData = null;
				NCIPDataComplex electronicAddressTypeData = null;
				NCIPDataSimple electronicAddressDataData = null;

				electronicAddressData = new NCIPDataWrapper("ElectronicAddress");

				// The type value comes from electronicAddressTypeValue and, unlike the address
				// data that triggered this block, is not checked for null.
				electronicAddressTypeData = new NCIPDataComplex("ElectronicAddressType",
												(String)ncipSession.getGlobalProperty("schemeElectronicAddressType"),
												(String)getProperty(ELECTRONIC_ADDRESS_TYPE_VALUE));

				electronicAddressDataData = new NCIPDataSimple("ElectronicAddressData",
												(String)getProperty(ELECTRONIC_ADDRESS_DATA));

				electronicAddressData.addDataElement(electronicAddressTypeData);
				electronicAddressData.addDataElement(electronicAddressDataData);

				shippingInformationData.addDataElement(electronicAddressData);
			}


			if (getProperty(PHYSICAL_ADDRESS_TYPE) != null) {
				// Within a physical address, Line1 excludes District, PostOfficeBox and Street,
				// and UnstructuredAddressData excludes all four: Street plus Line2 passes, Street
				// plus Line1 throws.
				if ((getProperty(DISTRICT) != null || (String)getProperty(POST_OFFICE_BOX) != null || (String)getProperty(STREET) != null) &&  (String)getProperty(LINE1) != null)
					throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "Line1 or District or PostOfficeBox or Street in StructuredAddress","RequestItem"));
				if (getProperty(UNSTRUCTURED_ADDRESS_DATA) != null && (getProperty(DISTRICT) != null || (String)getProperty(POST_OFFICE_BOX) != null || (String)getProperty(STREET) != null || (String)getProperty(LINE1) != null))
					throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "Line1 or District or PostOfficeBox or Street or UnstructuredAddressData in StructuredAddress","RequestItem"));
				
				NCIPDataWrapper physicalAddressData = null;
				NCIPDataComplex physicalAddressTypeData = null;
				NCIPDataWrapper unstructuredAddressData = null;
				NCIPDataComplex unstructuredAddressTypeData = null;
				NCIPDataSimple unstructuredAddressDataData = null;

				physicalAddressData = new NCIPDataWrapper("PhysicalAddress");  
				// PhysicalAddressType is always the first child. By the checks above at most one
				// of UnstructuredAddress and StructuredAddress follows, and with neither the
				// PhysicalAddress carries only its type.
				physicalAddressTypeData = new NCIPDataComplex("PhysicalAddressType",
												(String)ncipSession.getGlobalProperty("schemePhysicalAddressType"),
												(String)getProperty(PHYSICAL_ADDRESS_TYPE));
				physicalAddressData.addDataElement(physicalAddressTypeData);
				if	(getProperty(UNSTRUCTURED_ADDRESS_DATA) != null) {
					unstructuredAddressData = new NCIPDataWrapper("UnstructuredAddress");
					unstructuredAddressTypeData = new NCIPDataComplex("UnstructuredAddressType",
													(String)ncipSession.getGlobalProperty("schemeUnstructuredAddressType"),
													(String)getProperty(UNSTRUCTURED_ADDRESS_TYPE));
					unstructuredAddressDataData = new NCIPDataSimple("UnstructuredAddressData",
													(String)getProperty(UNSTRUCTURED_ADDRESS_DATA));
					unstructuredAddressData.addDataElement(unstructuredAddressTypeData);
					unstructuredAddressData.addDataElement(unstructuredAddressDataData);

					physicalAddressData.addDataElement(unstructuredAddressData);
				}
				
				// The remaining fields are added one by one when non-null, in the fixed order
				// LocationWithinBuilding, HouseName, District, PostOfficeBox, Street, Line1,
				// Line2, Locality, Region, Country, PostalCode, CareOf.
				if (getProperty(DISTRICT) != null || (String)getProperty(POST_OFFICE_BOX) != null || (String)getProperty(STREET) != null ||  (String)getProperty(LINE1) != null) {
					NCIPDataWrapper structuredAddressData = null;
					NCIPDataSimple locationWithinBuildingData = null;	
					NCIPDataSimple houseNameData = null;	
					NCIPDataSimple districtData = null;	
					NCIPDataSimple postOfficeBox = null;	
					NCIPDataSimple streetBoxData = null;	
					NCIPDataSimple line1Data = null;	
					NCIPDataSimple line2Data = null;	
					NCIPDataSimple localityData = null;	
					NCIPDataSimple regionData = null;	
					NCIPDataSimple countryData = null;	
					NCIPDataSimple postalCode = null;	
					NCIPDataSimple careOf = null;	

					structuredAddressData = new NCIPDataWrapper("StructuredAddress");
					if (getProperty(LOCATION_WITHIN_BUILDING) != null) {
						locationWithinBuildingData = new NCIPDataSimple("LocationWithinBuilding",(String)getProperty(LOCATION_WITHIN_BUILDING));
						structuredAddressData.addDataElement(locationWithinBuildingData);
					}

					if (getProperty(HOUSE_NAME) != null) {
						houseNameData = new NCIPDataSimple("HouseName",(String)getProperty(HOUSE_NAME));
						structuredAddressData.addDataElement(houseNameData);
					}

					if (getProperty(DISTRICT) != null) {
						districtData = new NCIPDataSimple("District",(String)getProperty(DISTRICT));
						structuredAddressData.addDataElement(districtData);
					}

					if (getProperty(POST_OFFICE_BOX) != null) {
						postOfficeBox = new NCIPDataSimple("PostOfficeBox",(String)getProperty(POST_OFFICE_BOX));
						structuredAddressData.addDataElement(postOfficeBox);
					}

					if (getProperty(STREET) != null) {
						streetBoxData = new NCIPDataSimple("Street",(String)getProperty(STREET));
						structuredAddressData.addDataElement(streetBoxData);
					}

					if (getProperty(LINE1) != null) {
						line1Data = new NCIPDataSimple("Line1",(String)getProperty(LINE1));
						structuredAddressData.addDataElement(line1Data);
					}

					if (getProperty(LINE2) != null) {
						line2Data = new NCIPDataSimple("Line2",(String)getProperty(LINE2));
						structuredAddressData.addDataElement(line2Data);
					}

					if (getProperty(LOCALITY) != null) {
						localityData = new NCIPDataSimple("Locality",(String)getProperty(LOCALITY));
						structuredAddressData.addDataElement(localityData);
					}

					if (getProperty(REGION) != null) {
						regionData = new NCIPDataSimple("Region",(String)getProperty(REGION));
						structuredAddressData.addDataElement(regionData);
					}

					if (getProperty(COUNTRY) != null) {
						countryData = new NCIPDataSimple("Country",(String)getProperty(COUNTRY));
						structuredAddressData.addDataElement(countryData);
					}

					if (getProperty(POSTAL_CODE) != null) {
						postalCode = new NCIPDataSimple("PostalCode",(String)getProperty(POSTAL_CODE));
						structuredAddressData.addDataElement(postalCode);
					}

					if (getProperty(CARE_OF) != null) {
						careOf = new NCIPDataSimple("CareOf",(String)getProperty(CARE_OF));
						structuredAddressData.addDataElement(careOf);
					}
					physicalAddressData.addDataElement(structuredAddressData);
				}

				shippingInformationData.addDataElement(physicalAddressData);
			}

			messageData.add(shippingInformationData);
		}

		/* Dates */
		NCIPDataSimple earliestDateNeededData = null;
		NCIPDataSimple needBeforeDateData = null;
		NCIPDataSimple pickupExpiryDateData = null;

		// The three dates are independent and optional; each is copied as a string, with no format
		// check and no check of their order against one another.
		if (getProperty(EARLIEST_DATE_NEEDED) != null) {
			earliestDateNeededData = new NCIPDataSimple("EarliestDateNeeded",(String)getProperty(EARLIEST_DATE_NEEDED));
			messageData.add(earliestDateNeededData);
		}

		if (getProperty(NEED_BEFORE_DATE) != null) {
			needBeforeDateData = new NCIPDataSimple("NeedBeforeDate",(String)getProperty(NEED_BEFORE_DATE));
			messageData.add(needBeforeDateData);
		}

		if (getProperty(PICKUP_EXPIRY_DATE) != null) {
			pickupExpiryDateData = new NCIPDataSimple("PickupExpiryDate",(String)getProperty(PICKUP_EXPIRY_DATE));
			messageData.add(pickupExpiryDateData);
		}


		NCIPDataWrapper acknowledgedFeeAmountData = null;
		NCIPDataSimple monetaryValueData = null;
		NCIPDataComplex currencyCodeValue = null;

		// Both parts are needed: currency plus monetary value give AcknowledgedFeeAmount with
		// MonetaryValue then CurrencyCode; either one alone throws, and neither adds nothing.
		if(getProperty(CURRENCY_CODE_VALUE) != null) {
			if(getProperty(MONETARY_VALUE) != null) {
				acknowledgedFeeAmountData = new NCIPDataWrapper("AcknowledgedFeeAmount");
				monetaryValueData = new NCIPDataSimple("MonetaryValue",(String)getProperty(MONETARY_VALUE));
				currencyCodeValue = new  NCIPDataComplex("CurrencyCode"
								,(String)ncipSession.getGlobalProperty("schemeCurrencyCode"),(String)getProperty(CURRENCY_CODE_VALUE));
				acknowledgedFeeAmountData.addDataElement(monetaryValueData);
				acknowledgedFeeAmountData.addDataElement(currencyCodeValue);

				messageData.add(acknowledgedFeeAmountData);
			} else {
				throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "MonetaryValue and CurrencyCode in AcknowledgedFeeAmount", "RequestItem"));
			}
		} else if (getProperty(MONETARY_VALUE) != null) {
			throw new  NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "MonetaryValue and CurrencyCode in AcknowledgedFeeAmount", "RequestItem"));
		}


		NCIPDataComplex acknowledgedItemUseRestrictionTypeData = null;
		if(getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE) != null) {
			// A String[] yields one AcknowledgedItemUseRestrictionType per entry, all sharing the
			// session scheme; a String yields one; an empty array, or a value of any other type,
			// adds nothing and raises no error.
			if (getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE) instanceof String[]) {
				for (int i=0; i<((String[])getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE)).length; i++) {
					acknowledgedItemUseRestrictionTypeData =  new NCIPDataComplex("AcknowledgedItemUseRestrictionType",
										(String)ncipSession.getGlobalProperty("schemeAcknowledgedItemUseRestrictionType"),
										((String[])getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE))[i]);
				
					messageData.add(acknowledgedItemUseRestrictionTypeData);
				}
			} else if (getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE) instanceof String){
				acknowledgedItemUseRestrictionTypeData =  new NCIPDataComplex("AcknowledgedItemUseRestrictionType",
										(String)ncipSession.getGlobalProperty("schemeAcknowledgedItemUseRestrictionType"),
										(String)getProperty(ACKNOWLEDGED_ITEM_USE_RESTRICTION_TYPE));
				
				messageData.add(acknowledgedItemUseRestrictionTypeData);
			}
		}

		NCIPDataComplex itemElementTypeData = null;
		if(getProperty(ITEM_ELEMENT_TYPE) != null) {
			// Same String/String[] handling as the restriction types, with the scheme from the
			// global "schemeItemElementType".
			if (getProperty(ITEM_ELEMENT_TYPE) instanceof String[]) {
				for (int i=0; i<((String[])getProperty(ITEM_ELEMENT_TYPE)).length; i++) {
					itemElementTypeData =  new NCIPDataComplex("ItemElementType",
										(String)ncipSession.getGlobalProperty("schemeItemElementType"),
										((String[])getProperty(ITEM_ELEMENT_TYPE))[i]);
				
					messageData.add(itemElementTypeData);
				}
			} else if (getProperty(ITEM_ELEMENT_TYPE) instanceof String) {
				itemElementTypeData =  new NCIPDataComplex("ItemElementType",
										(String)ncipSession.getGlobalProperty("schemeItemElementType"),
										(String)getProperty(ITEM_ELEMENT_TYPE));
				
				messageData.add(itemElementTypeData);
			}
		}

		NCIPDataComplex userElementTypeData = null;
		if(getProperty(USER_ELEMENT_TYPE) != null) {
			// Same handling again, with the scheme from the global "schemeUserElementType"; these
			// are the last elements appended.
			if (getProperty(USER_ELEMENT_TYPE) instanceof String[]) {
				for (int i=0; i<((String[])getProperty(USER_ELEMENT_TYPE)).length; i++) {
					userElementTypeData =  new NCIPDataComplex("UserElementType",
										(String)ncipSession.getGlobalProperty("schemeUserElementType"),
										((String[])getProperty(USER_ELEMENT_TYPE))[i]);
				
					messageData.add(userElementTypeData);
				}
			} else if (getProperty(USER_ELEMENT_TYPE) instanceof String) {
				userElementTypeData =  new NCIPDataComplex("UserElementType",
										(String)ncipSession.getGlobalProperty("schemeUserElementType"),
										(String)getProperty(USER_ELEMENT_TYPE));
				
				messageData.add(userElementTypeData);
			}
		}

		// Combines the header built at the start with the accumulated list, naming the message
		// "NCIPMessage" and the service "RequestItem".
		return new NCIPMessage("NCIPMessage","RequestItem", messageHeader, messageData);
	}



	/**
	 * Returns the shared static array itself, not a copy, so a caller that writes into it changes
	 * the key list seen by every instance.
	 */
	public static String[] getPropertiesNamesList() {
		return propertiesNamesList;
	}
}
