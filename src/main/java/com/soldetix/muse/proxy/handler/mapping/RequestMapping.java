package com.soldetix.muse.proxy.handler.mapping;

import com.soldetix.muse.proxy.core.Request;

/**
 * Base class of the request mappings: a mapping is configured (IDENTIFIER, DESCRIPTION and its own
 * parameters) by its XML loader, written back by its XML saver, and maps a request to the object
 * that must serve it (a web context, a web module, an authentication context...).
 *
 * @param <T> the type of the object a request is mapped to
 */
public abstract class RequestMapping<T> {

    /**
     * The loader reads this from IDENTIFIER, and the saver writes it back there.
     */
    protected String identifier = null;

    protected String description = null;

    /**
     * The loader and saver stay null until they are set; nothing in this class creates them.
     */
    protected RequestMappingLoaderXml requestMappingLoaderXml = null;

    protected RequestMappingSaverXml requestMappingSaverXml = null;

    public RequestMapping() {
    }

    /**
     * Returns the object the request is mapped to, or null when this mapping does not serve the
     * request.
     */
    public abstract T getMappedObject(Request request) throws Exception;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RequestMappingLoaderXml getRequestMappingLoaderXml() {
        return requestMappingLoaderXml;
    }

    public void setRequestMappingLoaderXml(RequestMappingLoaderXml requestMappingLoaderXml) {
        this.requestMappingLoaderXml = requestMappingLoaderXml;
    }

    public RequestMappingSaverXml getRequestMappingSaverXml() {
        return requestMappingSaverXml;
    }

    public void setRequestMappingSaverXml(RequestMappingSaverXml requestMappingSaverXml) {
        this.requestMappingSaverXml = requestMappingSaverXml;
    }

    @Override
    public String toString() {
        // A subclass named Foo with identifier "x" prints "Foo[x]". A null identifier prints
        // "Foo[null]".
        return getClass().getSimpleName() + "[" + identifier + "]";
    }
}
