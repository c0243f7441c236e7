/*
 * Holds a request's HTTP headers together with the response headers and the raw response body as
 * one Serializable object. All three values are passed to the constructor, and each can be
 * replaced later through its setter.
 */
package com.soldetix.muse.proxy.application.sources.modules;

import com.soldetix.muse.proxy.util.http.HttpRequestHeader;
import com.soldetix.muse.proxy.util.http.HttpResponseHeader;

import java.io.Serializable;

public class ApplicationRequestData implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * These fields are package-private, so classes in the same package can read them without the
	 * accessors. Serializing this object works only if the header objects are serializable too.
	 */
	HttpRequestHeader requestHttpHeaders = null;
	HttpResponseHeader responseHttpHeaders = null;
	byte[] responseContentBytes = null;

	public ApplicationRequestData(HttpRequestHeader requestHttpHeaders, HttpResponseHeader responseHttpHeaders, byte[] responseContentBytes){
		this.requestHttpHeaders = requestHttpHeaders;
		this.responseHttpHeaders = responseHttpHeaders;
		this.responseContentBytes = responseContentBytes;
	}
	
	public HttpRequestHeader getRequestHttpHeaders(){
		return requestHttpHeaders;
	}
	public void setRequestHttpHeaders(HttpRequestHeader requestHttpHeaders){
		this.requestHttpHeaders = requestHttpHeaders;
	}
	public HttpResponseHeader getResponseHttpHeaders(){
		return responseHttpHeaders;
	}
	public void setResponseHttpHeaders(HttpResponseHeader responseHttpHeaders){
		this.responseHttpHeaders = responseHttpHeaders;
	}
	/**
	 * The array is returned without copying, so writes to it change this object's content.
	 */
	public byte[] getResponseContentBytes(){
		return responseContentBytes;
	}
	public void setResponseContentBytes(byte[] responseContentBytes){
		this.responseContentBytes = responseContentBytes;
	}
}
