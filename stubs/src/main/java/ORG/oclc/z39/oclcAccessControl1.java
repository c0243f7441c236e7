// Stand-in for ORG.oclc.z39.oclcAccessControl1 of the OCLC Z39.50 client library (not on any
// registry): an externally defined access-control challenge naming resources, and its answer.
// The layout (a SEQUENCE of resource names; the answer a SEQUENCE of {name, user, password}) is
// this stand-in's own.
package ORG.oclc.z39;

import ORG.oclc.ber.DataDir;

import java.util.ArrayList;
import java.util.List;

public class oclcAccessControl1 {
	public String[] resourceName;
	private final List<String[]> answers = new ArrayList<String[]>();

	public oclcAccessControl1(DataDir external) {
		List<String> names = new ArrayList<String>();
		collect(external, names);
		resourceName = names.toArray(new String[0]);
	}

	private static void collect(DataDir d, List<String> names) {
		if(d.isConstructed()) {
			for(DataDir c : d.children)
				collect(c, names);
		} else if(d.asn1class == DataDir.UNIVERSAL && (d.fld == 26 || d.fld == 27 || d.fld == 4 || d.fld == 12))
			names.add(d.stringValue());
	}

	public void addResource(String res, String user, String pwd) {
		answers.add(new String[] {res, user, pwd});
	}

	/** The answer as the content of the EXTERNAL sent back. */
	public DataDir buildResponse() {
		DataDir seq = new DataDir(16, DataDir.UNIVERSAL);
		for(String[] a : answers) {
			DataDir e = seq.addConstructed(16, DataDir.UNIVERSAL);
			for(int i = 0; i < 3; i++)
				e.add(i + 1, DataDir.CONTEXT, a[i] == null ? "" : a[i]);
		}
		return seq;
	}
}
