/*
 * Session object for root-module templates; adds nothing to its parent.
 */
package com.soldetix.muse.proxy.handler.web.context.root.freemarker;

import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerSession;

public class RootFreemarkerSession extends FreemarkerSession {

}
