package com.soldetix.ice.util.charsets;

import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/** 
 * Contains encodings/decodings methods from/to Unicode for various charsets.
 *
 */

public class ICEUnicodeUtil {


    /** 
     * Encodings pathname root name
     *
     */
    public static final String ENCODINGS_DIRECTORY = "${ICE_HOME}/encodings";


    /**
     * This method creates an instance of a generic Java <CODE>String</CODE> for
     * a specified bytearray and a given encoding.
     * If the specified encoding is CCCII, ISO-8859-7Horizon, ISO-8859-7HorizonIP, ISO-8859-7Advance,
     * ISO-8859-7Horizon73 or ANSEL method uses special converters that are implemented
     * into this project.
     * 
     *
     * @param  data the bytearray that will be converted into a <CODE>String</CODE>
     * @param  encoding the encoding in which will be represented <CODE>String</CODE>
     * @return String representation of the bytearray in the specified encoding
     */
    public static String toUnicode(byte[] data, final String encoding) throws UnsupportedEncodingException {
        // Encoding names are matched case-insensitively, so "cccii" and "CCCII" both select the
        // project converter; a null encoding matches none of these branches and falls through to
        // the String constructor.
        if("CCCII".equalsIgnoreCase(encoding)) {
            // The anonymous PrivilegedAction can only capture effectively final locals, so the
            // array is copied into a final reference first.
            final byte[] finalBytes = data;
            // The converter runs inside doPrivileged so that the permissions of this class, not
            // those of the calling code, decide what it may access; the Object result is cast back
            // to String.
            return (String)AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                    return ICECCCII.toUnicode(finalBytes);
                                            }
                                    } );
        } else if("ISO-8859-7Horizon".equalsIgnoreCase(encoding)) {
            // Same pattern as the CCCII branch: a final copy for the inner class, then a
            // privileged call to the project converter.
            final byte[] finalBytes = data;
            return (String)AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                    return ICEISO88597Horizon.toUnicode(finalBytes);
                                            }
                                    } );
        } else if("ISO-8859-7HorizonIP".equalsIgnoreCase(encoding)) {
            final byte[] finalBytes = data;
            return (String)AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                    return ICEISO88597HorizonIP.toUnicode(finalBytes);
                                            }
                                    } );            
        } else if("ISO-8859-7Advance".equalsIgnoreCase(encoding)) {
            final byte[] finalBytes = data;
            return (String)AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                    return ICEISO88597Advance.toUnicode(finalBytes);
                                            }
                                    } );
        } else if("ISO-8859-7Horizon73".equalsIgnoreCase(encoding)) {
            final byte[] finalBytes = data;
            return (String)AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                    return ICEISO88597Horizon73.toUnicode(finalBytes);
                                            }
                                    } );
        } else if("ANSEL".equalsIgnoreCase(encoding)) {
            // ANSEL is the last project-specific name; any other encoding is handled by the
            // platform charsets below.
            final byte[] finalBytes = data;
            return (String)AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                    return ICEANSEL.toUnicode(finalBytes);
                                            }
                                    } );
        } else {
            // Platform decoding; an unknown charset name throws UnsupportedEncodingException, and
            // a null encoding makes the constructor throw NullPointerException.
            return new String(data, encoding);
        }            
    }


    /**
     * This method creates an instance of a generic Java bytearray 
     * for a specified <CODE>String</CODE> and a given encoding.
     * If the specified encoding is CCCII, ISO-8859-7Horizon, ISO-8859-7HorizonIP, ISO-8859-7Advance,
     * ISO-8859-7Horizon73 or ANSEL method uses special converters that are implemented
     * into this project.
     * 
     * @param  str String that will be converted into a bytearray
     * @param  encoding the encoding in which will be represented String
     * @return Bytearray representation of the String in the specified encoding
     */
    public static byte[] toBytes(String str, final String encoding) throws UnsupportedEncodingException {        
        // Mirrors toUnicode: the same six names are matched case-insensitively and each is sent to
        // the converter of the same name.
        if("CCCII".equalsIgnoreCase(encoding)) {
            final String finalText = str;
            // The double cast does the same thing as a single one; the privileged result is a
            // plain Object and must be cast to byte[].
            return (byte[])AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                    return ICECCCII.toBytes(finalText);
                                            }
                                    } );
        } else if("ISO-8859-7Horizon".equalsIgnoreCase(encoding)) {
            final String finalText = str;
            return (byte[])AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                    return ICEISO88597Horizon.toBytes(finalText);
                                            }
                                    } );
        } else if("ISO-8859-7HorizonIP".equalsIgnoreCase(encoding)) {
            final String finalText = str;
            return (byte[])AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                    return ICEISO88597HorizonIP.toBytes(finalText);
                                            }
                                    } );            
        } else if("ISO-8859-7Advance".equalsIgnoreCase(encoding)) {
            final String finalText = str;
            return (byte[])AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                    return ICEISO88597Advance.toBytes(finalText);
                                            }
                                    } );
        } else if("ISO-8859-7Horizon73".equalsIgnoreCase(encoding)) {
            final String finalText = str;
            return (byte[])AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                    return ICEISO88597Horizon73.toBytes(finalText);
                                            }
                                    } );
        } else if("ANSEL".equalsIgnoreCase(encoding)) {
            final String finalText = str;
            return (byte[])AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                    return ICEANSEL.toBytes(finalText);
                                            }
                                    } );
        } else {
            // Platform encoding; a null str throws NullPointerException here, and an unknown
            // charset name throws UnsupportedEncodingException.
            return str.getBytes(encoding);
        }            
    }


}

//ICEUnicodeUtil
