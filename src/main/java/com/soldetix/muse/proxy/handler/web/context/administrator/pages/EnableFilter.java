/*
 * Enables each filter class named by the request's filter parameters through the proxy's filter
 * manager, then turns the reply into a 302 redirect to /admin/filters. getPage returns a fixed
 * "Document Moved" body whether or not constructPage has run.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.util.List;

public class EnableFilter extends WebModuleAdministratorPage
{
  /**
   * Reply whose status line and Location header constructPage overwrites.
   */
  private Reply reply = null;
  public EnableFilter(WebModuleAdministrator webModuleAdministrator, Request handledRequest, Reply reply)
  {
    super(webModuleAdministrator, handledRequest);

    this.reply = reply;
  }

  public void constructPage()
  {
    List toEnableFiltersClassesList   = handledRequest.getParameter("filter", true);
    if (toEnableFiltersClassesList != null && !toEnableFiltersClassesList.isEmpty())
    {
      // Every value of the filter parameter is enabled, in request order, not just the first.
      for (int i = 0; i < toEnableFiltersClassesList.size(); i++)
        MuseProxy.getFilterManager().enable((String)toEnableFiltersClassesList.get(i));
    }

    reply.setStatusLine("HTTP/1.0 302 Moved Temporarily");
    reply.setHeaderField("Location", "/admin/filters");
  }

  public byte[] getPage ()
  {
    // Encoded with the platform default charset.
    return new String("Document Moved").getBytes();
  }
}
