package com.soldetix.muse.proxy.authentication;

/**
 * State shared by the login modules of one authentication request. A new instance is handed to
 * the request authentication manager, which passes it on to each proxy login module of the chain
 * (the login modules are loaded from museproxylogin.jar). The proxy itself reads nothing from it.
 */
public class SharedData {

}
