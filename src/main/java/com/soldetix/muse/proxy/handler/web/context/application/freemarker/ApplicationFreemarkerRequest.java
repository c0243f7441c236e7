package com.soldetix.muse.proxy.handler.web.context.application.freemarker;

import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerRequest;

/**
 * Application-module specialization of the template request object. It adds no members of its own.
 */
public class ApplicationFreemarkerRequest extends FreemarkerRequest {

}
