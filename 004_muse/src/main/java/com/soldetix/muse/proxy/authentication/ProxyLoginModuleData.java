package com.soldetix.muse.proxy.authentication;

/**
 * <p>
 * ProxyLoginModuleData is a class which encapsulates the data parsed from 'data block' in
 * the below authentication groups.
 * </p>
 */
public abstract class ProxyLoginModuleData{
  
}
