/*
 * Builds the request message for the NCIP AcceptItem service from named property values and
 * session-wide settings, and checks the field combinations the message allows before returning it.
 * The public String constants are the keys that createMessage passes to the inherited getProperty.
 * getPropertiesNamesList exposes the array of those key names. createMessage needs a runnable
 * session, a request identifier and a requested action type; without them it throws NCIPException
 * with a message formatted by the session's NCIPI18N. It then appends elements to a flat list in a
 * fixed order: request, item and user identifiers, return terms, fiscal data, item fields and user
 * fields. Each element is an NCIPDataSimple (name and value), an NCIPDataComplex (name, a scheme
 * from ncipSession.getGlobalProperty, and a value) or an NCIPDataWrapper holding children, and
 * groups that must be all-present or mutually exclusive are counted and rejected before use.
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
 * This class holds all the data specific for the AcceptItem NCIP service that
 * allows all the actions declared in the Properties file for creating the correspondent
 * NCIP message.
 */
public class NCIPServiceAcceptItem extends NCIPService
 {

    /**
    * All the properties names from the NCIPServiceAcceptItem
    */
    private static String [] propertiesNamesList =
    {

        "mandatedActionDateEvent",
        "uniqueRequestID",
        "requestedActionType",
        "uniqueRequestAgencyId",
        "uniqueItemIDAgencyIDValue",
        "uniqueItemIdIdentifierValue",
        "dateForReturn",
        "indeterminateLoanPeriodFlag",
        "nonReturnableFlag",
        "renewalNotPermitted",
        "fiscalActionType",
        "fiscalTransactionType",
        "fiscalCurrencyCode",
        "fiscalTransactionAgencyID",
        "fiscalTransactionIdentifierValue",
        "fiscalMonetaryValue",
        "fiscalValidFromDate",
        "fiscalValidToDate",
        "fiscalPaymentMethodTypeValue",
        "fiscalTransactionDescription",
        "fiscalUniqueRequestIdentifier",
        "fiscalUniqueRequestAgencyID",
        "itemDetailsUniqueItemID",
        "itemDetailsUniqueItemIDAgencyIDValue",
        "itemDetailsBibliographicDescriptionAuthor",
        "itemDetailsBibliographicDescriptionAuthorOfComponent",
        "itemDetailsBibliographicDescriptionBibliographicIdentifier",
        "itemDetailsBibliographicDescriptionBibliographicIdentifierCodeValue",
        "itemDetailsBibliographicDescriptionRecordIdentifier",
        "itemDetailsBibliographicDescriptionComponentIdentifier",
        "itemDetailsBibliographicDescriptionComponentIdentifierTypeValue",
        "itemDetailsBibliographicDescriptionUniqueAgencyID",
        "itemDetailsBibliographicDescriptionIdentifierCode",
        "itemDetailsBibliographicDescriptionEdition",
        "itemDetailsBibliographicDescriptionPagination",
        "itemDetailsBibliographicDescriptionPlaceOfPublication",
        "itemDetailsBibliographicDescriptionPublicationDate",
        "itemDetailsBibliographicDescriptionPublicationDateOfComponent",
        "itemDetailsBibliographicDescriptionPublisher",
        "itemDetailsBibliographicDescriptionSeriesTitleNumber",
        "itemDetailsBibliographicDescriptionTitle",
        "itemDetailsBibliographicDescriptionTitleOfComponent",
        "itemDetailsBibliographicDescriptionBibliographicLevel",
        "itemDetailsBibliographicDescriptionSponsoringBody",
        "itemDetailsBibliographicDescriptionElectronicDataFormatType",
        "itemDetailsBibliographicDescriptionLanguage",
        "itemDetailsBibliographicDescriptionMediumType",
        "itemDetailsBibliographicDescriptionAuthor",
        "itemDetailsBibliographicDescriptionAuthorOfComponent",
        "itemDetailsBibliographicDescriptionBibliographicIdentifier",
        "itemDetailsBibliographicDescriptionBibliographicIdentifierCodeValue",
        "itemDetailsBibliographicDescriptionRecordIdentifier",
        "itemDetailsBibliographicDescriptionComponentIdentifier",
        "itemDetailsBibliographicDescriptionComponentIdentifierTypeValue",
        "itemDetailsBibliographicDescriptionUniqueAgencyID",
        "itemDetailsBibliographicDescriptionIdentifierCode",
        "itemDetailsBibliographicDescriptionEdition",
        "itemDetailsBibliographicDescriptionPagination",
        "itemDetailsBibliographicDescriptionPlaceOfPublication",
        "itemDetailsBibliographicDescriptionPublicationDate",
        "itemDetailsBibliographicDescriptionPublicationDateOfComponent",
        "itemDetailsBibliographicDescriptionPublisher",
        "itemDetailsBibliographicDescriptionSeriesTitleNumber",
        "itemDetailsBibliographicDescriptionTitle",
        "itemDetailsBibliographicDescriptionTitleOfComponent",
        "itemDetailsBibliographicDescriptionBibliographicLevel",
        "itemDetailsBibliographicDescriptionSponsoringBody",
        "itemDetailsBibliographicDescriptionElectronicDataFormatType",
        "itemDetailsBibliographicDescriptionLanguage",
        "itemDetailsBibliographicDescriptionMediumType",
        "itemDetailsDateCheckedOut",
        "itemDetailsDateRenewed",
        "itemDetailsDateDue",
        "itemDetailsIndeterminateLoanPeriodFlag",
        "itemDetailsNonReturnableFlag",
        "itemDetailsDateReturned",
        "itemOptionalFieldsItemUseRestrictionType",
        "itemOptionalFieldsCirculationStatus",
        "itemOptionalFieldsHoldQueueLength",
        "itemOptionalFieldsItemDescriptionVisibleItemIDAgencyID",
        "itemOptionalFieldsItemDescriptionVisibleItemIDIdentifierType",
        "itemOptionalFieldsItemDescriptionVisibleItemIdentifier",
        "itemOptionalFieldsItemDescriptionCallNumber",
        "itemOptionalFieldsItemDescriptionCopyNumber",
        "itemOptionalFieldsItemDescriptionItemDescriptionLevel",
        "itemOptionalFieldsItemDescriptionHoldingsInformationUnstructuredHoldingsData",
        "itemOptionalFieldsItemDescriptionHoldingsInformationChronologyValue",
        "itemOptionalFieldsItemDescriptionHoldingsInformationHoldingsChronologyChronologyCaption",
        "itemOptionalFieldsItemDescriptionHoldingsInformationHoldingsChronologyChronologyLevel",
        "itemOptionalFieldsItemDescriptionHoldingsInformationEnumerationValue",
        "itemOptionalFieldsItemDescriptionHoldingsInformationHoldingsEnumerationEnumerationCaption",
        "itemOptionalFieldsItemDescriptionHoldingsInformationHoldingsEnumerationEnumerationLevel",
        "itemOptionalFieldsLocationType",
        "itemOptionalFieldsLocationNameLevel",
        "itemOptionalFieldsLocationNameValue",
        "itemOptionalFieldsLocationValidFromDate",
        "itemOptionalFieldsLocationValidToDate",
        "itemOptionalFieldsPhysicalConditionType",
        "itemOptionalFieldsPhysicalConditionDetails",
        "itemOptionalFieldsElectronicDataFormatType",
        "itemOptionalFieldsActualResource",
        "itemOptionalFieldsReferenceToResource",
        "itemOptionalFieldsSecurityMarker",
        "itemOptionalFieldsSensitizationFlag",
        "userOptionalFieldsVisibleUserIDAgencyID",
        "userOptionalFieldsVisibleUserIdentifierType",
        "userOptionalFieldsVisibleUserIdentifier",
        "userOptionalFieldsNameInformationUnstructuredPersonalUsername",
        "userOptionalFieldsNameInformationStructuredPersonalUsernameSurname",
        "userOptionalFieldsNameInformationOrganizationName",
        "userOptionalFieldsNameInformationOrganizationNameType",
        "userOptionalFieldsNameInformationStructuredPersonalUsernamePrefix",
        "userOptionalFieldsNameInformationStructuredPersonalUsernameGivenName",
        "userOptionalFieldsNameInformationStructuredPersonalUsernameInitials",
        "userOptionalFieldsNameInformationStructuredPersonalUsernameSuffix",
        "userOptionalFieldsUserAddressInformationRoleType",
        "userOptionalFieldsUserAddressInformationValidFromDate",
        "userOptionalFieldsUserAddressInformationValidToDate",
        "userOptionalFieldsUserAddressInformationPhAddrPhAddrType",
        "userOptionalFieldsUserAddressInformationPhAddrPhUnstrAddrType",
        "userOptionalFieldsUserAddressInformationPhAddrPhUnstrAddrData",
        "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrDistrict",
        "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrPostofficebox",
        "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrStreet",
        "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrLine1",
        "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrLocationWithinBuilding",
        "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrHouseName",
        "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrLine2",
        "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrLocality",
        "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrRegion",
        "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrCountry",
        "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrPostalCode",
        "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrCareOf",
        "userOptionalFieldsUserAddressInformationElectronicAddressType",
        "userOptionalFieldsUserAddressInformationElectronicAddressData",
        "userOptionalFieldsUserDateOfBirth",
        "userOptionalFieldsUserLanguage",
        "userOptionalFieldsUserUserPrivilegeAgencyID",
        "userOptionalFieldsUserUserPrivilegeAgencyUserPrivilegeType",
        "userOptionalFieldsUserUserPrivilegeValidFromDate",
        "userOptionalFieldsUserUserPrivilegeValidToDate",
        "userOptionalFieldsUserUserPrivilegeUpFeeAmountCurrencyCode",
        "userOptionalFieldsUserUserPrivilegeUpFeeAmountMonetaryValue",
        "userOptionalFieldsUserUserPrivilegeUpFeePaymentMethodType",
        "userOptionalFieldsUserPrivilegeUserPrivilegeStatusType",
        "userOptionalFieldsUserPrivilegeUserPrivilegeStatusDateOfUserPrivilegeStatus",
        "userOptionalFieldsUserPrivilegeUserPrivilegeDescription",
        "userOptionalFieldsBlockOrTrapUniqueAgencyID",
        "userOptionalFieldsBlockOrTrapBlockOrTrapType",
        "userOptionalFieldsBlockOrTrapValidFromDate",
        "userOptionalFieldsBlockOrTrapValidToDate"


    };
    /**
    * MandatedActionDateEvent property.
    */
    public static final String MANDATED_ACTION_DATE_EVENT = "mandatedActionDateEvent";
    /**
    * UniqueRequestIdentifierValue property.
    */
    public static final String UNIQUE_REQUEST_IDENTIFIER_VALUE = "uniqueRequestID";
    /**
    * Requested action type property.
    */
    public static final String REQUESTED_ACTION_TYPE = "requestedActionType";
    /**
    * UniqueRequestAgencyId property.
    */
    public static final String UNIQUE_REQUEST_AGENCY_ID = "uniqueRequestAgencyId";
    /**
    * UniqueItemIDAgencyIDValue property.
    */
    public static final String UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "uniqueItemIDAgencyIDValue";
    /**
    * The UniqueItemIdentifierValue property.
    */
    public static final String UNIQUE_ITEM_ID_IDENTIFIER_VALUE = "uniqueItemIdIdentifierValue";
    /**
    * The DateForReturn property.
    */
    public static final String DATE_FOR_RETURN = "dateForReturn";
    /**
    * The IndeterminateLoanPeriodFlag property.
    */
    public static final String INDETERMINATE_LOAN_PERIOD_FLAG = "indeterminateLoanPeriodFlag";
    /**
    * The NonReturnableFlag property.
    */
    public static final String NON_RETURNABLE_FLAG = "nonReturnableFlag";
    /**
    * The RenewalNotPermitted property.
    */
    public static final String RENEWAL_NOT_PERMITTED = "renewalNotPermitted";
    /**
    * The FiscalActionType property.
    */
    public static final String FISCAL_ACTION_TYPE = "fiscalActionType";
    /**
    * The FiscalTransactionType property.
    */
    public static final String FISCAL_TRANSACTION_TYPE = "fiscalTransactionType";
    /**
    * The FiscalCurrencyCode property.
    */
    public static final String FISCAL_CURRENCY_CODE_VALUE = "fiscalCurrencyCode";
    /**
    * FiscalTransactionAgencyID property.
    */
    public static final String FISCAL_TRANSACTION_AGENCY_ID = "fiscalTransactionAgencyID";
    /**
    * The FiscalTransactionIdentifierValue property.
    */
    public static final String FISCAL_TRANSACTION_IDENTIFIER_VALUE = "fiscalTransactionIdentifierValue";
    /**
    * The FiscalMonetaryValue property.
    */
    public static final String FISCAL_MONETARY_VALUE = "fiscalMonetaryValue";
    /**
    * The FiscalValidFromDate property.
    */
    public static final String FISCAL_VALID_FROM_DATE = "fiscalValidFromDate";
    /**
    * The FiscalValidToDate property.
    */
    public static final String FISCAL_VALID_TO_DATE = "fiscalValidToDate";
    /**
    * The FiscalPaymentMethodTypeValue property.
    */
    public static final String FISCAL_PAYMENT_METHOD_TYPE_VALUE = "fiscalPaymentMethodTypeValue";
    /**
    * The FiscalTransactionDescription property.
    */
    public static final String FISCAL_TRANSACTION_DESCRIPTION = "fiscalTransactionDescription";
    /**
    * The FiscalUniqueRequestIdentifierValue property.
    */
    public static final String FISCAL_UNIQUE_REQUEST_IDENTIFIER_VALUE = "fiscalUniqueRequestIdentifier";
    /**
    * The FiscalUniqueRequestAgencyID property.
    */
    public static final String FISCAL_UNIQUE_REQUEST_AGENCY_ID = "fiscalUniqueRequestAgencyID";
    /**
    * The ItemDetailsUniqueItemID property.
    */
    public static final String ITEM_DETAILS_UNIQUE_ITEM_ID = "itemDetailsUniqueItemID";
    /**
    * The ItemDetailsUniqueItemIDAgencyIDValue property.
    */
    public static final String ITEM_DETAILS_UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "itemDetailsUniqueItemIDAgencyIDValue";
    /**
    * The ItemDetailsBibliographicDescriptionAuthor property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_AUTHOR = "itemDetailsBibliographicDescriptionAuthor";
    /**
    * The ItemDetailsBibliographicDescriptionAuthorOfComponent property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_AUTHOR_OF_COMPONENT = "itemDetailsBibliographicDescriptionAuthorOfComponent";
    /**
    * The ItemDetailsBibliographicDescriptionBibliographicIdentifier property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER = "itemDetailsBibliographicDescriptionBibliographicIdentifier";
    /**
    * The ItemDetailsBibliographicDescriptionBibliographicIdentifierCodeValue property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER_CODE_VALUE = "itemDetailsBibliographicDescriptionBibliographicIdentifierCodeValue";
    /**
    * The ItemDetailsBibliographicDescriptionRecordIdentifier property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_RECORD_IDENTIFIER = "itemDetailsBibliographicDescriptionRecordIdentifier";
    /**
    * The ItemDetailsBibliographicDescriptionComponentIdentifier property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER = "itemDetailsBibliographicDescriptionComponentIdentifier";
    /**
    * The ItemDetailsBibliographicDescriptionComponentIdentifierTypeValue property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER_TYPE_VALUE = "itemDetailsBibliographicDescriptionComponentIdentifierTypeValue";
    /**
    * The ItemDetailsBibliographicDescriptionUniqueAgencyID property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_UNIQUE_AGENCY_ID = "itemDetailsBibliographicDescriptionUniqueAgencyID";
    /**
    * The ItemDetailsBibliographicDescriptionIdentifierCode property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_IDENTIFIER_CODE = "itemDetailsBibliographicDescriptionIdentifierCode";
    /**
    * The ItemDetailsBibliographicDescriptionEdition property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_EDITION = "itemDetailsBibliographicDescriptionEdition";
    /**
    * The ItemDetailsBibliographicDescriptionPagination property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PAGINATION = "itemDetailsBibliographicDescriptionPagination";
    /**
    * The ItemDetailsBibliographicDescriptionPlaceOfPublication property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PLACE_OF_PUBLICATION = "itemDetailsBibliographicDescriptionPlaceOfPublication";
    /**
    * The ItemDetailsBibliographicDescriptionPublicationDate property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE = "itemDetailsBibliographicDescriptionPublicationDate";
    /**
    * The ItemDetailsBibliographicDescriptionPublicationDateOfComponent property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE_OF_COMPONENT = "itemDetailsBibliographicDescriptionPublicationDateOfComponent";
    /**
    * The ItemDetailsBibliographicDescriptionPublisher property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PUBLISHER = "itemDetailsBibliographicDescriptionPublisher";
    /**
    * The ItemDetailsBibliographicDescriptionSeriesTitleNumber property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_SERIES_TITLE_NUMBER = "itemDetailsBibliographicDescriptionSeriesTitleNumber";
    /**
    * The ItemDetailsBibliographicDescriptionTitle property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_TITLE = "itemDetailsBibliographicDescriptionTitle";
    /**
    * The ItemDetailsBibliographicDescriptionTitleOfComponent property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_TITLE_OF_COMPONENT = "itemDetailsBibliographicDescriptionTitleOfComponent";
    /**
    * The ItemDetailsBibliographicDescriptionBibliographicLevel property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_LEVEL = "itemDetailsBibliographicDescriptionBibliographicLevel";
    /**
    * The ItemDetailsBibliographicDescriptionSponsoringBody property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_SPONSORING_BODY = "itemDetailsBibliographicDescriptionSponsoringBody";
    /**
    * The ItemDetailsBibliographicDescriptionElectronicDataFormatType property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_ELECTRONIC_DATA_FORMAT_TYPE = "itemDetailsBibliographicDescriptionElectronicDataFormatType";
    /**
    * The ItemDetailsBibliographicDescriptionLanguage property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_LANGUAGE = "itemDetailsBibliographicDescriptionLanguage";
    /**
    * The ItemDetailsBibliographicDescriptionMediumType property.
    */
    public static final String ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_MEDIUM_TYPE = "itemDetailsBibliographicDescriptionMediumType";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionAuthor property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_AUTHOR = "itemDetailsBibliographicDescriptionAuthor";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionAuthorOfComponent property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_AUTHOR_OF_COMPONENT = "itemDetailsBibliographicDescriptionAuthorOfComponent";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionBibliographicIdentifier property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER = "itemDetailsBibliographicDescriptionBibliographicIdentifier";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionBibliographicIdentifierCodeValue property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER_CODE_VALUE = "itemDetailsBibliographicDescriptionBibliographicIdentifierCodeValue";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionRecordIdentifier property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_RECORD_IDENTIFIER = "itemDetailsBibliographicDescriptionRecordIdentifier";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionComponentIdentifier property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER = "itemDetailsBibliographicDescriptionComponentIdentifier";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionComponentIdentifierTypeValue property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER_TYPE_VALUE = "itemDetailsBibliographicDescriptionComponentIdentifierTypeValue";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionUniqueAgencyID property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_UNIQUE_AGENCY_ID = "itemDetailsBibliographicDescriptionUniqueAgencyID";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionIdentifierCode property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_IDENTIFIER_CODE = "itemDetailsBibliographicDescriptionIdentifierCode";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionEdition property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_EDITION = "itemDetailsBibliographicDescriptionEdition";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionPagination property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PAGINATION = "itemDetailsBibliographicDescriptionPagination";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionPlaceOfPublication property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PLACE_OF_PUBLICATION = "itemDetailsBibliographicDescriptionPlaceOfPublication";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionPublicationDate property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE = "itemDetailsBibliographicDescriptionPublicationDate";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionPublicationDateOfComponent property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE_OF_COMPONENT = "itemDetailsBibliographicDescriptionPublicationDateOfComponent";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionPublisher property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PUBLISHER = "itemDetailsBibliographicDescriptionPublisher";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionSeriesTitleNumber property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_SERIES_TITLE_NUMBER = "itemDetailsBibliographicDescriptionSeriesTitleNumber";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionTitle property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_TITLE = "itemDetailsBibliographicDescriptionTitle";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionTitleOfComponent property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_TITLE_OF_COMPONENT = "itemDetailsBibliographicDescriptionTitleOfComponent";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionBibliographicLevel property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_LEVEL = "itemDetailsBibliographicDescriptionBibliographicLevel";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionSponsoringBody property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_SPONSORING_BODY = "itemDetailsBibliographicDescriptionSponsoringBody";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionElectronicDataFormatType property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_ELECTRONIC_DATA_FORMAT_TYPE = "itemDetailsBibliographicDescriptionElectronicDataFormatType";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionLanguage property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_LANGUAGE = "itemDetailsBibliographicDescriptionLanguage";
    /**
    * The ItemOptionalFieldsBibliographicDescriptionMediumType property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_MEDIUM_TYPE = "itemDetailsBibliographicDescriptionMediumType";
    /**
    * The ItemDetailsDateCheckedOut property.
    */
    public static final String ITEM_DETAILS_DATE_CHECKED_OUT = "itemDetailsDateCheckedOut";
    /**
    * The ItemDetailsDateRenewed property.
    */
    public static final String ITEM_DETAILS_DATE_RENEWED = "itemDetailsDateRenewed";
    /**
    * The ItemDetailsDateDue property.
    */
    public static final String ITEM_DETAILS_DATE_DUE = "itemDetailsDateDue";
    /**
    * The ItemDetailsIndeterminateLoanPeriodFlag property.
    */
    public static final String ITEM_DETAILS_INDETERMINATE_LOAN_PERIOD_FLAG = "itemDetailsIndeterminateLoanPeriodFlag";
    /**
    * The ItemDetailsNonReturnableFlag property.
    */
    public static final String ITEM_DETAILS_NON_RETURNABLE_FLAG = "itemDetailsNonReturnableFlag";
    /**
    * The ItemDetailsDateReturned property.
    */
    public static final String ITEM_DETAILS_DATE_RETURNED = "itemDetailsDateReturned";
    /**
    * The ItemOptionalFieldsItemUseRestrictionType property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_USE_RESTRICTION_TYPE = "itemOptionalFieldsItemUseRestrictionType";
    /**
    * The ItemOptionalFieldsCirculationStatus property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_CIRCULATION_STATUS = "itemOptionalFieldsCirculationStatus";
    /**
    * The ItemOptionalFieldsHoldQueueLength property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_HOLD_QUEUE_LENGTH = "itemOptionalFieldsHoldQueueLength";
    /**
    * The ItemOptionalFieldsItemDescriptionVisibleItemIDAgencyID property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_VISIBLE_ITEM_ID_AGENCY_ID = "itemOptionalFieldsItemDescriptionVisibleItemIDAgencyID";
    /**
    * The ItemOptionalFieldsItemDescriptionVisibleItemIDIdentifierType property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_VISIBLE_ITEM_ID_IDENTIFIER_TYPE = "itemOptionalFieldsItemDescriptionVisibleItemIDIdentifierType";
    /**
    * The ItemOptionalFieldsItemDescriptionVisibleItemIdentifier property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_VISIBLE_ITEM_IDENTIFIER = "itemOptionalFieldsItemDescriptionVisibleItemIdentifier";
    /**
    * The ItemOptionalFieldsItemDescriptionCallNumber property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_CALL_NUMBER = "itemOptionalFieldsItemDescriptionCallNumber";
    /**
    * The ItemOptionalFieldsItemDescriptionCopyNumber property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_COPY_NUMBER = "itemOptionalFieldsItemDescriptionCopyNumber";
    /**
    * The ItemOptionalFieldsItemDescriptionItemDescriptionLevel property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_ITEM_DESCRIPTION_LEVEL = "itemOptionalFieldsItemDescriptionItemDescriptionLevel";
    /**
    * The ItemOptionalFieldsItemDescriptionHoldingsInformationUnstructuredHoldingsData property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_UNSTRUCTURED_HOLDINGS_DATA = "itemOptionalFieldsItemDescriptionHoldingsInformationUnstructuredHoldingsData";
    /**
    * The ItemOptionalFieldsItemDescriptionHoldingsInformationHoldingsChronologyChronologyValue property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_VALUE = "itemOptionalFieldsItemDescriptionHoldingsInformationChronologyValue";
    /**
    * The ItemOptionalFieldsItemDescriptionHoldingsInformationHoldingsChronologyChronologyCaption property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_CAPTION = "itemOptionalFieldsItemDescriptionHoldingsInformationHoldingsChronologyChronologyCaption";
    /**
    * The ItemOptionalFieldsItemDescriptionHoldingsInformationHoldingsChronologyChronologyLevel property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_LEVEL = "itemOptionalFieldsItemDescriptionHoldingsInformationHoldingsChronologyChronologyLevel";
    /**
    * The ItemOptionalFieldsItemDescriptionHoldingsInformationHoldingsEnumerationEnumerationValue property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_VALUE = "itemOptionalFieldsItemDescriptionHoldingsInformationEnumerationValue";
    /**
    * The ItemOptionalFieldsItemDescriptionHoldingsInformationHoldingsEnumerationEnumerationCaption property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_CAPTION = "itemOptionalFieldsItemDescriptionHoldingsInformationHoldingsEnumerationEnumerationCaption";
    /**
    * The ItemOptionalFieldsItemDescriptionHoldingsInformationHoldingsEnumerationEnumerationLevel property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_LEVEL = "itemOptionalFieldsItemDescriptionHoldingsInformationHoldingsEnumerationEnumerationLevel";
    /**
    * The ItemOptionalFieldsLocationType property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_LOCATION_TYPE = "itemOptionalFieldsLocationType";
    /**
    * The ItemOptionalFieldsLocationNameLevel property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_LOCATION_NAME_LEVEL = "itemOptionalFieldsLocationNameLevel";
    /**
    * The ItemOptionalFieldsLocationNameValue property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_LOCATION_NAME_VALUE = "itemOptionalFieldsLocationNameValue";
    /**
    * The ItemOptionalFieldsLocationValidFromDate property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_LOCATION_VALID_FROM_DATE = "itemOptionalFieldsLocationValidFromDate";
    /**
    * The ItemOptionalFieldsLocationValidToDate property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_LOCATION_VALID_TO_DATE = "itemOptionalFieldsLocationValidToDate";
    /**
    * The ItemOptionalFieldsPhysicalConditionType property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_PHYSICAL_CONDITION_TYPE = "itemOptionalFieldsPhysicalConditionType";
    /**
    * The ItemOptionalFieldsPhysicalConditionDetails property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_PHYSICAL_CONDITION_DETAILS = "itemOptionalFieldsPhysicalConditionDetails";
    /**
    * The ItemOptionalFieldsElectronicDataFormatType property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ELECTRONIC_DATA_FORMAT_TYPE = "itemOptionalFieldsElectronicDataFormatType";
    /**
    * The ItemOptionalFieldsActualResource property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_ACTUAL_RESOURCE = "itemOptionalFieldsActualResource";
    /**
    * The ItemOptionalFieldsReferenceToResource property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_REFERENCE_TO_RESOURCE = "itemOptionalFieldsReferenceToResource";
    /**
    * The ItemOptionalFieldsSecurityMarker property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_SECURITY_MARKER = "itemOptionalFieldsSecurityMarker";
    /**
    * The ItemOptionalFieldsSensitizationFlag property.
    */
    public static final String ITEM_OPTIONAL_FIELDS_SENSITIZATION_FLAG = "itemOptionalFieldsSensitizationFlag";
    /**
    * The UserOptionalFieldsVisibleUserIDAgencyID property.
    */
    public static final String USER_OPTIONAL_FIELDS_VISIBLE_USER_ID_AGENCY_ID = "userOptionalFieldsVisibleUserIDAgencyID";
    /**
    * The UserOptionalFieldsVisibleUserIdentifierType property.
    */
    public static final String USER_OPTIONAL_FIELDS_VISIBLE_USER_IDENTIFIER_TYPE = "userOptionalFieldsVisibleUserIdentifierType";
    /**
    * The UserOptionalFieldsVisibleUserIdentifier property.
    */
    public static final String USER_OPTIONAL_FIELDS_VISIBLE_USER_IDENTIFIER = "userOptionalFieldsVisibleUserIdentifier";
    /**
    * The UserOptionalFieldsNameInformationUnstructuredPersonalUsername property.
    */
    public static final String USER_OPTIONAL_FIELDS_NAME_INFORMATION_UNSTRUCTURED_PERSONAL_USERNAME = "userOptionalFieldsNameInformationUnstructuredPersonalUsername";
    /**
    * The UserOptionalFieldsNameInformationStructuredPersonalUsernameSurname property.
    */
    public static final String USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SURNAME = "userOptionalFieldsNameInformationStructuredPersonalUsernameSurname";
    /**
    * The UserOptionalFieldsNameInformationOrganizationName property.
    */
    public static final String USER_OPTIONAL_FIELDS_NAME_INFORMATION_ORGANIZATION_NAME = "userOptionalFieldsNameInformationOrganizationName";
    /**
    * The UserOptionalFieldsNameInformationOrganizationNameType property.
    */
    public static final String USER_OPTIONAL_FIELDS_NAME_INFORMATION_ORGANIZATION_NAME_NAME_TYPE = "userOptionalFieldsNameInformationOrganizationNameType";
    /**
    * The UserOptionalFieldsNameInformationStructuredPersonalUsernamePrefix property.
    */
    public static final String USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_PREFIX = "userOptionalFieldsNameInformationStructuredPersonalUsernamePrefix";
    /**
    * The UserOptionalFieldsNameInformationStructuredPersonalUsernameGivenName property.
    */
    public static final String USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_GIVEN_NAME = "userOptionalFieldsNameInformationStructuredPersonalUsernameGivenName";
    /**
    * The UserOptionalFieldsNameInformationStructuredPersonalUsernameInitials property.
    */
    public static final String USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_INITIALS = "userOptionalFieldsNameInformationStructuredPersonalUsernameInitials";
    /**
    * The UserOptionalFieldsNameInformationStructuredPersonalUsernameSuffix property.
    */
    public static final String USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SUFFIX = "userOptionalFieldsNameInformationStructuredPersonalUsernameSuffix";
    /**
    * The UserOptionalFieldsUserAddressInformationRoleType property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_ROLE_TYPE = "userOptionalFieldsUserAddressInformationRoleType";
    /**
    * The UserOptionalFieldsUserAddressInformationValidFromDate property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_VALID_FROM_DATE = "userOptionalFieldsUserAddressInformationValidFromDate";
    /**
    * The UserOptionalFieldsUserAddressInformationValidToDate property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_VALID_TO_DATE = "userOptionalFieldsUserAddressInformationValidToDate";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhAddrType property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_ADDR_TYPE = "userOptionalFieldsUserAddressInformationPhAddrPhAddrType";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhUnstrAddrType property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_TYPE = "userOptionalFieldsUserAddressInformationPhAddrPhUnstrAddrType";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhUnstrAddrData property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_DATA = "userOptionalFieldsUserAddressInformationPhAddrPhUnstrAddrData";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhStrAddrDistrict property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_DISTRICT = "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrDistrict";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhStrAddrPostofficebox property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTOFFICEBOX = "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrPostofficebox";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhStrAddrStreet property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_STREET = "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrStreet";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhStrAddrLine1 property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE1 = "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrLine1";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhStrAddrLocationWithinBuilding property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCATION_WITHIN_BUILDING = "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrLocationWithinBuilding";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhStrAddrHouseName property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_HOUSE_NAME = "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrHouseName";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhStrAddrLine2 property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE2 = "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrLine2";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhStrAddrLocality property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCALITY = "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrLocality";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhStrAddrRegion property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_REGION = "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrRegion";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhStrAddrCountry property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_COUNTRY = "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrCountry";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhStrAddrPostalCode property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTAL_CODE = "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrPostalCode";
    /**
    * The UserOptionalFieldsUserAddressInformationPhAddrPhStrAddrCareOf property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_CARE_OF = "userOptionalFieldsUserAddressInformationPhAddrPhStrAddrCareOf";
    /**
    * The UserOptionalFieldsUserAddressInformationElectronicAddressType property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_TYPE = "userOptionalFieldsUserAddressInformationElectronicAddressType";
    /**
    * The UserOptionalFieldsUserAddressInformationElectronicAddressData property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_DATA = "userOptionalFieldsUserAddressInformationElectronicAddressData";
    /**
    * The UserOptionalFieldsUserDateOfBirth property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_DATE_OF_BIRTH = "userOptionalFieldsUserDateOfBirth";
    /**
    * The UserOptionalFieldsUserLanguage property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_LANGUAGE = "userOptionalFieldsUserLanguage";
    /**
    * The UserOptionalFieldsUserUserPrivilegeAgencyID property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_PRIVILEGE_AGENCY_ID = "userOptionalFieldsUserUserPrivilegeAgencyID";
    /**
    * The UserOptionalFieldsUserUserPrivilegeAgencyUserPrivilegeType property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_PRIVILEGE_AGENCY_USER_PRIVILEGE_TYPE = "userOptionalFieldsUserUserPrivilegeAgencyUserPrivilegeType";
    /**
    * The UserOptionalFieldsUserUserPrivilegeValidFromDate property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_PRIVILEGE_VALID_FROM_DATE = "userOptionalFieldsUserUserPrivilegeValidFromDate";
    /**
    * The UserOptionalFieldsUserUserPrivilegeValidToDate property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_PRIVILEGE_VALID_TO_DATE = "userOptionalFieldsUserUserPrivilegeValidToDate";
    /**
    * The UserOptionalFieldsUserUserPrivilegeUpFeeAmountCurrencyCode property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_PRIVILEGE_UP_FEE_AMOUNT_CURRENCY_CODE = "userOptionalFieldsUserUserPrivilegeUpFeeAmountCurrencyCode";
    /**
    * The UserOptionalFieldsUserUserPrivilegeUpFeeAmountMonetaryValue property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_PRIVILEGE_UP_FEE_AMOUNT_MONETARY_VALUE = "userOptionalFieldsUserUserPrivilegeUpFeeAmountMonetaryValue";
    /**
    * The UserOptionalFieldsUserUserPrivilegeUpFeePaymentMethodType property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_PRIVILEGE_UP_FEE_PAYMENT_METHOD_TYPE = "userOptionalFieldsUserUserPrivilegeUpFeePaymentMethodType";
    /**
    * The UserOptionalFieldsUserPrivilegeUserPrivilegeStatusType property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_PRIVILEGE_USER_PRIVILEGE_STATUS_TYPE = "userOptionalFieldsUserPrivilegeUserPrivilegeStatusType";
    /**
    * The UserOptionalFieldsUserPrivilegeUserPrivilegeStatusDateOfUserPrivilegeStatus property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_PRIVILEGE_USER_PRIVILEGE_STATUS_DATE_OF_USER_PRIVILEGE_STATUS = "userOptionalFieldsUserPrivilegeUserPrivilegeStatusDateOfUserPrivilegeStatus";
    /**
    * The UserOptionalFieldsUserPrivilegeUserPrivilegeDescription property.
    */
    public static final String USER_OPTIONAL_FIELDS_USER_PRIVILEGE_USER_PRIVILEGE_DESCRIPTION = "userOptionalFieldsUserPrivilegeUserPrivilegeDescription";
    /**
    * The UserOptionalFieldsBlockOrTrapUniqueAgencyID property.
    */
    public static final String USER_OPTIONAL_FIELDS_BLOCK_OR_TRAP_UNIQUE_AGENCY_ID = "userOptionalFieldsBlockOrTrapUniqueAgencyID";
    /**
    * The UserOptionalFieldsBlockOrTrapBlockOrTrapType property.
    */
    public static final String USER_OPTIONAL_FIELDS_BLOCK_OR_TRAP_BLOCK_OR_TRAP_TYPE = "userOptionalFieldsBlockOrTrapBlockOrTrapType";
    /**
    * The UserOptionalFieldsBlockOrTrapValidFromDate property.
    */
    public static final String USER_OPTIONAL_FIELDS_BLOCK_OR_TRAP_VALID_FROM_DATE = "userOptionalFieldsBlockOrTrapValidFromDate";
    /**
    * The UserOptionalFieldsBlockOrTrapValidToDate property.
    */
    public static final String USER_OPTIONAL_FIELDS_BLOCK_OR_TRAP_VALID_TO_DATE = "userOptionalFieldsBlockOrTrapValidToDate";
    /**
     * Constructor method
     * @param ncipSession the <code>NCIPSession</code> this service works with
     */
    public NCIPServiceAcceptItem (NCIPSession ncipSession){
        // Hands the session to NCIPService. The class declares no instance fields of its own, so
        // the ncipSession that createMessage reads for the runnable flag, the NCIPI18N messages
        // and every scheme lookup is the inherited field. Every per-message value comes from
        // getProperty rather than from this constructor.
        super(ncipSession);
    }

    /**
     * This method creates an NCIP message.
     * @return a <code>NCIPMessage</code> object that is a NCIP message
     * with the data needed for the AcceptItem service
     */

    public NCIPMessage createMessage (){
        // The initiation header is created before the runnable check, so it is built even on the
        // paths that end in an NCIPException. It is used only at the final return, where it is
        // passed to the NCIPMessage together with the element list.
        NCIPHeader messageHeader = createInitiationHeader ();
        // Top-level elements of the message, kept in append order because this is an ArrayList.
        // Elements are added as soon as their part has been checked, so a later exception abandons
        // the list with whatever it already holds, and nothing partial leaves the method.
        List<NCIPData> messageData = new ArrayList<NCIPData> ();
        // Fetched once up front because every failure branch below formats its text through this
        // object, including the final not-runnable branch. Each call passes a message key, the
        // names of the offending parameters and the service name AcceptItem.
        NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();
        // Shared counter reused for four separate checks: the return-terms choice (at most one),
        // the fiscal trio (none or all three), the ItemDetails due-date choice (at most one) and
        // the electronic resource trio (none or all three). It is reset to zero before each later
        // group, so a value left by one group never carries into the next.
        int choiceCounter = 0;
        // Nothing is built unless the session reports itself runnable. Otherwise control jumps to
        // the final else, which throws with the ERROR_MODULE_STOPPED message and no parameter
        // names.
        if (ncipSession.getRunnable ()) {
            // MandatedAction is optional and is the first top-level element when present. It is
            // appended before the mandatory request identifier is checked, which has no lasting
            // effect, because a missing identifier throws and the list is discarded.
            if(getProperty(MANDATED_ACTION_DATE_EVENT)!=null)
            {
                // The wrapper holds a single DateEventOccurred child whose text is the raw
                // property value; no date format is checked here.
                NCIPDataWrapper mandatedActionData = new NCIPDataWrapper("MandatedAction");
                // The property value is cast to String, so a value stored under this key as any
                // other type fails at runtime with ClassCastException. The same holds for every
                // (String) cast on a getProperty or getGlobalProperty result below.
                NCIPDataSimple dateEventOccuredData = new NCIPDataSimple("DateEventOccurred", (String)getProperty(MANDATED_ACTION_DATE_EVENT));
                mandatedActionData.addDataElement(dateEventOccuredData);
                messageData.add (mandatedActionData);
            }
            // The request identifier value is the first mandatory field. When it is null, the
            // matching else near the end throws ERROR_NCIP_PARAM_MANDATORY, naming UniqueRequestId
            // and RequestIdentifierValue.
            if(getProperty(UNIQUE_REQUEST_IDENTIFIER_VALUE)!=null) {
                NCIPDataWrapper uniqueRequestIdData = new NCIPDataWrapper("UniqueRequestId");
                NCIPDataSimple uniqueRequestIdentifierData =new NCIPDataSimple("RequestIdentifierValue",(String)getProperty(UNIQUE_REQUEST_IDENTIFIER_VALUE));
                // Only the identifier value is required. The agency value is read without a null
                // check and passed as it is, with its scheme taken from the session-wide
                // schemeToAgencyID setting. Every NCIPDataComplex in this method uses the same
                // three-argument shape: element name, then scheme, then value.
                NCIPDataComplex uniqueAgencyIdData= new NCIPDataComplex ("UniqueAgencyId",(String)ncipSession.getGlobalProperty("schemeToAgencyID"),(String)getProperty(UNIQUE_REQUEST_AGENCY_ID));
                // Inside UniqueRequestId the identifier value is added before the agency. The
                // UniqueItemId and UniqueUserId blocks below add the agency first.
                uniqueRequestIdData.addDataElement(uniqueRequestIdentifierData);
                uniqueRequestIdData.addDataElement(uniqueAgencyIdData);
                // UniqueRequestId is appended before RequestedActionType is tested, so on the
                // RequestedActionType failure path it is already in the list when the exception
                // discards it.
                messageData.add(uniqueRequestIdData);
                // RequestedActionType is the second mandatory field and guards the whole rest of
                // the message. Without it the matching else throws ERROR_NCIP_PARAM_MANDATORY
                // naming RequestedActionType.
                if(getProperty(REQUESTED_ACTION_TYPE)!=null) {
                    // A coded value whose scheme comes from the global schemeRequestedActionType;
                    // the property value itself was null-checked on the line above.
                    NCIPDataComplex requestedActionTypeData= new NCIPDataComplex("RequestedActionType",(String)ncipSession.getGlobalProperty("schemeRequestedActionType"),(String)getProperty(REQUESTED_ACTION_TYPE));
                    // Appended straight after UniqueRequestId, so on every path that reaches here
                    // these two lead the list, preceded only by an optional MandatedAction.
                    messageData.add(requestedActionTypeData);
                    // UniqueItemId is optional and is keyed only on the identifier value; the
                    // agency value may be null and is passed unchecked. Its scheme,
                    // schemeUniqueItemIDAgencyID, is the same global setting used for the
                    // ItemDetails item identifier, VisibleItemId and the bibliographic record
                    // agency further down.
                    if(getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE)!=null){
                        NCIPDataWrapper uniqueItemIdData = new NCIPDataWrapper("UniqueItemId");
                        NCIPDataSimple itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue", (String)getProperty(UNIQUE_ITEM_ID_IDENTIFIER_VALUE));
                        NCIPDataComplex itemUniqueAgencyId = new NCIPDataComplex("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String)getProperty(UNIQUE_ITEM_ID_AGENCY_ID_VALUE));
                        // Agency first, then identifier value, the reverse of the UniqueRequestId
                        // block above.
                        uniqueItemIdData.addDataElement(itemUniqueAgencyId);
                        uniqueItemIdData.addDataElement(itemIdentifierValueData);
                        messageData.add(uniqueItemIdData);
                    }
                    // The user identifier is not a per-message property. It comes from session
                    // global properties, so every AcceptItem built on the same session carries the
                    // same user. Both null and an empty string skip the block; for example, a
                    // global value of length 0 adds no UniqueUserId.
                    if ( (ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")!= null) && ((String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue")).length() > 0 ) {
                        NCIPDataWrapper uniqueUserIDData = new NCIPDataWrapper("UniqueUserId");
                        // The scheme and agency value for the user also come from globals,
                        // schemeUniqueUserIDIdentifier and uniqueUserIDAgencyIDValue, and both are
                        // passed without null checks.
                        NCIPDataComplex uniqueAgencyIdData1 = new NCIPDataComplex ("UniqueAgencyId",(String)ncipSession.getGlobalProperty("schemeUniqueUserIDIdentifier"),(String)ncipSession.getGlobalProperty("uniqueUserIDAgencyIDValue"));
                        NCIPDataSimple userIdentifierValueData = new NCIPDataSimple("UserIdentifierValue",(String)ncipSession.getGlobalProperty("uniqueUserIdIdentifierValue"));
                        // As with UniqueItemId, the agency is added before the identifier value.
                        uniqueUserIDData.addDataElement(uniqueAgencyIdData1);
                        uniqueUserIDData.addDataElement(userIdentifierValueData);
                        messageData.add(uniqueUserIDData);
                    }
                    // Start of the return-terms choice. DateForReturn, IndeterminateLoanPeriodFlag
                    // and NonReturnableFlag are each appended when set, and each one raises
                    // choiceCounter, which is still zero here.
                    if((getProperty(DATE_FOR_RETURN))!=null){
                        // The due date is passed as the stored text; no date format is checked
                        // here.
                        NCIPDataSimple dateForReturnData = new NCIPDataSimple("DateForReturn",(String)getProperty(DATE_FOR_RETURN));
                        messageData.add(dateForReturnData);
                        choiceCounter++;
                    }
                    if((getProperty(INDETERMINATE_LOAN_PERIOD_FLAG))!=null){
                        // Flags carry no value. Only the presence of the property matters, and the
                        // element is created with empty content. A property holding the text false
                        // is still non-null and still emits the flag.
                        NCIPDataSimple indeterminateLoanPeriodFlagData=new NCIPDataSimple("IndeterminateLoanPeriodFlag","");
                        messageData.add(indeterminateLoanPeriodFlagData);
                        choiceCounter++;
                    }
                    if((getProperty(NON_RETURNABLE_FLAG))!=null){
                        // Same presence-only rule as the loan-period flag: any non-null value adds
                        // an empty NonReturnableFlag.
                        NCIPDataSimple nonReturnableFlag=new NCIPDataSimple("NonReturnableFlag","");
                        messageData.add(nonReturnableFlag);
                        choiceCounter++;
                    }
                    // Checked after the elements were appended. Example: DateForReturn and
                    // NonReturnableFlag both set give choiceCounter 2, so this throws
                    // ERROR_NCIP_PARAM_ONLYONE and the two appended elements are lost with the
                    // list. With none set the counter is 0, and the message simply has no return
                    // term.
                    if(choiceCounter>1){
                        // The second argument names all three competing elements, so the formatted
                        // text lists every option rather than just the two that clashed.
                        throw new NCIPException( ncipI18NMessage.getMessage ("ERROR_NCIP_PARAM_ONLYONE","DateForReturn or IndeterminateLoanPeriodFlag or NonReturnableFlag","AcceptItem"));
                    }
                    // RenewalNotPermitted stands outside the choice and may be combined with any
                    // one of the three return terms. Like the other flags it is presence-only with
                    // empty content.
                    if((getProperty(RENEWAL_NOT_PERMITTED))!=null){
                        NCIPDataSimple renewalNotPermited=new NCIPDataSimple("RenewalNotPermitted","");
                        messageData.add(renewalNotPermited);
                    }
                    // Reset so the fiscal count starts from zero, regardless of how many return
                    // terms were counted above.
                    choiceCounter=0;
                    if((getProperty(FISCAL_ACTION_TYPE))!=null){
                        choiceCounter++;
                    }
                    if((getProperty(FISCAL_TRANSACTION_TYPE))!=null){
                        choiceCounter++;
                    }
                    // The amount counts as one part only when both currency code and monetary
                    // value are set. Either one alone adds nothing, so a currency code without a
                    // value leaves the amount missing.
                    if((getProperty(FISCAL_CURRENCY_CODE_VALUE))!=null && (getProperty(FISCAL_MONETARY_VALUE))!=null)
                    {
                        choiceCounter++;
                    }
                    // FiscalTransactionInformation is all-or-nothing over its three required
                    // parts. Example: action type and transaction type set but no monetary value
                    // give 2 and throw ERROR_NCIP_PARAM_MANDATORY. With nothing fiscal set the
                    // count is 0, and the whole fiscal block, including ItemDetails, is skipped
                    // without error.
                    if(choiceCounter>0 && choiceCounter<3){
                        throw new NCIPException (ncipI18NMessage.getMessage ("ERROR_NCIP_PARAM_MANDATORY","FiscalActionType, FiscalTransactionType and Amount in FiscalTransactionInformation","AcceptItem"));
                    }
                    // All three parts are present. Children are added in this call order:
                    // FiscalActionType, FiscalTransactionType, Amount, then the optional reference
                    // id, validity dates, payment method, description, request id and ItemDetails.
                    if(choiceCounter==3) {
                        NCIPDataWrapper fiscalTransactionInformationData = new NCIPDataWrapper ("FiscalTransactionInformation");
                        // A coded value with the global schemeFiscalActionType scheme. The value
                        // was already proven non-null by the count.
                        NCIPDataComplex fiscalActionTypeData = new NCIPDataComplex ("FiscalActionType", (String)ncipSession.getGlobalProperty("schemeFiscalActionType"), (String)getProperty(FISCAL_ACTION_TYPE));
                        fiscalTransactionInformationData.addDataElement(fiscalActionTypeData);
                        // Reads its scheme from the global key fiscalTransactionType; every other
                        // NCIPDataComplex in this method reads a key that starts with scheme.
                        NCIPDataComplex fiscalTransactionType = new NCIPDataComplex ("FiscalTransactionType", (String)ncipSession.getGlobalProperty("fiscalTransactionType"), (String)getProperty(FISCAL_TRANSACTION_TYPE));
                        fiscalTransactionInformationData.addDataElement(fiscalTransactionType);
                        // Amount gets MonetaryValue before CurrencyCode. Both were proven non-null
                        // by the count above, since the amount only counted when the pair was
                        // complete.
                        NCIPDataWrapper fiscalAmountData = new NCIPDataWrapper ("Amount");
                        NCIPDataSimple monetaryValueData = new NCIPDataSimple ("MonetaryValue", (String)getProperty(FISCAL_MONETARY_VALUE));
                        // The currency scheme comes from schemeCurrencyCode, the same global
                        // setting the user privilege fee uses further down.
                        NCIPDataComplex currencyCodeValue = new NCIPDataComplex ("CurrencyCode", (String)ncipSession.getGlobalProperty("schemeCurrencyCode"), (String)getProperty(FISCAL_CURRENCY_CODE_VALUE));
                        fiscalAmountData.addDataElement(monetaryValueData);
                        fiscalAmountData.addDataElement(currencyCodeValue);
                        fiscalTransactionInformationData.addDataElement(fiscalAmountData);
                        // The reference id is keyed on its identifier value alone. The agency may
                        // be null, and its scheme comes from schemeFromAgencyID rather than the
                        // schemeToAgencyID used for request agencies.
                        if((getProperty(FISCAL_TRANSACTION_IDENTIFIER_VALUE))!=null){
                            NCIPDataWrapper fiscalTransactionReferenceIdData = new NCIPDataWrapper ("FiscalTransactionReferenceId");
                            NCIPDataComplex fiscalTransactionAgencyIdData = new NCIPDataComplex ("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeFromAgencyID"), (String)getProperty(FISCAL_TRANSACTION_AGENCY_ID));
                            NCIPDataSimple fiscalTransactionIdentifierValue = new NCIPDataSimple ("FiscalTransactionIdentifierValue", (String)getProperty(FISCAL_TRANSACTION_IDENTIFIER_VALUE));
                            // Agency is added before the identifier value inside
                            // FiscalTransactionReferenceId.
                            fiscalTransactionReferenceIdData.addDataElement(fiscalTransactionAgencyIdData);
                            fiscalTransactionReferenceIdData.addDataElement(fiscalTransactionIdentifierValue);
                            fiscalTransactionInformationData.addDataElement(fiscalTransactionReferenceIdData);
                        }
                        // Validity dates are independent of each other. Either, both or neither
                        // may be added, and no order between the two dates is checked.
                        if((getProperty(FISCAL_VALID_FROM_DATE))!=null){
                            NCIPDataSimple fiscalValidFromDate = new NCIPDataSimple ("ValidFromDate", (String)getProperty(FISCAL_VALID_FROM_DATE));
                            fiscalTransactionInformationData.addDataElement(fiscalValidFromDate);
                        }
                        if((getProperty(FISCAL_VALID_TO_DATE))!=null){
                            NCIPDataSimple fiscalValidToDate = new NCIPDataSimple ("ValidToDate", (String)getProperty(FISCAL_VALID_TO_DATE));
                            fiscalTransactionInformationData.addDataElement(fiscalValidToDate);
                        }
                        // The payment method here uses the global schemeFiscalPaymentMethodType,
                        // while the user privilege fee further down uses schemePaymentMethodType.
                        if((getProperty(FISCAL_PAYMENT_METHOD_TYPE_VALUE))!=null){
                            NCIPDataComplex fiscalPaymentMethodTypeValue = new NCIPDataComplex ("PaymentMethodType", (String)ncipSession.getGlobalProperty("schemeFiscalPaymentMethodType"), (String)getProperty(FISCAL_PAYMENT_METHOD_TYPE_VALUE));
                            fiscalTransactionInformationData.addDataElement(fiscalPaymentMethodTypeValue);
                        }
                        // Free-text description, added after the payment method when set.
                        if((getProperty(FISCAL_TRANSACTION_DESCRIPTION))!=null){
                            NCIPDataSimple fiscalTransactionDescription = new NCIPDataSimple ("FiscalTransactionDescription", (String)getProperty(FISCAL_TRANSACTION_DESCRIPTION));
                            fiscalTransactionInformationData.addDataElement(fiscalTransactionDescription);
                        }
                        // A request id nested inside the fiscal data. It is built like the
                        // top-level UniqueRequestId, with identifier first and the
                        // schemeToAgencyID scheme, but from its own fiscal property keys; its
                        // agency value is not null-checked.
                        if((getProperty(FISCAL_UNIQUE_REQUEST_IDENTIFIER_VALUE))!=null){
                            NCIPDataWrapper fiscalUniqueRequestIdData = new NCIPDataWrapper ("UniqueRequestId");
                            NCIPDataSimple fiscalUniqueRequestIdentifierData = new NCIPDataSimple ("RequestIdentifierValue", (String)getProperty(FISCAL_UNIQUE_REQUEST_IDENTIFIER_VALUE));
                            NCIPDataComplex fiscalUniqueAgencyIdData = new NCIPDataComplex ("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeToAgencyID"), (String)getProperty(FISCAL_UNIQUE_REQUEST_AGENCY_ID));
                            fiscalUniqueRequestIdData.addDataElement(fiscalUniqueRequestIdentifierData);
                            fiscalUniqueRequestIdData.addDataElement(fiscalUniqueAgencyIdData);
                            fiscalTransactionInformationData.addDataElement(fiscalUniqueRequestIdData);
                        }
                        // ItemDetails exists only inside FiscalTransactionInformation, so every
                        // ItemDetails property is ignored unless the fiscal trio is complete and
                        // the item id is set. Example: a full set of ItemDetails bibliographic
                        // fields with no fiscal action type produces no ItemDetails at all, and no
                        // error.
                        if((getProperty(ITEM_DETAILS_UNIQUE_ITEM_ID))!=null){
                            NCIPDataWrapper itemDetailsData = new NCIPDataWrapper ("ItemDetails");
                            NCIPDataWrapper uniqueItemIdData = new NCIPDataWrapper ("UniqueItemId");
                            NCIPDataSimple itemIdentifierValueData = new NCIPDataSimple ("ItemIdentifierValue", (String)getProperty(ITEM_DETAILS_UNIQUE_ITEM_ID));
                            // The agency value may be null and is passed unchecked. The agency is
                            // added before the identifier value, as in the top-level UniqueItemId.
                            NCIPDataComplex itemUniqueAgencyId = new NCIPDataComplex ("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String)getProperty(ITEM_DETAILS_UNIQUE_ITEM_ID_AGENCY_ID_VALUE));
                            uniqueItemIdData.addDataElement(itemUniqueAgencyId);
                            uniqueItemIdData.addDataElement(itemIdentifierValueData);
                            // UniqueItemId becomes the first child of ItemDetails; the dates and
                            // the bibliographic description follow.
                            itemDetailsData.addDataElement(uniqueItemIdData);
                            // Created here and filled by the checks that follow, but attached to
                            // ItemDetails only near the end, after the date elements, so it is the
                            // last child. It is attached even when no bibliographic property is
                            // set.
                            NCIPDataWrapper itemDetailsBibliographicDescription = new NCIPDataWrapper("BibliographicDescription");
                            // Each bibliographic field below is optional and independent. The
                            // order of the checks fixes the order in which children are added to
                            // BibliographicDescription.
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_AUTHOR))!=null){
                                NCIPDataSimple authorData = new NCIPDataSimple ("Author", (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_AUTHOR));
                                itemDetailsBibliographicDescription.addDataElement(authorData);
                            }
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_AUTHOR_OF_COMPONENT))!=null){
                                NCIPDataSimple authorOfComponentData = new NCIPDataSimple ("AuthorOfComponent", (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_AUTHOR_OF_COMPONENT));
                                itemDetailsBibliographicDescription.addDataElement(authorOfComponentData);
                            }
                            // BibliographicItemId is keyed on the identifier only; its code value
                            // may be null. The scheme comes from
                            // schemeUniqueBibliographicRecordIdentifierCode.
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER))!=null){
                                NCIPDataWrapper bibliographicItemIDData = new NCIPDataWrapper ("BibliographicItemId");
                                NCIPDataSimple bibliographicItemIdentifierData = new NCIPDataSimple ("BibliographicItemIdentifier" , (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER));
                                NCIPDataComplex bibliographicItemIdentifierCodeData = new NCIPDataComplex ("BibliographicItemIdentifierCode", (String)ncipSession.getGlobalProperty("schemeUniqueBibliographicRecordIdentifierCode"), (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER_CODE_VALUE));
                                // Identifier first, then its code.
                                bibliographicItemIDData.addDataElement(bibliographicItemIdentifierData);
                                bibliographicItemIDData.addDataElement(bibliographicItemIdentifierCodeData);
                                itemDetailsBibliographicDescription.addDataElement(bibliographicItemIDData);
                            }
                            // BibliographicRecordId is keyed on the record identifier. Inside this
                            // block it gets three children in call order: identifier,
                            // UniqueAgencyId with scheme schemeUniqueItemIDAgencyID, and
                            // BibliographicRecordIdentifierCode with scheme
                            // schemeBibliographicRecordIdentifierCode. The agency and code values
                            // are not null-checked.
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_RECORD_IDENTIFIER))!=null){
                                NCIPDataWrapper bibliographicRecordIDData = new NCIPDataWrapper ("BibliographicRecordId");
                                NCIPDataSimple bibiliographicRecordIdentifierData = new NCIPDataSimple ("BibliographicRecordIdentifier" , (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_RECORD_IDENTIFIER));
                                NCIPDataComplex bibliographicRecodAgencyID = new NCIPDataComplex ("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_UNIQUE_AGENCY_ID));
                                NCIPDataComplex bibliographicRecordIdentifierCodeData = new NCIPDataComplex ("BibliographicRecordIdentifierCode", (String)ncipSession.getGlobalProperty("schemeBibliographicRecordIdentifierCode"), (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_IDENTIFIER_CODE));
                                bibliographicRecordIDData.addDataElement(bibiliographicRecordIdentifierData);
                                bibliographicRecordIDData.addDataElement(bibliographicRecodAgencyID);
                                bibliographicRecordIDData.addDataElement(bibliographicRecordIdentifierCodeData);
                                itemDetailsBibliographicDescription.addDataElement(bibliographicRecordIDData);
                            }
                            // ComponentId pairs the identifier with a type that carries the
                            // schemeComponentIdentifierType scheme; the type value is passed
                            // unchecked.
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER))!=null){
                                NCIPDataWrapper componentIDData = new NCIPDataWrapper ("ComponentId");
                                NCIPDataSimple componentIdentifierData = new NCIPDataSimple ("ComponentIdentifier" , (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER));
                                NCIPDataComplex componentIdentifierTypeData = new NCIPDataComplex ("ComponentIdentifierType", (String)ncipSession.getGlobalProperty("schemeComponentIdentifierType"), (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER_TYPE_VALUE));
                                componentIDData.addDataElement(componentIdentifierData);
                                componentIDData.addDataElement(componentIdentifierTypeData);
                                itemDetailsBibliographicDescription.addDataElement(componentIDData);
                            }
                            // Edition through SponsoringBody are plain name-value elements with no
                            // scheme. Each is appended only when its own property is set.
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_EDITION))!=null){
                                NCIPDataSimple editionData = new NCIPDataSimple ("Edition", (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_EDITION));
                                itemDetailsBibliographicDescription.addDataElement(editionData);
                            }
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PAGINATION))!=null){
                                NCIPDataSimple paginationData = new NCIPDataSimple ("Pagination", (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PAGINATION));
                                itemDetailsBibliographicDescription.addDataElement(paginationData);
                            }
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PLACE_OF_PUBLICATION))!=null){
                                NCIPDataSimple placeOfPublicationData = new NCIPDataSimple ("PlaceOfPublication", (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PLACE_OF_PUBLICATION));
                                itemDetailsBibliographicDescription.addDataElement(placeOfPublicationData);
                            }
                            // Publication dates are passed as stored text; no date format is
                            // checked.
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE))!=null){
                                NCIPDataSimple publicationDateData = new NCIPDataSimple ("PublicationDate", (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE));
                                itemDetailsBibliographicDescription.addDataElement(publicationDateData);
                            }
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE_OF_COMPONENT))!=null){
                                NCIPDataSimple publicationDateOfComponentData = new NCIPDataSimple ("PublicationDateOfComponent", (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE_OF_COMPONENT));
                                itemDetailsBibliographicDescription.addDataElement(publicationDateOfComponentData);
                            }
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PUBLISHER))!=null){
                                NCIPDataSimple publisherData = new NCIPDataSimple ("Publisher", (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_PUBLISHER));
                                itemDetailsBibliographicDescription.addDataElement(publisherData);
                            }
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_SERIES_TITLE_NUMBER))!=null){
                                NCIPDataSimple seriesTitleNumberData = new NCIPDataSimple ("SeriesTitleNumber", (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_SERIES_TITLE_NUMBER));
                                itemDetailsBibliographicDescription.addDataElement(seriesTitleNumberData);
                            }
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_TITLE))!=null){
                                NCIPDataSimple titleData = new NCIPDataSimple ("Title", (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_TITLE));
                                itemDetailsBibliographicDescription.addDataElement(titleData);
                            }
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_TITLE_OF_COMPONENT))!=null){
                                NCIPDataSimple titleOfComponentData = new NCIPDataSimple ("TitleOfComponent", (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_TITLE_OF_COMPONENT));
                                itemDetailsBibliographicDescription.addDataElement(titleOfComponentData);
                            }
                            // BibliographicLevel, ElectronicDataFormatType, Language and
                            // MediumType are coded values, so each is an NCIPDataComplex carrying
                            // the matching session scheme.
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_LEVEL))!=null){
                                NCIPDataComplex bibliographicLevelData = new NCIPDataComplex ("BibliographicLevel", (String)ncipSession.getGlobalProperty("schemeBibliographicLevel"), (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_LEVEL));
                                itemDetailsBibliographicDescription.addDataElement(bibliographicLevelData);
                            }
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_SPONSORING_BODY))!=null){
                                NCIPDataSimple sposoringBodyData = new NCIPDataSimple ("SponsoringBody", (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_SPONSORING_BODY));
                                itemDetailsBibliographicDescription.addDataElement(sposoringBodyData);
                            }
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_ELECTRONIC_DATA_FORMAT_TYPE))!=null){
                                NCIPDataComplex electronicDataFormatTypeData = new NCIPDataComplex ("ElectronicDataFormatType", (String)ncipSession.getGlobalProperty("schemeElectronicDataFormatType"), (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_ELECTRONIC_DATA_FORMAT_TYPE));
                                itemDetailsBibliographicDescription.addDataElement(electronicDataFormatTypeData);
                            }
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_LANGUAGE))!=null){
                                NCIPDataComplex languageData = new NCIPDataComplex ("Language", (String)ncipSession.getGlobalProperty("schemeLanguage"), (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_LANGUAGE));
                                itemDetailsBibliographicDescription.addDataElement(languageData);
                            }
                            if((getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_MEDIUM_TYPE))!=null){
                                NCIPDataComplex mediumTypeData = new NCIPDataComplex ("MediumType", (String)ncipSession.getGlobalProperty("schemeMediumType"), (String)getProperty(ITEM_DETAILS_BIBLIOGRAPHIC_DESCRIPTION_MEDIUM_TYPE));
                                itemDetailsBibliographicDescription.addDataElement(mediumTypeData);
                            }
                            // Dates are children of ItemDetails itself, not of
                            // BibliographicDescription, and they are added before the due-date
                            // choice.
                            if((getProperty(ITEM_DETAILS_DATE_CHECKED_OUT))!=null){
                                NCIPDataSimple dateCheckedOutData = new NCIPDataSimple ("DateCheckedOut", (String)getProperty(ITEM_DETAILS_DATE_CHECKED_OUT));
                                itemDetailsData.addDataElement(dateCheckedOutData);
                            }
                            if((getProperty(ITEM_DETAILS_DATE_RENEWED))!=null){
                                NCIPDataSimple dateRenewedData = new NCIPDataSimple ("DateRenewed", (String)getProperty(ITEM_DETAILS_DATE_RENEWED));
                                itemDetailsData.addDataElement(dateRenewedData);
                            }
                            // Reset for the ItemDetails due-date choice. The fiscal count of 3 is
                            // no longer needed, because that branch has already been entered.
                            choiceCounter = 0;
                            if((getProperty(ITEM_DETAILS_DATE_DUE))!=null){
                                choiceCounter++;
                            }
                            if((getProperty(ITEM_DETAILS_INDETERMINATE_LOAN_PERIOD_FLAG))!=null){
                                choiceCounter++;
                            }
                            if((getProperty(ITEM_DETAILS_NON_RETURNABLE_FLAG))!=null){
                                choiceCounter++;
                            }
                            // At most one of DateDue, IndeterminateLoanPeriodFlag and
                            // NonReturnableFlag may be set inside ItemDetails. Example: DateDue
                            // plus IndeterminateLoanPeriodFlag give 2 and throw
                            // ERROR_NCIP_PARAM_ONLYONE. These keys are separate from the top-level
                            // return-term keys, which were counted earlier.
                            if(choiceCounter>1){
                                throw new NCIPException (ncipI18NMessage.getMessage( "ERROR_NCIP_PARAM_ONLYONE", "DateDue, IndeterminateLoanPeriodFlag and NonReturnableFlag in ItemDetails", "AcceptItem"));
                            }
                            // Unlike the top-level return terms, these elements are built only
                            // after the check has passed. Exactly one is added when the count is
                            // 1, and none when it is 0.
                            if(choiceCounter==1){
                                if((getProperty(ITEM_DETAILS_DATE_DUE))!=null){
                                    NCIPDataSimple dateDueData = new NCIPDataSimple ("DateDue", (String)getProperty(ITEM_DETAILS_DATE_DUE));
                                    itemDetailsData.addDataElement(dateDueData);
                                }
                                if((getProperty(ITEM_DETAILS_INDETERMINATE_LOAN_PERIOD_FLAG))!=null){
                                    // Presence-only flag with empty content, as at the top level.
                                    NCIPDataSimple indeterminateLoanPeriodFlag = new NCIPDataSimple ("IndeterminateLoanPeriodFlag", "");
                                    itemDetailsData.addDataElement(indeterminateLoanPeriodFlag);
                                }
                                if((getProperty(ITEM_DETAILS_NON_RETURNABLE_FLAG))!=null){
                                    NCIPDataSimple nonReturnableFlag = new NCIPDataSimple ("NonReturnableFlag", "");
                                    itemDetailsData.addDataElement(nonReturnableFlag);
                                }
                            }
                            // DateReturned follows the due-date choice and is independent of it.
                            if((getProperty(ITEM_DETAILS_DATE_RETURNED))!=null){
                                NCIPDataSimple dateReturnedData = new NCIPDataSimple ("DateReturned", (String)getProperty(ITEM_DETAILS_DATE_RETURNED));
                                itemDetailsData.addDataElement(dateReturnedData);
                            }
                            // BibliographicDescription is attached last, after the dates, even if
                            // it holds no children.
                            itemDetailsData.addDataElement(itemDetailsBibliographicDescription);
                            // ItemDetails becomes the final child of FiscalTransactionInformation,
                            // after the optional fiscal request id.
                            fiscalTransactionInformationData.addDataElement(itemDetailsData);
                        }
                        // FiscalTransactionInformation is appended after the return terms and
                        // RenewalNotPermitted, and before ItemOptionalFields.
                        messageData.add(fiscalTransactionInformationData);
                    }
                    // ItemOptionalFields is created unconditionally. It is appended to the list on
                    // every path that does not throw, even when none of its properties is set.
                    NCIPDataWrapper itemOptionalFieldsData = new NCIPDataWrapper ("ItemOptionalFields");
                    // BibliographicDescription for ItemOptionalFields is filled by the same
                    // pattern and the same global schemes as the ItemDetails block, but through
                    // the ITEM_OPTIONAL_FIELDS constants. Unlike ItemDetails, it does not depend
                    // on the fiscal block.
                    NCIPDataWrapper itemOptionalFieldsBibliographicDescription = new NCIPDataWrapper ("BibliographicDescription");
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_AUTHOR))!=null){
                        NCIPDataSimple authorData = new NCIPDataSimple ("Author", (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_AUTHOR));
                        itemOptionalFieldsBibliographicDescription.addDataElement(authorData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_AUTHOR_OF_COMPONENT))!=null){
                        NCIPDataSimple authorOfComponentData = new NCIPDataSimple ("AuthorOfComponent", (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_AUTHOR_OF_COMPONENT));
                        itemOptionalFieldsBibliographicDescription.addDataElement(authorOfComponentData);
                    }
                    // Keyed on the identifier; the code value is unchecked, and the scheme is
                    // schemeUniqueBibliographicRecordIdentifierCode, as in ItemDetails.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER))!=null){
                        NCIPDataWrapper bibliographicItemIDData = new NCIPDataWrapper ("BibliographicItemId");
                        NCIPDataSimple bibliographicItemIdentifierData = new NCIPDataSimple ("BibliographicItemIdentifier" , (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER));
                        NCIPDataComplex bibliographicItemIdentifierCodeData = new NCIPDataComplex ("BibliographicItemIdentifierCode", (String)ncipSession.getGlobalProperty("schemeUniqueBibliographicRecordIdentifierCode"), (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER_CODE_VALUE));
                        bibliographicItemIDData.addDataElement(bibliographicItemIdentifierData);
                        bibliographicItemIDData.addDataElement(bibliographicItemIdentifierCodeData);
                        itemOptionalFieldsBibliographicDescription.addDataElement(bibliographicItemIDData);
                    }
                    // Three children in call order: identifier, agency with scheme
                    // schemeUniqueItemIDAgencyID, and record identifier code with scheme
                    // schemeBibliographicRecordIdentifierCode. Only the identifier is
                    // null-checked.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_RECORD_IDENTIFIER))!=null){
                        NCIPDataWrapper bibliographicRecordIDData = new NCIPDataWrapper ("BibliographicRecordId");
                        NCIPDataSimple bibiliographicRecordIdentifierData = new NCIPDataSimple ("BibliographicRecordIdentifier" , (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_RECORD_IDENTIFIER));
                        NCIPDataComplex bibliographicRecodAgencyID = new NCIPDataComplex ("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_UNIQUE_AGENCY_ID));
                        NCIPDataComplex bibliographicRecordIdentifierCodeData = new NCIPDataComplex ("BibliographicRecordIdentifierCode", (String)ncipSession.getGlobalProperty("schemeBibliographicRecordIdentifierCode"), (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_IDENTIFIER_CODE));
                        bibliographicRecordIDData.addDataElement(bibiliographicRecordIdentifierData);
                        bibliographicRecordIDData.addDataElement(bibliographicRecodAgencyID);
                        bibliographicRecordIDData.addDataElement(bibliographicRecordIdentifierCodeData);
                        itemOptionalFieldsBibliographicDescription.addDataElement(bibliographicRecordIDData);
                    }
                    // Identifier plus type; the type value is passed without a null check.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER))!=null){
                        NCIPDataWrapper componentIDData = new NCIPDataWrapper ("ComponentId");
                        NCIPDataSimple componentIdentifierData = new NCIPDataSimple ("ComponentIdentifier" , (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER));
                        NCIPDataComplex componentIdentifierTypeData = new NCIPDataComplex ("ComponentIdentifierType", (String)ncipSession.getGlobalProperty("schemeComponentIdentifierType"), (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER_TYPE_VALUE));
                        componentIDData.addDataElement(componentIdentifierData);
                        componentIDData.addDataElement(componentIdentifierTypeData);
                        itemOptionalFieldsBibliographicDescription.addDataElement(componentIDData);
                    }
                    // The plain text fields from Edition to SponsoringBody carry no scheme, and
                    // each is added only when set.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_EDITION))!=null){
                        NCIPDataSimple editionData = new NCIPDataSimple ("Edition", (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_EDITION));
                        itemOptionalFieldsBibliographicDescription.addDataElement(editionData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PAGINATION))!=null){
                        NCIPDataSimple paginationData = new NCIPDataSimple ("Pagination", (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PAGINATION));
                        itemOptionalFieldsBibliographicDescription.addDataElement(paginationData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PLACE_OF_PUBLICATION))!=null){
                        NCIPDataSimple placeOfPublicationData = new NCIPDataSimple ("PlaceOfPublication", (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PLACE_OF_PUBLICATION));
                        itemOptionalFieldsBibliographicDescription.addDataElement(placeOfPublicationData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE))!=null){
                        NCIPDataSimple publicationDateData = new NCIPDataSimple ("PublicationDate", (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE));
                        itemOptionalFieldsBibliographicDescription.addDataElement(publicationDateData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE_OF_COMPONENT))!=null){
                        NCIPDataSimple publicationDateOfComponentData = new NCIPDataSimple ("PublicationDateOfComponent", (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE_OF_COMPONENT));
                        itemOptionalFieldsBibliographicDescription.addDataElement(publicationDateOfComponentData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PUBLISHER))!=null){
                        NCIPDataSimple publisherData = new NCIPDataSimple ("Publisher", (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_PUBLISHER));
                        itemOptionalFieldsBibliographicDescription.addDataElement(publisherData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_SERIES_TITLE_NUMBER))!=null){
                        NCIPDataSimple seriesTitleNumberData = new NCIPDataSimple ("SeriesTitleNumber", (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_SERIES_TITLE_NUMBER));
                        itemOptionalFieldsBibliographicDescription.addDataElement(seriesTitleNumberData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_TITLE))!=null){
                        NCIPDataSimple titleData = new NCIPDataSimple ("Title", (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_TITLE));
                        itemOptionalFieldsBibliographicDescription.addDataElement(titleData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_TITLE_OF_COMPONENT))!=null){
                        NCIPDataSimple titleOfComponentData = new NCIPDataSimple ("TitleOfComponent", (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_TITLE_OF_COMPONENT));
                        itemOptionalFieldsBibliographicDescription.addDataElement(titleOfComponentData);
                    }
                    // The coded fields from here to MediumType carry the matching session scheme.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_LEVEL))!=null){
                        NCIPDataComplex bibliographicLevelData = new NCIPDataComplex ("BibliographicLevel", (String)ncipSession.getGlobalProperty("schemeBibliographicLevel"), (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_LEVEL));
                        itemOptionalFieldsBibliographicDescription.addDataElement(bibliographicLevelData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_SPONSORING_BODY))!=null){
                        NCIPDataSimple sposoringBodyData = new NCIPDataSimple ("SponsoringBody", (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_SPONSORING_BODY));
                        itemOptionalFieldsBibliographicDescription.addDataElement(sposoringBodyData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_ELECTRONIC_DATA_FORMAT_TYPE))!=null){
                        NCIPDataComplex electronicDataFormatTypeData = new NCIPDataComplex ("ElectronicDataFormatType", (String)ncipSession.getGlobalProperty("schemeElectronicDataFormatType"), (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_ELECTRONIC_DATA_FORMAT_TYPE));
                        itemOptionalFieldsBibliographicDescription.addDataElement(electronicDataFormatTypeData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_LANGUAGE))!=null){
                        NCIPDataComplex languageData = new NCIPDataComplex ("Language", (String)ncipSession.getGlobalProperty("schemeLanguage"), (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_LANGUAGE));
                        itemOptionalFieldsBibliographicDescription.addDataElement(languageData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_MEDIUM_TYPE))!=null){
                        NCIPDataComplex mediumTypeData = new NCIPDataComplex ("MediumType", (String)ncipSession.getGlobalProperty("schemeMediumType"), (String)getProperty(ITEM_OPTIONAL_FIELDS_BIBLIOGRAPHIC_DESCRIPTION_MEDIUM_TYPE));
                        itemOptionalFieldsBibliographicDescription.addDataElement(mediumTypeData);
                    }
                    // Attached as the first child of ItemOptionalFields, whether or not any
                    // bibliographic property was set.
                    itemOptionalFieldsData.addDataElement(itemOptionalFieldsBibliographicDescription);
                    // ItemUseRestrictionType may be stored as a single String or as a String
                    // array. Any other non-null type adds nothing and raises no error.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_USE_RESTRICTION_TYPE))!=null){
                        // Array case: one ItemUseRestrictionType element per entry, in array
                        // order, each with the same schemeItemUseRestrictionType scheme. Example:
                        // an array of two values gives two sibling elements; an empty array gives
                        // none.
                        if(getProperty(ITEM_OPTIONAL_FIELDS_ITEM_USE_RESTRICTION_TYPE) instanceof String [] ){
                            for(int i=0;i<((String[])getProperty(ITEM_OPTIONAL_FIELDS_ITEM_USE_RESTRICTION_TYPE)).length;i++)
                            {
                                NCIPDataComplex itemUseRestrictionTypeData = new NCIPDataComplex ("ItemUseRestrictionType", (String)ncipSession.getGlobalProperty("schemeItemUseRestrictionType"), ((String[])getProperty(ITEM_OPTIONAL_FIELDS_ITEM_USE_RESTRICTION_TYPE))[i]);
                                itemOptionalFieldsData.addDataElement(itemUseRestrictionTypeData);
                            }
                        }
                        else
                            if(getProperty(ITEM_OPTIONAL_FIELDS_ITEM_USE_RESTRICTION_TYPE) instanceof String) {
                                // Single-value case: exactly one element, with the same scheme as
                                // the array entries.
                                NCIPDataComplex itemUseRestrictionTypeData = new NCIPDataComplex ("ItemUseRestrictionType", (String)ncipSession.getGlobalProperty("schemeItemUseRestrictionType"), (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_USE_RESTRICTION_TYPE));
                                itemOptionalFieldsData.addDataElement(itemUseRestrictionTypeData);
                            }
                    }
                    // CirculationStatus is a coded value with scheme schemeCirculationStatus.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_CIRCULATION_STATUS))!=null){
                        NCIPDataComplex circulationStatusData = new NCIPDataComplex ("CirculationStatus", (String)ncipSession.getGlobalProperty("schemeCirculationStatus"), (String)getProperty(ITEM_OPTIONAL_FIELDS_CIRCULATION_STATUS));
                        itemOptionalFieldsData.addDataElement(circulationStatusData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_HOLD_QUEUE_LENGTH))!=null){
                        // The hold queue length is sent as the String stored in the property. It
                        // is not parsed or range-checked here, and a number object stored under
                        // this key would fail the cast.
                        NCIPDataSimple optionalFieldsHoldQueueLength = new NCIPDataSimple ("HoldQueueLength", (String)getProperty(ITEM_OPTIONAL_FIELDS_HOLD_QUEUE_LENGTH));
                        itemOptionalFieldsData.addDataElement(optionalFieldsHoldQueueLength);
                    }
                    // ItemDescription is created unconditionally and attached to
                    // ItemOptionalFields after the holdings checks, even when empty.
                    NCIPDataWrapper itemOptionalFieldsItemDescriptionData = new NCIPDataWrapper("ItemDescription");
                    // VisibleItemId is keyed on the visible identifier; agency and identifier type
                    // are passed without null checks. Children are added in call order:
                    // UniqueAgencyId, VisibleItemIdentifierType, VisibleItemIdentifier.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_VISIBLE_ITEM_IDENTIFIER))!=null){
                        NCIPDataWrapper visibleItemIdData = new NCIPDataWrapper ("VisibleItemId");
                        NCIPDataComplex visibleItemUniqueAgencyIDData = new NCIPDataComplex ("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_VISIBLE_ITEM_ID_AGENCY_ID));
                        NCIPDataComplex visibleItemIdentifierTypeData = new NCIPDataComplex ("VisibleItemIdentifierType", (String)ncipSession.getGlobalProperty("schemeVisibleItemIdentifierType"), (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_VISIBLE_ITEM_ID_IDENTIFIER_TYPE));
                        NCIPDataSimple visibleItemIdentifierData = new NCIPDataSimple ("VisibleItemIdentifier", (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_VISIBLE_ITEM_IDENTIFIER));
                        visibleItemIdData.addDataElement(visibleItemUniqueAgencyIDData);
                        visibleItemIdData.addDataElement(visibleItemIdentifierTypeData);
                        visibleItemIdData.addDataElement(visibleItemIdentifierData);
                        itemOptionalFieldsItemDescriptionData.addDataElement(visibleItemIdData);
                    }
                    // CallNumber and CopyNumber are plain text children of ItemDescription.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_CALL_NUMBER))!=null){
                        NCIPDataSimple callNumberData = new NCIPDataSimple ("CallNumber", (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_CALL_NUMBER));
                        itemOptionalFieldsItemDescriptionData.addDataElement(callNumberData);
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_COPY_NUMBER))!=null){
                        NCIPDataSimple copyNumberData = new NCIPDataSimple ("CopyNumber", (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_COPY_NUMBER));
                        itemOptionalFieldsItemDescriptionData.addDataElement(copyNumberData);
                    }
                    // A coded value with scheme schemeItemDescriptionLevel.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_ITEM_DESCRIPTION_LEVEL))!=null){
                        NCIPDataComplex itemDescriptionLevelData = new NCIPDataComplex ("ItemDescriptionLevel", (String)ncipSession.getGlobalProperty("schemeItemDescriptionLevel"), (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_ITEM_DESCRIPTION_LEVEL));
                        itemOptionalFieldsItemDescriptionData.addDataElement(itemDescriptionLevelData);
                    }
                    // Holdings allow one form only: unstructured data, a chronology or an
                    // enumeration. This branch handles the unstructured case and rejects it when
                    // either structured value is also set.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_UNSTRUCTURED_HOLDINGS_DATA))!=null){
                        // Example: UnstructuredHoldingsData plus EnumerationValue throw
                        // ERROR_NCIP_PARAM_ONLYONE. Captions and levels do not count here; only
                        // the two structured values are tested.
                        if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_VALUE))!=null || (getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_VALUE))!=null ) {
                            throw new NCIPException (ncipI18NMessage.getMessage( "ERROR_NCIP_PARAM_ONLYONE", "UnstructuredHoldingsData, ChronologyValue or EnumerationValue in ItemDetails", "AcceptItem"));
                        }
                        else {
                            // Only the unstructured element goes into HoldingsInformation. Any
                            // chronology or enumeration captions and levels are ignored on this
                            // path.
                            NCIPDataWrapper holdingsInformationData = new NCIPDataWrapper ("HoldingsInformation");
                            NCIPDataSimple unstructuredHoldingsDataData = new NCIPDataSimple ("UnstructuredHoldingsData", (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_UNSTRUCTURED_HOLDINGS_DATA));
                            holdingsInformationData.addDataElement(unstructuredHoldingsDataData);
                            itemOptionalFieldsItemDescriptionData.addDataElement(holdingsInformationData);
                        }
                    }
                    else {
                        // With no unstructured data, the chronology and enumeration values are
                        // themselves mutually exclusive. Example: both set throws; neither set
                        // adds no HoldingsInformation and raises no error.
                        if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_VALUE))!=null && (getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_VALUE))!=null ) {
                            throw new NCIPException (ncipI18NMessage.getMessage( "ERROR_NCIP_PARAM_ONLYONE", "ChronologyValue or EnumerationValue in ItemDetails", "AcceptItem"));
                        }
                        else {
                            // Chronology path: HoldingsInformation holds StructuredHoldingsData,
                            // which holds HoldingsChronology, which holds a single
                            // ChronologyLevelInstance with the value and the optional caption and
                            // level.
                            if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_VALUE))!=null){
                                NCIPDataWrapper holdingsInformationData = new NCIPDataWrapper ("HoldingsInformation");
                                NCIPDataWrapper structuredHoldingsDataData = new NCIPDataWrapper ("StructuredHoldingsData");
                                NCIPDataWrapper holdingsChronologyData = new NCIPDataWrapper ("HoldingsChronology");
                                NCIPDataWrapper chronologyLevelInstanceData = new NCIPDataWrapper ("ChronologyLevelInstance");
                                NCIPDataSimple chronologyValueData = new NCIPDataSimple ("ChronologyValue", (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_VALUE));
                                chronologyLevelInstanceData.addDataElement(chronologyValueData);
                                // Caption and level are optional and reach the message only when
                                // ChronologyValue is set; on their own they are ignored.
                                if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_CAPTION))!=null){
                                    NCIPDataSimple chronologyCaptionData = new NCIPDataSimple ("ChronologyCaption", (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_CAPTION));
                                    chronologyLevelInstanceData.addDataElement(chronologyCaptionData);
                                }
                                if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_LEVEL))!=null){
                                    NCIPDataSimple chronologyLevelData = new NCIPDataSimple ("ChronologyLevel", (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_LEVEL));
                                    chronologyLevelInstanceData.addDataElement(chronologyLevelData);
                                }
                                // Assembled innermost first; each wrapper is then added to its
                                // parent, and HoldingsInformation goes into ItemDescription.
                                holdingsChronologyData.addDataElement(chronologyLevelInstanceData);
                                structuredHoldingsDataData.addDataElement(holdingsChronologyData);
                                holdingsInformationData.addDataElement(structuredHoldingsDataData);
                                itemOptionalFieldsItemDescriptionData.addDataElement(holdingsInformationData);
                            } else {
                                // Enumeration path, reached only when ChronologyValue is null. It
                                // mirrors the chronology nesting with HoldingsEnumeration and
                                // EnumerationLevelInstance.
                                if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_VALUE))!=null) {
                                    NCIPDataWrapper holdingsInformationData = new NCIPDataWrapper ("HoldingsInformation");
                                    NCIPDataWrapper structuredHoldingsDataData = new NCIPDataWrapper ("StructuredHoldingsData");
                                    NCIPDataWrapper holdingsEnumerationData = new NCIPDataWrapper ("HoldingsEnumeration");
                                    NCIPDataWrapper enumerationLevelInstanceData = new NCIPDataWrapper ("EnumerationLevelInstance");
                                    NCIPDataSimple enumerationValueData = new NCIPDataSimple ("EnumerationValue", (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_VALUE));
                                    enumerationLevelInstanceData.addDataElement(enumerationValueData);
                                    // Caption and level are optional and are used only alongside
                                    // EnumerationValue.
                                    if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_CAPTION))!=null){
                                        NCIPDataSimple enumerationCaptionData = new NCIPDataSimple ("EnumerationCaption", (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_CAPTION));
                                        enumerationLevelInstanceData.addDataElement(enumerationCaptionData);
                                    }
                                    if((getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_LEVEL))!=null){
                                        NCIPDataSimple enumerationLevelData = new NCIPDataSimple ("EnumerationLevel", (String)getProperty(ITEM_OPTIONAL_FIELDS_ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_LEVEL));
                                        enumerationLevelInstanceData.addDataElement(enumerationLevelData);
                                    }
                                    holdingsEnumerationData.addDataElement(enumerationLevelInstanceData);
                                    structuredHoldingsDataData.addDataElement(holdingsEnumerationData);
                                    holdingsInformationData.addDataElement(structuredHoldingsDataData);
                                    itemOptionalFieldsItemDescriptionData.addDataElement(holdingsInformationData);
                                }
                            }
                        }
                    }
                    // ItemDescription is added after the holdings checks and before Location,
                    // whether or not any description property was set.
                    itemOptionalFieldsData.addDataElement(itemOptionalFieldsItemDescriptionData);
                    // Location needs type, name level and name value together. If any one is
                    // missing, the whole Location, including its validity dates, is left out
                    // silently, unlike the electronic resource trio below, which throws on a
                    // partial set.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_LOCATION_TYPE))!=null && (getProperty(ITEM_OPTIONAL_FIELDS_LOCATION_NAME_LEVEL))!=null && (getProperty(ITEM_OPTIONAL_FIELDS_LOCATION_NAME_VALUE))!=null ) {
                        NCIPDataWrapper locationData = new NCIPDataWrapper ("Location");
                        // LocationType is the first child of Location and carries scheme
                        // schemeLocationType.
                        NCIPDataComplex locationTypeData = new NCIPDataComplex ("LocationType", (String)ncipSession.getGlobalProperty("schemeLocationType"), (String)getProperty(ITEM_OPTIONAL_FIELDS_LOCATION_TYPE));
                        locationData.addDataElement(locationTypeData);
                        // The name is wrapped as LocationName holding one LocationNameInstance,
                        // with level then value; these properties allow only a single level.
                        NCIPDataWrapper locationNameData = new NCIPDataWrapper ("LocationName");
                        NCIPDataWrapper locationNameInstanceData = new NCIPDataWrapper ("LocationNameInstance");
                        NCIPDataSimple locationNameLevelData = new NCIPDataSimple ("LocationNameLevel", (String)getProperty(ITEM_OPTIONAL_FIELDS_LOCATION_NAME_LEVEL));
                        NCIPDataSimple locationNameValueData = new NCIPDataSimple ("LocationNameValue", (String)getProperty(ITEM_OPTIONAL_FIELDS_LOCATION_NAME_VALUE));
                        locationNameInstanceData.addDataElement(locationNameLevelData);
                        locationNameInstanceData.addDataElement(locationNameValueData);
                        locationNameData.addDataElement(locationNameInstanceData);
                        locationData.addDataElement(locationNameData);
                        // Validity dates are optional children of Location, added after
                        // LocationName.
                        if((getProperty(ITEM_OPTIONAL_FIELDS_LOCATION_VALID_FROM_DATE))!=null){
                            NCIPDataSimple locationValidFromDate = new NCIPDataSimple ("ValidFromDate", (String)getProperty(ITEM_OPTIONAL_FIELDS_LOCATION_VALID_FROM_DATE));
                            locationData.addDataElement(locationValidFromDate);
                        }
                        if((getProperty(ITEM_OPTIONAL_FIELDS_LOCATION_VALID_TO_DATE))!=null){
                            NCIPDataSimple locationValidToDate = new NCIPDataSimple ("ValidToDate", (String)getProperty(ITEM_OPTIONAL_FIELDS_LOCATION_VALID_TO_DATE));
                            locationData.addDataElement(locationValidToDate);
                        }
                        itemOptionalFieldsData.addDataElement(locationData);
                    }
                    // PhysicalCondition is keyed on its type. The details value is read without a
                    // null check and passed as it is.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_PHYSICAL_CONDITION_TYPE))!=null){
                        NCIPDataWrapper physicalConditionData = new NCIPDataWrapper ("PhysicalCondition");
                        NCIPDataComplex physicalConditionTypeData = new NCIPDataComplex ("PhysicalConditionType", (String)ncipSession.getGlobalProperty("schemePhysicalConditionType"), (String)getProperty(ITEM_OPTIONAL_FIELDS_PHYSICAL_CONDITION_TYPE));
                        NCIPDataSimple physicalConditionDetailsData = new NCIPDataSimple ("PhysicalConditionDetails", (String)getProperty(ITEM_OPTIONAL_FIELDS_PHYSICAL_CONDITION_DETAILS));
                        physicalConditionData.addDataElement(physicalConditionTypeData);
                        physicalConditionData.addDataElement(physicalConditionDetailsData);
                        itemOptionalFieldsData.addDataElement(physicalConditionData);

                    }
                    // Reset for the electronic resource trio; each of its three fields counts
                    // once.
                    choiceCounter = 0;
                    if((getProperty(ITEM_OPTIONAL_FIELDS_ELECTRONIC_DATA_FORMAT_TYPE))!=null) {
                        choiceCounter++;
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_ACTUAL_RESOURCE))!=null) {
                        choiceCounter++;
                    }
                    if((getProperty(ITEM_OPTIONAL_FIELDS_REFERENCE_TO_RESOURCE))!=null) {
                        choiceCounter++;
                    }
                    // ElectronicResource is all-or-nothing. Example: ElectronicDataFormatType and
                    // ActualResource without ReferenceToResource give 2 and throw
                    // ERROR_NCIP_PARAM_MANDATORY. With none of them set the count is 0, and the
                    // element is omitted.
                    if(choiceCounter>0 && choiceCounter<3){
                        throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "ElectronicDataFormatType, ActualResource and ReferenceToResource in ElectronicResource", "AcceptItem"));
                    }
                    // All three are present. Children are format type, actual resource, then
                    // reference, in that call order.
                    if(choiceCounter==3)
                    {
                        NCIPDataWrapper electronicResourceData = new NCIPDataWrapper ("ElectronicResource");
                        // Uses the same schemeElectronicDataFormatType as the bibliographic
                        // ElectronicDataFormatType.
                        NCIPDataComplex electronicDataFormatTypeData = new NCIPDataComplex ("ElectronicDataFormatType", (String)ncipSession.getGlobalProperty("schemeElectronicDataFormatType"), (String)getProperty(ITEM_OPTIONAL_FIELDS_ELECTRONIC_DATA_FORMAT_TYPE));
                        NCIPDataSimple actualResourceData = new NCIPDataSimple ("ActualResource", (String)getProperty(ITEM_OPTIONAL_FIELDS_ACTUAL_RESOURCE));
                        NCIPDataSimple referenceToResourceData = new NCIPDataSimple ("ReferenceToResource", (String)getProperty(ITEM_OPTIONAL_FIELDS_REFERENCE_TO_RESOURCE));
                        electronicResourceData.addDataElement(electronicDataFormatTypeData);
                        electronicResourceData.addDataElement(actualResourceData);
                        electronicResourceData.addDataElement(referenceToResourceData);
                        itemOptionalFieldsData.addDataElement(electronicResourceData);
                    }
                    // SecurityMarker is coded with scheme schemeSecurityMarker.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_SECURITY_MARKER))!=null) {
                        NCIPDataComplex securityMarkerData = new NCIPDataComplex ("SecurityMarker", (String)ncipSession.getGlobalProperty("schemeSecurityMarker"), (String)getProperty(ITEM_OPTIONAL_FIELDS_SECURITY_MARKER));
                        itemOptionalFieldsData.addDataElement(securityMarkerData);
                    }
                    // Presence-only flag with empty content; any non-null value emits it.
                    if((getProperty(ITEM_OPTIONAL_FIELDS_SENSITIZATION_FLAG))!=null) {
                        NCIPDataSimple sensitizationFlagData = new NCIPDataSimple ("SensitizationFlag", "");
                        itemOptionalFieldsData.addDataElement(sensitizationFlagData);
                    }
                    // ItemOptionalFields is appended after the fiscal block on every path that
                    // does not throw.
                    messageData.add(itemOptionalFieldsData);
                    // UserOptionalFields is created unconditionally and appended last, just before
                    // the message is returned.
                    NCIPDataWrapper userOptionalFieldsData = new NCIPDataWrapper ("UserOptionalFields");
                    // VisibleUserId needs the identifier type and the identifier. The agency may
                    // be null and uses scheme schemeVisibleUniqueAgencyID, which differs from the
                    // schemeUniqueUserIDIdentifier used for UniqueUserId.
                    if((getProperty(USER_OPTIONAL_FIELDS_VISIBLE_USER_IDENTIFIER_TYPE))!=null && (getProperty(USER_OPTIONAL_FIELDS_VISIBLE_USER_IDENTIFIER))!=null) {
                        NCIPDataWrapper visibleUserIDData = new NCIPDataWrapper ("VisibleUserId");
                        NCIPDataComplex visibleUserUniqueAgencyIDData = new NCIPDataComplex ("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeVisibleUniqueAgencyID"), (String)getProperty(USER_OPTIONAL_FIELDS_VISIBLE_USER_ID_AGENCY_ID));
                        NCIPDataComplex visibleUserIdentifierTypeData = new NCIPDataComplex ("VisibleUserIdentifierType", (String)ncipSession.getGlobalProperty("schemeVisibleUserIdentifierType"), (String)getProperty(USER_OPTIONAL_FIELDS_VISIBLE_USER_IDENTIFIER_TYPE));
                        NCIPDataSimple visibleUserIdentifierData = new NCIPDataSimple ("VisibleUserIdentifier", (String)getProperty(USER_OPTIONAL_FIELDS_VISIBLE_USER_IDENTIFIER));
                        visibleUserIDData.addDataElement(visibleUserUniqueAgencyIDData);
                        visibleUserIDData.addDataElement(visibleUserIdentifierTypeData);
                        visibleUserIDData.addDataElement(visibleUserIdentifierData);
                        userOptionalFieldsData.addDataElement(visibleUserIDData);
                    }
                    // Because && binds tighter than ||, NameInformation is built when an
                    // unstructured name is set, or a surname is set, or both organization name and
                    // name type are set. Example: an organization name without its type, and no
                    // personal name, produces no NameInformation.
                    if((getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_UNSTRUCTURED_PERSONAL_USERNAME))!=null || (getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SURNAME))!=null || ((getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_ORGANIZATION_NAME)))!=null && ((getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_ORGANIZATION_NAME_NAME_TYPE))!=null) ) {
                        NCIPDataWrapper nameInformationData = new NCIPDataWrapper ("NameInformation");
                        // Created up front but attached further down only when a personal name
                        // part exists, so an organization-only name leaves it out.
                        NCIPDataWrapper personalNameInformationData = new NCIPDataWrapper ("PersonalNameInformation");
                        // An unstructured name and a structured name may both be added under the
                        // same PersonalNameInformation; nothing here makes them exclusive.
                        if((getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_UNSTRUCTURED_PERSONAL_USERNAME))!=null) {
                            NCIPDataSimple unstructuredPersonalUserNameData = new NCIPDataSimple ("UnstructuredPersonalUserName", (String)getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_UNSTRUCTURED_PERSONAL_USERNAME));
                            personalNameInformationData.addDataElement(unstructuredPersonalUserNameData);
                        }
                        // StructuredPersonalUserName is keyed on the surname. Prefix, given name,
                        // initials and suffix are added only inside this block, so a given name
                        // set without a surname, for example, is dropped silently.
                        if((getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SURNAME))!=null) {
                            NCIPDataWrapper structuredPersonalUserNameData = new NCIPDataWrapper ("StructuredPersonalUserName");
                            NCIPDataSimple surnameData = new NCIPDataSimple ("Surname", (String)getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SURNAME));
                            // Surname is the first child, followed by whichever of prefix, given
                            // name, initials and suffix are set, in that call order.
                            structuredPersonalUserNameData.addDataElement(surnameData);
                            if((getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_PREFIX))!=null) {
                                NCIPDataSimple prefixData = new NCIPDataSimple ("Prefix", (String)getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_PREFIX));
                                structuredPersonalUserNameData.addDataElement(prefixData);
                            }
                            if((getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_GIVEN_NAME))!=null) {
                                NCIPDataSimple givenNameData = new NCIPDataSimple ("GivenName", (String)getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_GIVEN_NAME));
                                structuredPersonalUserNameData.addDataElement(givenNameData);
                            }
                            if((getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_INITIALS))!=null) {
                                NCIPDataSimple initialsData = new NCIPDataSimple ("Initials", (String)getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_INITIALS));
                                structuredPersonalUserNameData.addDataElement(initialsData);
                            }
                            if((getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SUFFIX))!=null) {
                                NCIPDataSimple suffixData = new NCIPDataSimple ("Suffix", (String)getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SUFFIX));
                                structuredPersonalUserNameData.addDataElement(suffixData);
                            }
                            personalNameInformationData.addDataElement(structuredPersonalUserNameData);
                        }
                        // Same personal-name test as the outer condition, repeated to decide
                        // whether the wrapper joins NameInformation.
                        if((getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_UNSTRUCTURED_PERSONAL_USERNAME))!=null || (getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_STRUCTURED_PERSONAL_USERNAME_SURNAME))!=null) {
                            nameInformationData.addDataElement(personalNameInformationData);
                        }
                        // OrganizationNameInformation needs both name and type. It is added after
                        // the personal part, so one NameInformation can carry both.
                        if((getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_ORGANIZATION_NAME))!=null && (getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_ORGANIZATION_NAME_NAME_TYPE))!=null) {
                            NCIPDataWrapper organizationNameInformationData = new NCIPDataWrapper ("OrganizationNameInformation");
                            NCIPDataSimple organizationNameData = new NCIPDataSimple ("OrganizationName", (String)getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_ORGANIZATION_NAME));
                            organizationNameInformationData.addDataElement(organizationNameData);
                            NCIPDataComplex organizationNameTypeData = new NCIPDataComplex ("OrganizationNameType", (String)ncipSession.getGlobalProperty("schemeOrganizationNameType"), (String)getProperty(USER_OPTIONAL_FIELDS_NAME_INFORMATION_ORGANIZATION_NAME_NAME_TYPE));
                            organizationNameInformationData.addDataElement(organizationNameTypeData);
                            nameInformationData.addDataElement(organizationNameInformationData);
                        }
                        userOptionalFieldsData.addDataElement(nameInformationData);
                    }
                    // UserAddressInformation is keyed on the role type. Without it every address
                    // property, physical or electronic, is ignored.
                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_ROLE_TYPE))!=null) {
                        NCIPDataWrapper userAddressInformationData = new NCIPDataWrapper ("UserAddressInformation");
                        NCIPDataComplex userAddressRoleTypeData = new NCIPDataComplex ("UserAddressRoleType", (String)ncipSession.getGlobalProperty("schemeUserAddressRoleType"), (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_ROLE_TYPE));
                        userAddressInformationData.addDataElement(userAddressRoleTypeData);
                        // Address validity dates are added right after the role type.
                        if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_VALID_FROM_DATE))!=null) {
                            NCIPDataSimple validFromDateData = new NCIPDataSimple ("ValidFromDate", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_VALID_FROM_DATE));
                            userAddressInformationData.addDataElement(validFromDateData);
                        }
                        if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_VALID_TO_DATE))!=null) {
                            NCIPDataSimple validToDateData = new NCIPDataSimple ("ValidToDate", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_VALID_TO_DATE));
                            userAddressInformationData.addDataElement(validToDateData);
                        }
                        // A physical address needs its address type. Without it no PhysicalAddress
                        // is built, even if street or unstructured data are set.
                        if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_ADDR_TYPE))!=null) {
                            // The unstructured form takes precedence: when both its type and data
                            // are set it is used, and all structured fields are ignored. If only
                            // one of the two is set, control falls through to the structured
                            // check.
                            if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_TYPE))!=null && (getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_DATA))!=null ) {
                                NCIPDataWrapper physicalAddressData = new NCIPDataWrapper ("PhysicalAddress");
                                NCIPDataComplex physicalAddressTypeData = new NCIPDataComplex ("PhysicalAddressType", (String)ncipSession.getGlobalProperty("schemePhysicalAddressType"), (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_ADDR_TYPE));
                                physicalAddressData.addDataElement(physicalAddressTypeData);
                                NCIPDataWrapper unstructuredAddressData = new NCIPDataWrapper ("UnstructuredAddress");
                                NCIPDataComplex unstructuredAddressTypeData = new NCIPDataComplex ("UnstructuredAddressType", (String)ncipSession.getGlobalProperty("schemeUnstructuredAddressType"), (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_TYPE));
                                NCIPDataSimple unstructuredAddressDataData = new NCIPDataSimple ("UnstructuredAddressData", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_UNSTR_ADDR_DATA));
                                unstructuredAddressData.addDataElement(unstructuredAddressTypeData);
                                unstructuredAddressData.addDataElement(unstructuredAddressDataData);
                                physicalAddressData.addDataElement(unstructuredAddressData);
                                userAddressInformationData.addDataElement(physicalAddressData);
                            } else {
                                if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_DISTRICT))!=null || ((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTOFFICEBOX)))!=null || ((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_STREET)))!=null || ((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE1)))!=null) {
                                    NCIPDataWrapper physicalAddressData = new NCIPDataWrapper ("PhysicalAddress");
                                    // PhysicalAddressType is added to PhysicalAddress before
                                    // StructuredAddress, which is filled and attached after all
                                    // its fields have been checked.
                                    NCIPDataWrapper structuredAddressData = new NCIPDataWrapper ("StructuredAddress");
                                    NCIPDataComplex physicalAddressTypeData = new NCIPDataComplex ("PhysicalAddressType", (String)ncipSession.getGlobalProperty("schemePhysicalAddressType"), (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_ADDR_TYPE));
                                    physicalAddressData.addDataElement(physicalAddressTypeData);
                                    // Structured fields are added in this call order: District,
                                    // PostOfficeBox, Street, Line1, LocationWithinBuilding,
                                    // HouseName, Line2, Locality, Region, Country, PostalCode,
                                    // CareOf.
                                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_DISTRICT))!=null) {
                                        NCIPDataSimple districtData = new NCIPDataSimple ("District", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_DISTRICT));
                                        structuredAddressData.addDataElement(districtData);
                                    }
                                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTOFFICEBOX))!=null) {
                                        NCIPDataSimple postOfficeBoxData = new NCIPDataSimple ("PostOfficeBox", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTOFFICEBOX));
                                        structuredAddressData.addDataElement(postOfficeBoxData);
                                    }
                                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_STREET))!=null) {
                                        NCIPDataSimple streetData = new NCIPDataSimple ("Street", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_STREET));
                                        structuredAddressData.addDataElement(streetData);
                                    }
                                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE1))!=null) {
                                        NCIPDataSimple line1Data = new NCIPDataSimple ("Line1", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE1));
                                        structuredAddressData.addDataElement(line1Data);
                                    }
                                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCATION_WITHIN_BUILDING))!=null) {
                                        NCIPDataSimple locationWithinBuildingData = new NCIPDataSimple ("LocationWithinBuilding", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCATION_WITHIN_BUILDING));
                                        structuredAddressData.addDataElement(locationWithinBuildingData);
                                    }
                                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_HOUSE_NAME))!=null) {
                                        NCIPDataSimple houseNameData = new NCIPDataSimple ("HouseName", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_HOUSE_NAME));
                                        structuredAddressData.addDataElement(houseNameData);
                                    }
                                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE2))!=null) {
                                        NCIPDataSimple line2Data = new NCIPDataSimple ("Line2", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LINE2));
                                        structuredAddressData.addDataElement(line2Data);
                                    }
                                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCALITY))!=null) {
                                        NCIPDataSimple localityData = new NCIPDataSimple ("Locality", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_LOCALITY));
                                        structuredAddressData.addDataElement(localityData);
                                    }
                                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_REGION))!=null) {
                                        NCIPDataSimple regionData = new NCIPDataSimple ("Region", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_REGION));
                                        structuredAddressData.addDataElement(regionData);
                                    }
                                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_COUNTRY))!=null) {
                                        NCIPDataSimple countryData = new NCIPDataSimple ("Country", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_COUNTRY));
                                        structuredAddressData.addDataElement(countryData);
                                    }
                                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTAL_CODE))!=null) {
                                        NCIPDataSimple postalCodeData = new NCIPDataSimple ("PostalCode", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_POSTAL_CODE));
                                        structuredAddressData.addDataElement(postalCodeData);
                                    }
                                    if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_CARE_OF))!=null) {
                                        NCIPDataSimple careOfData = new NCIPDataSimple ("CareOf", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_PH_ADDR_PH_STR_ADDR_CARE_OF));
                                        structuredAddressData.addDataElement(careOfData);
                                    }
                                    // By the entry condition, StructuredAddress holds at least one
                                    // of the four triggering fields here.
                                    physicalAddressData.addDataElement(structuredAddressData);
                                    userAddressInformationData.addDataElement(physicalAddressData);
                                }
                            }
                        }
                        // ElectronicAddress needs both type and data and is independent of the
                        // physical address, so one UserAddressInformation can hold both.
                        if((getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_TYPE))!=null && (getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_DATA))!=null ) {
                            NCIPDataWrapper electronicAddressData = new NCIPDataWrapper ("ElectronicAddress");
                            NCIPDataComplex electronicAddressTypeData = new NCIPDataComplex ("ElectronicAddressType", (String)ncipSession.getGlobalProperty("schemeElectronicAddressType"), (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_TYPE));
                            NCIPDataSimple electronicAddressDataData = new NCIPDataSimple ("ElectronicAddressData", (String)getProperty(USER_OPTIONAL_FIELDS_USER_ADDRESS_INFORMATION_ELECTRONIC_ADDRESS_DATA));
                            electronicAddressData.addDataElement(electronicAddressTypeData);
                            electronicAddressData.addDataElement(electronicAddressDataData);
                            userAddressInformationData.addDataElement(electronicAddressData);
                        }
                        // Attached after the optional physical and electronic parts. With only a
                        // role type set, it holds just that and any validity dates.
                        userOptionalFieldsData.addDataElement(userAddressInformationData);
                    }
                    // DateOfBirth is plain text; no date format is checked here.
                    if((getProperty(USER_OPTIONAL_FIELDS_USER_DATE_OF_BIRTH))!=null){
                        NCIPDataSimple dateOfBirthData = new NCIPDataSimple ("DateOfBirth", (String)getProperty(USER_OPTIONAL_FIELDS_USER_DATE_OF_BIRTH));
                        userOptionalFieldsData.addDataElement(dateOfBirthData);
                    }
                    // Coded with scheme schemeUserLanguage.
                    if((getProperty(USER_OPTIONAL_FIELDS_USER_LANGUAGE))!=null){
                        NCIPDataComplex userLanguageData = new NCIPDataComplex ("UserLanguage", (String)ncipSession.getGlobalProperty("schemeUserLanguage"), (String)getProperty(USER_OPTIONAL_FIELDS_USER_LANGUAGE));
                        userOptionalFieldsData.addDataElement(userLanguageData);
                    }
                    // UserPrivilege needs both the agency id and the privilege type. Every other
                    // privilege property is ignored without them.
                    if((getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_AGENCY_ID))!=null && (getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_AGENCY_USER_PRIVILEGE_TYPE))!=null ) {
                        NCIPDataWrapper userPrivilegeData = new NCIPDataWrapper ("UserPrivilege");
                        NCIPDataComplex uniqueAgencyIdData1 = new NCIPDataComplex ("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeUserPrivilegeAgencyID"), (String)getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_AGENCY_ID));
                        userPrivilegeData.addDataElement(uniqueAgencyIdData1);
                        NCIPDataComplex agencyUserPrivilegeTypeData = new NCIPDataComplex ("AgencyUserPrivilegeType", (String)ncipSession.getGlobalProperty("schemeAgencyUserPrivilegeType"), (String)getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_AGENCY_USER_PRIVILEGE_TYPE));
                        userPrivilegeData.addDataElement(agencyUserPrivilegeTypeData);
                        if((getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_VALID_FROM_DATE))!=null) {
                            NCIPDataSimple validFromDateData = new NCIPDataSimple ("ValidFromDate", (String)getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_VALID_FROM_DATE));
                            userPrivilegeData.addDataElement(validFromDateData);
                        }
                        if((getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_VALID_TO_DATE))!=null) {
                            NCIPDataSimple validToDateData = new NCIPDataSimple ("ValidToDate", (String)getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_VALID_TO_DATE));
                            userPrivilegeData.addDataElement(validToDateData);
                        }
                        // The fee needs currency and value together. Inside this Amount,
                        // CurrencyCode is added before MonetaryValue; the fiscal Amount above adds
                        // them in the other order.
                        if((getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_UP_FEE_AMOUNT_CURRENCY_CODE))!=null && (getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_UP_FEE_AMOUNT_MONETARY_VALUE))!=null ) {
                            NCIPDataWrapper userPrivilegeFeeData = new NCIPDataWrapper ("UserPrivilegeFee");
                            NCIPDataWrapper amountData = new NCIPDataWrapper ("Amount");
                            NCIPDataComplex currencyCodeData = new NCIPDataComplex ("CurrencyCode", (String)ncipSession.getGlobalProperty("schemeCurrencyCode"), (String)getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_UP_FEE_AMOUNT_CURRENCY_CODE));
                            amountData.addDataElement(currencyCodeData);
                            NCIPDataSimple monetaryValueData = new NCIPDataSimple ("MonetaryValue", (String)getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_UP_FEE_AMOUNT_MONETARY_VALUE));
                            amountData.addDataElement(monetaryValueData);
                            userPrivilegeFeeData.addDataElement(amountData);
                            // The payment method is optional within the fee, comes after Amount,
                            // and uses scheme schemePaymentMethodType.
                            if((getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_UP_FEE_PAYMENT_METHOD_TYPE))!=null){
                                NCIPDataComplex paymentMethodTypeData = new NCIPDataComplex ("PaymentMethodType", (String)ncipSession.getGlobalProperty("schemePaymentMethodType"), (String)getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_UP_FEE_PAYMENT_METHOD_TYPE));
                                userPrivilegeFeeData.addDataElement(paymentMethodTypeData);
                            }
                            userPrivilegeData.addDataElement(userPrivilegeFeeData);
                        }
                        // The privilege status is keyed on its type. Its date is optional and is
                        // used only together with the type.
                        if((getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_USER_PRIVILEGE_STATUS_TYPE))!=null){
                            NCIPDataWrapper userPrivilegeStatusData = new NCIPDataWrapper ("UserPrivilegeStatus");
                            NCIPDataComplex userPrivilegeStatusTypeData = new NCIPDataComplex ("UserPrivilegeStatusType", (String)ncipSession.getGlobalProperty("schemeUserPrivilegeStatusType"), (String)getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_USER_PRIVILEGE_STATUS_TYPE));
                            userPrivilegeStatusData.addDataElement(userPrivilegeStatusTypeData);
                            if((getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_USER_PRIVILEGE_STATUS_DATE_OF_USER_PRIVILEGE_STATUS))!=null){
                                NCIPDataSimple dateOfUserPrivilegeStatusData = new NCIPDataSimple ("DateOfUserPrivilegeStatus", (String)getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_USER_PRIVILEGE_STATUS_DATE_OF_USER_PRIVILEGE_STATUS));
                                userPrivilegeStatusData.addDataElement(dateOfUserPrivilegeStatusData);
                            }
                            userPrivilegeData.addDataElement(userPrivilegeStatusData);
                        }
                        // The description is the last child of UserPrivilege.
                        if((getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_USER_PRIVILEGE_DESCRIPTION))!=null){
                            NCIPDataSimple userPrivilegeDescriptionData = new NCIPDataSimple ("UserPrivilegeDescription", (String)getProperty(USER_OPTIONAL_FIELDS_USER_PRIVILEGE_USER_PRIVILEGE_DESCRIPTION));
                            userPrivilegeData.addDataElement(userPrivilegeDescriptionData);
                        }
                        userOptionalFieldsData.addDataElement(userPrivilegeData);
                    }
                    // BlockOrTrap needs both the agency id and the type; its dates are optional.
                    if((getProperty(USER_OPTIONAL_FIELDS_BLOCK_OR_TRAP_UNIQUE_AGENCY_ID))!=null && (getProperty(USER_OPTIONAL_FIELDS_BLOCK_OR_TRAP_BLOCK_OR_TRAP_TYPE))!=null ) {
                        NCIPDataWrapper blockOrTrapData = new NCIPDataWrapper ("BlockOrTrap");
                        NCIPDataComplex blockOrTrapUniqueAgencyIdData = new NCIPDataComplex ("UniqueAgencyId", (String)ncipSession.getGlobalProperty("schemeBlockOrTrapAgencyID"), (String)getProperty(USER_OPTIONAL_FIELDS_BLOCK_OR_TRAP_UNIQUE_AGENCY_ID));
                        NCIPDataComplex BlockOrTrapTypeData = new NCIPDataComplex ("BlockOrTrapType", (String)ncipSession.getGlobalProperty("schemeBlockOrTrapType"), (String)getProperty(USER_OPTIONAL_FIELDS_BLOCK_OR_TRAP_BLOCK_OR_TRAP_TYPE));
                        blockOrTrapData.addDataElement(blockOrTrapUniqueAgencyIdData);
                        blockOrTrapData.addDataElement(BlockOrTrapTypeData);
                        if((getProperty(USER_OPTIONAL_FIELDS_BLOCK_OR_TRAP_VALID_FROM_DATE))!=null) {
                            // Here the validity dates are NCIPDataComplex values with schemes
                            // schemeValidFromDate and schemeValidToDate. The other ValidFromDate
                            // and ValidToDate elements in this method are plain NCIPDataSimple
                            // values.
                            NCIPDataComplex blockOrTrapValidFromDateData = new NCIPDataComplex ("ValidFromDate", (String)ncipSession.getGlobalProperty("schemeValidFromDate"), (String)getProperty(USER_OPTIONAL_FIELDS_BLOCK_OR_TRAP_VALID_FROM_DATE));
                            blockOrTrapData.addDataElement(blockOrTrapValidFromDateData);
                        }
                        if((getProperty(USER_OPTIONAL_FIELDS_BLOCK_OR_TRAP_VALID_TO_DATE))!=null) {
                            NCIPDataComplex blockOrTrapValidToDateData = new NCIPDataComplex ("ValidToDate", (String)ncipSession.getGlobalProperty("schemeValidToDate"), (String)getProperty(USER_OPTIONAL_FIELDS_BLOCK_OR_TRAP_VALID_TO_DATE));
                            blockOrTrapData.addDataElement(blockOrTrapValidToDateData);
                        }
                        userOptionalFieldsData.addDataElement(blockOrTrapData);
                    }
                    // UserOptionalFields is the last top-level element and is appended even when
                    // empty.
                    messageData.add(userOptionalFieldsData);
                    // The only successful exit. It wraps the header built at the start and the
                    // ordered element list under the message name NCIPMessage and the service
                    // AcceptItem.
                    return new NCIPMessage ("NCIPMessage", "AcceptItem", messageHeader, messageData);
                } else {
                    // Reached when RequestedActionType is null, after UniqueRequestId was
                    // appended; that list is discarded with the exception.
                    throw new NCIPException (ncipI18NMessage.getMessage( "ERROR_NCIP_PARAM_MANDATORY", "RequestedActionType", "AcceptItem"));
                }
            } else {
                // Reached when the request identifier value is null; any MandatedAction already
                // appended is discarded.
                throw new NCIPException( ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "UniqueRequestId\\RequestIdentifierValue", "AcceptItem"));
            }
        }
        else
        {
            // Session not runnable: no property is read, and only the ERROR_MODULE_STOPPED key is
            // passed, with no parameter names.
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));
        }
    }

    /**
    * @return all the properties names from the NCIPServiceAcceptItem
    */
    public static String[] getPropertiesNamesList() {
        // Returns the static array object itself, not a copy. Every call yields the same instance,
        // so a caller that writes into it changes what later callers see.
        return propertiesNamesList;
    }

}
