/*
 * Builds the request body for a create-item NCIP request from loosely typed properties stored on
 * the service instance. Callers set values under the string keys declared here. createMessage
 * reads each key with getProperty, skips absent ones, and turns present ones into a tree of three
 * kinds of node: NCIPDataSimple leaves, NCIPDataComplex leaves that pair a value with a scheme
 * read from the session's global properties, and NCIPDataWrapper groups. The top-level elements
 * are collected in a fixed order and handed, with an initiation header, to a new NCIPMessage. The
 * session given to the constructor supplies the I18N messages, the runnable flag and every scheme,
 * and getPropertiesNamesList exposes the accepted keys.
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
 * Class implementing the CreateItem service
 */
public class NCIPServiceCreateItem extends NCIPService {

  // list of parameters names
  private static String[] propertiesNamesList = {NCIPServiceCreateItem.MANDATED_ACTION_DATE_EVENT
    , NCIPServiceCreateItem.UNIQUE_ITEM_ID_AGENCY_ID_VALUE
    , NCIPServiceCreateItem.UNIQUE_ITEM_ID_IDENTIFIER_VALUE
    , NCIPServiceCreateItem.UNIQUE_REQUEST_IDENTIFIER_VALUE
    , NCIPServiceCreateItem.UNIQUE_REQUEST_AGENCY_ID
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_AUTHOR
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_AUTHOR_OF_COMPONENT
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER_CODE_VALUE
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_RECORD_IDENTIFIER
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER_TYPE_VALUE
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_UNIQUE_AGENCY_ID
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_IDENTIFIER_CODE
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_EDITION
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PAGINATION
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PLACE_OF_PUBLICATION
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE_OF_COMPONENT
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PUBLISHER
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_SERIES_TITLE_NUMBER
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_TITLE
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_TITLE_OF_COMPONENT
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_LEVEL
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_SPONSORING_BODY
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_ELECTRONIC_DATA_FORMAT_TYPE
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_LANGUAGE
    , NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_MEDIUM_TYPE
    , NCIPServiceCreateItem.ITEM_USE_RESTRICTION_TYPE
    , NCIPServiceCreateItem.CIRCULATION_STATUS
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_VISIBLE_ITEM_ID_AGENCY_ID
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_VISIBLE_ITEM_ID_IDENTIFIER_TYPE
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_VISIBLE_ITEM_IDENTIFIER
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_CALL_NUMBER
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_COPY_NUMBER
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_ITEM_DESCRIPTION_LEVEL
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_UNSTRUCTURED_HOLDINGS_DATA
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_VALUE
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_CAPTION
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_LEVEL
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_VALUE
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_CAPTION
    , NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_LEVEL
    , NCIPServiceCreateItem.LOCATION_TYPE
    , NCIPServiceCreateItem.LOCATION_NAME_LEVEL
    , NCIPServiceCreateItem.LOCATION_NAME_VALUE
    , NCIPServiceCreateItem.LOCATION_VALID_FROM_DATE
    , NCIPServiceCreateItem.LOCATION_VALID_TO_DATE
    , NCIPServiceCreateItem.PHYSICAL_CONDITION_TYPE
    , NCIPServiceCreateItem.PHYSICAL_CONDITION_DETAILS
    , NCIPServiceCreateItem.SECURITY_MARKER
    , NCIPServiceCreateItem.SENSITIZATION_FLAG};

    // properties names
    
    // -- Initialization data
    public static final String MANDATED_ACTION_DATE_EVENT = "mandatedActionDateEvent";
    /**
     * These strings are property keys, not element names; the NCIP element name each one produces
     * is written literally where createMessage uses it. This agency id travels only inside
     * UniqueItemId, which is built only when the identifier value below is set.
     */
    public static final String UNIQUE_ITEM_ID_AGENCY_ID_VALUE = "uniqueItemIDAgencyIDValue";
    /**
     * The presence of this key is what triggers the UniqueItemId group; setting only the agency id
     * above yields nothing.
     */
    public static final String UNIQUE_ITEM_ID_IDENTIFIER_VALUE = "uniqueItemIdIdentifierValue";
    /**
     * The key text is "uniqueRequestID", which does not follow the constant's name, so callers
     * should go through the constant rather than spelling a key from it. It gates the
     * UniqueRequestId group.
     */
    public static final String UNIQUE_REQUEST_IDENTIFIER_VALUE = "uniqueRequestID";
    /**
     * Sent with the scheme held in the session global property "schemeToAgencyID", unlike the item
     * agency id, which uses "schemeUniqueItemIDAgencyID".
     */
    public static final String UNIQUE_REQUEST_AGENCY_ID = "uniqueRequestAgencyId";

    // BibliographicDescription
    public static final String BIBLIOGRAPHIC_DESCRIPTION_AUTHOR = "bibliographicDescriptionAuthor";
    /**
     * Like the plain author key above, this becomes a simple leaf inside BibliographicDescription
     * with no scheme attached.
     */
    public static final String BIBLIOGRAPHIC_DESCRIPTION_AUTHOR_OF_COMPONENT = "bibliographicDescriptionAuthorOfComponent";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER = "bibliographicDescriptionBibliographicIdentifier";
    /**
     * Read only inside the BibliographicItemId group, so a code value set without
     * BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER is ignored.
     */
    public static final String BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER_CODE_VALUE = "bibliographicDescriptionBibliographicIdentifierCodeValue";
    /**
     * Triggers the BibliographicRecordId group, which also reads the agency id and identifier code
     * keys declared just below.
     */
    public static final String BIBLIOGRAPHIC_DESCRIPTION_RECORD_IDENTIFIER = "bibliographicDescriptionRecordIdentifier";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER = "bibliographicDescriptionComponentIdentifier";
    /**
     * Paired with the component identifier above and ignored when that identifier is absent.
     */
    public static final String BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER_TYPE_VALUE = "bibliographicDescriptionComponentIdentifierTypeValue";
    /**
     * Used only as the agency of BibliographicRecordId, under the scheme
     * "schemeUniqueItemIDAgencyID".
     */
    public static final String BIBLIOGRAPHIC_DESCRIPTION_UNIQUE_AGENCY_ID = "bibliographicDescriptionUniqueAgencyID";
    /**
     * The record identifier code, schemed by "schemeBibliographicRecordIdentifierCode"; this is a
     * different key from the bibliographic item identifier code value above.
     */
    public static final String BIBLIOGRAPHIC_DESCRIPTION_IDENTIFIER_CODE = "bibliographicDescriptionIdentifierCode";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_EDITION = "bibliographicDescriptionEdition";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_PAGINATION = "bibliographicDescriptionPagination";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_PLACE_OF_PUBLICATION = "bibliographicDescriptionPlaceOfPublication";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE = "bibliographicDescriptionPublicationDate";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE_OF_COMPONENT = "bibliographicDescriptionPublicationDateOfComponent";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_PUBLISHER = "bibliographicDescriptionPublisher";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_SERIES_TITLE_NUMBER = "bibliographicDescriptionSeriesTitleNumber";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_TITLE = "bibliographicDescriptionTitle";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_TITLE_OF_COMPONENT = "bibliographicDescriptionTitleOfComponent";
    /**
     * Sent as a scheme-qualified value using "schemeBibliographicLevel"; the electronic data
     * format, language and medium type keys below work the same way, each with its own scheme.
     */
    public static final String BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_LEVEL = "bibliographicDescriptionBibliographicLevel";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_SPONSORING_BODY = "bibliographicDescriptionSponsoringBody";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_ELECTRONIC_DATA_FORMAT_TYPE = "bibliographicDescriptionElectronicDataFormatType";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_LANGUAGE = "bibliographicDescriptionLanguage";
    public static final String BIBLIOGRAPHIC_DESCRIPTION_MEDIUM_TYPE = "bibliographicDescriptionMediumType";

    // ItemOptionalFields
    public static final String ITEM_USE_RESTRICTION_TYPE = "itemUseRestrictionType";
    /**
     * Sent at the top level with the "schemeCirculationStatus" scheme, not inside ItemDescription.
     */
    public static final String CIRCULATION_STATUS = "circulationStatus";
    /**
     * Read only when ITEM_DESCRIPTION_VISIBLE_ITEM_IDENTIFIER is set, together with the identifier
     * type key that follows.
     */
    public static final String ITEM_DESCRIPTION_VISIBLE_ITEM_ID_AGENCY_ID = "itemOptionalFieldsItemDescriptionVisibleItemIDAgencyID";
    public static final String ITEM_DESCRIPTION_VISIBLE_ITEM_ID_IDENTIFIER_TYPE = "itemOptionalFieldsItemDescriptionVisibleItemIDIdentifierType";
    /**
     * The presence of this key alone decides whether a VisibleItemId group is built.
     */
    public static final String ITEM_DESCRIPTION_VISIBLE_ITEM_IDENTIFIER = "itemOptionalFieldsItemDescriptionVisibleItemIdentifier";
    public static final String ITEM_DESCRIPTION_CALL_NUMBER = "itemOptionalFieldsItemDescriptionCallNumber";
    public static final String ITEM_DESCRIPTION_COPY_NUMBER = "itemOptionalFieldsItemDescriptionCopyNumber";
    public static final String ITEM_DESCRIPTION_ITEM_DESCRIPTION_LEVEL = "itemOptionalFieldsItemDescriptionItemDescriptionLevel";
    /**
     * The holdings keys from here to the enumeration level allow three uses: unstructured data
     * alone, a chronology value with its caption and level, or an enumeration value with its
     * caption and level. createMessage throws an NCIPException on a mix of the values.
     */
    public static final String ITEM_DESCRIPTION_HOLDINGS_INFORMATION_UNSTRUCTURED_HOLDINGS_DATA = "itemOptionalFieldsItemDescriptionHoldingsInformationUnstructuredHoldingsData";
    /**
     * The key text leaves out "HoldingsChronology", unlike the caption and level keys after it, so
     * use the constant rather than a spelled key.
     */
    public static final String ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_VALUE = "itemOptionalFieldsItemDescriptionHoldingsInformationChronologyValue";
    /**
     * The caption and level are read only when the chronology value is set; on their own they add
     * nothing.
     */
    public static final String ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_CAPTION = "itemOptionalFieldsItemDescriptionHoldingsInformationHoldingsChronologyChronologyCaption";
    public static final String ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_LEVEL = "itemOptionalFieldsItemDescriptionHoldingsInformationHoldingsChronologyChronologyLevel";
    /**
     * Follows the same shortened key pattern as the chronology value. It is used only when neither
     * unstructured data nor a chronology value is set.
     */
    public static final String ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_VALUE = "itemOptionalFieldsItemDescriptionHoldingsInformationEnumerationValue";
    public static final String ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_CAPTION = "itemOptionalFieldsItemDescriptionHoldingsInformationHoldingsEnumerationEnumerationCaption";
    public static final String ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_LEVEL = "itemOptionalFieldsItemDescriptionHoldingsInformationHoldingsEnumerationEnumerationLevel";
    /**
     * Location is built only when type, name level and name value are all set. If any one is
     * missing, the whole group is dropped, including the dates below.
     */
    public static final String LOCATION_TYPE = "locationType";
    public static final String LOCATION_NAME_LEVEL = "locationNameLevel";
    public static final String LOCATION_NAME_VALUE = "locationNameValue";
    /**
     * These two optional dates are appended inside Location after LocationName.
     */
    public static final String LOCATION_VALID_FROM_DATE = "locationValidFromDate";
    public static final String LOCATION_VALID_TO_DATE = "locationValidToDate";
    /**
     * Triggers PhysicalCondition; the details key below is read only when this one is set.
     */
    public static final String PHYSICAL_CONDITION_TYPE = "physicalConditionType";
    public static final String PHYSICAL_CONDITION_DETAILS = "physicalConditionDetails";
    /**
     * Sent at the top level with the "schemeSecurityMarker" scheme.
     */
    public static final String SECURITY_MARKER = "securityMarker";
    /**
     * Only whether this key holds a non-null value matters; createMessage never reads the value
     * itself.
     */
    public static final String SENSITIZATION_FLAG = "sensitizationFlag";

    /**
     * Class constructor
     * 
     * @param ncipSession
     *          NCIP session on which the service must send the request
     */
    public NCIPServiceCreateItem(NCIPSession ncipSession){
        // Hands the session to NCIPService. createMessage later dereferences ncipSession for its
        // I18N messages, its runnable flag and its global scheme properties.
        super(ncipSession);
    }

    /**
     * Create the NCIPMessage that contains the request
     * 
     * @return request message   
     */
    public NCIPMessage createMessage(){
        // create the initiation header
        NCIPHeader messageHeader = createInitiationHeader();

        // Holds the top-level elements in the order they are added below. The list goes as is into
        // the NCIPMessage, so moving a block changes the element order in the request.
        List<NCIPData> messageData = new ArrayList<>();

        // get some parameters
        NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();
      
        // Checked after the header is built but before any property is read, so a stopped session
        // yields an exception and never a partial message.
        if(!ncipSession.getRunnable()){
            // The key is resolved through the session's NCIPI18N into the localized text carried
            // by the NCIPException.
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));
        }

        // process parameters

        // MandatedAction
        if(this.getProperty(NCIPServiceCreateItem.MANDATED_ACTION_DATE_EVENT) != null){
            // A wrapper holding one DateEventOccurred leaf. Property values are cast to String
            // throughout this method, so a value of another type throws ClassCastException at its
            // cast.
            NCIPDataWrapper mandatedActionData = new NCIPDataWrapper("MandatedAction");
            NCIPDataSimple dateEventOccuredData = new NCIPDataSimple("DateEventOccurred", (String) this.getProperty(NCIPServiceCreateItem.MANDATED_ACTION_DATE_EVENT));
            mandatedActionData.addDataElement(dateEventOccuredData);
            messageData.add(mandatedActionData);
        }

        // UniqueItemId
        if(this.getProperty(NCIPServiceCreateItem.UNIQUE_ITEM_ID_IDENTIFIER_VALUE) != null){
            // Built only when the identifier value is set. The agency id is read as it stands and
            // is added first, before the identifier.
            NCIPDataWrapper uniqueItemIdData = new NCIPDataWrapper("UniqueItemId");
            NCIPDataSimple itemIdentifierValueData = new NCIPDataSimple("ItemIdentifierValue", (String) this.getProperty(NCIPServiceCreateItem.UNIQUE_ITEM_ID_IDENTIFIER_VALUE));
            // The scheme comes from the session global property "schemeUniqueItemIDAgencyID". The
            // same scheme is reused for the record and visible-item agency ids further down.
            NCIPDataComplex itemUniqueAgencyId = new NCIPDataComplex("UniqueAgencyId",(String) ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String) this.getProperty(NCIPServiceCreateItem.UNIQUE_ITEM_ID_AGENCY_ID_VALUE));
            uniqueItemIdData.addDataElement(itemUniqueAgencyId);
            uniqueItemIdData.addDataElement(itemIdentifierValueData);
            messageData.add(uniqueItemIdData);
        }

        // UniqueRequestId
        if(this.getProperty(NCIPServiceCreateItem.UNIQUE_REQUEST_IDENTIFIER_VALUE) != null){
            // Unlike UniqueItemId, here the identifier is added before the agency id.
            NCIPDataWrapper uniqueRequestIdData = new NCIPDataWrapper("UniqueRequestId");
            NCIPDataSimple uniqueRequestIdentifierData = new NCIPDataSimple("RequestIdentifierValue", (String) this.getProperty(NCIPServiceCreateItem.UNIQUE_REQUEST_IDENTIFIER_VALUE));
            // The agency value comes from UNIQUE_REQUEST_AGENCY_ID, which does not gate the group,
            // so it is passed as it stands.
            NCIPDataComplex uniqueAgencyIdData = new NCIPDataComplex("UniqueAgencyId", (String) ncipSession.getGlobalProperty("schemeToAgencyID"), (String) this.getProperty(NCIPServiceCreateItem.UNIQUE_REQUEST_AGENCY_ID));
            uniqueRequestIdData.addDataElement(uniqueRequestIdentifierData);
            uniqueRequestIdData.addDataElement(uniqueAgencyIdData);
            messageData.add(uniqueRequestIdData);
        }

        // BibliographicDescription
        NCIPDataWrapper bibliographicDescription = new NCIPDataWrapper("BibliographicDescription");
        
        // The BibliographicDescription wrapper above is added to messageData after these checks
        // whether or not any child was set, so the message carries it even when it is empty. Each
        // field below is an independent optional child, added in the order of the checks.
        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_AUTHOR) != null){
            NCIPDataSimple authorData = new NCIPDataSimple("Author", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_AUTHOR));
            bibliographicDescription.addDataElement(authorData);
        }

        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_AUTHOR_OF_COMPONENT) != null){
            NCIPDataSimple authorOfComponentData = new NCIPDataSimple("AuthorOfComponent", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_AUTHOR_OF_COMPONENT));
            bibliographicDescription.addDataElement(authorOfComponentData);
        }

        // The identifier triggers the group. The code value is added as its second child with the
        // "schemeUniqueBibliographicRecordIdentifierCode" scheme, whatever it holds.
        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER) != null){
            NCIPDataWrapper bibliographicItemIDData = new NCIPDataWrapper("BibliographicItemId");
            NCIPDataSimple bibliographicItemIdentifierData = new NCIPDataSimple("BibliographicItemIdentifier", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER));
            NCIPDataComplex bibliographicItemIdentifierCodeData = new NCIPDataComplex("BibliographicItemIdentifierCode", (String) ncipSession.getGlobalProperty("schemeUniqueBibliographicRecordIdentifierCode"), (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_IDENTIFIER_CODE_VALUE));
            bibliographicItemIDData.addDataElement(bibliographicItemIdentifierData);
            bibliographicItemIDData.addDataElement(bibliographicItemIdentifierCodeData);
            bibliographicDescription.addDataElement(bibliographicItemIDData);
        }

        // Three children go in, in this order: record identifier, agency id, identifier code. The
        // last two take their values from keys that are ignored unless the record identifier is
        // set.
        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_RECORD_IDENTIFIER) != null){
            NCIPDataWrapper bibliographicRecordIDData = new NCIPDataWrapper("BibliographicRecordId");
            NCIPDataSimple bibiliographicRecordIdentifierData = new NCIPDataSimple("BibliographicRecordIdentifier", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_RECORD_IDENTIFIER));
            NCIPDataComplex bibliographicRecodAgencyID = new NCIPDataComplex("UniqueAgencyId", (String) ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_UNIQUE_AGENCY_ID));
            NCIPDataComplex bibliographicRecordIdentifierCodeData = new NCIPDataComplex("BibliographicRecordIdentifierCode", (String) ncipSession.getGlobalProperty("schemeBibliographicRecordIdentifierCode"), (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_IDENTIFIER_CODE));
            bibliographicRecordIDData.addDataElement(bibiliographicRecordIdentifierData);
            bibliographicRecordIDData.addDataElement(bibliographicRecodAgencyID);
            bibliographicRecordIDData.addDataElement(bibliographicRecordIdentifierCodeData);
            bibliographicDescription.addDataElement(bibliographicRecordIDData);
        }

        // ComponentId groups the identifier with its type under the
        // "schemeComponentIdentifierType" scheme.
        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER) != null){
            NCIPDataWrapper componentIDData = new NCIPDataWrapper("ComponentId");
            NCIPDataSimple componentIdentifierData = new NCIPDataSimple("ComponentIdentifier", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER));
            NCIPDataComplex componentIdentifierTypeData = new NCIPDataComplex("ComponentIdentifierType", (String) ncipSession.getGlobalProperty("schemeComponentIdentifierType"), (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_COMPONENT_IDENTIFIER_TYPE_VALUE));
            componentIDData.addDataElement(componentIdentifierData);
            componentIDData.addDataElement(componentIdentifierTypeData);
            bibliographicDescription.addDataElement(componentIDData);
        }

        // Simple leaves such as this one carry the caller's raw string with no scheme; the checks
        // through the title of the component follow the same pattern.
        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_EDITION) != null){
            NCIPDataSimple editionData = new NCIPDataSimple("Edition", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_EDITION));
            bibliographicDescription.addDataElement(editionData);
        }

        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PAGINATION) != null){
            NCIPDataSimple paginationData = new NCIPDataSimple("Pagination", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PAGINATION));
            bibliographicDescription.addDataElement(paginationData);
        }

        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PLACE_OF_PUBLICATION) != null){
            NCIPDataSimple placeOfPublicationData = new NCIPDataSimple("PlaceOfPublication", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PLACE_OF_PUBLICATION));
            bibliographicDescription.addDataElement(placeOfPublicationData);
        }

        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE) != null){
            NCIPDataSimple publicationDateData = new NCIPDataSimple("PublicationDate", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE));
            bibliographicDescription.addDataElement(publicationDateData);
        }

        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE_OF_COMPONENT) != null){
            NCIPDataSimple publicationDateOfComponentData = new NCIPDataSimple("PublicationDateOfComponent", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PUBLICATION_DATE_OF_COMPONENT));
            bibliographicDescription.addDataElement(publicationDateOfComponentData);
        }

        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PUBLISHER) != null){
            NCIPDataSimple publisherData = new NCIPDataSimple("Publisher", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_PUBLISHER));
            bibliographicDescription.addDataElement(publisherData);
        }

        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_SERIES_TITLE_NUMBER) != null){
            NCIPDataSimple seriesTitleNumberData = new NCIPDataSimple("SeriesTitleNumber", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_SERIES_TITLE_NUMBER));
            bibliographicDescription.addDataElement(seriesTitleNumberData);
        }

        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_TITLE) != null){
            NCIPDataSimple titleData = new NCIPDataSimple("Title", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_TITLE));
            bibliographicDescription.addDataElement(titleData);
        }

        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_TITLE_OF_COMPONENT) != null){
            NCIPDataSimple titleOfComponentData = new NCIPDataSimple("TitleOfComponent", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_TITLE_OF_COMPONENT));
            bibliographicDescription.addDataElement(titleOfComponentData);
        }

        // A scheme-qualified leaf: the second constructor argument is the scheme taken from the
        // session and the third is the caller's value.
        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_LEVEL) != null){
            NCIPDataComplex bibliographicLevelData = new NCIPDataComplex("BibliographicLevel", (String) ncipSession.getGlobalProperty("schemeBibliographicLevel"), (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_BIBLIOGRAPHIC_LEVEL));
            bibliographicDescription.addDataElement(bibliographicLevelData);
        }

        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_SPONSORING_BODY) != null){
            NCIPDataSimple sposoringBodyData = new NCIPDataSimple("SponsoringBody", (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_SPONSORING_BODY));
            bibliographicDescription.addDataElement(sposoringBodyData);
        }

        // Same scheme-qualified shape, with "schemeElectronicDataFormatType" as the scheme.
        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_ELECTRONIC_DATA_FORMAT_TYPE) != null){
            NCIPDataComplex electronicDataFormatTypeData = new NCIPDataComplex("ElectronicDataFormatType", (String) ncipSession.getGlobalProperty("schemeElectronicDataFormatType"), (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_ELECTRONIC_DATA_FORMAT_TYPE));
            bibliographicDescription.addDataElement(electronicDataFormatTypeData);
        }

        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_LANGUAGE) != null){
            NCIPDataComplex languageData = new NCIPDataComplex("Language", (String) ncipSession.getGlobalProperty("schemeLanguage"), (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_LANGUAGE));
            bibliographicDescription.addDataElement(languageData);
        }

        // The last BibliographicDescription child; after this the wrapper is added to messageData
        // unconditionally.
        if(this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_MEDIUM_TYPE) != null){
            NCIPDataComplex mediumTypeData = new NCIPDataComplex("MediumType", (String) ncipSession.getGlobalProperty("schemeMediumType"), (String) this.getProperty(NCIPServiceCreateItem.BIBLIOGRAPHIC_DESCRIPTION_MEDIUM_TYPE));
            bibliographicDescription.addDataElement(mediumTypeData);
        }

        // add BibliographicDescription to the messageData
        messageData.add(bibliographicDescription);

        // ItemUseRestrictionType
        if (this.getProperty(NCIPServiceCreateItem.ITEM_USE_RESTRICTION_TYPE) != null) {
            // An array yields one top-level ItemUseRestrictionType per entry, all with the same
            // scheme. For example, {"a","b"} adds two elements in array order, and an empty array
            // adds none.
            if(this.getProperty(NCIPServiceCreateItem.ITEM_USE_RESTRICTION_TYPE) instanceof String[]){
                for(int i = 0; i < ((String[]) this.getProperty(NCIPServiceCreateItem.ITEM_USE_RESTRICTION_TYPE)).length; i++){
                    // Each element indexes the array afresh through getProperty; none of them is
                    // wrapped, so they sit directly in messageData.
                    NCIPDataComplex itemUseRestrictionTypeData = new NCIPDataComplex("ItemUseRestrictionType", (String) ncipSession.getGlobalProperty("schemeItemUseRestrictionType"), ((String[]) this.getProperty(NCIPServiceCreateItem.ITEM_USE_RESTRICTION_TYPE))[i]);
                    messageData.add(itemUseRestrictionTypeData);
                }
            }
            else if(this.getProperty(NCIPServiceCreateItem.ITEM_USE_RESTRICTION_TYPE) instanceof String){
                // A single String gives exactly one element. A value of any other type passes the
                // null check but matches neither branch, so nothing is added for it.
                NCIPDataComplex itemUseRestrictionTypeData = new NCIPDataComplex("ItemUseRestrictionType", (String) ncipSession.getGlobalProperty("schemeItemUseRestrictionType"), (String) this.getProperty(NCIPServiceCreateItem.ITEM_USE_RESTRICTION_TYPE));
                messageData.add(itemUseRestrictionTypeData);
            }
        }

        // CirculationStatus
        if (this.getProperty(NCIPServiceCreateItem.CIRCULATION_STATUS) != null) {
            // Added at the top level between the restriction types and ItemDescription.
            NCIPDataComplex circulationStatusData = new NCIPDataComplex("CirculationStatus", (String) ncipSession.getGlobalProperty("schemeCirculationStatus"), (String)this.getProperty(NCIPServiceCreateItem.CIRCULATION_STATUS));
            messageData.add(circulationStatusData);
        }

        // ItemDescription (always added, possibly empty)
        NCIPDataWrapper itemDescriptionData = new NCIPDataWrapper("ItemDescription");
        
        // VisibleItemId holds the agency id, identifier type and identifier, in that order. Only
        // the identifier gates it; the other two keys are read as they stand.
        if(this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_VISIBLE_ITEM_IDENTIFIER) != null){
            NCIPDataWrapper visibleItemIdData = new NCIPDataWrapper("VisibleItemId");
            NCIPDataComplex visibleItemUniqueAgencyIDData = new NCIPDataComplex("UniqueAgencyId", (String) ncipSession.getGlobalProperty("schemeUniqueItemIDAgencyID"), (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_VISIBLE_ITEM_ID_AGENCY_ID));
            NCIPDataComplex visibleItemIdentifierTypeData = new NCIPDataComplex("VisibleItemIdentifierType", (String) ncipSession.getGlobalProperty("schemeVisibleItemIdentifierType"), (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_VISIBLE_ITEM_ID_IDENTIFIER_TYPE));
            NCIPDataSimple visibleItemIdentifierData = new NCIPDataSimple("VisibleItemIdentifier", (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_VISIBLE_ITEM_IDENTIFIER));
            visibleItemIdData.addDataElement(visibleItemUniqueAgencyIDData);
            visibleItemIdData.addDataElement(visibleItemIdentifierTypeData);
            visibleItemIdData.addDataElement(visibleItemIdentifierData);
            itemDescriptionData.addDataElement(visibleItemIdData);
        }

        // CallNumber, CopyNumber and the description level below are independent optional children
        // of ItemDescription.
        if (this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_CALL_NUMBER) != null) {
            NCIPDataSimple callNumberData = new NCIPDataSimple("CallNumber", (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_CALL_NUMBER));
            itemDescriptionData.addDataElement(callNumberData);
        }

        if (this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_COPY_NUMBER) != null) {
            NCIPDataSimple copyNumberData = new NCIPDataSimple("CopyNumber", (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_COPY_NUMBER));
            itemDescriptionData.addDataElement(copyNumberData);
        }

        // Scheme-qualified with "schemeItemDescriptionLevel", unlike the call and copy numbers
        // just above.
        if (this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_ITEM_DESCRIPTION_LEVEL) != null) {
            // The element name here ("ItemDescriptionLevel") is capitalized like its siblings.
            // It is passed through exactly as written.
            NCIPDataComplex itemDescriptionLevelData = new NCIPDataComplex("ItemDescriptionLevel", (String) ncipSession.getGlobalProperty("schemeItemDescriptionLevel"), (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_ITEM_DESCRIPTION_LEVEL));
            itemDescriptionData.addDataElement(itemDescriptionLevelData);
        }

        // HoldingsInformation - this group of parameters can be used just in one of the three ways: give just UnstructuredHoldingsData, give just ChronologyValue and his brothers or EnumerationValue and his brothers
        // UnstructuredHoldingsData given
        if (this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_UNSTRUCTURED_HOLDINGS_DATA) != null) {
            // Worked case: with unstructured data and a chronology value both set, this throws.
            // With only unstructured data set, one HoldingsInformation holding a single
            // UnstructuredHoldingsData leaf is added, and the chronology and enumeration keys are
            // not looked at further.
            if (this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_VALUE) != null ||
                this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_VALUE) != null){
                // The two extra arguments fill the localized text. The exception leaves
                // createMessage, so no message is returned for this property set.
                throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "UnstructuredHoldingsData, ChronologyValue or EnumerationValue in ItemDetails", "AcceptItem"));
            }

            NCIPDataWrapper holdingsInformationData = new NCIPDataWrapper("HoldingsInformation");
            NCIPDataSimple unstructuredHoldingsDataData = new NCIPDataSimple("UnstructuredHoldingsData", (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_UNSTRUCTURED_HOLDINGS_DATA));
            holdingsInformationData.addDataElement(unstructuredHoldingsDataData);
            itemDescriptionData.addDataElement(holdingsInformationData);
        }
        // otherwise ChronologyValue or EnumerationValue, if any
        else{
            // only one of ChronologyValue or EnumerationValue please
            if (this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_VALUE) != null &&
                this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_VALUE) != null){
                // Reached only without unstructured data. Setting both the chronology and
                // enumeration values throws; setting neither lets both branches below fall
                // through, and no HoldingsInformation is added.
                throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_ONLYONE", "ChronologyValue or EnumerationValue in ItemDetails", "AcceptItem"));
            }

            // ChronologyValue and brothers
            if (this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_VALUE) != null) {
                // The nesting is HoldingsInformation, then StructuredHoldingsData, then
                // HoldingsChronology, then ChronologyLevelInstance, with the value first and the
                // optional caption and level after it.
                NCIPDataWrapper holdingsInformationData = new NCIPDataWrapper("HoldingsInformation");
                NCIPDataWrapper structuredHoldingsDataData =new NCIPDataWrapper("StructuredHoldingsData");
                NCIPDataWrapper holdingsChronologyData = new NCIPDataWrapper("HoldingsChronology");
                NCIPDataWrapper chronologyLevelInstanceData = new NCIPDataWrapper("ChronologyLevelInstance");
                NCIPDataSimple chronologyValueData = new NCIPDataSimple("ChronologyValue", (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_VALUE));
                chronologyLevelInstanceData.addDataElement(chronologyValueData);
                // The caption and level are added only inside this branch, so they are ignored
                // whenever the chronology value is absent.
                if (this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_CAPTION) != null) {
                    NCIPDataSimple chronologyCaptionData = new NCIPDataSimple("ChronologyCaption", (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_CAPTION));
                    chronologyLevelInstanceData.addDataElement(chronologyCaptionData);
                }
                if (this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_LEVEL) != null) {
                    NCIPDataSimple chronologyLevelData = new NCIPDataSimple("ChronologyLevel", (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_CHRONOLOGY_CHRONOLOGY_LEVEL));
                    chronologyLevelInstanceData.addDataElement(chronologyLevelData);
                }
                // The inner wrappers are attached innermost first, and the outermost is added to
                // ItemDescription last.
                holdingsChronologyData.addDataElement(chronologyLevelInstanceData);
                structuredHoldingsDataData.addDataElement(holdingsChronologyData);
                holdingsInformationData.addDataElement(structuredHoldingsDataData);
                itemDescriptionData.addDataElement(holdingsInformationData);
            }
            // EnumerationValue and brothers
            else{
                // Mirrors the chronology branch with enumeration names. When none of the three
                // holdings values is set, this test fails and ItemDescription gets no holdings
                // child.
                if (this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_VALUE) != null) {
                    NCIPDataWrapper holdingsInformationData = new NCIPDataWrapper("HoldingsInformation");
                    NCIPDataWrapper structuredHoldingsDataData =new NCIPDataWrapper("StructuredHoldingsData");
                    NCIPDataWrapper holdingsEnumerationData = new NCIPDataWrapper("HoldingsEnumeration");
                    NCIPDataWrapper enumerationLevelInstanceData = new NCIPDataWrapper("EnumerationLevelInstance");
                    NCIPDataSimple enumerationValueData = new NCIPDataSimple("EnumerationValue", (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_VALUE));
                    enumerationLevelInstanceData.addDataElement(enumerationValueData);
                    // As with chronology, the caption and level count only when the enumeration
                    // value is present.
                    if (this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_CAPTION) != null) {
                        NCIPDataSimple enumerationCaptionData = new NCIPDataSimple("EnumerationCaption", (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_CAPTION));
                        enumerationLevelInstanceData.addDataElement(enumerationCaptionData);
                    }
                    if (this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_LEVEL) != null) {
                        NCIPDataSimple enumerationLevelData = new NCIPDataSimple("EnumerationLevel", (String) this.getProperty(NCIPServiceCreateItem.ITEM_DESCRIPTION_HOLDINGS_INFORMATION_HOLDINGS_ENUMERATION_ENUMERATION_LEVEL));
                        enumerationLevelInstanceData.addDataElement(enumerationLevelData);
                    }
                    // Attached innermost first, the same way as the chronology chain.
                    holdingsEnumerationData.addDataElement(enumerationLevelInstanceData);
                    structuredHoldingsDataData.addDataElement(holdingsEnumerationData);
                    holdingsInformationData.addDataElement(structuredHoldingsDataData);
                    itemDescriptionData.addDataElement(holdingsInformationData);
                }
            }
        }
        // add ItemDescription to the messageData
        messageData.add(itemDescriptionData);

        // Location (only when type, name level and name value are all given)
        if (this.getProperty(NCIPServiceCreateItem.LOCATION_TYPE) != null &&
            this.getProperty(NCIPServiceCreateItem.LOCATION_NAME_LEVEL) != null &&
            this.getProperty(NCIPServiceCreateItem.LOCATION_NAME_VALUE) != null){
            // ItemDescription has already been added above regardless of its contents. Location's
            // children go in this order: LocationType under "schemeLocationType", then
            // LocationName wrapping one LocationNameInstance of level then value, then the
            // optional dates.
            NCIPDataWrapper locationData = new NCIPDataWrapper("Location");
            NCIPDataComplex locationTypeData = new NCIPDataComplex("LocationType", (String) ncipSession.getGlobalProperty("schemeLocationType"), (String) this.getProperty(NCIPServiceCreateItem.LOCATION_TYPE));
            locationData.addDataElement(locationTypeData);
            NCIPDataWrapper locationNameData = new NCIPDataWrapper("LocationName");
            NCIPDataWrapper locationNameInstanceData = new NCIPDataWrapper("LocationNameInstance");
            NCIPDataSimple locationNameLevelData = new NCIPDataSimple("LocationNameLevel", (String) this.getProperty(NCIPServiceCreateItem.LOCATION_NAME_LEVEL));
            NCIPDataSimple locationNameValueData = new NCIPDataSimple("LocationNameValue", (String) this.getProperty(NCIPServiceCreateItem.LOCATION_NAME_VALUE));
            locationNameInstanceData.addDataElement(locationNameLevelData);
            locationNameInstanceData.addDataElement(locationNameValueData);
            locationNameData.addDataElement(locationNameInstanceData);
            locationData.addDataElement(locationNameData);
            // The dates are sent only when the three required location keys are present; on their
            // own they are dropped.
            if (this.getProperty(NCIPServiceCreateItem.LOCATION_VALID_FROM_DATE) != null) {
                NCIPDataSimple locationValidFromDate = new NCIPDataSimple("ValidFromDate", (String) this.getProperty(NCIPServiceCreateItem.LOCATION_VALID_FROM_DATE));
                locationData.addDataElement(locationValidFromDate);
            }
            if (this.getProperty(NCIPServiceCreateItem.LOCATION_VALID_TO_DATE) != null) {
                NCIPDataSimple locationValidToDate = new NCIPDataSimple("ValidToDate", (String) this.getProperty(NCIPServiceCreateItem.LOCATION_VALID_TO_DATE));
                locationData.addDataElement(locationValidToDate);
            }
            // add it to the messageData
            messageData.add(locationData);
        }

        // PhysicalCondition
        if (this.getProperty(NCIPServiceCreateItem.PHYSICAL_CONDITION_TYPE) != null) {
            // Only the type gates this group. The details key is read and added as the second
            // child as it stands, whether it is set or not.
            NCIPDataWrapper physicalConditionData = new NCIPDataWrapper("PhysicalCondition");
            NCIPDataComplex physicalConditionTypeData = new NCIPDataComplex("PhysicalConditionType", (String) ncipSession.getGlobalProperty("schemePhysicalConditionType"), (String) this.getProperty(NCIPServiceCreateItem.PHYSICAL_CONDITION_TYPE));
            NCIPDataSimple physicalConditionDetailsData = new NCIPDataSimple("PhysicalConditionDetails", (String) this.getProperty(NCIPServiceCreateItem.PHYSICAL_CONDITION_DETAILS));
            physicalConditionData.addDataElement(physicalConditionTypeData);
            physicalConditionData.addDataElement(physicalConditionDetailsData);
            // add it to the messageData
            messageData.add(physicalConditionData);
        }

        // SecurityMarker
        if (this.getProperty(NCIPServiceCreateItem.SECURITY_MARKER) != null) {
            // A single scheme-qualified element added directly at the top level.
            NCIPDataComplex securityMarkerData = new NCIPDataComplex("SecurityMarker", (String) ncipSession.getGlobalProperty("schemeSecurityMarker"), (String) this.getProperty(NCIPServiceCreateItem.SECURITY_MARKER));
            messageData.add(securityMarkerData);
        }

        // SensitizationFlag
        if (this.getProperty(NCIPServiceCreateItem.SENSITIZATION_FLAG) != null) {
            // The flag is sent with a fixed value rather than the property's. So any non-null
            // property value turns it on, including an object such as Boolean.FALSE.
            NCIPDataSimple sensitizationFlag = new NCIPDataSimple("SensitizationFlag", "");
            messageData.add(sensitizationFlag);
        }

        // create the message
        return new NCIPMessage("NCIPMessage", "requestedOperationCreateItem", messageHeader, messageData);
    }

    /**
     * Get the list of parameters names for this service
     * 
     * @return list of parameters names for this service      
     */
    public static String[] getPropertiesNamesList(){
        // The array holds the keys' text even though it is declared above them, because the keys
        // are compile-time string constants. The same static array is returned on every call, so a
        // caller that writes into it changes what every later caller sees.
        return NCIPServiceCreateItem.propertiesNamesList;
    }

}
