/*
 * Builds an NCIP UndoCheckOutItem request from per-call properties and session-wide global
 * properties. createMessage first checks that the session is runnable. It then appends data
 * elements in a fixed order: an optional MandatedAction, the required UniqueItemId, user
 * identification (a UniqueUserId, or else zero or more AuthenticationInput elements), and an
 * optional UniqueRequestId. A missing item identifier, or inconsistent authentication input and
 * type settings, raise an NCIPException. getPropertiesNamesList returns the keys this service
 * reads through getProperty.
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

public class NCIPServiceUndoCheckOutItem extends NCIPService{

	/**
	 * Holds the same five strings as the key constants below. getPropertiesNamesList returns this
	 * array itself, so any change a caller makes to it is seen by every later caller.
	 */
	private static String[] propertiesNamesList = {
		"mandatedActionDateEvent",
		"uniqueItemIDAgencyIDValue",
		"uniqueItemIdIdentifierValue",
		"uniqueRequestID",
		"uniqueRequestAgencyId" };
	public static final String MANDATED_ACTION_DATE_EVENT = "mandatedActionDateEvent";
	public static final String UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "uniqueItemIDAgencyIDValue";
	public static final String UNIQUE_ITEM_ID_IDENTIFIER_VALUE = "uniqueItemIdIdentifierValue";
	/**
	 * The constant name differs from its value, so callers must store the request identifier under
	 * the key "uniqueRequestID".
	 */
	public static final String UNIQUE_REQUEST_IDENTIFIER_VALUE = "uniqueRequestID";
	public static final String UNIQUE_REQUEST_AGENCY_ID = "uniqueRequestAgencyId";

	public NCIPServiceUndoCheckOutItem(NCIPSession ncipSession){
		super(ncipSession);
	}

	/**
	 * Elements go into messageData in the order the blocks below run, and that list becomes the
	 * message body. Reordering the blocks changes the element order of the outgoing message.
	 */
	public NCIPMessage createMessage(){

		NCIPHeader messageHeader = createInitiationHeader();
		List<NCIPData> messageData = new ArrayList<NCIPData>();
		NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();

		// A stopped session fails before any property is read, so no partial message is built.
		if ( !ncipSession.getRunnable() ){
			throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));
		}

		// Only null is checked here, so an empty date string still produces a MandatedAction
		// element.
		if ( getProperty(MANDATED_ACTION_DATE_EVENT) != null ){
			NCIPDataWrapper mandatedActionData = new NCIPDataWrapper("MandatedAction");
				NCIPDataSimple dateEventOccuredData = new NCIPDataSimple("DateEventOccurred", (String) getProperty(MANDATED_ACTION_DATE_EVENT));
				mandatedActionData.addDataElement(dateEventOccuredData);
			messageData.add(mandatedActionData);
		}

		// The item identifier is the one required property; without it the else branch at the end
		// throws. The item agency value is not checked and is passed on even when null.
		if ( getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE) != null ){

			NCIPDataWrapper uniqueItemIdData = new NCIPDataWrapper("UniqueItemId");
				NCIPDataSimple itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue",(String) getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE));
				NCIPDataComplex itemUniqueAgencyId =
					new NCIPDataComplex("UniqueAgencyId", (String) ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"),
							(String) getProperty(UNIQUE_ITEM_ID_AGENCY_ID_VALUE));
				// The agency element is added before the identifier value even though it is
				// created after it; the addDataElement calls, not construction order, set child
				// order.
				uniqueItemIdData.addDataElement(itemUniqueAgencyId);
				uniqueItemIdData.addDataElement(itemIdentifierValueData);
			messageData.add(uniqueItemIdData);

			//User Data
			if ( ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue") != null &&
				((String) ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")).length() > 0 ){
				// A non-empty uniqueUserIdIdentifierValue global takes precedence: when it is set,
				// none of the authentication inputs below are added.
				NCIPDataWrapper uniqueUserIDData = new NCIPDataWrapper("UniqueUserId");
					NCIPDataComplex uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueUserIDIdentifier"), (String) ncipSession.getGlobalProperty("uniqueUserIDAgencyIDValue"));
					NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("UserIdentifierValue", (String) ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue"));
					uniqueUserIDData.addDataElement(uniqueAgencyIdData);
					uniqueUserIDData.addDataElement(userIdentifierValueData);
				messageData.add(uniqueUserIDData);
			}

			else{

				// Barcode, PIN and generic authentication inputs are independent checks, and any
				// combination of them may add elements. For example, a barcode of "123" and a PIN
				// of "9" yield two AuthenticationInput elements, barcode first.
				if ( ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData") != null &&
						( (String) ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData")).length() > 0 ){
					NCIPDataWrapper barcodeIDData = new NCIPDataWrapper("AuthenticationInput");
						// Every AuthenticationInput built here and below uses the fixed format
						// type "Text"; only the input type and data vary.
						NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
						NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), "Barcode ID");
						NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData" , (String)ncipSession.getGlobalProperty("barcodeIDAuthenticationInputData"));
						barcodeIDData.addDataElement(authenticationFormatTypeData);
						barcodeIDData.addDataElement(authenticationInpuTypeData);
						barcodeIDData.addDataElement(userIdentifierValueData);
					messageData.add(barcodeIDData);
				}

				if ( ncipSession.getGlobalProperty("pinAuthenticationInputData") != null &&
						( (String) ncipSession.getGlobalProperty("pinAuthenticationInputData")).length() > 0 ){
					NCIPDataWrapper pinData = new NCIPDataWrapper("AuthenticationInput");
						NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
						NCIPDataComplex authenticationInpuTypeData =  new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), "PIN");
						NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData" , (String)ncipSession.getGlobalProperty("pinAuthenticationInputData"));
						pinData.addDataElement(authenticationFormatTypeData);
						pinData.addDataElement(authenticationInpuTypeData);
						pinData.addDataElement(userIdentifierValueData);
					messageData.add(pinData);
				}

				// The generic input may be a String or a String[]. A value of any other type
				// passes this null check but adds nothing.
				if ( ncipSession.getGlobalProperty("authenticationInputData") != null ){

					if ( ncipSession.getGlobalProperty("authenticationInputData") instanceof String[] ){
						// Input data without a type is rejected whether the data is a single
						// string or an array.
						if ( ncipSession.getGlobalProperty("authenticationInputType") == null ){
							throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY",
									"AuthenticationInputData and AuthenticationInputType","AuthenticateUser"));
						}

						if ( ncipSession.getGlobalProperty("authenticationInputType") instanceof String[] ){

							// Data and type arrays are paired by index, so their lengths must
							// match. Data {"a","b"} with types {"Barcode ID","PIN"} gives two
							// elements, a/Barcode ID and b/PIN. Lengths 2 and 1 throw instead.
							if ( ((String[]) ncipSession.getGlobalProperty("authenticationInputData")).length !=
								((String[]) ncipSession.getGlobalProperty("authenticationInputType")).length ){
								throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY",
										"AuthenticationInputData and AuthenticationInputType","AuthenticateUser"));
							}

							for ( int i=0; i<((String[]) ncipSession.getGlobalProperty("authenticationInputData")).length; i++ ){

								NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
									NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
									NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), ((String[])ncipSession.getGlobalProperty("authenticationInputType"))[i]);
									NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData" ,((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);
									authData.addDataElement(authenticationFormatTypeData);
									authData.addDataElement(authenticationInpuTypeData);
									authData.addDataElement(userIdentifierValueData);
								messageData.add(authData);
							}
						}
						else if ( ncipSession.getGlobalProperty("authenticationInputType") instanceof String ){
							// A single type string is reused for every data entry. An empty data
							// array adds no elements, and a type that is neither String nor
							// String[] also adds nothing.
							for ( int i=0; i<((String[]) ncipSession.getGlobalProperty("authenticationInputData")).length; i++ ){

								NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
									NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
									NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), (String)ncipSession.getGlobalProperty("authenticationInputType"));
									NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData" ,((String[])ncipSession.getGlobalProperty("authenticationInputData"))[i]);
									authData.addDataElement(authenticationFormatTypeData);
									authData.addDataElement(authenticationInpuTypeData);
									authData.addDataElement(userIdentifierValueData);
								messageData.add(authData);
							}
						}
					}

					else if ( ncipSession.getGlobalProperty("authenticationInputData") instanceof String ){
						if ( ncipSession.getGlobalProperty("authenticationInputType") == null ){
							throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY",
									"AuthenticationInputData and AuthenticationInputType","AuthenticateUser"));
						}

						// With single-string data and an array of types, only the first type is
						// used. An empty type array therefore fails on index 0 with
						// ArrayIndexOutOfBoundsException.
						if ( ncipSession.getGlobalProperty("authenticationInputType") instanceof String[] ){

							NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
								NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
								NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), ((String[])ncipSession.getGlobalProperty("authenticationInputType"))[0]);
								NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData" ,(String)ncipSession.getGlobalProperty("authenticationInputData"));
								authData.addDataElement(authenticationFormatTypeData);
								authData.addDataElement(authenticationInpuTypeData);
								authData.addDataElement(userIdentifierValueData);
							messageData.add(authData);
						}
						else{
							// In this branch the type is cast to String, so a type value of any
							// other class fails with ClassCastException.
							NCIPDataWrapper authData = new NCIPDataWrapper("AuthenticationInput");
								NCIPDataComplex authenticationFormatTypeData = new NCIPDataComplex("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty("schemeAuthenticationDataFormatType"), "Text");
								NCIPDataComplex authenticationInpuTypeData = new NCIPDataComplex("AuthenticationInputType", (String)ncipSession.getGlobalProperty("schemeAuthenticationInputType"), (String)ncipSession.getGlobalProperty("authenticationInputType"));
								NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("AuthenticationInputData" ,(String)ncipSession.getGlobalProperty("authenticationInputData"));
								authData.addDataElement(authenticationFormatTypeData);
								authData.addDataElement(authenticationInpuTypeData);
								authData.addDataElement(userIdentifierValueData);
							messageData.add(authData);
						}
					}
				}
			}

			// The request identifier is considered only inside the item branch. Its agency scheme
			// comes from the global schemeToAgencyID, and the agency value may be null.
			if ( getProperty(UNIQUE_REQUEST_IDENTIFIER_VALUE) != null ){

				NCIPDataWrapper uniqueRequestIdData = new NCIPDataWrapper("UniqueRequestId");
					NCIPDataSimple uniqueRequestIdentifierData = new NCIPDataSimple("RequestIdentifierValue",(String) getProperty(UNIQUE_REQUEST_IDENTIFIER_VALUE));
					NCIPDataComplex uniqueAgencyIdData =
						new NCIPDataComplex("UniqueAgencyId", (String) ncipSession.getGlobalProperty("schemeToAgencyID"),
								(String) getProperty(UNIQUE_REQUEST_AGENCY_ID));
					// Here the identifier value precedes the agency element, the reverse of the
					// order used for UniqueItemId.
					uniqueRequestIdData.addDataElement(uniqueRequestIdentifierData);
					uniqueRequestIdData.addDataElement(uniqueAgencyIdData);
				messageData.add(uniqueRequestIdData);
			}
		}
		else{
			// Reached only when the item identifier property is null; the arguments name the
			// missing element and this service for the localized message.
			throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY",
					"UniqueItemID","UndoCheckOutItem"));
		}

		// The header created at the start is paired with the collected elements under the message
		// type "UndoCheckOutItem".
		return new NCIPMessage("NCIPMessage", "UndoCheckOutItem", messageHeader, messageData);
	}

	/**
	 * Returns the static key array without copying it, so callers share one instance.
	 */
	public static String[] getPropertiesNamesList(){
		return propertiesNamesList;
	}

}
