/*
 * Converts an ICERecord into ISO 2709 text. The pipeline has four steps: pick a D2MConv, with
 * stylesheet settings when both are given; convert; tidy the result with MARCtidy; pass the record
 * and tidied buffer to MARC2709. The leader values passed to MARC2709 are record status 'n', type
 * 'm' and a blank bibliographic level. main is a command-line driver that parses options, converts
 * a record built in code with one IDR:DATE field, and writes to output.data.
 */
package com.soldetix.ice.util.z3950.dc2marc;

import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;

import java.io.FileOutputStream;
import java.net.URL;

public class DC2Marc {

	public static String convert(ICERecord iceRecord, String marcFormat, String sytlesheetsPath, String stylesheetName) {
		int rc = 0,
				i = 0,
				argtype = 0,
				mformat = 0;
		boolean marcfile = false,
				f2709 = true,
				tracing = false;
		String tfilename = null,
				ofilename = null,
				dfilename = null,
				buffer = null;
        URL url = null;
        char recstatus = 'n',
		rectype = 'm',
		biblevel = ' '; // biblio level

        // Maps the format name's prefix to a Common code; an unmatched name leaves mformat at 0,
        // the same value as USMARC.
        if(marcFormat.startsWith("US")){
			mformat = Common.USMARC;
		}
        else if(marcFormat.startsWith("DAN")){
			mformat = Common.DANMARC;
		}
        else if(marcFormat.startsWith("FIN")){
			mformat = Common.FINMARC;
		}
        else if(marcFormat.startsWith("IS")){
			mformat = Common.ISMARC;
		}
        else if(marcFormat.startsWith("NOR")){
			mformat = Common.NORMARC;
		}
        else if(marcFormat.startsWith("SWE")){
			mformat = Common.SWEMARC;
		}
        D2MConv d2m = null;
        // Stylesheet settings are used only if both are non-null; otherwise the default stylesheet
        // name is derived from marcFormat.
        if(sytlesheetsPath != null && stylesheetName != null){
			d2m = new D2MConv(marcFormat, sytlesheetsPath, stylesheetName);
		}
        else{
			d2m = new D2MConv(marcFormat);
		}
        
   	    // convert already falls back from the stylesheet path to the rule-based path.
   	    MarcRec mrec = d2m.convert(iceRecord);    		
		MARCtidy mt = new MARCtidy();
		// The tidied text is passed to MARC2709 together with the record.
		buffer =  mt.getMARCtidy(mrec,marcFormat);
		MARC2709 m2709 = new MARC2709();
		
		// The 0 and 6 arguments are passed unchanged, with the status, type and level chars set
		// above.
		return  m2709.getMARC2709(mrec, buffer, 0, 6, recstatus, rectype, biblevel);
	}

	/**
	 * Passing nulls selects the one-argument D2MConv, so the stylesheet is "meta2" + marcFormat +
	 * ".xsl".
	 */
	public static String convert(ICERecord iceRecord, String marcFormat) {
		return convert(iceRecord, marcFormat, null, null);
	}
	
	public static void main(String args[]) {
	int rc = 0,
		i = 0,
		argtype = 0,
		mformat = 0;
	boolean marcfile = false,
			f2709 = true,
			tracing = false;
	String marcFormat = new String(),
			tfilename = null,
			ofilename = null,
			dfilename = null,
			buffer = null;
        URL url = null;
        char recstatus = 'n',
        rectype = 'm',
                biblevel = ' '; // biblio level
        
        // An instance is needed only because help is an instance method.
        DC2Marc dc2 = new DC2Marc();

	    ICEXmlRecordFactory factory = new ICEXmlRecordFactory();
		ICERecord iceRecord = factory.createEmptyRecord();

		iceRecord.addField("IDR:DATE", "2001");

        // Check for arguments
        if (args.length < 2) {
        	dc2.help();
            return;
        }

        dfilename = args[0];

        // Options are parsed only with more than two arguments. With exactly two, args[1] is
        // ignored and marcFormat stays "", so the stylesheet name becomes "meta2.xsl".
        if (args.length > 2) {
            argtype = Common.OPT_NONE;
            for (i = 1; i < args.length; i++) {
                // Acts on the state left by the previous argument. "-m NORMARC" sets OPT_MARC on
                // "-m", then the next pass stores "NORMARC" and resets the state.
                switch (argtype) {
                    case Common.OPT_FILE:   // Outputfile
                        ofilename = args[i];
                        argtype = Common.OPT_NONE;
                        break;
                    case Common.OPT_TRAC:  // Tracefile
                        tfilename = args[i];
                        tracing = true;
                        argtype = Common.OPT_NONE;
                        break;
                    case Common.OPT_MARC:   // Marc format
                        marcFormat = args[i];
                        argtype = Common.OPT_NONE;
                        break;
                    default: // Nothing to do
                }
                // -l clears f2709, so output.data is still created below but nothing is written to
                // it.
                if (args[i].equals("-l")) {   // Line format
                    f2709 = false;
                    argtype = Common.OPT_NONE;
                }
                if (args[i].equals("-m")) {   // Marc format
                    argtype = Common.OPT_MARC;
                }
                if (args[i].equals("-f")) {   // Outputfile
                    argtype = Common.OPT_FILE;
                }
                if (args[i].equals("-t")) {   // Tracefile
                    argtype = Common.OPT_TRAC;

                }
            }
        }

        if(marcFormat.startsWith("US")){
			mformat = Common.USMARC;
		}
        else if(marcFormat.startsWith("DAN")){
			mformat = Common.DANMARC;
		}
        else if(marcFormat.startsWith("FIN")){
			mformat = Common.FINMARC;
		}
        else if(marcFormat.startsWith("IS")){
			mformat = Common.ISMARC;
		}
        else if(marcFormat.startsWith("NOR")){
			mformat = Common.NORMARC;
		}
        else if(marcFormat.startsWith("SWE")){
			mformat = Common.SWEMARC;
		}
    	D2MConv d2m = new D2MConv(marcFormat);
    		// Convert the record and write it

   		MarcRec mrec = d2m.convert(iceRecord);    		
		MARCtidy mt = new MARCtidy();
		buffer =  mt.getMARCtidy(mrec,marcFormat);

		try {
			// The output always goes to output.data in the working directory.
			FileOutputStream out = new FileOutputStream("output.data");
			if (f2709) {
				MARC2709 m2709 = new MARC2709();
				// The 2709 string is built twice, once for the console and once for the file.
				System.out.println(m2709.getMARC2709(mrec, buffer, 0, 6, recstatus, rectype, biblevel));
				out.write(m2709.getMARC2709(mrec, buffer, 0, 6, recstatus, rectype, biblevel).getBytes());
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Print HELP
	 */
	public void help() {
		System.out.println(" Syntax    : d2main [File] [Options]");
		System.out.println(" File      : This may be a local filename, or a URL (which is");
		System.out.println("             recognized by the \"http://\" prefix). When a URL,");
		System.out.println("             the remote file will be fetched using the builtin");
		System.out.println("             HTTP \"client\".");
		System.out.println(" Options   : -l                       : Format = line format");
		System.out.println("                                        (Default is ISO 2709)");
		System.out.println(" Options   : -f [filename]            : Outputfile");
		System.out.println("                                        (Default is stdout)");
		System.out.println(" Options   : -m [marcformat]          : Marcformat (upper case)");
		System.out.println("                                        (Default is NORMARC)");
		System.out.println(" Options   : -t [filename]            : Tracefile");
		System.out.println("                                        (Default is no trace)");
		System.out.println(" Return    : 0 : OK");
		System.out.println("             1 : Syntax error");
		System.out.println("             2 : Illegal MARC format");
		System.out.println("             3 : Cannot open output file");
		System.out.println("             8 : Error in MARC conversion");
		System.out.println("             9 : URL not found");
	}

}
