package com.soldetix.muse.factory.infobase.util;

import com.soldetix.ice.tools.util.ICECRCCheckedInputStream;
import com.soldetix.ice.util.ICEXmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Utilities for reading, listing and building jar files.
 */
public class JarUtil
{
    boolean isWin;
    /**
     * Keyed by the normalized name, so adding the same file twice stores it once; enumeration
     * order is not the order of adding.
     */
    Hashtable fileNames  = new Hashtable();
    String    path;


    /**
     * Constructor for the JarUtil object
     *
     * @param path  directory or jar file the added files are taken from
     */
    public JarUtil(String path)
    {
        this.path = path;
        String osName = System.getProperty("os.name");
        // On Windows a drive prefix such as "C:" is stripped from entry names in add.
        isWin = osName.startsWith("Windows");
    }

    /**
     * Opens the jar file at the given path.
     *
     * @param path         path of the jar file
     * @return             the opened jar file
     */
    public static JarFile createJarFile(String path) throws IOException
    {
        File file = new File(path);
        if (!file.exists()) throw new FileNotFoundException("File " + path + " not found.");
        JarFile jarFile = null;
        try
        {
            jarFile = new JarFile(path);
        }
        catch (FileNotFoundException fne)
        {
          throw new FileNotFoundException("File " + path + " not found.");
        }
        catch (ZipException zipe)
        {
          throw zipe;
        }
        return jarFile;
    }
    /**
     * Gets a CRC-checked input stream for an entry of the jar file.
     *
     * @param jarFile        the jar file
     * @param entryFileName  name of the entry, with either separator
     * @return               the input stream of the entry
     */
    public static InputStream getInputStream(JarFile jarFile, String entryFileName)
                throws IOException, FileNotFoundException
    {
        // Tries "/" separators first, then "\", so entries written with either separator are
        // found.
        JarEntry entry = jarFile.getJarEntry(entryFileName.replace('\\', '/'));
        if (entry == null) entry = jarFile.getJarEntry(entryFileName.replace('/', '\\'));
        if (entry == null)
        {
            throw new FileNotFoundException("Entry " + entryFileName + " not found in " + jarFile.getName());
        }
        // Reading to the end checks the data against the CRC stored in the entry.
        return new ICECRCCheckedInputStream(jarFile.getInputStream(entry), entry.getCrc());
    }

    /**
     * Gets a CRC-checked input stream for an entry of the jar file at the given path.
     *
     * @param jarPathFile    path of the jar file
     * @param entryFileName  name of the entry
     * @return               the input stream of the entry
     */
    public static InputStream getInputStream(String jarPathFile, String entryFileName)
                throws IOException, FileNotFoundException
    {
        // The opened jar stays open while the returned stream is in use and is closed with it.
        final JarFile jarFile = createJarFile(jarPathFile);
        try
        {
            return new FilterInputStream(getInputStream(jarFile, entryFileName))
            {
                public void close() throws IOException
                {
                    try
                    {
                        super.close();
                    }
                    finally
                    {
                        jarFile.close();
                    }
                }
            };
        }
        catch (IOException ioe)
        {
            jarFile.close();
            throw ioe;
        }
    }

    /**
     * Reads a text entry of the jar file.
     *
     * @param jarPathFile          path of the jar file
     * @param entryFileName        name of the entry
     * @exception IOException      if the entry cannot be read
     */
    public static String getTextFile(String jarPathFile, String entryFileName)
                    throws IOException, FileNotFoundException
    {
        // Every line, the last included, ends with MuseInfoBaseUtil.newLine(), so the text may
        // differ from the entry in line endings.
        BufferedReader in = new BufferedReader(new InputStreamReader(getInputStream(jarPathFile, entryFileName)));
        StringBuffer text = new StringBuffer();
        String line = null;
        while ( (line = in.readLine()) != null)
        {
            text.append(line);
            text.append(MuseInfoBaseUtil.newLine());
        }
        in.close();
        return text.toString();
    }

    /**
     * Gets the names of the non-directory entries of the jar file.
     *
     * @param jarFileName          path of the jar file
     * @exception IOException      if the jar cannot be opened
     */
    public static Enumeration getListFilesName(String jarFileName)
                    throws IOException
    {
        JarFile jar = createJarFile(jarFileName);
        Vector names = new Vector();
        try
        {
        JarEntry entry;
        for (Enumeration entries = jar.entries(); entries.hasMoreElements(); )
        {
            entry = (JarEntry) entries.nextElement();
            if (!entry.isDirectory())
            {
                names.add(entry.getName());
            }
        }
        }
        finally
        {
            jar.close();
        }
        return names.elements();
    }
    /**
     * Lists the non-directory entries of the jar file as XML.
     *
     * @param jarFileName          path of the jar file
     */
    public static String getListFiles(String jarFileName)
                    throws IOException
    {
        Document doc = ICEXmlUtil.createXmlDocument();
        Node root = doc.createElement("LIST_FILES");
        doc.appendChild(root);

        Node record = null;

        JarFile jar = createJarFile(jarFileName);
        try
        {
        JarEntry entry;
        for (Enumeration entries = jar.entries(); entries.hasMoreElements(); )
        {
            entry = (JarEntry) entries.nextElement();
            // A FILE element is created for every entry, but only non-directory ones are appended
            // to the root.
            record = doc.createElement("FILE");
            if (!entry.isDirectory())
            {
                record.appendChild(ICEXmlUtil.createNode(doc, "NAME", entry.getName()));
                // Short, locale-dependent date only; the time of day is dropped.
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                record.appendChild(ICEXmlUtil.createNode(doc, "TIME",           df.format(new Date(entry.getTime()))));
                record.appendChild(ICEXmlUtil.createNode(doc, "SIZE",           "" + entry.getSize()));
                record.appendChild(ICEXmlUtil.createNode(doc, "COMPRESSEDSIZE", "" + entry.getCompressedSize()));
                record.appendChild(ICEXmlUtil.createNode(doc, "CRC",            "" + entry.getCrc()));
                root.appendChild(record);
            }
        }
        }
        finally
        {
            jar.close();
        }

        return ICEXmlUtil.documentToString(doc, false);
    }


  /**
   * Reads every entry of the jar file, failing if an entry is corrupt.
   *
   * @param jarFileName          path of the jar file
   * @exception IOException      if an entry cannot be read
   */
  public static void checkJarValidity(String jarFileName) throws IOException
  {
    JarFile jar = createJarFile(jarFileName);
    try
    {
    JarEntry entry;    
    for (Enumeration entries = jar.entries(); entries.hasMoreElements(); )
    {
      entry = (JarEntry) entries.nextElement();
      if (!entry.isDirectory())
      {
        // reading through the CRC-checked stream validates the entry
        byte[] array = new byte[ 4096 ];
        InputStream in = getInputStream(jar, entry.getName());
        // Drains each entry so the CRC-checked stream compares the whole content; a corrupt entry
        // surfaces as an IOException.
        while ((in.read(array) > 0))
        {
        }
        in.close();
      }
    }
    }
    finally
    {
      jar.close();
    }
    
  }    
    
  /**
   * Creates a jar file from the added files.
   *
   * @param jarFileName          path of the jar file to create
   * @param manifestFileName     path of the manifest file
   * @exception IOException      if writing fails
   * @exception FileNotFoundException
   *      if some of the added files were not found
   */
    public void create(String jarFileName, String manifestFileName)
                        throws IOException, FileNotFoundException
    {
        // A ".jar" source path switches to copying entries from that jar.
        if (path.endsWith(".jar") )
        {
            createFromJarFile(jarFileName, manifestFileName);
            return;
        }

        StringBuffer errMsg = new StringBuffer();
        boolean errorFound = false;
        JarOutputStream out = openJar(jarFileName, manifestFileName);
        // A missing file does not stop the loop: all names are tried, the jar is still closed, and
        // then one FileNotFoundException lists every missing file, one per line.
        Enumeration fileNamesEnum = fileNames.elements();
        while (fileNamesEnum.hasMoreElements())
        {
          try
          {
            add(out, (String) fileNamesEnum.nextElement());
          }
          catch (FileNotFoundException fnfe)
          {
            errMsg.append(fnfe.getMessage() + "." + MuseInfoBaseUtil.newLine());
            errorFound = true;
          }
        }
        out.close();
        if (errorFound) throw new FileNotFoundException(errMsg.toString());
    }

    /**
     * Opens the jar to create with the manifest read from manifestFileName; the manifest file is
     * closed once read.
     */
    private static JarOutputStream openJar(String jarFileName, String manifestFileName)
                        throws IOException
    {
        FileInputStream manifestIn = new FileInputStream(manifestFileName);
        try
        {
            return new JarOutputStream(new FileOutputStream(new File(jarFileName)), new Manifest(manifestIn));
        }
        finally
        {
            manifestIn.close();
        }
    }

    /**
     * Creates a jar file from the added entries of the source jar file.
     */
    public void createFromJarFile(String jarFileName, String manifestFileName)
                        throws IOException
    {
        JarFile jarSource = createJarFile(path);
        try
        {
        JarOutputStream out = openJar(jarFileName, manifestFileName);

        StringBuffer errMsg = new StringBuffer();
        boolean errorFound = false;

        Enumeration fileNamesEnum = fileNames.elements();
        while (fileNamesEnum.hasMoreElements())
        {
          try
          {
            addFromJar(jarSource, out, (String) fileNamesEnum.nextElement());
          }
          catch (FileNotFoundException fnfe)
          {
            errMsg.append(fnfe.getMessage() + "." + MuseInfoBaseUtil.newLine());
            errorFound = true;
          }
        }
        out.close();
        if (errorFound) throw new FileNotFoundException(errMsg.toString());
        }
        finally
        {
            jarSource.close();
        }
    }

    /**
     * Adds a file to the list of files to be put in the jar.
     *
     * @param filename  the file to be added
     */
    public void addFile(String filename)
    {
        // Backslashes become "/" so the same file given with either separator is one key.
        String name = new String(filename);
        name = name.replace('\\', '/');
        fileNames.put(name, name);
        return;
    }

    /**
     * Writes a file from the source directory into the jar.
     *
     * @param jout                 the jar output stream
     * @param fileName             the file to be added
     * @exception IOException      if reading or writing fails
     */
    protected void add(JarOutputStream jout, String fileName)
                        throws IOException
    {
        String entryName = new String(fileName);
        if (isWin)
        {
            // Assumes at least two characters; "C:\dir\a.txt" becomes "\dir\a.txt", and the next
            // step makes it "dir\a.txt".
            if (entryName.charAt(1) == ':') entryName = entryName.substring(2);
        }
        if (entryName.charAt(0) == File.separatorChar) entryName = entryName.substring(1);
        // The source file is read from path joined with the unstripped name.
        FileInputStream in = new FileInputStream(new File(path + File.separator + fileName));
        try
        {
            copyInJar(jout, in, entryName);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes an entry of the source jar into the jar.
     *
     * @param jarSource            the source jar file
     * @param jout                 the jar output stream
     * @param fileName             the entry to be copied
     * @exception IOException      if reading or writing fails
     */
    private void addFromJar(JarFile jarSource, JarOutputStream jout, String fileName)
                        throws IOException
    {
        String entryName = new String(fileName);
        InputStream in = getInputStream(jarSource, entryName);
        try
        {
            copyInJar(jout, in, entryName);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Copies the stream into a new entry of the jar.
     *
     * @param out                  the jar output stream
     * @param in                   the data to be copied
     * @param entryName            name of the new entry
     * @exception IOException      if reading or writing fails
     */
    private void copyInJar(JarOutputStream out, InputStream in, String entryName)
                        throws IOException
    {
        // Entry names are always stored with "/" separators.
        JarEntry entry = new JarEntry(entryName.replace('\\', '/'));
        out.putNextEntry(entry);
        byte[] buf = new byte[ 10 * 1024 ];
        int i = 0;
        int len;
        // Copies until end of stream; the input stream is not closed here.
        while ( (len = in.read(buf)) >= 0)
        {
            out.write(buf, 0, len);
            i++;
        }
        out.closeEntry();
    }

    /**
     * Loads versionClassName from the jar and calls its static no-argument getVersion(); the text
     * after " version " becomes the result, e.g. "Muse version 2.1 " gives "2.1". Any failure, or
     * an empty result, keeps defaultVersion.
     */
    public static String getJarVersion(String defaultVersion, File jarFile, String versionClassName)
    {
      try
      {
        URI uri = jarFile.toURI();

        URLClassLoader clsLdr = new URLClassLoader( new URL[] { uri.toURL() } );
        
        Class versionClass = Class.forName ( versionClassName, true, clsLdr );

        Method versionMethod = versionClass.getDeclaredMethod ( "getVersion", null );

        String reportedVersion = (String)versionMethod.invoke ( null, null );

        // When " version " is missing, pos is -1 and the substring starts at length-1, keeping
        // only the tail of the string.
        int pos = reportedVersion.indexOf(" version ");

        reportedVersion = reportedVersion.substring(pos + " version ".length()).trim();

        if (reportedVersion.length() > 0)
        {
          defaultVersion = reportedVersion;
        }

      }
      catch (Throwable th)
      {
      }

      return defaultVersion;
    }
}
