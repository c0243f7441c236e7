package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.handler.mapping.RequestMappingSaverXml;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingWeb;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is used by the {@link com.soldetix.muse.proxy.handler.web.RequestHandlerWebConfiguration} class for
 * saving (<i>transposing</i> it on a XML document) an instance of itself.
 */

public class RequestHandlerWebConfigurationSaverXml implements Cloneable {

    /**
     * The Request Handler Web object to be saved.
     */
    private RequestHandlerWebConfiguration requestHandlerWebConfiguration = null;

    /**
     * The parent document used by this saver mechanism to create XML nodes.
     */
    private Document document = null;

    /**
     * The Result of the saver operation, represented as an unattached XML element.
     * This element is located under the specified parent document.
     */
    private Element savedElement = null;

    /**
     * "Should I also save the Request Mappings (All of the <code>&lt;REQUEST_MAPPING /&gt;</code> tags and their dependant elements) ?".
     */
    private boolean saveRequestMappingsAlso = false;

    /**
     * Basic constructor.
     *
     * @param requestHandlerWebConfiguration a valid Request Handler Web object
     */
    public RequestHandlerWebConfigurationSaverXml(RequestHandlerWebConfiguration requestHandlerWebConfiguration) {

        this.requestHandlerWebConfiguration = requestHandlerWebConfiguration;

    } // end of constructor

    /**
     * Specifies the parent document used by this saver mechanism to create XML nodes.
     *
     * @param document the XML document instance to be used
     */
    public void setDocument(Document document) {
        this.document = document;
    } // end of setDocument(Document)

    /**
     * Defines if the saving should also happen for the Request Mappings (All of the <code>&lt;REQUEST_MAPPING /&gt;</code> tags and their dependant elements) artifacts or not.
     *
     * @param saveRequestMappingsAlso "Should I also save the Request Mappings (All of the <code>&lt;REQUEST_MAPPING /&gt;</code> tags and their dependant elements) ?"
     */
    public void setSaveRequestMappingsAlso(boolean saveRequestMappingsAlso) {
        this.saveRequestMappingsAlso = saveRequestMappingsAlso;
    } // end of setSaveRequestMappingsAlso(boolean)

    /**
     * Retrieves the result of the saver operation, represented as an unattached XML element.
     * This element is located under the specified parent document.
     *
     * @return the result of the saver operation, represented as an unattached XML element
     */
    public Element getSavedElement() {
        return this.savedElement;
    } // end of getSavedElement()

    /**
     * The actual transposing operation, from in-memory instances to XML elements.
     * The result is stored in <code>this.savedElement</code>.
     *
     * @throws Exception if the specified parent document cannot be used for creating XML elements
     */
    public void save() throws Exception {

        // Every call builds a new element from the current document, replacing any earlier result;
        // setDocument must be called first.
        this.savedElement = this.document.createElement("ICE-CONFIG");

        // create the CLIENT_SESSION_TIMEOUT element
        Element clientSessionTimeoutElement = this.document.createElement("CLIENT_SESSION_TIMEOUT");
        this.savedElement.appendChild(clientSessionTimeoutElement);

        // add text data to this element
        clientSessionTimeoutElement.appendChild(this.document.createTextNode("" + this.requestHandlerWebConfiguration.getClientSessionTimeout()));

        // create the AUTHENTICATION_TIMEOUT element
        Element authenticationTimeoutElement = this.document.createElement("AUTHENTICATION_TIMEOUT");
        this.savedElement.appendChild(authenticationTimeoutElement);

        // add text data to this element
        authenticationTimeoutElement.appendChild(this.document.createTextNode("" + this.requestHandlerWebConfiguration.getAuthenticationTimeout()));

        // When this flag is false, the output holds only the two timeouts and no REQUEST_MAPPINGS
        // element at all.
        if (this.saveRequestMappingsAlso) {

            // create the REQUEST_MAPPINGS element
            Element requestMappingsElement = this.document.createElement("REQUEST_MAPPINGS");
            this.savedElement.appendChild(requestMappingsElement);

            List<RequestMappingWeb> requestMappingsList = this.requestHandlerWebConfiguration.getRequestMappingsList();
            for (RequestMappingWeb requestMapping : requestMappingsList) {

                // =========================================
                // use the Saver instance belonging to the corresponding Request Mapping object
                // since we cannot anticipate the type of Saver instance needed
                RequestMappingSaverXml saverXml = requestMapping.getRequestMappingSaverXml();

                RequestMappingSaverXml cloneOfSaverXml = null;
                // Each mapping's saver is cloned so that the configuration document and the saved
                // element are set on a copy, leaving the mapping's own saver unchanged. Mappings
                // are written in list order.
                cloneOfSaverXml = (RequestMappingSaverXml) saverXml.clone();
                cloneOfSaverXml.setConfigurationDocument(this.document);
                cloneOfSaverXml.save();

                // add the result from this cloned saver to this instance's save element
                requestMappingsElement.appendChild(cloneOfSaverXml.getSavedElement());

                // =========================================

            } // end for

        } // end if

    } // end of save()

    /**
     * Clones this RequestHandlerWebConfigurationSaverXml by creating a new saver instance
     * with the same object that can be saved.
     *
     * @return the cloned RequestHandlerWebConfigurationSaverXml instance
     * @throws CloneNotSupportedException if something goes wrong
     * @see Object#clone()
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {

        // The clone shares the same configuration but starts with no document, no saved element
        // and the mappings flag false, so it must be set up again before save.
        return new RequestHandlerWebConfigurationSaverXml(this.requestHandlerWebConfiguration);

    } // end of clone()

    /**
     * Clears any references to data from the in-memory instance of the Request Handler Web object or XML elements found in the parent document.
     * Upon invoking this method, the saver will have to be re-initialized.
     */
    public void reset() {

        // Only the result is cleared; the document and the mappings flag keep their values.
        this.savedElement = null;

    } // end of reset()

} // end of class RequestHandlerWebConfigurationSaverXml
