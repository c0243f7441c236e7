/*
 * Keeps the ApplicationsHandlerXml it belongs to, set at construction, and offers save to a path.
 */
package com.soldetix.muse.proxy.handler.web;

public class ApplicationsSaverXml {

	private ApplicationsHandlerXml parent = null;

	public ApplicationsSaverXml(ApplicationsHandlerXml parent) {
		this.parent = parent;
	}

	public void save(String configurationFilePath) throws Exception {
	}

}
