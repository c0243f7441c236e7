package com.soldetix.muse.proxy.core;

/**
 * A request and the reply received for it, kept in the handler's trace of the exchanges made for
 * one client request.
 */
public class HttpMessagePair {

  private Request request = null;

  private Reply reply = null;

  /**
   * Either one may be null; both are kept as given, and no setter changes them.
   */
  public HttpMessagePair(Request request, Reply reply) {
    this.request = request;
    this.reply = reply;
  }

  public Request getRequest() {
    return request;
  }

  public Reply getReply() {
    return reply;
  }
}
