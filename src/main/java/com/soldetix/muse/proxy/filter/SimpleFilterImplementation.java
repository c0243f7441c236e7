package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;

/**
 * SimpleFilterImplementation implementation.
 */
public class SimpleFilterImplementation implements RequestFilter, ReplyFilter
{
  /**
   * handler, prefs and factory are stored but never read in this class.
   */
  Handler handler;

  Prefs prefs;

  SimpleFilter factory;

  /** Create a SimpleFilterImplementation.
   * @param f The factory creating this SimpleFilterImplementation
   */
  SimpleFilterImplementation(SimpleFilter f)
  {
    factory = f;
  }

  /** Set relevant preferences for this filter.
   * @param p Preferences
   */
  public void setPrefs(Prefs p)
  {
    prefs = p;
  }

  public void filter(Request request) throws FilterException
  {
    MuseProxy.log(ICELog.DEBUG, this, "SimpleFilter : I am adding my own header to the request.");

    // Adds the header on every request passing through; nothing here stops a repeat call from
    // adding a second copy.
    request.addHeaderField("SimpleHeader", "SimpleValue");
  }

  public void filter(Reply reply) throws FilterException
  {
    MuseProxy.log(ICELog.DEBUG, this, "SimpleFilter : I am adding my own header to the reply.");

    // The same header is added to every reply, so it appears in both directions.
    reply.addHeaderField("SimpleHeader", "SimpleValue");
  }

  /** Set handler for this Filter object.
   * @param h Handler
   */
  public void setHandler(Handler h)
  {
    handler = h;
  }
}
