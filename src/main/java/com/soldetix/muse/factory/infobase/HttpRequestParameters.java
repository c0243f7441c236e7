package com.soldetix.muse.factory.infobase;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Wraps a servlet request and applies an optional ISO-8859-1 to UTF-8 re-decoding to every
 * parameter value it returns.
 */
public class HttpRequestParameters implements RequestParameters
{


	HttpServletRequest request;


	protected boolean i18nSupport = false;
	protected boolean needsConversion = false;

	public HttpRequestParameters(HttpServletRequest request,boolean i18nSupport, boolean needsConversion)
	{
		this.request = request;
		// Requests with the "muse-xml" scheme always get i18n support and no conversion, whatever
		// flags the caller passes.
		if(request != null && "muse-xml".equals(request.getScheme()))
		{
			setI18nSupport(true);
			setNeedsConversion(false);
		}
		else
		{
			setI18nSupport(i18nSupport);
			setNeedsConversion(needsConversion);
		}
	}

	/**
	 * Leaves both flags false, so toUTF8 never converts for instances built here.
	 */
	public HttpRequestParameters(HttpServletRequest request)
	{
		this.request = request;
	}


	/**
	 * Returns the value of a request parameter as a <code>String</code><br>
	 * If conversion is needed and i18nSupport == false it will convert String into <code>UTF-8</code> encoding.
	 * If the parameter does not exist, returns <code>null</code>.
	 */
	public String getParameter(String name)
	{
		return toUTF8(request.getParameter( name));
	}


	public Enumeration getParameterNames()
	{
		return request.getParameterNames();
	}


	/**
	 * Returns an array of String objects containing all of the values the given request parameter has, or <code>null</code> if the parameter does not exist.<br>
	 * If conversion is needed and i18nSupport == false it will convert String into <code>UTF-8</code> encoding.
	 */
	public String[] getParameterValues(String name)
	{
		// The array from the request is modified in place, one converted value per slot.
		String params[] = request.getParameterValues( name);
		if( params != null)
		{
			for(int i = 0; i < params.length; i++)
			{
				params[i] = toUTF8( params[i]);
			}
		}
		return params;
	}


	/**
	 * If conversion is needed and i18nSupport is false it will reinterpret the ISO-8859-1 bytes of the param as <code>UTF-8</code>.
	 * @param param The String that you want to convert
	 * @return <code>null</code> if parameter is <code>null</code>, otherwise returns the param, converted to UTF-8 when needed.
	 */
	public String toUTF8(String param)
	{
		if( param == null)
		{
			return null;
		}
		// Conversion runs only when needsConversion is true and i18nSupport is false; any other
		// pair returns the string unchanged.
		if( needsConversion && !i18nSupport)
		{
			try
			{
				// Every char of an ISO-8859-1 string maps to one byte, so this recovers the raw
				// bytes before decoding them as UTF-8.
				byte[] tmp=param.getBytes("ISO-8859-1");
				param = new String(tmp,"UTF-8");
			}
			catch(UnsupportedEncodingException ueex){}
			return param;
		}
		return param;
	}



	/**
	 * Sets i18n support - if there is none, strings may need converting into UTF-8 encoding.
	 * @param newVal <code>true</code> if i18nSupport is needed, <code>false</code> otherwise.
	 */
	public void setI18nSupport(boolean newVal)
	{
		this.i18nSupport = newVal;
	}

	public boolean isI18nSupport()
	{
		return this.i18nSupport;
	}

	public void setNeedsConversion(boolean newVal)
	{
		this.needsConversion = newVal;
	}

	public boolean isNeedsConversion()
	{
		return this.needsConversion;
	}

	public HttpServletRequest getRequest()
	{
		return this.request;
	}

}
