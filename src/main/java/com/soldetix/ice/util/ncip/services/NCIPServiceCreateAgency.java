/*
 * Builds an NCIP CreateAgency request message from string properties set on the service. It checks
 * which properties are present and nests them into wrapper, simple and complex data elements. Each
 * coded value is paired with a scheme read from the session's global properties under a fixed key.
 * createMessage refuses to run when the session is not runnable, requires OrganizationNameType and
 * OrganizationName, and enforces all-or-none for the four authentication prompt parts. Absent
 * optional parts are left out without error, and getPropertiesNamesList exposes the property keys
 * the builder reads.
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
 * Service for creating Agency.
 */
public class NCIPServiceCreateAgency extends NCIPService
{
  /**
   * MandatedAction data element name: DateEventOccurred
   */
  public static final String MANDATED_ACTION_DATE_EVENT = "mandatedActionDateEvent";
  /**
   * Data element name: UniqueAgencyId
   */
  public static final String UNIQUE_AGENCY_ID_VALUE = "uniqueAgencyIDValue";
  /**
   * OrganizationNameInformation data element name: OrganizationNameType
   */
  public static final String ORGANIZATION_NAME_TYPE = "organizationNameType";
  /**
   * OrganizationNameInformation data element name: OrganizationName
   */
  public static final String ORGANIZATION_NAME = "organizationName";
  /**
   * PhysicalAddress data element name: PhysicalAddressType
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_ADDRESS_TYPE = "userOptionalFieldsUserAddressInformationPhysicalAddressPhysicalAddressType";
  /**
   * UnstructuredAddress data element name: UnstructuredAddressType
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_UNSTRUCTURED_ADDRESS_TYPE = "userOptionalFieldsUserAddressInformationPhysicalAddressPhUnstrAddrType";
  /**
   * UnstructuredAddress data element name: UnstructuredAddressData
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_UNSTRUCTURED_ADDRESS_DATA = "userOptionalFieldsUserAddressInformationPhysicalAddressPhUnstrAddrData";
  /**
   * StructuredAddress data element name: District
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_DISTRICT = "userOptionalFieldsUserAddressInformationPhysicalAddressPhStrAddrDistrict";
  /**
   * StructuredAddress data element name: PostOfficeBox
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_POSTOFFICEBOX = "userOptionalFieldsUserAddressInformationPhysicalAddressPhStrAddrPostofficebox";
  /**
   * StructuredAddress data element name: Street
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_STREET = "userOptionalFieldsUserAddressInformationPhysicalAddressPhStrAddrStreet";
  /**
   * StructuredAddress data element name: Line1
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LINE1 = "userOptionalFieldsUserAddressInformationPhysicalAddressPhStrAddrLine1";
  /**
   * StructuredAddress data element name: LocationWithinBuilding
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LOCATION_WITHIN_BUILDING = "userOptionalFieldsUserAddressInformationPhysicalAddressPhStrAddrLocationWithinBuilding";
  /**
   * StructuredAddress data element name: HouseName
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_HOUSE_NAME = "userOptionalFieldsUserAddressInformationPhysicalAddressPhStrAddrHouseName";
  /**
   * StructuredAddress data element name: Line2
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LINE2 = "userOptionalFieldsUserAddressInformationPhysicalAddressPhStrAddrLine2";
  /**
   * StructuredAddress data element name: Locality
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LOCALITY = "userOptionalFieldsUserAddressInformationPhysicalAddressPhStrAddrLocality";
  /**
   * StructuredAddress data element name: Region
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_REGION = "userOptionalFieldsUserAddressInformationPhysicalAddressPhStrAddrRegion";
  /**
   * StructuredAddress data element name: Country
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_COUNTRY = "userOptionalFieldsUserAddressInformationPhysicalAddressPhStrAddrCountry";
  /**
   * StructuredAddress data element name: PostalCode
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_POSTAL_CODE = "userOptionalFieldsUserAddressInformationPhysicalAddressPhStrAddrPostalCode";
  /**
   * StructuredAddress data element name: CareOf
   */
  public static final String PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_CARE_OF = "userOptionalFieldsUserAddressInformationPhysicalAddressPhStrAddrCareOf";
  /**
   * AgencyAddressInformation data element name: AgencyAddressRoleType
   */
  public static final String AGENCY_ADDRESS_ROLE_TYPE = "agencyAddressRoleType";
  /**
   * ElectronicAddress data element name: ElectronicAddressType
   */
  public static final String ELECTRONIC_ADDRESS_TYPE = "electronicAddressType";
  /**
   * ElectronicAddress data element name: ElectronicAddressData
   */
  public static final String ELECTRONIC_ADDRESS_DATA = "electronicAddressData";
  /**
   * AgencyAddressInformation data element name: ValidFromDate
   */
  public static final String AGENCY_ADDRESS_INFORMATION_VALID_FROM_DATE = "agencyAddressInformationValidFromDate";
  /**
   * AgencyAddressInformation data element name: ValidToDate
   */
  public static final String AGENCY_ADDRESS_INFORMATION_VALID_TO_DATE = "agencyAddressInformationValidToDate";
  /**
   * AuthenticationPrompt data element name: AuthenticationPromptData
   */
  public static final String AUTHENTICATION_PROMPT_PROMPT_OUTPUT_AUTHENTICATION_PROMPT_DATA = "authenticationPromptPromptOutputAuthenticationPromptData";
  /**
   * AuthenticationPrompt data element name: AuthenticationPromptType
   */
  public static final String AUTHENTICATION_PROMPT_PROMPT_OUTPUT_AUTHENTICATION_PROMPT_TYPE = "authenticationPromptPromptOutputAuthenticationPromptType";
  /**
   * AuthenticationPrompt data element name: AuthenticationInputType
   */
  public static final String AUTHENTICATION_PROMPT_PROMPT_INPUT_AUTHENTICATION_INPUT_TYPE = "authenticationPromptPromptInputAuthenticationInputType";
  /**
   * AuthenticationPrompt data element name: AuthenticationDataFormatType
   */
  public static final String AUTHENTICATION_PROMPT_PROMPT_INPUT_AUTHENTICATION_DATA_FORMAT_TYPE = "authenticationPromptPromptInputAuthenticationDataFormatType";
  /**
   * AuthenticationPrompt data element name: SensitiveDataFlag
   */
  public static final String AUTHENTICATION_PROMPT_PROMPT_INPUT_SENSITIVE_DATA_FLAG = "authenticationPromptPromptInputSensitiveDataFlag";
  /**
   * ApplicationProfileSupported data element name: ApplicationProfileSupportedType
   */
  public static final String APPLICATION_PROFILE_SUPPORTED_TYPE = "applicationProfileSupportedType";
  /**
   * ConsortiumAgreement data element name: ConsortiumAgreement
   */
  public static final String CONSORTIUM_AGREEMENT = "consortiumAgreement";
  /**
   * AgencyUserPrivilege data element name: AgencyUserPrivilegeType
   */
  public static final String AGENCY_USER_PRIVILEGE_TYPE = "agencyUserPrivilegeType";

  /**
   * Holds the property keys that createMessage reads, listed in the same order as the constants
   * above. getPropertiesNamesList hands out this array, so a caller can learn which keys may be
   * set before building the message.
   */
  private static String[] propertiesNamesList =
  {
      MANDATED_ACTION_DATE_EVENT, UNIQUE_AGENCY_ID_VALUE, ORGANIZATION_NAME_TYPE, ORGANIZATION_NAME, PHYSICAL_ADDRESS_PHYSICAL_ADDRESS_TYPE, PHYSICAL_ADDRESS_PHYSICAL_UNSTRUCTURED_ADDRESS_TYPE, PHYSICAL_ADDRESS_PHYSICAL_UNSTRUCTURED_ADDRESS_DATA, PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_DISTRICT, PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_POSTOFFICEBOX, PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_STREET, PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LINE1,
      PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LOCATION_WITHIN_BUILDING, PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_HOUSE_NAME, PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LINE2, PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LOCALITY, PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_REGION, PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_COUNTRY, PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_POSTAL_CODE, PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_CARE_OF, AGENCY_ADDRESS_ROLE_TYPE, ELECTRONIC_ADDRESS_TYPE,
      ELECTRONIC_ADDRESS_DATA, AGENCY_ADDRESS_INFORMATION_VALID_FROM_DATE,
      AGENCY_ADDRESS_INFORMATION_VALID_TO_DATE,
      AUTHENTICATION_PROMPT_PROMPT_OUTPUT_AUTHENTICATION_PROMPT_DATA,
      AUTHENTICATION_PROMPT_PROMPT_OUTPUT_AUTHENTICATION_PROMPT_TYPE,
      AUTHENTICATION_PROMPT_PROMPT_INPUT_AUTHENTICATION_INPUT_TYPE,
      AUTHENTICATION_PROMPT_PROMPT_INPUT_AUTHENTICATION_DATA_FORMAT_TYPE,
      AUTHENTICATION_PROMPT_PROMPT_INPUT_SENSITIVE_DATA_FLAG,
      APPLICATION_PROFILE_SUPPORTED_TYPE, CONSORTIUM_AGREEMENT,
      AGENCY_USER_PRIVILEGE_TYPE
  };
  
  
  
  /**
   * Creates an instance of this class.
   * 
   * @param ncipSession
   *          the {@link NCIPSession} object
   */
  public NCIPServiceCreateAgency(NCIPSession ncipSession)
  {
    // createMessage later queries the running flag, localized error texts and the scheme values
    // for coded elements through ncipSession.
    super (ncipSession);
  }

  /**
   * Creates and returns CreateAgency message.
   * 
   * @return create agency NCIP message
   */
  public NCIPMessage createMessage()
  {
    // Body elements are collected in messageData in a fixed order and returned with this header
    // inside one NCIPMessage. Every property read below is cast to String, so a property holding
    // another type fails with a ClassCastException rather than being skipped.
    NCIPHeader messageHeader = createInitiationHeader();
    List<NCIPData> messageData = new ArrayList<NCIPData>();
    // The I18N helper is fetched up front because every failure path in this method builds its
    // NCIPException text from message keys through it.
    NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();

    // A session that reports itself not runnable stops the build before any service property is
    // read, so no partial message is produced.
    if(!ncipSession.getRunnable())
    {
      throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));
    }

   //MandatedAction
    if (getProperty (MANDATED_ACTION_DATE_EVENT) != null)
    {
      // MandatedAction is optional and wraps only DateEventOccurred. The date string is passed
      // through unchanged, and no format check is made here.
      NCIPDataWrapper mandatedActionData = new NCIPDataWrapper ("MandatedAction");
      NCIPDataSimple dateEventOccuredData = new NCIPDataSimple ("DateEventOccurred", (String)getProperty (MANDATED_ACTION_DATE_EVENT));
      mandatedActionData.addDataElement (dateEventOccuredData);
      messageData.add (mandatedActionData);
    }
    
    //Agency  
    if (getProperty (UNIQUE_AGENCY_ID_VALUE) != null)
    {
      // The identifier value comes from the service property, while its scheme comes from the
      // session-wide global schemeAgencyID. No check is made here that this global is set.
      NCIPDataComplex uniqueAgencyID = new NCIPDataComplex ("UniqueAgencyId", (String)ncipSession.getGlobalProperty ("schemeAgencyID"), (String) getProperty (UNIQUE_AGENCY_ID_VALUE));
      messageData.add (uniqueAgencyID);
    }

    // OrganizationNameInformation
    if (getProperty (ORGANIZATION_NAME_TYPE) != null && getProperty (ORGANIZATION_NAME) != null)
    {
      // This block is entered only when both organization properties are present. Every later
      // element, and the only return of the method, sits inside it. If either property is null,
      // control falls straight to the throw at the end. For example, a name set without a type
      // raises the mandatory-parameter error.
      NCIPDataWrapper organizationNameInformationData = new NCIPDataWrapper ("OrganizationNameInformation");

      // The name type is a coded value paired with the schemeOrganizationNameType global, while
      // the name itself is plain text with no scheme.
      NCIPDataComplex organizationNameTypeData = new NCIPDataComplex ("OrganizationNameType", (String)ncipSession.getGlobalProperty ("schemeOrganizationNameType"), (String)getProperty (ORGANIZATION_NAME_TYPE));

      NCIPDataSimple organizationNameData = new NCIPDataSimple ("OrganizationName", (String)getProperty (ORGANIZATION_NAME));

      organizationNameInformationData.addDataElement (organizationNameTypeData);
      organizationNameInformationData.addDataElement (organizationNameData);

      // Organization name information is appended before any address, authentication or profile
      // element. It therefore follows MandatedAction and UniqueAgencyId in the list whenever those
      // were built.
      messageData.add (organizationNameInformationData);

      // AgencyAddressInformation is attempted only when a role type is given. Without one, any
      // physical or electronic address properties are ignored.
      if (getProperty (AGENCY_ADDRESS_ROLE_TYPE) != null)
      {
        // The flag records whether an address element was actually added. The wrapper is attached
        // to messageData only when the flag is true, so a role type with no usable address
        // produces no AgencyAddressInformation at all.
        boolean setAgencyAddressInformation = false;
        NCIPDataWrapper agencyAddressInformationData = new NCIPDataWrapper ("AgencyAddressInformation");

        // A physical address type selects the physical path and rules out the electronic one
        // entirely. For example, suppose the physical type and both electronic properties are set,
        // but there is neither the unstructured pair nor any of the four structured trigger
        // fields. Then nothing is added, the flag stays false and the electronic address is
        // dropped.
        if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_ADDRESS_TYPE) != null)
        {
          // The unstructured form wins whenever both its type and data are set. Any structured
          // address properties are then ignored, even if present.
          if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_UNSTRUCTURED_ADDRESS_TYPE) != null && getProperty (PHYSICAL_ADDRESS_PHYSICAL_UNSTRUCTURED_ADDRESS_DATA) != null)
          {
            NCIPDataWrapper physicalAddressData = new NCIPDataWrapper ("PhysicalAddress");

            // The same physical type property and schemePhysicalAddressType global feed both the
            // unstructured and the structured branch.
            NCIPDataComplex physicalAddressTypeData = new NCIPDataComplex ("PhysicalAddressType", (String)ncipSession.getGlobalProperty ("schemePhysicalAddressType"), (String)getProperty (PHYSICAL_ADDRESS_PHYSICAL_ADDRESS_TYPE));

            physicalAddressData.addDataElement (physicalAddressTypeData);

            NCIPDataWrapper unstructuredAddressData = new NCIPDataWrapper ("UnstructuredAddress");

            NCIPDataComplex unstructuredAddressTypeData = new NCIPDataComplex ("UnstructuredAddressType", (String)ncipSession.getGlobalProperty ("schemeUnstructuredAddressType"), (String)getProperty (PHYSICAL_ADDRESS_PHYSICAL_UNSTRUCTURED_ADDRESS_TYPE));

            NCIPDataSimple unstructuredAddressDataData = new NCIPDataSimple ("UnstructuredAddressData", (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_UNSTRUCTURED_ADDRESS_DATA));

            // Inside UnstructuredAddress the coded type is added before the free-text data, and
            // the whole unit is nested after PhysicalAddressType.
            unstructuredAddressData.addDataElement (unstructuredAddressTypeData);

            unstructuredAddressData.addDataElement (unstructuredAddressDataData);

            physicalAddressData.addDataElement (unstructuredAddressData);

            agencyAddressInformationData.addDataElement (physicalAddressData);

            setAgencyAddressInformation = true;
          }
          else
          {
            // Only District, PostOfficeBox, Street and Line1 can open the structured branch. The
            // other structured fields are added only as extras once it is open. For example, with
            // only Locality and PostalCode set the condition is false, no physical address is
            // built and the flag stays false.
            if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_DISTRICT) != null || getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_POSTOFFICEBOX) != null || getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_STREET) != null || getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LINE1) != null)
            {
              NCIPDataWrapper physicalAddressData = new NCIPDataWrapper ("PhysicalAddress");

              NCIPDataWrapper structuredAddressData = new NCIPDataWrapper ("StructuredAddress");

              NCIPDataComplex physicalAddressTypeData = new NCIPDataComplex ("PhysicalAddressType", (String)ncipSession.getGlobalProperty ("schemePhysicalAddressType"), (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_ADDRESS_TYPE));

              physicalAddressData.addDataElement (physicalAddressTypeData);

              // The flag can be set before the fields are filled because the guard above ensures
              // that at least one of the four trigger fields will be added.
              setAgencyAddressInformation = true;


              // Each structured field is appended only when present. The order is fixed: District,
              // PostOfficeBox, Street, Line1, LocationWithinBuilding, HouseName, Line2, Locality,
              // Region, Country, PostalCode, CareOf. It does not depend on the order in which the
              // properties were set.
              if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_DISTRICT) != null)
              {
                NCIPDataSimple districtData = new NCIPDataSimple ("District", (String)getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_DISTRICT));
                structuredAddressData.addDataElement (districtData);
              }

              if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_POSTOFFICEBOX) != null)
              {
                NCIPDataSimple postOfficeBoxData = new NCIPDataSimple ("PostOfficeBox", (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_POSTOFFICEBOX));
                structuredAddressData.addDataElement (postOfficeBoxData);
              }

              if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_STREET) != null)
              {
                NCIPDataSimple streetData = new NCIPDataSimple ("Street", (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_STREET));
                structuredAddressData.addDataElement (streetData);
              }

              if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LINE1) != null)
              {
                NCIPDataSimple line1Data = new NCIPDataSimple ("Line1", (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LINE1));
                structuredAddressData.addDataElement (line1Data);
              }

              if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LOCATION_WITHIN_BUILDING) != null)
              {
                NCIPDataSimple locationWithinBuildingData = new NCIPDataSimple ("LocationWithinBuilding", (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LOCATION_WITHIN_BUILDING));
                structuredAddressData.addDataElement (locationWithinBuildingData);
              }

              if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_HOUSE_NAME) != null)
              {
                NCIPDataSimple houseNameData = new NCIPDataSimple ("HouseName", (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_HOUSE_NAME));
                structuredAddressData.addDataElement (houseNameData);
              }

              if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LINE2) != null)
              {
                NCIPDataSimple line2Data = new NCIPDataSimple ("Line2", (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LINE2));
                structuredAddressData.addDataElement (line2Data);
              }

              if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LOCALITY) != null)
              {
                NCIPDataSimple localityData = new NCIPDataSimple ("Locality", (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_LOCALITY));
                structuredAddressData.addDataElement (localityData);
              }

              if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_REGION) != null)
              {
                NCIPDataSimple regionData = new NCIPDataSimple ("Region", (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_REGION));
                structuredAddressData.addDataElement (regionData);
              }

              if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_COUNTRY) != null)
              {
                NCIPDataSimple countryData = new NCIPDataSimple ("Country", (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_COUNTRY));
                structuredAddressData.addDataElement (countryData);
              }

              if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_POSTAL_CODE) != null)
              {
                NCIPDataSimple postalCodeData = new NCIPDataSimple ("PostalCode", (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_POSTAL_CODE));
                structuredAddressData.addDataElement (postalCodeData);
              }

              if (getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_CARE_OF) != null)
              {
                NCIPDataSimple careOfData = new NCIPDataSimple ("CareOf", (String) getProperty (PHYSICAL_ADDRESS_PHYSICAL_STRUCTURED_ADDRESS_CARE_OF));
                structuredAddressData.addDataElement (careOfData);
              }

              // StructuredAddress is nested after PhysicalAddressType inside PhysicalAddress,
              // matching the order used in the unstructured branch.
              physicalAddressData.addDataElement (structuredAddressData);

              agencyAddressInformationData.addDataElement (physicalAddressData);
            }
          }
        }
        else
        {
           // The electronic address needs both its type and its data. Only one of them leaves the
           // flag false, so the whole AgencyAddressInformation is dropped.
           if (getProperty (ELECTRONIC_ADDRESS_TYPE) != null && getProperty (ELECTRONIC_ADDRESS_DATA) != null)
          {
             NCIPDataWrapper electronicAddressData = new NCIPDataWrapper("ElectronicAddress");

             // The electronic address type takes its scheme from the schemeElectronicAddressType
             // global, and the address data is plain text.
             NCIPDataComplex electronicAddressTypeData = new NCIPDataComplex("ElectronicAddressType",(String)ncipSession.getGlobalProperty("schemeElectronicAddressType"),(String)getProperty(ELECTRONIC_ADDRESS_TYPE));

             NCIPDataSimple electronicAddressDataData = new NCIPDataSimple("ElectronicAddressData",(String)getProperty(ELECTRONIC_ADDRESS_DATA));

             electronicAddressData.addDataElement(electronicAddressTypeData);

             electronicAddressData.addDataElement(electronicAddressDataData);

             agencyAddressInformationData.addDataElement(electronicAddressData);

             setAgencyAddressInformation = true;
          }
        }

      //AgencyAddressRoleType
        if(setAgencyAddressInformation)
        {
           // The role type is appended after the address element and the optional validity dates
           // after it. Within AgencyAddressInformation the order is therefore address, role type,
           // ValidFromDate, ValidToDate.
           NCIPDataComplex agencyAddressRoleTypeData = new NCIPDataComplex("AgencyAddressRoleType",(String)ncipSession.getGlobalProperty("schemeAgencyAddressRoleType"),(String)getProperty(AGENCY_ADDRESS_ROLE_TYPE));

          agencyAddressInformationData.addDataElement(agencyAddressRoleTypeData);

          // Each validity date is optional and independent, so either may appear without the
          // other. Both are passed through as given strings.
          if (getProperty (AGENCY_ADDRESS_INFORMATION_VALID_FROM_DATE) != null)
          {
            NCIPDataSimple validFromDateData = new NCIPDataSimple ("ValidFromDate", (String)getProperty (AGENCY_ADDRESS_INFORMATION_VALID_FROM_DATE));
            agencyAddressInformationData.addDataElement (validFromDateData);
          }

          if (getProperty (AGENCY_ADDRESS_INFORMATION_VALID_TO_DATE) != null)
          {
            NCIPDataSimple validToDateData = new NCIPDataSimple ("ValidToDate", (String)getProperty (AGENCY_ADDRESS_INFORMATION_VALID_TO_DATE));
            agencyAddressInformationData.addDataElement (validToDateData);
          }

          // The address information is attached only here, after its contents are complete, so it
          // follows OrganizationNameInformation in the body.
          messageData.add(agencyAddressInformationData);
        }
      }

        //AuthenticationPrompt
        int choiceCounter = 0;

        // The counter tallies how many of the four required AuthenticationPrompt parts are
        // present. SensitiveDataFlag is not counted, because it is optional inside PromptInput.
        if (getProperty (AUTHENTICATION_PROMPT_PROMPT_OUTPUT_AUTHENTICATION_PROMPT_DATA) != null)
        {
          choiceCounter++;
        }
        if (getProperty (AUTHENTICATION_PROMPT_PROMPT_OUTPUT_AUTHENTICATION_PROMPT_TYPE) != null)
        {
          choiceCounter++;
        }
        if (getProperty (AUTHENTICATION_PROMPT_PROMPT_INPUT_AUTHENTICATION_INPUT_TYPE) != null)
        {
          choiceCounter++;
        }
        if (getProperty (AUTHENTICATION_PROMPT_PROMPT_INPUT_AUTHENTICATION_DATA_FORMAT_TYPE) != null)
        {
          choiceCounter++;
        }

        // Partial sets are rejected. For example, prompt data and prompt type set without either
        // input field give a count of 2, and the build fails with the mandatory-parameter error
        // naming all four parts. A count of 0 skips the element without error.
        if (choiceCounter > 0 && choiceCounter < 4)
        {
          throw new NCIPException(ncipI18NMessage.getMessage("ERROR_NCIP_PARAM_MANDATORY", "AuthenticationPromptData, AuthenticationPromptType, AuthenticationInputType, AuthenticationDataFormatType in AuthenticationPrompt", "CreateAgency"));
        }
        else if (choiceCounter == 4)
        {
          // With all four parts present, AuthenticationPrompt is built with PromptOutput (data,
          // then type) followed by PromptInput (input type, then data format type).
          NCIPDataWrapper authenticationPromptData = new NCIPDataWrapper ("AuthenticationPrompt");

          NCIPDataWrapper promptOutputData = new NCIPDataWrapper ("PromptOutput");

          NCIPDataSimple authenticationPromptDataData = new NCIPDataSimple ("AuthenticationPromptData", (String) getProperty (AUTHENTICATION_PROMPT_PROMPT_OUTPUT_AUTHENTICATION_PROMPT_DATA));

          // Prompt type, input type and data format type are coded values, each paired with its
          // own scheme global, while the prompt data is plain text.
          NCIPDataComplex authenticationPromptTypeData = new NCIPDataComplex ("AuthenticationPromptType", (String)ncipSession.getGlobalProperty ("schemeAuthenticationPromptType"), (String) getProperty (AUTHENTICATION_PROMPT_PROMPT_OUTPUT_AUTHENTICATION_PROMPT_TYPE));

          promptOutputData.addDataElement (authenticationPromptDataData);
          promptOutputData.addDataElement (authenticationPromptTypeData);

          NCIPDataWrapper promptInputData = new NCIPDataWrapper ("PromptInput");

          NCIPDataComplex authenticationInputTypeData = new NCIPDataComplex ("AuthenticationInputType", (String) ncipSession.getGlobalProperty ("schemeAuthenticationInputType"), (String) getProperty (AUTHENTICATION_PROMPT_PROMPT_INPUT_AUTHENTICATION_INPUT_TYPE));

          NCIPDataComplex authenticationDataFormatTypeData = new NCIPDataComplex ("AuthenticationDataFormatType", (String)ncipSession.getGlobalProperty ("schemeAuthenticationDataFormatType"), (String) getProperty (AUTHENTICATION_PROMPT_PROMPT_INPUT_AUTHENTICATION_DATA_FORMAT_TYPE));

          promptInputData.addDataElement (authenticationInputTypeData);
          promptInputData.addDataElement (authenticationDataFormatTypeData);


          // SensitiveDataFlag is read only on this path. When the count is 0, a set flag is
          // dropped without error, since it cannot appear without the rest of the prompt.
          if (getProperty (AUTHENTICATION_PROMPT_PROMPT_INPUT_SENSITIVE_DATA_FLAG) != null)
          {
            NCIPDataSimple sensitiveDataFlagData = new NCIPDataSimple ("SensitiveDataFlag", (String)getProperty (AUTHENTICATION_PROMPT_PROMPT_INPUT_SENSITIVE_DATA_FLAG));
            promptInputData.addDataElement (sensitiveDataFlagData);
          }

          authenticationPromptData.addDataElement (promptOutputData);
          // Output is added before input inside AuthenticationPrompt, and the prompt follows any
          // AgencyAddressInformation in the body.
          authenticationPromptData.addDataElement (promptInputData);

          messageData.add (authenticationPromptData);
        }

        // ApplicationProfileSupportedType
        if (getProperty (APPLICATION_PROFILE_SUPPORTED_TYPE) != null)
        {
          // The last three elements are independent and optional. Each is a coded value with its
          // own scheme global, and they are appended in the order ApplicationProfileSupportedType,
          // ConsortiumAgreement, AgencyUserPrivilegeType.
          NCIPDataComplex applicationProfileSupportedTypeData = new NCIPDataComplex ("ApplicationProfileSupportedType", (String)ncipSession.getGlobalProperty ("schemeApplicationProfileSupportedType"), (String)getProperty (APPLICATION_PROFILE_SUPPORTED_TYPE));
          messageData.add (applicationProfileSupportedTypeData);
        }

        // ConsortiumAgreement
        if (getProperty (CONSORTIUM_AGREEMENT) != null)
        {
          // ConsortiumAgreement is treated as a coded value here, paired with the
          // schemeConsortiumAgreement global rather than sent as plain text.
          NCIPDataComplex consortiumAgreementData = new NCIPDataComplex ("ConsortiumAgreement", (String)ncipSession.getGlobalProperty ("schemeConsortiumAgreement"), (String) getProperty (CONSORTIUM_AGREEMENT));
          messageData.add (consortiumAgreementData);
        }

        // AgencyUserPrivilegeType
        if (getProperty (AGENCY_USER_PRIVILEGE_TYPE) != null)
        {
          NCIPDataComplex agencyUserPrivilegeTypeData = new NCIPDataComplex ("AgencyUserPrivilegeType", (String)ncipSession.getGlobalProperty ("schemeAgencyUserPrivilegeType"), (String)getProperty (AGENCY_USER_PRIVILEGE_TYPE));
          messageData.add (agencyUserPrivilegeTypeData);
        }


        // Reaching this return means the organization data was present and the authentication
        // check passed. The body order is MandatedAction, UniqueAgencyId,
        // OrganizationNameInformation, AgencyAddressInformation, AuthenticationPrompt,
        // ApplicationProfileSupportedType, ConsortiumAgreement, AgencyUserPrivilegeType, each only
        // when built.
        return new NCIPMessage ("NCIPMessage", "CreateAgency", messageHeader, messageData);
    }
    // This is reached only when OrganizationNameType or OrganizationName is null. Anything already
    // collected in messageData, such as MandatedAction or UniqueAgencyId, is discarded along with
    // the thrown exception.
    throw new NCIPException (ncipI18NMessage.getMessage ("ERROR_NCIP_PARAM_MANDATORY", "OrganizationNameType and OrganizationName in OrganizationNameInformation", "CreateAgency"));
  }

  /**
   * Returns the specific list of properties names for this service.
   *
   * @return the list of properties names
   */
  public static String[] getPropertiesNamesList()
  {
    // The same static array instance is returned on every call rather than a copy, so all callers
    // share it.
    return propertiesNamesList;
  }
}
