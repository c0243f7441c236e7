package com.soldetix.ice.util.z3950.dc2marc;

import java.util.Arrays;
import java.util.StringTokenizer;

/**
   A class which handles outputting a MARC record as a MARC21 record. 
   The biggest difference is the record directory which keeps track of 
   the various variable length fields, so as to find them within the 
   data streem. It gets build on the fly, and added to the final record 
   before it is returned to the caller 

   MARC21 一条MARC记录分成三部分：MARC数据记录头标(Leader)、地址目录(Directory)、和MARC数据字段(Fileds)。
   记录头标(Leader) - 由24个字符位置组成，提供与MARC数据字段的处理、记录定位有关的信息。
   地址目录(Directory) - 目录由一系列12个字符的分支区组成，每个分支区包含有一个与MARC数据字段有关的信息：字段的长度、字段在记录中的起始位置、字段标识符。
   MARC数据字段（Fileds) - 包含了实际的MARC数据。数据字段的位置由目录登录决定。
 */
public class MARC2709
{
    private static final int NORMARC = 12;
    /**
     * Put before each subfield code in the output data area.
     */
    private static final String SUBFIELD_CODE      = "\u001F";           // ASCII Unit Separator 单元分隔符用来分隔字段内为不同的数据元素，如数据子字段 		
    private static final String FIELD_TERMINATOR   = "\u001E";           // ASCII Record Separator 记录分隔符用来分隔字段 
    private static final String RECORD_TERMINATOR  = "\u001D";           // ASCII Group Separator 组分隔符用来分隔记录 

    private static final char INDICATOR_COUNT    = '2'; // Indicator count
    private static final char SUBFIELD_CODE_COUNT = '2'; // Subfield code count

    private static final char LENGTH_OF_LENGTH_OF_FIELD = '4'; 
    private static final char LENGTH_OF_STARTING_CHARACTER_POSITION = '5';

    private static final String UNUSED1 = "  "; 
    private static final String UNUSED2 = "   "; 
    private static final String TAG001 = "001";
    private static final String TAG008 = "008";
    /**
     * 40 characters of 008 plus its field terminator; the 001 length is added to this in make001.
     */
    private static final int SKIP = 41; // number of bytes in, to data fields 

    String outRecord, directory, field_001, field_008, dataField;
    char dollar;
    String dollarstring;
    int skip;
    /**
     * Fixed capacity: a record with more than 300 fields to output throws
     * ArrayIndexOutOfBoundsException.
     */
    String direlem[] = new String[300];
    int dircntr;
    /**
     * Stays false until the first tag line has been read, so the first outField call, which has no
     * field yet, writes nothing.
     */
    boolean startet = false;
    String field_data = "";
    String tag = "";
    String ind = "";
    
    
    /**
     * Handles the 001 field: strips leading spaces, remembers the value
     * and builds the 001 and 008 directory entries.
     * 
     * @param data
     * @param subfield
     */
    private String make001(String data, char subfield)
    {
        int len = 0;
        startet = false;

        // Only subfield 'a' or a blank builds the 001 entries; any other code returns data
        // unchanged and leaves directory as it was.
        switch (subfield)
        {
            case 0x61: // 'a'
            case 0x20: // blank

        		// Throws StringIndexOutOfBoundsException if data is empty or all spaces, since the
        		// loop has no length bound.
        		while (data.charAt(len) == ' ')
                {
                    len++;
                }

                data = data.substring(len);
                field_001 = data;
                len = data.length() + 1; // add one to include terminator code

                // Later fields start after the 001 and any 41-byte 008, so their directory start
                // positions are offset by this amount.
                skip = (field_008 != null ? SKIP : 0) + len; // remember to skip the 001!

                String lenStr = null;

                // The length is padded to two characters only, so a 001 of 99 or more characters
                // yields a wider string and shifts every later directory entry.
                if (len > 9)
                {
                    lenStr = "" + len;
                }
                else
                {
                    lenStr = "0" + len;
                }

                // The directory opens with a 12-character entry for tag 001 at start 0 with the
                // 001 length, then, if there is an 008, tag 008 of length 41 starting after the
                // 001. With a 7-character 001 plus terminator, len is 8 and the prefix reads
                // "001000800000" followed by "008004100008".
                directory = "00100" + lenStr + "00000";
                if (field_008 != null)
                {
                    directory += "0080041000" + lenStr;
                }

                break;
        }
        return data;
    }


    /**
     * Outputs one subfield of a field.
     * Trailing and leading spaces are removed; the 001 and 008 fields
     * and subfield 3 are handled separately.
     * @param data
     * @param subfield
     */
    private String outSubfield(String data, String ftag, char subfield, char nextsubfield)
    {
        int len = 0;
        int i;
        String result = null;

        // Trailing spaces are cut first, so an all-space value becomes empty before the 001/008
        // handling.
        len = data.length() - 1;

        while ((len >= 0) && (data.charAt(len) == ' '))
        {
            len--;
        }

        data = data.substring(0, len + 1);

        // subfield 3
        if (subfield == 0x33)
        {
            return data;
        }

        if (TAG001.equals(ftag))
        {
            result = make001(data, subfield);
            return result;
        }

        if (TAG008.equals(ftag))
        {
            result = data;
            // Overlays the start of the 40-character 008 with data and keeps the rest; data longer
            // than field_008 throws StringIndexOutOfBoundsException.
            field_008 = data + field_008.substring(data.length());

            return result;
        }

        if (subfield != ' ')
        {
            dataField += SUBFIELD_CODE + subfield;
        }

        i = 0;

        while ((i < data.length()) && (data.charAt(i) == ' '))
        {
            i++;
        }

        // An all-space subfield returns null, which the callers treat as a failure of the whole
        // record.
        if (i == data.length())
        {
            return null;
        }

        data = data.substring(i); // a subfield must not begin with a space
        dataField += data;

        result = data;
        return result;
    }


    /** Outputs one field and adds its directory entry.
        @param data the field content, subfields marked with the private-zone character */
    private String outField(String data, String ftag, String find)
    {
        String lnumber = null;
        String snumber = null;
        int fStart = 0;
        int fLen = 0;
        boolean moresubs = false;
        String sub = null;
        String nextsub = null;
        char subcode = ' ';
        char nextsubcode = ' ';

        if (!startet)
        {
            return data;
        }

        // Control fields other than 001 and 008 are dropped without a directory entry.
        if (!(TAG001.equals(ftag) || TAG008.equals(ftag)) && ftag.startsWith("00"))
        {
            return data;
        }

        fStart = dataField.length();

        // Two leading blanks followed by the subfield marker mean empty indicators and are dropped
        // so the marker comes first.
        if (data.startsWith(UNUSED1 + '\uE000'))
        {
            data = data.substring(2);
        }

        // Throws StringIndexOutOfBoundsException on empty data. Without a leading marker only 00x
        // fields are accepted; any other tag fails the record.
        if (data.charAt(0) != dollar)
        {
            // no subfields
            if (!ftag.startsWith("00"))
            {
                return null;
            }
            else
            {
                if (TAG001.equals(ftag)) // field_001 may not start with a space
                {
                    int i = 0;

                    while ((i < data.length()) && (data.charAt(i) == ' '))
                    {
                        i++;
                    }

                    data = data.substring(i);
                }

                data = outSubfield(data, ftag, subcode, nextsubcode = ' ');

                if (data == null)
                {
                    return null;
                }
            }
            return data;
        }

        data = data.substring(1);

        if (data.length() < 1)
        {
            return null;
        }

        if (!ftag.startsWith("00"))
        {
            dataField += find;
        }

        StringTokenizer st = new StringTokenizer(data, dollarstring);

        sub = (String)st.nextElement();

        if (sub.length() == 0)
        {
            return null;
        }

        subcode = sub.charAt(0);
        sub = sub.substring(1);

        moresubs = true;

        while (moresubs)
        {
            if (st.hasMoreElements())
            {
                nextsub = (String)st.nextElement();
                nextsubcode = nextsub.charAt(0);
                nextsub = nextsub.substring(1);
            }
            else
            {
                nextsub = null;
                nextsubcode = ' ';
            }

            // Subfields whose text is at most one character, such as a code followed only by a
            // space, are skipped rather than written.
            if ((sub != null) && (sub.length() > 1))
            {
                sub = outSubfield(sub, ftag, subcode, nextsubcode);

                if (sub == null)
                {
                    return null;
                }
            }

            if (nextsub != null)
            {
                subcode = nextsubcode;
                sub = nextsub;
            }
            else
            {
                moresubs = false;
            }
        }

        // 001 and 008 are kept apart from dataField and get their directory entries elsewhere, so
        // no terminator or entry is added here.
        if ((TAG001.equals(ftag) || TAG008.equals(ftag)))
        {
            return data;
        }

        dataField += FIELD_TERMINATOR;
        fLen = dataField.length() - fStart;

        lnumber = itoal(fLen, 4);

        if (lnumber == null)
        {
            return null;
        }

        // The start is relative to the base address, so it includes the 008 and 001 that precede
        // dataField in the output.
        snumber = itoal(fStart + skip, 5);

        if (snumber == null)
        {
            return null;
        }

        // Entry is tag(3) + length(4) + start(5) = 12 characters, for example "245003400052".
        direlem[dircntr] = ftag + lnumber + snumber;
        dircntr++;

        return data;
    }

    /**
     * 提供每条MARC记录的处理与调用，包含MARC记录头标(Leader)
     * @param record
     * @param last
     * @param first
     * @param recstatus
     * @param rectype
     * @param biblevel
     * @return the ISO 2709 record, or null if a field could not be written
     */
    public String getMARC2709(MarcRec mrec,
        String record, int last, int first, char recstatus, char rectype,
        char biblevel)
    {
        LDR ldr = new LDR();
      	//定义字符串数据、暂存数据
        String buf, cp, cq, test;
        int prelen, ii, x, Last, First;
        int lastchar = 0;
        boolean more, digits, SOF;
        boolean newField  = false;
        
        boolean has008 = false;
       
        has008 = (mrec.getS008() != null && mrec.getS008().trim().length() > 0);
        buf = record;
        First = 0;
        Last = 0;

        if (last > 0)
        {
            Last = last;
            First = first;
        }

        prelen = 5;
        // U+E000 in the input text marks the start of each subfield; it is swapped for the unit
        // separator on output.
        dollar = (char) 0xE000; // this is the private zone
        dollarstring = "\uE000";

        dataField = new String();
        directory = new String();
        field_001 = null;
        field_008 = null;
        
        if (has008)
        {
	        // Forty blanks; outSubfield overlays the given 008 text onto them.
	        field_008 = new String("                                        ");
        }
        
        outRecord = new String();

        dircntr = 0;
        startet = false;
        
        if (has008)
        {
	        // Used when there is no 001: one entry for 008, length 41, start 0. make001 overwrites
	        // it if a 001 appears.
	        directory = "008004100000";
	        skip = SKIP;
        }
        more = true;

        while (more && (buf.length() != 0))
        {
            x = 0;
            cp = buf;
            x = cp.indexOf("\n");
            
            if (x == -1)
            {
                more = false;
                x = buf.length();
            }
            else
            {
                cp = cp.substring(x + 1);
            }
            if (cp.length() == 0)
            {
                more = false;
            }
            SOF = false;
            
            // A line starting with '^' ends the record; later lines are ignored.
            if (buf.charAt(0) == '^')
            {
                // a '^' line ends the record
                break;
            }

            // A leading '*' forces a field start; x is the position of the newline, so it shrinks
            // by one with buf.
            if (buf.charAt(0) == '*')
            {
                buf = buf.substring(1);
                x--;
                SOF = true;
            }

            if (x == 0)
            {
                buf = cp;
                continue;    // filter out empty lines
            }

            digits = true;
            
            // A line whose first three characters are digits starts a new field; any other line
            // continues the current one. Lines shorter than three characters throw.
            for (ii = 0; ii < 3; ii++)
            {
                if (!Character.isDigit(buf.charAt(ii)))
                {
                    digits = false;
                    break;     // this is taken to mean 001-999
                }
            }

            newField = false;

            if (SOF)
            {
                if (!digits)
                {
                    buf = cp;
                    continue;   // after '*', a tag must follow
                }
                else
                {
                    newField = true;
                }
            }
            else
            {
                if (digits)
                {
                    newField = true;
                }
            }
            
            if (newField)
            {
                // The previous field is written only when the next one starts; the last field is
                // written after the loop.
                field_data = outField(field_data, tag, ind);
                if (field_data == null)
                {
                    return null;
                }

                startet = true;

                field_data = new String();
                tag = buf.substring(0, 3);
                buf = buf.substring(3);
                x -= 3;
                
                if (!tag.startsWith("00"))
                {
                    ind = buf.substring(0, 2);
                    buf = buf.substring(2);
                    x -= 2;
                }
                field_data += buf.substring(0, x);

                int i = field_data.length() - 1;
                while ((i >= 0) && (field_data.charAt(i) == ' ')) {i--;x--;}
                field_data = field_data.substring(0, i + 1);

                // In fixed-column mode (last > 0) a line that reaches the last column is taken as
                // wrapped, so the next line is joined without an added space.
                if ((Last != 0) && (x == Last - prelen))
                {
                    lastchar = 1;
                }
                else
                {
                    lastchar = 0;
                }
            }
            else
            {
                if (Last != 0)
                {
                    // Continuation text starts at column first (1-based).
                    cq = buf.substring(First - 1);
                    x -= (First - 1);
                    if ((lastchar != 0) && (cq.charAt(0) != ' ') &&
                        (cq.charAt(0) != dollar))
                    {
                        field_data += " ";
                    }
                }
                else
                {
                    int i = 0;
                    cq = buf;
                    while ((i < cq.length()) && (cq.charAt(i) == ' ')) {i++;x--;}
                    cq = cq.substring(i);
                    field_data += " ";
                }

                field_data += cq.substring(0, x);

                int i = field_data.length() - 1;
                while ((i >= 0) && (field_data.charAt(i) == ' ')) {i--;x--;}
                field_data = field_data.substring(0, i + 1);

                if ((Last != 0) && (x == Last - 5))
                {
                    lastchar = 1;
                }
                else
                {
                    lastchar = 0;
                }
            }
            
            int i = field_data.length() - 1;
            while ((i >= 0) && (field_data.charAt(i) == ' ')) {i--;}
            field_data = field_data.substring(0, i + 1);

            buf = cp;
        }

        field_data = outField(field_data, tag, ind);
        if (field_data == null)
        {
            return null;
        }

        if (has008)
        {
        	field_008 += FIELD_TERMINATOR;
        }

        // Directory entries are sorted by tag, while data stays in input order; each start
        // position points to its own field.
        Arrays.sort(direlem, 0, dircntr);

        for (ii = 0; ii < dircntr; ii++)
        {
            directory += direlem[ii];
        }

        directory += FIELD_TERMINATOR;
        dataField += RECORD_TERMINATOR;

        // Base address = 24 leader characters + directory; with the two 001/008 entries and one
        // other entry that is 24 + 37 = 61.
        x = 24 + directory.length();
	       
        test = itoal(x, 5);
        ldr.setBaseAdress(test.toCharArray());
        
        if (has008)
        {
			x += dataField.length() + field_008.length();
        }
        else
        {
			x += dataField.length();
        }
        if (field_001 != null)
        {
            x += field_001.length() + 1;
        }
       
        test = itoal(x, 5);
        ldr.setRecordLength(test.toCharArray());
        ldr.setRecordStatus(recstatus);
        ldr.setRecordType(rectype);
        ldr.setBibliographicLevel(biblevel);
        ldr.setIndicatorCount(INDICATOR_COUNT);
        ldr.setSubfieldCodeCount(SUBFIELD_CODE_COUNT);
        ldr.setEntry1(LENGTH_OF_LENGTH_OF_FIELD);
        ldr.setEntry2(LENGTH_OF_STARTING_CHARACTER_POSITION);
        ldr.setEntry3('0');
        ldr.setEntry4('0');
        outRecord = ldr.toString();
        // Place Directory Bytes
        outRecord += directory;

        // Place Variable Fields
        if (field_001 != null)
        {
            outRecord += field_001 + FIELD_TERMINATOR;
        }
        if (has008)
        {
	        outRecord += field_008;
        }
        // Place The data field
        outRecord += dataField;

        return outRecord;
    }
    
    /**
     * Converts a number into a zero-padded string of length 4 or 5.
     * Longer numbers are cut to that length; any other length gives null.
     */
   static String itoal(int n, int len)
    {
        if (len != 4 && len != 5)
        {
        	return null;
        }		
        
        String value = n + "";
        int localLen = value.length();
        
        if (localLen > len)
        {
        	return value.substring(0,len);
        }
        else
        {
	        for (int i=0; i<(len-localLen); ++i)
	        	value = "0" + value;
	        	
	        return value;
        }
    }

    public static void main(String[] args)
    {
        System.out.println(itoal(123, 4));
    }
}
