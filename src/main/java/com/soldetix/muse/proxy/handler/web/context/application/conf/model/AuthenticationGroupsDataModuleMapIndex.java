package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

/**
 * This is just a strong-typed extension of the
 * DataModuleMapIndex.
 */
public class AuthenticationGroupsDataModuleMapIndex extends DataModuleMapIndex {

}
