/*
 * Holds a back-reference to the interface options handler, which calls this class's save() from
 * its own save().
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

public class InterfaceOptionsSaverXml {

  private InterfaceOptionsHandlerXml parent = null;

  public InterfaceOptionsSaverXml(InterfaceOptionsHandlerXml parent) {
    setParent(parent);
  }

  //TODO save to be implemented
  public void save() {

  }

  public InterfaceOptionsHandlerXml getParent() {
    return parent;
  }

  public void setParent(InterfaceOptionsHandlerXml parent) {
    this.parent = parent;
  }
}
