package com.soldetix.muse.proxy.handler.web.freemarker;

/**
 * Contains some error status infos (mainly used in error page)<br>
 * <br>
 * Usually NOT thread safe.
 */
public class ErrorFreemarkerResponse extends FreemarkerResponse {
    /**
     * -1 means no error status code has been set.
     */
    private int errorStatusCode = -1;
    /**
     * Null until an error description is set.
     */
    private String errorStatusDescription = null;

    public int getErrorStatusCode() {
        return errorStatusCode;
    }

    public void setErrorStatusCode(int errorStatusCode) {
        this.errorStatusCode = errorStatusCode;
    }

    public String getErrorStatusDescription() {
        return errorStatusDescription;
    }

    public void setErrorStatusDescription(String errorStatusDescription) {
        this.errorStatusDescription = errorStatusDescription;
    }
}
