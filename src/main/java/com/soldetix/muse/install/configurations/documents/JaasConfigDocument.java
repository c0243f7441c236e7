package com.soldetix.muse.install.configurations.documents;

import com.soldetix.muse.install.ismp.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class JaasConfigDocument extends MuseUsersDocument
{
	protected Hashtable userEntriesCommented = new Hashtable();

	public void emptyComments()
	{
		// After clearing, the next save writes no commented copies, so deleted records disappear
		// from the file entirely.
		userEntriesCommented.clear();
	}

	/**
	 * Same entries as userEntries but in file order, so saveInOrderOfInsertion and getUserList
	 * follow the file; only addUserEntry and loadUserEntry add names to it.
	 */
	protected LinkedHashMap<String, JaasConfigEntry> orderedUserEntries = new LinkedHashMap<String, JaasConfigEntry>();

	/**
	 * Set only by a load with a null user and never reset. After the first full load,
	 * setUserEntries and deleteUserEntries work on the cached maps without rereading the file.
	 */
	private boolean allEntriesLoaded = false;

	public JaasConfigDocument( String docPath) 
	{
		super(docPath);
	}

	public String getUserEntry( String userID) throws Exception
	{
		// Hashtable.get returns null for an unknown or not yet loaded id, so this call then throws
		// NullPointerException.
		return userEntries.get(userID).toString();
	}

	public void setUserEntry( String userID, String userEntry, boolean overwrite) throws Exception
	{
		setUserEntries(new String[] { userID, userEntry }, overwrite);
	}

	public void deleteUserEntry( String userID) throws Exception
	{
		deleteUserEntries(new String[] {userID});
	}

	public void deleteUserEntries( String[] userIDs) throws Exception
	{
		//this call makes sure all entries are loaded
		if (!allEntriesLoaded)
		{
			loadUserEntry(null);
		}

		JaasConfigEntry entry = null;
		for (int i = userIDs.length - 1; i >= 0; i--)
		{
			// Unknown ids are skipped. A removed record moves to userEntriesCommented rather than
			// vanishing, so the next save still writes it as a commented copy.
			entry = (JaasConfigEntry) userEntries.remove(userIDs[i]);

			if (entry != null)
			{
				entry.setCommented(true);
				userEntriesCommented.put(entry.getName(), entry);
				orderedUserEntries.remove(userIDs[i]);
			}
		}
	}

	public void deleteUserEntryPermanently(String userID)
	{
		// Removes only from userEntries and forces no load. orderedUserEntries and
		// userEntriesCommented keep the record, so saveInOrderOfInsertion and getUserList still
		// include it.
		userEntries.remove(userID);
	}

	public void save() throws IOException
	{
		// FileOutputStream truncates the existing file, and the writer uses the platform default
		// charset.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(docPath)));
		JaasConfigEntry entry = null;
		JaasConfigEntry entryCommented = null;
		boolean firstTime = true;

		HashMap writtenCommentedEntries = new HashMap();

		// Hashtable enumeration order is unspecified, so records may come out in a different order
		// than in the file; saveInOrderOfInsertion keeps file order.
		Enumeration enumeration = userEntries.elements();

		while (enumeration.hasMoreElements())
		{
			entry = (JaasConfigEntry) enumeration.nextElement();
			entryCommented = (JaasConfigEntry) userEntriesCommented.get(entry.getName());

			// Records are separated by two line separators; firstTime keeps the output from
			// starting with blank lines.
			if ( firstTime)
			{
				firstTime = false;
			}
			else
			{
				writer.write( Util.LINE_SEPARATOR);
				writer.write( Util.LINE_SEPARATOR);
			}
			writer.write( entry.toString());

			// A replaced record is written right after its replacement and noted in
			// writtenCommentedEntries, so the second pass skips it.
			if (entryCommented != null)
			{
				writer.write( Util.LINE_SEPARATOR);
				writer.write( Util.LINE_SEPARATOR);
				writer.write( entryCommented.toString());

				writtenCommentedEntries.put(entryCommented.getName(), entryCommented);
			}
		}

		// The second pass writes commented records with no live record of the same name, such as
		// deleted ones.
		enumeration = userEntriesCommented.elements();

		while (enumeration.hasMoreElements())
		{
			entry = (JaasConfigEntry) enumeration.nextElement();

			//the 'commented entry' was already written on the lines above
			if (writtenCommentedEntries.get(entry.getName()) != null)
			{
				//ignore this
				continue;
			}

			if ( firstTime)
			{
				firstTime = false;
			}
			else
			{
				writer.write( Util.LINE_SEPARATOR);
				writer.write( Util.LINE_SEPARATOR);
			}
			writer.write( entry.toString());
		}

		writer.flush();
		writer.close();
	}

	public void saveInOrderOfInsertion() throws IOException
	{
		BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( docPath)));
		JaasConfigEntry entry = null;
		JaasConfigEntry entryCommented = null;
		boolean firstTime = true;

		HashMap writtenCommentedEntries = new HashMap();

		// Walks orderedUserEntries, so this pass writes only records loaded from the file or added
		// through addUserEntry.
		Iterator keys = orderedUserEntries.keySet().iterator();

		while (keys.hasNext())
		{
			Object key = keys.next();

			entry = orderedUserEntries.get(key);
			entryCommented = (JaasConfigEntry) userEntriesCommented.get(entry.getName());

			if ( firstTime)
			{
				firstTime = false;
			}
			else
			{
				writer.write(Util.LINE_SEPARATOR);
				writer.write(Util.LINE_SEPARATOR);
			}
			writer.write( entry.toString());

			if (entryCommented != null)
			{
				writer.write(Util.LINE_SEPARATOR);
				writer.write(Util.LINE_SEPARATOR);
				writer.write(entryCommented.toString());

				writtenCommentedEntries.put(entryCommented.getName(), entryCommented);
			}
		}

		// As in save, the leftover commented records go last, in Hashtable order.
		Enumeration enumeration = userEntriesCommented.elements();

		while (enumeration.hasMoreElements())
		{
			entry = (JaasConfigEntry) enumeration.nextElement();

			//the 'commented entry' was already written on the lines above
			if (writtenCommentedEntries.get(entry.getName()) != null)
			{
				//ignore this
				continue;
			}

			if ( firstTime)
			{
				firstTime = false;
			}
			else
			{
				writer.write(Util.LINE_SEPARATOR);
				writer.write(Util.LINE_SEPARATOR);
			}
			writer.write(entry.toString());
		}

		writer.flush();
		writer.close();
	}

	public void setUserEntries( String[] userIDUserEntry, boolean overwrite) throws Exception
	{
		//this call makes sure all entries are loaded
		if (!allEntriesLoaded)
		{
			loadUserEntry(null);
		}

		String userID, userEntry;
		JaasConfigEntry entry;

		for (int i = 0; i < userIDUserEntry.length; i += 2)
		{
			userID = userIDUserEntry[i];
			userEntry = userIDUserEntry[i + 1];
			entry = (JaasConfigEntry) userEntries.get(userID);

			// With overwrite false an existing record is kept unchanged. Otherwise the old record,
			// if any, is flagged commented and kept under userID, so the next save writes it after
			// the new one.
			if ( overwrite || entry == null)
			{
				if ( entry != null)
				{
					entry.setCommented(true);
					userEntriesCommented.put(userID, entry);
				}

				// parseEntry returns null when the string holds no complete "name { ... };"
				// record. Hashtable rejects null values, so such input throws NullPointerException
				// here.
				userEntries.put(userID, JaasConfigEntry.parseEntry(userEntry));
				// Only ids already in file order are updated there. A new id reaches userEntries
				// alone, so saveInOrderOfInsertion and getUserList leave it out.
				if ( orderedUserEntries.containsKey(userID))
				{
					orderedUserEntries.put(userID, (JaasConfigEntry) userEntries.get(userID));
				}
			}
		}
	}

	public void addUserEntry(String userID, String userEntry) throws Exception
	{
		userEntries.put(userID, JaasConfigEntry.parseEntry(userEntry));
		// Parses the string a second time, so the two maps hold separate but equal records. Unlike
		// setUserEntries, this keeps no commented copy of a record it replaces and forces no load.
		orderedUserEntries.put(userID, JaasConfigEntry.parseEntry(userEntry));
	}

	/**
	 *   Loads user entries.
	 *   If param user==null then all users are loaded otherwise only that
	 * user.
	 *
	 */
	public void loadUserEntry(String user) throws IOException
	{
		File file = new File(docPath);

		if (file.exists() == false)
		{
			// A missing file is reported as FileNotFoundException before any map is touched.
			throw new FileNotFoundException("");
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(new JaasConfigInputStream(new FileInputStream(file))));

		JaasConfigEntry entry = null;

		// A full load discards cached records first; a single-user load merges matching records
		// into the existing maps.
		if (user == null)
		{
			userEntries.clear();
			orderedUserEntries.clear();
		}

		while ((entry = JaasConfigEntry.parseNextEntry(reader)) != null)
		{
			// match accepts dotted names, so one id may load several records. A later record with
			// the same name replaces an earlier one in both maps.
			if (user == null || entry.match(user))
			{
				userEntries.put(entry.getName(), entry);
				orderedUserEntries.put(entry.getName(), entry);
			}
		}

		reader.close();

		if (user == null)
		{
			allEntriesLoaded = true;
		}
	}

	public ArrayList<String> getUserList()
	{
		ArrayList<String> users = new ArrayList<String>();
		// Lists names in file order from orderedUserEntries, unlike the inherited version, which
		// uses userEntries.
		Iterator keys = orderedUserEntries.keySet().iterator();
		while (keys.hasNext())
		{
			users.add((String) keys.next());
		}
		return users;
	}

	public boolean getDefaultOverwriteOption()
	{
		// Returns true, for which setUserEntries replaces existing records and keeps the old ones
		// as commented copies.
		return true;
	}

	public static class JaasConfigEntry
	{
		private String name = null;
		private String value = null;

		private boolean commented = false;

		/**
		 * startRecordRE matches a line that starts, after optional spaces, with a name of word
		 * characters and dots followed by "{", and captures the name. finishRecordRE matches "}"
		 * followed by optional spaces and ";".
		 */
		public static RE startRecordRE = null;
		public static RE finishRecordRE = null;
		static
		{
			try
			{
				startRecordRE = new RE("^\\s*([\\w\\.]+)\\s*\\{");
				finishRecordRE = new RE("\\}\\s*\\;\\s*");
			}
			catch (RESyntaxException ex)
			{
			}
		}

		public JaasConfigEntry( String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		/**
		 * Reads lines until one record closes and returns it, or returns null at end of input with
		 * no closed record; lines before the opening line are consumed and lost. Offsets are
		 * measured in oldPage, the text read so far. Example with "\n" as separator: the lines "A
		 * {", "  x;", "};" give start 3 (just past "{") and end 9 (oldPage "A {\n  x;\n" plus the
		 * "}" at offset 0). The body is then "\n  x;\n", and toString rebuilds "A {\n  x;\n};".
		 */
		public static JaasConfigEntry parseNextEntry( BufferedReader reader) throws IOException
		{
			JaasConfigEntry entry = null;

			int start = -1;
			int end = -1;

			String foundedName = null;
			String foundedBody = "";

			boolean startReading = false;

			StringBuffer oldPage = new StringBuffer();
			String currentAddition = null;
			String currentLine = null;

			while (entry == null && (currentLine = reader.readLine()) != null)
			{

				currentAddition = currentLine + Util.LINE_SEPARATOR;

				// A second opening line before a closing one restarts the record with the new name
				// and start.
				if(startRecordRE.match(currentLine) == true)
				{
					startReading = true;

					foundedName = startRecordRE.getParen(1);
					start = oldPage.length() + startRecordRE.getParenEnd(0);
				}


				// Tested after the start check, so a record opened and closed on one line is
				// found; a closing line before any opening line is ignored.
				if(startReading == true && finishRecordRE.match(currentLine) == true)
				{
					startReading = false;

					end = oldPage.length() + finishRecordRE.getParenStart(0);

					foundedBody = (oldPage.toString() + currentAddition).substring(start, end);

					entry = new JaasConfigEntry(foundedName, foundedBody);
				}

				// Appended only after both checks, so during them oldPage.length() is the offset
				// of the current line's first character.
				oldPage.append(currentAddition);
			}

			return entry;

		}

		/**
		 * Parses the first complete record in entryString and ignores the rest; returns null if
		 * there is none.
		 */
		public static JaasConfigEntry parseEntry( String entryString)
		{
			JaasConfigEntry entry = null;

			try
			{
				BufferedReader reader = new BufferedReader(new StringReader(entryString));
				entry = JaasConfigEntry.parseNextEntry(reader);

				reader.close();
			}
			catch (IOException ex)
			{
				//ignore it
			}

			return entry;
		}

		public String toString()
		{
			StringBuffer result = new StringBuffer();

			if ( isCommented())
			{
				result.append( "// Commented out by Muse Setup: " + DateFormat.getInstance().format( new Date()));
				result.append( Util.LINE_SEPARATOR);
				result.append( "/*" + Util.LINE_SEPARATOR);
			}

			result.append( name + " {");
			result.append( value);
			result.append( "};");

			if ( isCommented())
			{
				result.append( Util.LINE_SEPARATOR + "*/");
			}

			return result.toString();
		}



		/**
		 * Matches when the name equals the id, ends with "." + id
		 * or starts with id + ".".
		 */
		public boolean match( String id)
		{
			// Example: id "app" matches "app", "x.app" and "app.y", but not "apps".
			return ( 
				name.equals( id) || 
				name.endsWith( "." + id) || 
				name.startsWith( id + "."));
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getValue()
		{
			return value;
		}

		public void setValue(String value)
		{
			this.value = value;
		}
		public boolean isCommented()
		{
			return commented;
		}

		public void setCommented(boolean commented)
		{
			this.commented = commented;
		}

	}//class JaasConfigEntry

	/**
	 * Input stream that strips comments from the underlying stream while
	 * leaving string and character literals untouched.
	 */
	public static class JaasConfigInputStream extends InputStream
	{
		private InputStream inputStream = null;

		/**
		 * Holds the literal or comment opening being scanned. Once status is back to OUTSIDE, its
		 * remaining characters are handed out one per read.
		 */
		StringBuffer buffer = new StringBuffer();

		/**
		 * States of the scanner in customRead.
		 */
		public final static int OUTSIDE = 0;
		public final static int EVALUATING_COMMENT = 1;
		public final static int SIMPLE_COMMENT = 2;
		public final static int COMPLEX_COMMENT = 3;
		public final static int STRING = 4;
		public final static int CHARACTER = 5;

		int status = OUTSIDE;
		/**
		 * Characters returned since the last line break; reset on each CR or LF.
		 */
		StringBuffer lastLineBuffer = new StringBuffer();


		public JaasConfigInputStream( InputStream inputStream)
		{
			this.inputStream = inputStream;
		}

		public void close() throws IOException
		{
			inputStream.close();
		}

		public int read() throws IOException
		{
			int ch = customRead();

			if ( ch == '\r' || ch == '\n')
			{
				lastLineBuffer.setLength( 0);
			}
			else
			{
				lastLineBuffer.append( (char) ch);
			}

			return ch;
		}



		/**
		 * Returns the next character with comments removed. Ordinary characters outside literals
		 * pass straight through. A quote or "/" switches the state and is buffered; literals are
		 * buffered whole and replayed once closed, while comment text is dropped. End of input
		 * inside a literal or comment returns -1, and the buffered characters are lost.
		 */
		private int customRead() throws IOException
		{
			int ch;
			int position;

			while (true)
			{
				// While the state is OUTSIDE and characters are still buffered, those are returned
				// before any more input is read.
				if ( ! ( status == OUTSIDE && buffer.length() > 0))
				{
					ch = inputStream.read();

					if (ch == -1)
					{
						return -1;
					}

					if (status == OUTSIDE)
					{
						if ( ch == '"')
						{
							status = STRING;
							buffer.setLength( 0);
						}
						else
						if ( ch == '\'')
						{
							status = CHARACTER;
							buffer.setLength( 0);
						}
						else
						if ( ch == '/')
						{
							status = EVALUATING_COMMENT;
							buffer.setLength( 0);
						}
						else
						{
							return ch;
						}
					}

					buffer.append( (char) ch);


					if ( status == STRING)
					{
						if ( ch == '"')
						{
							// Counts the backslashes just before this quote; an even count means
							// the quote is not escaped. Example: text ending in two backslashes
							// then a quote gives count 2 and closes, while one backslash gives
							// count 1 and stays open. The length check keeps the opening quote
							// from closing itself.
							position = buffer.length() - 2;

							int count = 0;
							String bufferString = buffer.toString();

							while ( position >= 0 && bufferString.charAt( position) == '\\' )
							{
								position--;
								count++;
							}

							if ( buffer.length() >= 2 && count % 2 == 0)
							{
								status = OUTSIDE;
							}
						}

						// A line break ends an unclosed literal, so a stray quote affects only its
						// own line.
						if ( ch == '\r' || ch == '\n')
						{
							status = OUTSIDE;
							buffer.append( ch);
						}
					}
					else
					if ( status == CHARACTER)
					{
						if ( ch == '\'')
						{
							position = buffer.length() - 2;

							int count = 0;
							String bufferString = buffer.toString();

							while ( position >= 0 && bufferString.charAt( position) == '\\' )
							{
								position--;
								count++;
							}

							if ( buffer.length() >= 2 && count % 2 == 0)
							{
								status = OUTSIDE;
							}
						}

						if ( ch == '\r' || ch == '\n')
						{
							status = OUTSIDE;
							buffer.append( ch);
						}
					}
					else
					if ( status == EVALUATING_COMMENT)
					{
						if ( buffer.length() >= "//".length() && buffer.toString().startsWith( "//"))
						{
							status = SIMPLE_COMMENT;
						}
						else
						if ( buffer.length() >= "/*".length() && buffer.toString().startsWith( "/*"))
						{
							status = COMPLEX_COMMENT;
						}
						else
						if ( buffer.length() >= "//".length() && buffer.length() >= "/*".length())
						{
							status = OUTSIDE;
						}
					}
					else
					if ( status == SIMPLE_COMMENT)
					{
						// The comment text is dropped, but the line break that ends it is
						// returned, so line boundaries are kept.
						if ( ch == '\r' || ch == '\n')
						{
							status = OUTSIDE;
							buffer.setLength( 0);

							return ch;
						}
					}
					else
					if ( status == COMPLEX_COMMENT)
					{
						if ( ch == '/' || buffer.toString().indexOf( "*/") == -1)
						{
							//keep reading
						}
						else
						{
							status = OUTSIDE;
							buffer.setLength( 0);

							return ch;
						}
					}
				}

				if ( status == OUTSIDE)
				{
					//don't go inside the cycle because if there are still chars in the
					//buffer then the "outer" loop will be executed again and in the case
					//when this function is called from another "outer" function (readLine)
					//an endless cycle might be possible
					break;
				}

			}//while

			// Reached only with status OUTSIDE and at least one buffered character, so charAt(0)
			// always exists here.
			int ch2 = buffer.charAt( 0);
			buffer.deleteCharAt( 0);

			return ch2;
		}

	}//class JaasConfigInputStream
}
