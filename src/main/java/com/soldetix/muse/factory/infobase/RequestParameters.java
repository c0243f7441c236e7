/*
 * Read-only access to request parameters by name, plus the underlying servlet request.
 */
package com.soldetix.muse.factory.infobase;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public interface RequestParameters
{
	public String getParameter(String name);
	public Enumeration getParameterNames();
	public String[] getParameterValues(String name);
	public HttpServletRequest getRequest();
}
