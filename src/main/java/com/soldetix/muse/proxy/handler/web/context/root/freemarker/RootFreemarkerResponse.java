/*
 * Response object for root-module templates, adding one flag that tells whether proxy applications
 * are available.
 */
package com.soldetix.muse.proxy.handler.web.context.root.freemarker;

import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerResponse;

public class RootFreemarkerResponse extends FreemarkerResponse {

    /**
     * Stays false until set; RootAction sets it from the serial's application availability.
     */
    private boolean enableApplications = false;

    public boolean isEnableApplications() {
        return enableApplications;
    }

    public void setEnableApplications(boolean enableApplications) {
        this.enableApplications = enableApplications;
    }

}
