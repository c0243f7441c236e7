/*
 * Turns an ICERecord's IDR fields into a MarcRec. It tries a stylesheet path first: the stylesheet
 * output's "name=value" lines are parsed into per-tag MARC lines and 008 positions. If that path
 * returns null, a rule-based path hands each field to MARCMake. The format string is shared by
 * both paths: it names the default stylesheet and is passed on to MARCMake.
 */
package com.soldetix.ice.util.z3950.dc2marc;

import com.soldetix.ice.util.data.ICEFormat;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.xml.ICEXmlFormat;
import com.soldetix.ice.util.data.xml.ICEXmlFormatFactory;
import com.soldetix.ice.util.data.xml.ICEXmlRecord;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class D2MConv {

	private String format = null;
	private String stylesheetsPath = null;
	private String stylesheetName = null;
	/**
	 * Applies the stylesheet in externalConvert; the one-argument constructor builds it through
	 * the factory, the three-argument one from the given path.
	 */
	private ICEFormat iceFormat = null;

	public D2MConv(String format) {
		this.format = format;
		// For example, format "USMARC" gives "meta2USMARC.xsl".
		this.stylesheetName = "meta2" + format + ".xsl";
		this.iceFormat = new ICEXmlFormatFactory().makeICEFormat();
	}

	/**
	 * Constructor. Sets format, stylesheetsPath and stylesheetName.
	 *
	 * @param format desired output format
	 * @param sytlesheetsPath path for stylesheets
	 * @param stylesheetName stylesheet name (eg.: meta2MARCXML.xsl)
	 */
	public D2MConv(String format, String sytlesheetsPath, String stylesheetName) {
		this.format = format;
		this.stylesheetsPath = sytlesheetsPath;

		// A null name falls back to the same "meta2" + format + ".xsl" pattern as the one-argument
		// constructor.
		if (stylesheetName == null) {
			stylesheetName = "meta2" + format + ".xsl";
		}
		this.stylesheetName = stylesheetName;

		this.iceFormat = new ICEXmlFormat(sytlesheetsPath);
	}
	
	public MarcRec convert(ICERecord iceRecord) {
		MarcRec value = null;

		// A null result means the stylesheet path could not be used, so the rule-based path runs
		// instead.
		value = externalConvert(iceRecord);
		if (value == null) {
			value = internalConvert(iceRecord);
		}
		return value;
	}

	/**
	 * use a stylesheet to convert the ICERecord to MARCRec
	 *
	 * @param iceRecord ICERecord containing IDR:fields
	 * @return MARCRec
	 */
	private MarcRec externalConvert(ICERecord iceRecord) {
		MarcRec mrec = new MarcRec();
		// 008 starts all blank so put008 can overwrite individual positions in place.
		mrec.setS008("                                        ");

		// Only ICEXmlRecord can be styled; any other record returns null so convert falls back.
		if (!(iceRecord instanceof ICEXmlRecord)) {
			return null;
		}

		// Any exception while formatting or reading the output returns null, which also triggers
		// the fallback.
		try {
// transform metarecord to marcline using a stylesheet (metarecord must be instance of ICEXmlRecord)
			String marcLines = iceFormat.format(stylesheetName, iceRecord);

			String line = null;
			BufferedReader input = new BufferedReader(new StringReader(marcLines));

			// Maps each three-digit tag to its growing line: indicators first, then every subfield
			// segment in input order. Hashtable enumeration order is unspecified, so tags are not
			// emitted in sorted order.
			Hashtable tagHash = new Hashtable();
			while ((line = input.readLine()) != null) {
				try {
					// The name is the text before the first '=' and the value is everything after
					// it; lines without '=' are skipped.
					int eqPos = line.indexOf("=");
					if (eqPos == -1) {
						continue;
					}
					String name = line.substring(0, eqPos);

					String value = line.substring(eqPos + 1);
					// The first three characters must parse as an integer, or the line is skipped;
					// names too short for this or the later charAt checks throw
					// StringIndexOutOfBoundsException and are skipped by the inner catch.
					String tag = name.substring(0, 3);
					try {
						Integer.parseInt(tag);
					} catch (NumberFormatException nfe) {
						continue;
					}

// positional entries such as 008[from-to] are special
					if (name.charAt(3) == '[') {
						String toStr = null;
						int from = -1;
						int to = -1;
						int length = 0;
						// The text between '[' and ']': "008[7-10]" gives from=7, to=10, and
						// "008[35]" gives from=to=35. A missing ']' makes indexOf return -1, so
						// substring throws and the line is skipped.
						String indices = name.substring(4, name.indexOf("]", 4));
						StringTokenizer strTok = new StringTokenizer(indices, "-");
						if (!strTok.hasMoreElements()) {
							continue;
						}
						String fromStr = strTok.nextToken().trim();
						try {
							from = Integer.parseInt(fromStr);
						} catch (NumberFormatException nfe) {
							continue;
						}

						if (strTok.hasMoreElements()) {
							toStr = strTok.nextToken().trim();
							try {
								to = Integer.parseInt(toStr);
							} catch (NumberFormatException nfe) {
								continue;
							}
						}

						if (toStr == null) {
							to = from;
						}

						// Only 008 uses positional entries; bracketed entries for other tags are
						// read and then dropped.
						if ("008".equals(tag)) {
							mrec.setS008(MARCUtil.put008(mrec.getS008(), value, from, to));
						}
						continue;
					}

					// the subfield part must start with the U+E000 marker
					if (name.charAt(5) != 57344)
					{
						continue;
					}

					// The segment is the name from position 5 (marker and subfield code) plus a
					// space and the value.
					String tmp = name.substring(5) + " " + value;
					if (tagHash.containsKey(tag) == true) {
						tmp = tagHash.get(tag) + tmp;
					} else {
						// The first segment for a tag is prefixed with name characters 3-4, the
						// indicators. For example, name "24510" + marker + "a" with value "Title"
						// stores "10" + marker + "a Title"; later 245 lines append their segments
						// after it.
						tmp = name.substring(3, 5) + tmp;
					}

					tagHash.put(tag, tmp);
				} catch (StringIndexOutOfBoundsException siobE) {
					// malformed line, skip it
				}
			}

			Enumeration keyEnum = tagHash.keys();
			String marcLine = "";
			while (keyEnum.hasMoreElements()) {
				String tag = (String) keyEnum.nextElement();
				// Each output line is tag, indicators, segments, then a newline.
				marcLine += tag + tagHash.get(tag) + "\n";
			}
			mrec.setMarcline(marcLine);

			return mrec;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * use formating rules to create the MARC record.
	 * format is set in the constructor, the other rules (tag conversion) from the IDR fields
	 *
	 * @param iceRecord record containing IDR:fields
	 * @return MARCrec
	 */
	private MarcRec internalConvert(ICERecord iceRecord) {
		MarcRec mrec = new MarcRec();
		MetaTag mtag = new MetaTag();
		new Date();
		mrec.setS008("                                        ");

		// Names come back without the "IDR:" prefix, so it is added back for the lookup.
		String[] fields = iceRecord.getQualifiedFieldNames("IDR");
		MARCMake mm = new MARCMake();
		// Set to true by the first field with brackets and never reset. Later fields without
		// brackets then find neither attribute and get a null scheme and type.
		boolean attributes = false;
		for (int i = 0; i < fields.length; i++) {

			String fieldValue = iceRecord.getField("IDR:" + fields[i]);
			// Null or blank values produce no MARC data.
			if (fieldValue == null || fieldValue.trim().length() <= 0) {
				continue;
			}

			mtag = new MetaTag();
			String current = fields[i];
			String field1 = null;

			if (current.indexOf("[") == -1) {
				field1 = current;
			} else {
				// For example, "CREATOR[@qualifier=\"personal\"]" gives field1 "CREATOR", stored
				// lowercased as "creator".
				field1 = current.substring(0, current.indexOf("["));
				attributes = true;
			}

			mtag.setName(field1.toLowerCase());
			mtag.setValue(fieldValue);   // name = field name, value = field value

			if (attributes) {
// @scheme from the attributes of current
				String scheme = null;
				int start = current.indexOf("@scheme=\"");
				if (start != -1) {
					start += "@scheme=\"".length();
					// The attribute value ends at the closing quote followed by ']'; for
					// "DATE[@scheme=\"iso\"]" the scheme is "iso".
					int end = current.indexOf("\"]", start);
					scheme = current.substring(start, end).toLowerCase();
				}

// @qualifier from the attributes of current
				String qualifier = null;
				start = current.indexOf("@qualifier=\"");
				if (start != -1) {
					start += "@qualifier=\"".length();
					int end = current.indexOf("\"]", start);
					qualifier = current.substring(start, end).toLowerCase();
				}

				mtag.setScheme(scheme);
				mtag.setType(qualifier);
			}

			// MARCMake returns the record used for the next field, so each field builds on the
			// previous result.
			mrec = mm.makeMARC(mtag, mrec, this.format);

		}
		// After all fields are processed, ISMARC records get "k" written into 008 through put008
		// with position argument 4.
		if ("ISMARC".equals(format)) {
			mrec.setS008(MARCUtil.put008(mrec.getS008(), "k", 4));
		}
		return mrec;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * Builds a record with three IDR fields and prints the rule-based result directly, without
	 * trying the stylesheet path.
	 */
	public static void main(String[] args) {
		D2MConv d2mConv = new D2MConv("USMARC");

		ICEXmlRecordFactory factory = new ICEXmlRecordFactory();
		ICERecord iceRecord = factory.createEmptyRecord();

		iceRecord.addField("IDR:CREATOR[@qualifier=\"personal\"]", "Alex Sample");
		iceRecord.addField("IDR:PUBLISHER", "Publisher");
		iceRecord.addField("IDR:DATE[@scheme=\"iso\"]", "2001");

		System.out.println(d2mConv.internalConvert(iceRecord));
	}
}
