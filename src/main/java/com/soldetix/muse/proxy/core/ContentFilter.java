package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.io.InputObjectStream;
import com.soldetix.muse.proxy.io.OutputObjectStream;

/**
 * The interface implemented by all ContentFilters.
 * A ContentFilter is both a Filter and a Runnable object.
 **/
public interface ContentFilter
	extends Filter, Runnable
{
	/**
	 * Need specific filtration depending on the request/reply pair.
	 */
	public boolean needsFiltration(Request request,Reply reply);

	/**
	 * Sets the InputObjectStream from which the ContentFilter reads.
	 *
	 * @param objIn  the InputObjectStream from which this ContentFilter reads.
	 */
	public void setInputObjectStream(InputObjectStream objIn);


	/**
	 * Sets the OutputObjectStream to which the ContentFilter writes.
	 *
	 * @param objOut  the OutputObjectStream to which this ContentFilter writes.
	 */
	public void setOutputObjectStream(OutputObjectStream objOut);
}
