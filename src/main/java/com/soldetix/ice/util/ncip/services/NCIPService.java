/*
 * Base class for NCIP services. Each instance holds its own map of request parameters and the
 * session that creates the request. Subclasses build the body of a message in createMessage() and
 * get the header from createInitiationHeader(). That header is built only from the session's
 * global properties, never from the parameter map. It is built in a fixed order: FromSystemId,
 * FromSystemAuthentication, FromAgencyId, FromAgencyAuthentication, OnBehalfOfAgency, ToSystemId,
 * ToAgencyId, ApplicationProfileType. An NCIPException is thrown if the session is not runnable or
 * if either agency ID is missing.
 */
package com.soldetix.ice.util.ncip.services;

import com.soldetix.ice.util.ncip.NCIPException;
import com.soldetix.ice.util.ncip.NCIPI18N;
import com.soldetix.ice.util.ncip.NCIPSession;
import com.soldetix.ice.util.ncip.data.NCIPDataComplex;
import com.soldetix.ice.util.ncip.data.NCIPDataSimple;
import com.soldetix.ice.util.ncip.data.NCIPDataWrapper;
import com.soldetix.ice.util.ncip.data.NCIPHeader;
import com.soldetix.ice.util.ncip.data.NCIPMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages a NCIP Service and provide specific information for NCIP protocol.
 */
public abstract class NCIPService {
    /**
     * A Map containing the parameters for every request.
     */
    private Map<String, Object> parameters = new HashMap<>();
    /**
     * The ncipSession who create the services request
     * which represents the client side
     */
    protected NCIPSession ncipSession;

    /**
     * Add parameter to a property Map.
     *
     * @param name
     * @param value
     */
    public void setProperty(String name, Object value) {
        // HashMap replaces any earlier value stored under the same name, and it accepts null names
        // and values.
        parameters.put(name, value);
    }

    /**
     * Return a property.
     *
     * @param name
     */
    public Object getProperty(String name) {
        // Returns null both for a name that was never set and for a name whose stored value is
        // null.
        return parameters.get(name);
    }

    /**
     * The constructor for this object
     *
     * @param ncipSession
     */
    public NCIPService(NCIPSession ncipSession) {
        // The session is stored without a null check, and createInitiationHeader calls methods on
        // it. A null session therefore fails with a NullPointerException there, not here.
        this.ncipSession = ncipSession;
    }

    /**
     * Create the xml message for this service.
     *
     * @return NCIPMessage
     */
    public abstract NCIPMessage createMessage();

    /**
     * Create the initiation header
     *
     * @return NCIPHeader
     */
    public NCIPHeader createInitiationHeader() {

        NCIPDataWrapper fromAgencyIdData;
        NCIPDataComplex fromUniqueAgencyIdData;
        NCIPHeader messageHeader = new NCIPHeader();
        NCIPDataWrapper onBehalfOfAgencyData;
        NCIPDataComplex onBehalfOfUniqueAgencyID;

        // The i18n lookup is fetched first so that every error thrown below can use a localized
        // message.
        NCIPI18N ncipI18NMessage = ncipSession.getNCIPI18N();

        // The runnable check comes before any property is read, so a stopped session never
        // produces a partial header.
        if (!ncipSession.getRunnable()) {
            throw new NCIPException(ncipI18NMessage.getMessage("ERROR_MODULE_STOPPED"));
        }

        // Each optional element is gated only on its value property. The matching scheme property
        // may be absent and is passed on as null. Every property is cast to String, so a
        // non-String value fails with a ClassCastException.
        if (ncipSession.getGlobalProperty("fromSystemIdValue") != null) {
            // The scheme and the value are both read from the session's global properties.
            NCIPDataComplex fromSystemIdData = new NCIPDataComplex(
                "FromSystemId",
                (String) ncipSession.getGlobalProperty("schemeFromSystemID"),
                (String) ncipSession.getGlobalProperty("fromSystemIdValue"));
            messageHeader.addData(fromSystemIdData);
        }

        if (ncipSession.getGlobalProperty("fromSystemAuthentication") != null) {
            NCIPDataSimple fromSystemAuthenticationData = new NCIPDataSimple(
                "FromSystemAuthentication",
                (String) ncipSession.getGlobalProperty("fromSystemAuthentication"));
            messageHeader.addData(fromSystemAuthenticationData);
        }

        // The elements already added are lost when this throws, because messageHeader is local and
        // is only returned after both agency checks pass.
        if (ncipSession.getGlobalProperty("fromAgencyUniqueIDValue") == null) {
            throw new NCIPException(ncipI18NMessage.getMessage(
                "ERROR_NCIP_PARAM_MANDATORY",
                "FromAgencyId\\UniqueAgencyId",
                "InitiationHeader"));
        }

        // FromAgencyId is a wrapper whose only child is a UniqueAgencyId with a scheme and a
        // value.
        fromAgencyIdData = new NCIPDataWrapper("FromAgencyId");
        fromUniqueAgencyIdData = new NCIPDataComplex(
            "UniqueAgencyId",
            (String) ncipSession.getGlobalProperty("schemeFromAgencyID"),
            (String) ncipSession.getGlobalProperty("fromAgencyUniqueIDValue"));

        fromAgencyIdData.addDataElement(fromUniqueAgencyIdData);
        messageHeader.addData(fromAgencyIdData);

        if (ncipSession.getGlobalProperty("fromAgencyAuthentication") != null) {
            NCIPDataSimple fromAgencyAuthenticationData = new NCIPDataSimple(
                "FromAgencyAuthentication",
                (String) ncipSession.getGlobalProperty("fromAgencyAuthentication"));
            messageHeader.addData(fromAgencyAuthenticationData);
        }

        // OnBehalfOfAgency uses the same wrapper-plus-UniqueAgencyId shape as the agency IDs, but
        // it is optional.
        if (ncipSession.getGlobalProperty("onBehalfOfAgencyValue") != null) {
            onBehalfOfAgencyData = new NCIPDataWrapper("OnBehalfOfAgency");
            onBehalfOfUniqueAgencyID = new NCIPDataComplex(
                "UniqueAgencyId",
                (String) ncipSession.getGlobalProperty("schemeOnBehalfOfAgency"),
                (String) ncipSession.getGlobalProperty("onBehalfOfAgencyValue"));

            onBehalfOfAgencyData.addDataElement(onBehalfOfUniqueAgencyID);
            messageHeader.addData(onBehalfOfAgencyData);
        }

        if (ncipSession.getGlobalProperty("toSystemIdValue") != null) {
            NCIPDataComplex toSystemIDData = new NCIPDataComplex(
                "ToSystemId",
                (String) ncipSession.getGlobalProperty("schemeToSystemID"),
                (String) ncipSession.getGlobalProperty("toSystemIdValue"));
            messageHeader.addData(toSystemIDData);
        }

        // ToAgencyId is the second mandatory element. It is checked after the optional ToSystemId
        // has been added.
        if (ncipSession.getGlobalProperty("toAgencyUniqueIDValue") == null) {
            throw new NCIPException(ncipI18NMessage.getMessage(
                "ERROR_NCIP_PARAM_MANDATORY",
                "ToAgencyId\\UniqueAgencyId",
                "InitiationHeader"));
        }
        NCIPDataWrapper toAgencyId = new NCIPDataWrapper("ToAgencyId");
        NCIPDataComplex toUniqueAgencyId = new NCIPDataComplex(
            "UniqueAgencyId",
            (String) ncipSession.getGlobalProperty("schemeToAgencyID"),
            (String) ncipSession.getGlobalProperty("toAgencyUniqueIDValue"));
        toAgencyId.addDataElement(toUniqueAgencyId);
        messageHeader.addData(toAgencyId);

        if (ncipSession.getGlobalProperty("applicationProfileTypeValue") != null) {
            NCIPDataComplex applicationProfileTypeData = new NCIPDataComplex(
                "ApplicationProfileType",
                (String) ncipSession.getGlobalProperty("schemeApplicationProfile"),
                (String) ncipSession.getGlobalProperty("applicationProfileTypeValue"));
            messageHeader.addData(applicationProfileTypeData);
        }

        // For example, if only fromAgencyUniqueIDValue and toAgencyUniqueIDValue are set, the
        // header holds exactly two elements, FromAgencyId and ToAgencyId, each wrapping one
        // UniqueAgencyId.
        return messageHeader;
    }
}
