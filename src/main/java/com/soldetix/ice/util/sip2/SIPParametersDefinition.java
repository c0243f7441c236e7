/*
 * Maps the raw code values found in SIP fields to readable descriptions through four public static
 * Hashtables: circulation status, fee type, media type and security marker. Each table is filled
 * by its own static initializer when the class loads. Callers then look up a field's code string
 * directly. A code that is not in a table returns null from Hashtable.get.
 */
package com.soldetix.ice.util.sip2;

import java.util.Hashtable;

public class SIPParametersDefinition
{
    /**
    *                           Circulation Status                           
    *                               BL.CL - Patron Information Response         
    *                               AS.CL - Item Information Response            
    **/ 
    public static final Hashtable CIRCULATION_STATUS;
    /**
     * Runs once when the class loads, so the final field is filled before any caller can read it.
     * Keys are zero-padded two-digit strings, so looking up "3" instead of "03" finds nothing.
     */
    static 
    {
  		CIRCULATION_STATUS = new Hashtable();
		CIRCULATION_STATUS.put("01", "other");
		CIRCULATION_STATUS.put("02", "on order");
		CIRCULATION_STATUS.put("03", "available");
	   CIRCULATION_STATUS.put("04", "charged");
		CIRCULATION_STATUS.put("05", "charged; not to be recalled until earliest recall date");
		CIRCULATION_STATUS.put("06", "in process");
		CIRCULATION_STATUS.put("07", "recalled");
		CIRCULATION_STATUS.put("08", "waiting on hold shelf");
		CIRCULATION_STATUS.put("09", "waiting to be re-shelved");
		CIRCULATION_STATUS.put("10", "in transit between library locations");
		CIRCULATION_STATUS.put("11", "claimed returned");
		CIRCULATION_STATUS.put("12", "lost");
		CIRCULATION_STATUS.put("13", "missing");
    }
    
    /**
    *                          Fee Type                                        
    *                               BV.CC - Fee Paid                            
    *                               BM.BT - Renew Response   
    *                               BU.BT - Renew All Response
    *                               BT.CC - Patron Information Response
    **/ 
    public static final Hashtable FEE_TYPE;
    /**
     * Fee type codes run from "01" to "09". Any other code, such as "10", returns null.
     */
    static 
    {
  		FEE_TYPE = new Hashtable();
		FEE_TYPE.put("01", "other/unknown");
	   FEE_TYPE.put("02", "administrative");
		FEE_TYPE.put("03", "damage");
		FEE_TYPE.put("04", "overdue");
		FEE_TYPE.put("05", "processing");
		FEE_TYPE.put("06", "rental");
		FEE_TYPE.put("07", "replacement");
		FEE_TYPE.put("08", "computer access charge");
		FEE_TYPE.put("09", "hold fee");
    }
    
    /**
    *                          Media Type                                      
    *                               AP.CK - Item Status Update Response        
    *                               AS.CK - Item Information Response                                
    **/ 
    public static final Hashtable MEDIA_TYPE;
    static 
    {
  		MEDIA_TYPE = new Hashtable();
		// Media type keys have three digits, unlike the other tables, so a book is looked up as
		// "001" and not "01".
		MEDIA_TYPE.put("000", "other");
		MEDIA_TYPE.put("001", "book");
	   MEDIA_TYPE.put("002", "magazine");
		MEDIA_TYPE.put("003", "bound journal");
		MEDIA_TYPE.put("004", "audio tape");
		MEDIA_TYPE.put("005", "video tape");
		MEDIA_TYPE.put("006", "CD/CDROM");
		MEDIA_TYPE.put("007", "diskette");
		MEDIA_TYPE.put("008", "book with diskette");
		MEDIA_TYPE.put("009", "book with CD");
		MEDIA_TYPE.put("010", "book with audio tape");
    }
   
    /**
    *                          Security Marker                                
    *                               AP.CG - Item Status Update Response        
    **/    
    public static final Hashtable SECURITY_MARKER;
    static 
    {
  		SECURITY_MARKER = new Hashtable();
		// Security marker codes start at "00", which is the "other" entry here. The circulation
		// and fee tables use "01" for that meaning, and the media table uses "000".
		SECURITY_MARKER.put("00", "other");
		SECURITY_MARKER.put("01", "None");
	   SECURITY_MARKER.put("02", "3M Tattle-Tape Security Strip");
		SECURITY_MARKER.put("03", "3M Whisper Tape");
    }
   
}
