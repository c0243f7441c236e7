/*
 * Tests file paths against a sorted set of extensions, and matches every path while no extensions
 * are set.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.Arrays;

public class PreProcessingFileSet extends WebContextFileSet {

	volatile String []extensions = null;
	public void setExtensions(String ext)
	{
		// Entries are trimmed and sorted for binary search; an empty entry, as from ",a", matches
		// paths with no dot.
		extensions = ext.split(",");
		for(int i=0;i<extensions.length;i++)
		{
			extensions[i]=extensions[i].trim();
		}
		Arrays.sort(extensions);
	}
	public boolean matchExtension(String path)
	{
			// Takes the text after the last dot, e.g. "x.tar.gz" gives "gz".
			int dt = path.lastIndexOf(".");
			String ext = "";
			if(dt != -1)
			{
				ext = path.substring(dt+1);
			}
			if(extensions==null || extensions.length == 0 || Arrays.binarySearch(extensions, ext)>=0)
				return true;
		return false;
	}
	
	public static void main(String []args)
	{
		String [] exts = ",a".split(",");
		Arrays.sort(exts);
		for(int i=0;i<exts.length;i++)System.out.println(">"+exts[i]+"<");
		System.out.println(Arrays.binarySearch(exts,""));
	}
}
