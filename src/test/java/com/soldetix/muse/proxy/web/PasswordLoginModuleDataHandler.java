package com.soldetix.muse.proxy.web;

import com.soldetix.muse.proxy.authentication.ProxyLoginModuleDataHandler;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;

import org.w3c.dom.Element;

/** The data handler the group names with PasswordLoginModule: that module keeps no data of its own. */
public class PasswordLoginModuleDataHandler extends ProxyLoginModuleDataHandler {

    public PasswordLoginModuleDataHandler(String authenticationIdentifier, AuthenticationModuleHandlerParametersData parameters) {
        super(authenticationIdentifier, parameters);
    }

    @Override
    public void filter() {
    }

    @Override
    public void load() {
    }

    @Override
    public void save() {
    }

    @Override
    public Element saveToXml() {
        return null;
    }
}
