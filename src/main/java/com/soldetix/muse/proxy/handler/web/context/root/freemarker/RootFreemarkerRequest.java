/*
 * Request object given to root-module templates; adds nothing to its parent.
 */
package com.soldetix.muse.proxy.handler.web.context.root.freemarker;

import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerRequest;

public class RootFreemarkerRequest extends FreemarkerRequest {

}
