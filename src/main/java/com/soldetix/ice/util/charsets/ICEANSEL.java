package com.soldetix.ice.util.charsets;

import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Conversion between ANSEL encoded bytes and Unicode strings.
 */
public class ICEANSEL
{
	
	/**
	*  ANSEL to Unicode conversion properties :<br>
	*  {@value #ANSEL_UNICODE_FILE_NAME}		<br>
	*/
	public static final String ANSEL_UNICODE_FILE_NAME = "ansel2unicode.map";	
	
	/**
	*  Unicode to ANSEL conversion properties :<br>
	*  {@value #UNICODE_ANSEL_FILE_NAME}		<br>
	*/
	public static final String UNICODE_ANSEL_FILE_NAME = "ansel2unicode.map";	
	
	/**
	 *  Unicode to Latin Normalization :<br>
	 *  {@value #UNICODE_LATIN_NORMALIZATION_FILE_NAME}		<br>
	 */
	public static final String UNICODE_LATIN_NORMALIZATION_FILE_NAME = "latinNormalizationSubset.map";
	
	/**
	 * These three tables are loaded lazily on first use without synchronization, so concurrent
	 * first calls may each load them.
	 */
	static volatile char[] ansel2UnicodeMap = null;
	static volatile Hashtable unicode2anselMap = null;
	static volatile Hashtable unicodeLatinNormalization = null;

	/**
	 * Initialize the unicode to ansel and ansel to unicode conversion classes
	 *
	 */
	private static boolean initialize()
	{
		InputStream input = null;
		Hashtable newUnicode2anselMap = new Hashtable();
		char[] newAnsel2UnicodeMap = new char[256];
		try
		{
			// The tables are assigned even when loading fails, so a failed load still leaves them non-null.
			// Later calls then skip initialize and use partial maps.

			try
			{
				// The file under ICE_HOME takes precedence, and the classpath resource is the
				// fallback.
				input = new FileInputStream(ICEConfiguration.resolveVariables("${ICE_HOME}/encodings/"+ANSEL_UNICODE_FILE_NAME));
			}
			catch(IOException e)
			{
				input = ICEANSEL.class.getResourceAsStream("/"+ANSEL_UNICODE_FILE_NAME);
			}

			if(input == null)
			{
				return false;
			}

			Properties anselProperties = new Properties();
			anselProperties.load(input);
			Enumeration propertyNames = anselProperties.propertyNames();

			while(propertyNames.hasMoreElements())
			{
				try
				{
					String anselStr = (String)propertyNames.nextElement();
					// convert to unicode and int
					Integer anselByte = Integer.valueOf(anselStr, 16);
					// get unicode
					String unicodeStr = anselProperties.getProperty(anselStr);
					Integer unicodeInt = Integer.valueOf(unicodeStr, 16);
					newUnicode2anselMap.put(unicodeInt, anselByte);
			        // the ansel2 unicode
					int anselByteValue = anselByte.intValue();
					// The array is indexed by the ANSEL byte (0–255). A duplicate Unicode value in
					// the file overwrites the reverse mapping, so the last one read wins.
					newAnsel2UnicodeMap[anselByteValue] = (char)unicodeInt.intValue();
				}
				catch(Exception ex)
				{
				}
			}
		}
		catch(Exception ex)
		{
			return false;
		}
		finally
		{
			unicode2anselMap = newUnicode2anselMap;
			ansel2UnicodeMap = newAnsel2UnicodeMap;
			if(input != null)
			{
				try
				{
					input.close();
				}
				catch(IOException ex)
				{
				}
			}
		}

		return true;
	}

	/**
	 * Converts a Unicode string to ANSEL bytes.
	 */
	public static byte[] toBytes(String str)
	{
		if(unicode2anselMap == null && !initialize())
		{
			return new byte[0];
		}

		// The table is marked as loaded once the file is read, so a missing or unreadable file
		// leaves normalization empty and it is not retried.
		if(unicodeLatinNormalization == null){ // initialize only if not yet initialized
			Hashtable newUnicodeLatinNormalization = new Hashtable();
			InputStream input = null;
			try{
				try
				{
					input = new FileInputStream(ICEConfiguration.resolveVariables("${ICE_HOME}/encodings/"+UNICODE_LATIN_NORMALIZATION_FILE_NAME));
				}
				catch(IOException e)
				{
					input = ICEANSEL.class.getResourceAsStream("/"+UNICODE_LATIN_NORMALIZATION_FILE_NAME);
				}
				if(input != null){ // initialize normalization only if the file can be open
					Properties normalizationProps = new Properties();
					normalizationProps.load(input);
					Enumeration propertyNames = normalizationProps.propertyNames();
					Integer tmp[];

					while(propertyNames.hasMoreElements()){ // go through the props and build the normalization table
						String indexStr = (String)propertyNames.nextElement();
						String canonicalStr = normalizationProps.getProperty(indexStr);
						// Each value is a whitespace-separated list of hex code points. Tokens
						// that fail to parse are dropped, which may leave an empty replacement
						// that deletes the character.
						StringTokenizer strTok = new StringTokenizer(canonicalStr);
						Vector tmpV = new Vector();
						// only valid numbers are considered
						while(strTok.hasMoreTokens())
							try{
								tmpV.add(Integer.valueOf(strTok.nextToken(), 16));
							} catch (NumberFormatException e){
							};
						tmp = (Integer[])tmpV.toArray(new Integer[0]);
						newUnicodeLatinNormalization.put(Integer.valueOf(indexStr, 16), tmp);
					}
				}
			}
			catch(Exception ex){}
			finally
			{
				unicodeLatinNormalization = newUnicodeLatinNormalization;
				if(input != null)
				{
					try
					{
						input.close();
					}
					catch(IOException ex)
					{
					}
				}
			}
		}

		// Precomposed characters are first expanded into sequences from the table, so combining
		// marks reach the loop below.
		str = normalize(str);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StringBuffer stack = new StringBuffer();

		for(int i = 0; i < str.length(); i++)
		{
			try
			{
				char ch =  str.charAt(i);
				// ANSEL places combining marks before their base character, while Unicode places
				// them after. Each base character opens a new group, and the previous group is
				// emitted in reverse.
				if(!combining(ch))
				{
					// reverse the string in the stack
					for(int j = stack.length() - 1; j >= 0; j--)
					{
						char tmp = stack.charAt(j);
						// ASCII passes through unchanged. Non-ASCII characters with no ANSEL
						// mapping are silently dropped.
						if(tmp < 128)
						{
							baos.write(tmp);
						}
						else
						{
							Integer byteInt = (Integer) unicode2anselMap.get(new Integer(tmp));
							if(byteInt != null)
							{
								baos.write(byteInt.intValue());
							}
						}
					}
					stack.setLength(0);
				}
				stack.append(ch);
			}
			catch(Exception ex)
			{
			}
		}
		try
		{
			// This flushes the final group, which the loop leaves on the stack.
			for(int j = stack.length() - 1; j >= 0; j--)
			{
				char tmp = stack.charAt(j);
				if(tmp < 128)
				{
					baos.write(tmp);
				}
				else
				{
					Integer byteInt = (Integer) unicode2anselMap.get(new Integer(tmp));
					if(byteInt != null)
					{
						baos.write(byteInt.intValue());
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
		return baos.toByteArray();
	}

	/**
	 * Converts ANSEL bytes to a Unicode string.
	 */
	public static String toUnicode(byte[] b)
	{
		try
		{
			if(ansel2UnicodeMap == null && !initialize())
			{
				return "";
			}
			StringBuffer stack = new StringBuffer();
			StringBuffer result = new StringBuffer();
			for(int i = 0; i < b.length; i++)
			{
				try
				{
					int positive = b[i];
					if(positive < 0)
					{
						// This converts a signed Java byte to 0–255. For example, -29 becomes 227.
						positive = 256 + b[i];
					}
					char unicode = ansel2UnicodeMap[positive];
					// unmapped bytes are kept as they are
					if(unicode  == 0)
					{
						unicode = (char)positive;
					}
					stack.append(unicode);
					// Marks accumulate until a base character arrives. Reversing the stack then
					// moves the base in front of its marks, as Unicode requires.
					if(!combining(unicode))
					{
						stack.reverse();
						result.append(stack);
						stack.setLength(0);
					}
				}
				catch(Exception ex)
				{
				}
			}
			// Trailing marks that have no base are appended in their original order.
			result.append(stack);
			return result.toString();
		}
		catch(Exception ex)
		{
			return "";
		}
	}

	/**
	 * Replaces the characters found in the normalization table
	 * with their corresponding sequences.
	 */
	private static String normalize(String str)
	{
		StringBuffer result = new StringBuffer();
		for(int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			Integer[] corresp = (Integer[])unicodeLatinNormalization.get(new Integer(ch));
			if(corresp != null)
			{
				for(int j = 0; j < corresp.length; j++)
				{
					if(corresp[j] != null)
					{
						result.append((char)corresp[j].intValue());
					}
				}
			}
			else
			{
				result.append(ch);
			}

		}
		return result.toString();
	}

	/**
		 * Whether the character is a combining mark or modifier.
		 */
		private static boolean combining(char unicode)
		{
			// This covers the combining diacritics
			// 0300–036F, and the combining half marks FE20–FE2F.
			return (unicode >= 0x0300 && unicode <= 0x036f) || // 0x0300 to 0x036f are combining marks
			       (unicode >= 0xfe20 && unicode <= 0xfe2f);   // combining half marks

		}

	/**
	 * Simple conversion test.
	 */
	public static void main(String args[])
	{
		byte[] b = {(byte)'a',(byte)'o',(byte)227,(byte)'u',(byte)'t'};

		String unicode = toUnicode(b);
		for(int i = 0; i < unicode.length(); i++)
		{
			System.out.println((int)unicode.charAt(i));
		}
		System.out.println(unicode);

		unicode="e\u0301";
		unicode="\u00e9";
		unicode="\u00e6";
		b = toBytes(unicode);
		
		for(int i = 0; i < b.length; i++)
		{
			System.out.println(b[i]);
		}
		
		unicode = toUnicode(b);
		for(int i = 0; i < unicode.length(); i++)
		{
			System.out.println((int)unicode.charAt(i));
		}
	}


}
