/*
 * Declares two abstract operations, save and load, each allowed to throw any Exception.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

public abstract class DataHandler {

    public abstract void save() throws Exception;

    public abstract void load() throws Exception;
}
