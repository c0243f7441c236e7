package com.soldetix.muse.proxy.handler.web.freemarker;

import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Contains the http request for freemarker templates.<br>
 * This includes:<br>
 * - http headers<br>
 * - posted parameters<br>
 * - get parameters<br>
 * - redirect parameters<br>
 * <br>
 * Usually NOT thread safe.
 */
public class FreemarkerRequest {

    /**
     * The setters store the caller's map itself, not a copy, so later changes to that map show up
     * here.
     */
    private Map<String,List<String>> postParameters = new HashMap<String,List<String>>(); //cannot be null
    private Map<String,List<String>> getParameters = new HashMap<String,List<String>>(); //cannot be null
    private RequestParameters redirectParameters = null; //it can be null
    private Hashtable httpHeaders = null; //it can be null
    private String path = null;
    private String rootPath = null;

    /**
     * Returns all the posted parameter's values for parameter 'name'
     * @param name
     * @return a list (can be null if there are no values for 'name' parameter) of strings with the parameter's values
     */
    public List<String> getPOSTParameterValues(String name) {
        if (name == null) {
            return null;
        } else {
            return postParameters.get(name);
        }
    }

    /**
     * Returns the 'index' posted parameter's value for parameter 'name'
     * @param name
     * @return The posted parameter's value for parameter 'name' and valuse index 'index'
     */
    public String getPOSTParameter(String name, int index) {
        if ((name == null) || (index < 0)) return null;
        List<String> parameterValues = getPOSTParameterValues(name);
        if (parameterValues == null) {
            return null;
        } else {
            String parameterValue = parameterValues.get(index);
            try {
                // URL-decodes the value, so "a%20b" and "a+b" both become "a b".
                return URLDecoder.decode(parameterValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return parameterValue;
            }
        }
    }

    /**
     * Returns the posted parameter's value for parameter 'name'
     * @param name
     * @return The posted parameter's value for parameter 'name' from valuse's collection
     */
    public String getPOSTParameter(String name) {
        return getPOSTParameter(name, 0);
    }

    /**
     * Add posted parameters to FreemarkerRequest instance 
     * @param postParameters
     */
    public void setPOSTParameters(Map<String,List<String>> postParameters) {
        this.postParameters = postParameters;
    }

    /**
     * Returns all the get parameter's values for parameter 'name'
     * @param name
     * @return a list (can be null if there are no values for 'name' parameter) of strings with the parameter's values
     */
    public List<String> getGETParameterValues(String name) {
        if (name == null) {
            return null;
        } else {
            return getParameters.get(name);
        }
    }

    /**
     * Returns the 'index' get parameter's value for parameter 'name'
     * @param name
     * @return The get parameter's value for parameter 'name' and valuse index 'index'
     */
    public String getGETParameter(String name, int index) {
        if ((name == null) || (index < 0)) return null;
        List<String> parameterValues = getGETParameterValues(name);
        if (parameterValues == null) {
            return null;
        } else {
            String parameterValue = parameterValues.get(index);
            try {
                return URLDecoder.decode(parameterValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return parameterValue;
            }
        }
    }

    /**
     * Returns the get parameter's value for parameter 'name'
     * @param name
     * @return The get parameter's value for parameter 'name' from values collection
     */
    public String getGETParameter(String name) {
        return getGETParameter(name, 0);
    }

    /**
     * Add get parameters to FreemarkerRequest instance 
     * @param getParameters
     */
    public void setGETParameters(Map<String,List<String>> getParameters) {
        this.getParameters = getParameters;
    }

    /**
     * Same as getGETParameterValues() + getPOSTParameterValues()
     * @param name
     * @return a list (can be null if there are no values for 'name' parameter) of strings with the parameter's values
     */
    public List<String> getParameterValues(String name) {
        // The lists are not merged. A non-empty GET list wins outright, and the POST list is used
        // only when GET has no values for the name.
        List<String> result = getGETParameterValues(name);
        if ((result != null) && (result.size() != 0)) {
            return result;
        } else {
            return getPOSTParameterValues(name);
        }
    }

    /**
     * Same as getGETParameter + getPOSTParameter
     * @param name
     * @return The get parameter's value for parameter 'name' from values collection
     */
    public String getParameter(String name, int index) {
        // POST is consulted only when the GET lookup returns null.
        String result = getGETParameter(name, index);
        if (result != null) return result;
        return getPOSTParameter(name, index);
    }

    /**
     * Same as getGETParameter + getPOSTParameter
     * @param name
     * @return The get parameter's value for parameter 'name' from values collection
     */
    public String getParameter(String name) {
        String result = getGETParameter(name);
        if (result != null) return result;
        return getPOSTParameter(name);
    }

    /**
     * Returns all the 'redirect' parameters
     * @return a map (can be null if there are no redirect parameters) of 'parameter' - 'parameter value' pairs
     */
    public Map<String,Object> getRedirectParameters() {
        // Null when no redirect parameters were set; otherwise whatever the RequestParameters
        // object returns.
        if (redirectParameters == null) return null;
        return redirectParameters.getParameters();
    }

    /**
     * Add redirect parameters to FreemarkerRequest instance 
     */
    public void setRedirectParameters(RequestParameters redirectParameters) {
        this.redirectParameters = redirectParameters;
    }
    
    /**
     * Returns the http headers
     * @return a table with the http headers (can be null)
     */
    public Hashtable getHttpHeaders() {
        return httpHeaders;
    }

    /**
     * Add http headers to FreemarkerRequest instance 
     * @param httpHeaders
     */
    public void setHttpHeaders(Hashtable httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    /**
     * Returns the path
     * @return a string with the path (can be null)
     */
    public String getPath() {
        return path;
    }
    
    /**
     * Add path to FreemarkerRequest instance 
     * @param path
     */
    public void setPath(String path) {
        this.path = path;
    }
    
    /**
     * Returns the rootPath. This is the portion from root to current file (for example in /rwp/dos3.html, the rootPath is /rwp/)
     * @return a string with the root path (can be null, but not usually)
     */
    public String getRootPath() {
        return rootPath;
    }

    /**
     * Add root path to FreemarkerRequest instance 
     */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }
}
