/*
 * Reads an installer project XML file and prints an XML report of every file or directory the
 * installer copies or updates, with a replace rule and an action for each one. main calls
 * parseCommandLine and then parseProject. parseProject first builds a tree of Directory nodes from
 * the file-copy actions, keyed in a map by slash-separated relative path. Later steps look
 * directories up in that map, so the copy parsing must run before them: rename and merge actions
 * rewrite entries, and the remaining actions add update entries. When a serial number or an
 * install-tree check is active, entries are filtered by feature availability. printList then
 * writes the tree through the shared `out` stream.
 */
package com.soldetix.muse.install.tools;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.install.utils.XMLUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

/**
 * <p>Title: com.soldetix.muse.install.tools</p>
 * <p>Description: The class reads installer project file and generates a file
 * that contains informations about what files are deployed by each action during
 * installation/upgrade. </p>
 * @version 0.0.0.1
 */
public class InstalledFiles
{
   /**
    * Version string printed by the -v option.
    */
   public static final String version     = "0.0.0.1";

   /**
    * Relative path that is appended to muse_home to form the default project file location.
    */
   public static final String PROJECT_PATH = "/install/projects/Muse Products/Muse Products.uip";

   /**
    * Read once, when the class loads. If the system property is unset, Java string concatenation
    * puts the literal text "null" in front of every path built from it.
    */
   static String muse_home = System.getProperty("MUSE_HOME");
   /**
    * Computed once, at class initialisation. A later setMuse_home call does not change it, but -p
    * or setProjectPath can.
    */
   private static String projectPath = muse_home + PROJECT_PATH;

   /**
    * When false (-nodefaults), printDir skips entries whose writeAction is FILES_ACTION (0), so
    * only entries produced by update actions are listed.
    */
   private boolean printDefaults = true;

   /**
    * Destination of the report. parseCommandLine replaces it with a file stream for -o, and
    * printList swaps it for an in-memory buffer while pruning directories.
    */
   PrintStream out = System.out;

   /**
    * Set by -sn. When non-null, parseProject classifies features by availability and
    * shouldInstallNode filters entries against that classification.
    */
   private String serialNumber = null;

   /**
    * Set by -nodefdirs. printList then buffers its output, re-parses it and removes DIRECTORY
    * elements that have no element children before writing.
    */
   private boolean suppresEmptyDirs = false;

   /**
    * Set by -nosingledir. The pruning then targets directories with exactly one child element and
    * folds a lone directory entry into its parent, instead of removing empty directories.
    */
   private boolean nosingledir = false;
   /**
    * Set by -installTreeCheck. Availability is then decided from the featureID map rather than a
    * serial number object. Without -sn, it also selects the map-based copy parsing
    * (parseCopyFileActionTestIce followed by parseCopyFileAction).
    */
   private boolean installTreeCheck = false;

   /**
    * Node of the report tree. name holds the full relative path used as the key in the dirs map
    * (for example "use/ice/profiles"), and printDir prints that full path as the path attribute.
    * files holds the entries placed directly in this directory, and dirs holds the child
    * directories linked during copy parsing.
    */
   public static class Directory
   {
      String name;
      ArrayList<DirFile> files = new ArrayList<DirFile>();
      ArrayList<Directory> dirs  = new ArrayList<Directory>();

      public Directory(String name)
      {
         this.name = name;
      }

      public String toString()
      {
         return name;
      }
   }

   /**
    * One report entry: a file or directory name plus the replace rule and the action that produces
    * it. Both int fields are used directly as indexes into the static name arrays when printing.
    */
   public static class DirFile
   {
      /**
       * Indexed by the ReplaceType constants. The project stores values offset by 100, which the
       * copy parsers subtract; for example a stored 104 becomes index 4, "Always replace".
       */
      static String[] replaceTypes = new String[]
                                                {
                                                "Replace by Date",
                                                "Replace by Version",
                                                "Replace by Version, then Date",
                                                "Never replace",
                                                "Always replace",
                                                "Update",
                                                };

       /**
        * Parallel to replaceTypes, with six entries in the same order. printList pairs them by
        * index in the REPLACES section.
        */
       static String[] replaceDescriptions = new String[]
                                                {
                                                "The file is replaced only if the file on disk is older than the file in the Muse Setup.",
                                                "The file is replaced only if the version of the file on disk precedes the version of the file in the Muse Setup. File version is a feature that might not be available always.",
                                                "The file is replaced if the version of the file on disk precedes the version of the file in the Muse Setup. If the versions are equal, then the \"Replace by Date\" action is used.",
                                                "The file is never replaced. This is usually the case when dealing with settings files.",
                                                "The file is always replaced. This is usually the case when dealing with files that should never be modified by the user.",
                                                "The file is updated in order to reflect the current Muse state. E.g.: add a user in a settings file.",
                                                };

      /**
       * Indexes into replaceTypes and replaceDescriptions, so every value must stay within 0 to 5.
       */
      public static final class ReplaceType
      {
         public static final int REPLACE_BY_DATE         = 0;
         public static final int REPLACE_BY_VERSION      = 1;
         public static final int REPLACE_BY_VERSION_DATE = 2;
         public static final int NEVER_REPLACE           = 3;
         public static final int ALWAYS_REPLACE          = 4;
         public static final int UPDATE_WRITE            = 5;
      }

      /**
       * Eleven codes, 0 to 10. Each code indexes actionClasses, ACTION_NAMES and
       * ACTION_DESCTIPTIONS, so a new code needs a slot in all three.
       */
      public static final class ActionCodes
      {
         public static final int FILES_ACTION                   = 0;
         public static final int ADMINUSERPRODUCT_ACTION        = 1;
         public static final int APPLICATIONICEPROPERTIES_ACTION= 2;
         public static final int APPLICATIONMUSEPROPERTIES_ACTION= 3;
         public static final int ASCIIFILEADDLINE_ACTION        = 4;
         public static final int ASCIIFILEUPDATEPRODUCT_ACTION  = 5;
         public static final int PRODUCTCONFIGURATION_ACTION    = 6;
         public static final int COPYKEYSTORE_ACTION            = 7;
         public static final int FACTORYUSERSPRODUCTACTION_ACTION      = 8;
         public static final int RENAME_INSTALLED_FILES_ACTION         = 9;
         public static final int MERGE_INSTALLED_FILES_ACTION          = 10;
      }

      /**
       * UNKOWN makes addFileToDir resolve the path and probe the file system to choose between
       * FILE and DIRECTORY.
       */
      public static final class EntryType
      {
         public static final int UNKOWN    = 0;
         public static final int FILE      = 1;
         public static final int DIRECTORY = 2;
      }

      /**
       * Sized to the eleven action codes and filled by the static block below.
       */
      private static String[] actionClasses = new String[11];
      static
      {
         actionClasses[ActionCodes.FILES_ACTION]
            ="com.installshield.product.actions.Files";
         actionClasses[ActionCodes.ADMINUSERPRODUCT_ACTION]
            ="com.soldetix.muse.install.ismp.beans.AdminUserProductAction";
         actionClasses[ActionCodes.APPLICATIONICEPROPERTIES_ACTION]
             ="com.soldetix.muse.install.ismp.beans.ApplicationICEProperties";
         actionClasses[ActionCodes.APPLICATIONMUSEPROPERTIES_ACTION]
             ="com.soldetix.muse.install.ismp.beans.ApplicationMuseProperties";
         actionClasses[ActionCodes.ASCIIFILEADDLINE_ACTION]
             ="com.soldetix.muse.install.ismp.beans.AsciiFileAddLine" ;
         actionClasses[ActionCodes.ASCIIFILEUPDATEPRODUCT_ACTION]
             = "com.installshield.product.actions.AsciiFileUpdateProductAction";
         actionClasses[ActionCodes.PRODUCTCONFIGURATION_ACTION]
             = "com.soldetix.muse.install.ismp.beans.ProductConfigurationAction";
         actionClasses[ActionCodes.COPYKEYSTORE_ACTION]
             = "com.soldetix.muse.install.ismp.beans.CopyKeystore";
         actionClasses[ActionCodes.FACTORYUSERSPRODUCTACTION_ACTION]
             = "com.soldetix.muse.install.ismp.beans.FactoryUsersProductAction";
         actionClasses[ActionCodes.RENAME_INSTALLED_FILES_ACTION]
             = "com.soldetix.muse.install.ismp.beans.RenameInstalledFile";
          actionClasses[ActionCodes.MERGE_INSTALLED_FILES_ACTION]
             = "com.soldetix.muse.install.ismp.beans.XmlMergeProductAction";
      }

      /**
       * Maps an action code to the class attribute that parseProject matches with XPath. Codes
       * outside 0 to 10 throw ArrayIndexOutOfBoundsException.
       */
      public static String getActionClassName(int action)
      {
         return actionClasses[action];
      }

      /**
       * Printed in the ACTIONS section and as each entry's action attribute, by writeAction index.
       */
      public static final String[] ACTION_NAMES =
      {
         "File Copy",
         "Admin User",
         "Application ICE Properties",
         "Application Muse Properties",
         "Ascii Update (add line)",
         "Ascii Update",
         "Product Entry",
         "Keystore Update",
         "Factory User",
         ".default mechanism(rename)",
         ".default mechanism(merge)"
      };

      /**
       * Parallel to ACTION_NAMES, one description per action code, in the same order.
       */
      public static final String[] ACTION_DESCTIPTIONS =
      {
         "File is copied during install/upgrade by the installer.",

         "File is updated in order to add/remove an admin user.",

         "File is updated in order to add/remove an application.",

         "File is updated in order to add/remove an application.",

         "The Ascii file is updated in order to add/remove a line of text.",

         "The Ascii file is updated in order to add/remove/change some of the lines (uses complex logic).",

         "File is updated in order to add/remove a product configuration entry.",

         "The keystore file is updated in order to add/remove a security certificate",

         "File is updated in order to add/remove a Muse InfoBase Bridge user.",

         "The file can be replaced with the default version found in the Muse Setup based on the replace setting.",

         "The file will be merged with the default version found in the Muse Setup.",
      };

      public String name; //this name is the filename not the full path
      public boolean isDir;
      public int replaceType;
      /**
       * The -1 default is always overwritten, because the only constructor assigns writeAction.
       */
      public int writeAction = -1;

      public DirFile(boolean dir, String name, int type, int writeAction)
      {
         isDir = dir;
         this.name = name;
         this.writeAction = writeAction;
         replaceType = type;
      }

      public String toString()
      {
         return name;
      }

      /**
       * Overloads rather than overrides Object.equals, so it runs only where called directly, as
       * in addFileToDir's duplicate scan. ArrayList.contains and remove still compare by identity.
       * Two entries are equal only when kind, replace rule, action and name all match.
       */
      public boolean equals(DirFile df)
      {
         return isDir == df.isDir &&
                replaceType == df.replaceType &&
                writeAction == df.writeAction &&
                name.equals(df.name);
      }
   }

   /**
    * Variant used when a project node is at hand. The entry is added only if shouldInstallNode
    * accepts that node's ancestors, so entries under features judged unavailable are dropped.
    */
   void addFileToDir(
         String filename, int entryType, int replaceType, int writeAction,
         ArrayList<DirFile> dirFiles, Node fileInstallingNode)
   {
      if(shouldInstallNode(fileInstallingNode))
      {
         addFileToDir(filename, entryType, replaceType, writeAction, dirFiles);
      }
   }

   /**
    * Builds a DirFile from a path and appends it to dirFiles, keeping only the last path segment
    * and skipping an entry identical to one already present.
    */
   void addFileToDir(
      String filename, int entryType, int replaceType, int writeAction,
      ArrayList<DirFile> dirFiles)
   {
      //fix the filename
      if(entryType == DirFile.EntryType.UNKOWN)
      {
         // Only entries of unknown kind are resolved against disk. A "$A(MUSE_HOME)" prefix is
         // replaced by muse_home; for example "$A(MUSE_HOME)/bin/run" becomes muse_home +
         // "/bin/run".
         if(filename.startsWith("$A(MUSE_HOME)"))
         {
            filename = muse_home + filename.substring("$A(MUSE_HOME)".length());
         }

         // "$A(MUSE_INSTALL_HOME)" maps to muse_home + "/install". Each prefix check runs on the
         // already-updated name.
         if(filename.startsWith("$A(MUSE_INSTALL_HOME)"))
         {
            filename = muse_home + "/install" +
               filename.substring("$A(MUSE_INSTALL_HOME)".length());
         }

         // A path that does not exist on disk is not a directory, so it is recorded as FILE.
         File f = new File(filename);
         if(f.isDirectory())
         {
            entryType = DirFile.EntryType.DIRECTORY;
         }
         else
         {
            entryType = DirFile.EntryType.FILE;
         }
      }

      // The regex "\\\\" matches one backslash, so Windows separators become forward slashes
      // before the name is split.
      filename = filename.replaceAll("\\\\","/");
      // Keeps the text after the last slash, so "tomcat/conf/server.xml" becomes "server.xml".
      // With no slash, lastIndexOf returns -1, the substring starts at 0 and the whole string is
      // kept.
      String fname = filename.substring(filename.lastIndexOf('/')+1);

      DirFile df = new DirFile(entryType == DirFile.EntryType.DIRECTORY, fname,
            replaceType, writeAction);

      // Duplicate check using DirFile.equals. The same name listed under a different action or
      // replace rule is kept as a separate entry, so one file can appear several times in the
      // report.
      for(int i = dirFiles.size() - 1; i >= 0; i--)
      {
         if(dirFiles.get(i).equals(df))
         {
            return;
         }
      }

      dirFiles.add(df);
   }

   /**
    * Directories whose path has no slash, created during copy parsing. parseProject attaches them
    * under the top-level "muse" node just before printing.
    */
   private HashMap<String, Directory> rootDirs = new HashMap<String, Directory>();

   /**
    * Orders files before directory entries (a directory entry against a file returns 1), and
    * orders each group by name using case-sensitive String.compareTo.
    */
   public static class FilesComparator implements Comparator
   {
      public int compare(Object o1, Object o2)
      {
         DirFile d1 = (DirFile)o1;
         DirFile d2 = (DirFile)o2;
         if(d1.isDir == d2.isDir)
         {
            return d1.name.compareTo(d2.name);
         }
         else
         {
            if(d1.isDir)
            {
               return 1;
            }
         }

         return -1;
      }
   }

   /**
    * Sorts sibling directories by their full path name.
    */
   public static class DirsComparator implements Comparator
   {
      public int compare(Object o1, Object o2)
      {
         Directory d1 = (Directory)o1;
         Directory d2 = (Directory)o2;
         return d1.name.compareTo(d2.name);
      }
   }

   /**
    * Writes each directory as a DIRECTORY element containing its sorted entries, then recurses
    * into its subdirectories one level deeper. Both lists are sorted in place, so the tree's order
    * changes as a side effect. A directory line gets level - 1 tabs and its entries get one more;
    * printList starts at level 2, which gives two tabs under CONTENT.
    */
   void printDir(ArrayList<Directory> dirs, int level)
   {
      Collections.sort(dirs, new DirsComparator());

      Directory dir = null;
      ArrayList<DirFile> files = null;
      DirFile df = null;

      for(int i = 0, len = dirs.size(); i < len; i++)
      {
         dir = dirs.get(i);

         for(int it = level - 1; it >= 0; it--)
         {
            out.print("\t");
         }
         out.println("<DIRECTORY path='" + dir.name + "'>");

         files = dir.files;
         Collections.sort(files, new FilesComparator());

         for(int j = 0, fileLen = files.size(); j < fileLen; j++)
         {
            df = files.get(j);
            // All entries are printed unless -nodefaults cleared printDefaults. In that case plain
            // copy entries are left out, but the directory element itself is still written.
            if(printDefaults || df.writeAction != DirFile.ActionCodes.FILES_ACTION)
            {
               for(int it = level - 1; it >= 0; it--)
               {
                  out.print("\t");
               }

               out.print("\t<");
               if(df.isDir)
               {
                  out.print("DIRECTORY ");
               }
               else
               {
                  out.print("FILE ");
               }

               out.print("name='" + df.name + "' ");
               // replaceType and writeAction are used as raw indexes here, so every entry must
               // hold values in 0 to 5 and 0 to 10 respectively.
               out.print("replace='" + DirFile.replaceTypes[df.replaceType] + "' ");
               out.print("action='" + DirFile.ACTION_NAMES[df.writeAction] + "'");
               out.println("/>");
            }
         }

         // Subdirectories are printed after the entries, so nested DIRECTORY elements follow this
         // directory's FILE lines.
         printDir(dir.dirs, level + 1);

         for(int it = level - 1; it >= 0; it--)
         {
            out.print("\t");
         }

         out.println("</DIRECTORY>");

      }
   }

   /**
    * Writes the whole report: the ACTIONS and REPLACES legends, then the tree under CONTENT. With
    * -nodefdirs, the text goes to a buffer first and is rewritten as a DOM before output.
    */
   void printList(Directory museDir)
   {
      // Kept so that the pruned document can be written to the real destination after out has been
      // pointed at the buffer. out is left pointing at the buffer afterwards.
      PrintStream origOut = out;
      ByteArrayOutputStream baos = null;
      if (suppresEmptyDirs)
      {
         baos = new ByteArrayOutputStream();
         // The BufferedOutputStream holds bytes until flushed, which is why flush must run before
         // baos.toByteArray below.
         out = new PrintStream(new BufferedOutputStream(baos));
      }

      out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      out.println("<MUSE-SETUP>");
      out.println("\t<ACTIONS>");

      for(int i = 0; i < DirFile.ACTION_NAMES.length; i++)
      {
         out.println("\t\t<ACTION name='" + DirFile.ACTION_NAMES[i] +
            "' description='" + DirFile.ACTION_DESCTIPTIONS[i] + "'/>");
      }

      out.println("\t</ACTIONS>");
      out.println("\t<REPLACES>");

      for(int i = 0; i < DirFile.replaceTypes.length; i++)
      {
         out.println("\t\t<REPLACE name='" + DirFile.replaceTypes[i] +
            "' description='" + DirFile.replaceDescriptions[i] + "'/>");
      }

      out.println("\t</REPLACES>");

      out.println("\t<CONTENT>");

      ArrayList<Directory> museDirs = new ArrayList<Directory>();
      museDirs.add(museDir);
      // Wraps the root in a one-element list so that printDir prints it as the outermost
      // DIRECTORY, with two tabs of indent.
      printDir(museDirs, 2);

      out.println("\t</CONTENT>");
      out.println("</MUSE-SETUP>");

      if (suppresEmptyDirs)
      {
         try
         {
            // Flushing the PrintStream pushes the buffered bytes into baos. Skipping this would
            // hand the parser a truncated document.
            out.flush();
            baos.flush();

            Document outDoc = XMLUtils.parseXML(new InputSource(new ByteArrayInputStream(baos.toByteArray())));

            // Each pass selects matches against the current tree. Removing an empty child can
            // leave its parent empty only for the next pass, so the loop repeats until a pass
            // changes nothing. For example, with "a" containing only an empty "a/b", pass 1
            // removes "a/b", pass 2 removes "a", and pass 3 finds nothing.
            boolean replaced = false;
            do
            {
               int intCount = 0;
               if(nosingledir)
               {
                  intCount = 1;
               }

               replaced = false;
               NodeIterator nl = XPathAPI.selectNodeIterator(
                     outDoc, "//DIRECTORY[count(./*) = "+intCount+"]");
               Node n = null;
               while((n = nl.nextNode()) != null)
               {
                  // -nosingledir branch. If the first descendant DIRECTORY lacks a path attribute,
                  // it is a directory entry rather than a tree node. Its replace and action
                  // attributes are copied onto this element, and then every child is removed,
                  // including text. A directory whose single child is a FILE or a subdirectory is
                  // left as it is. Nodes are never removed from their parent here, and a pass ends
                  // only when no collapse happened.
                  if (nosingledir)
                  {
                     boolean modif = false;
                     Element el = (Element) n;
                     NodeList nlist = el.getElementsByTagName("DIRECTORY");
                     int nlenght = nlist.getLength();
                     if (nlist != null && nlenght > 0
                           && !((Element) nlist.item(0)).hasAttribute("path"))
                     {
                        replaced = true;
                        Element nodeEl = (Element) nlist.item(0);
                        String replace = nodeEl.getAttribute("replace");
                        String action = nodeEl.getAttribute("action");
                        ((Element) n).setAttribute("replace", replace);
                        ((Element) n).setAttribute("action", action);
                        el.removeChild( nodeEl );
                        modif = true;
                     }
                     if (modif)
                     {
                        while(el.hasChildNodes())
                           el.removeChild(el.getFirstChild());
                     }
                     continue;
                  }
                  replaced = true;

                  // Removes the indentation and newline text written before the element, so the
                  // removed directory leaves no blank line behind.
                  Node sibling = n.getPreviousSibling();
                  if(sibling != null && sibling.getNodeType() == Node.TEXT_NODE)
                  {
                     sibling.getParentNode().removeChild(sibling);
                  }

                  n.getParentNode().removeChild(n);
               }
            }while(replaced);

            // Writes the pruned DOM to the stream saved before buffering, either the screen or the
            // -o file.
            XMLUtils.writeXML(outDoc, origOut);
         }
         catch(Exception e)
         {
            // Any parse or XPath failure prints only the message, and no report is written in
            // suppression mode.
            System.err.println("Error: " + e.getMessage());
         }
      }
   }

   /**
    * Applies each RenameInstalledFile action by replacing the matching copied entry in the old
    * file's directory with an entry for the new name. The child properties are scanned from last
    * to first, so when a name appears twice, the first one in document order is the value kept.
    */
   void parseRenameInstalledFileActions(Document proj, HashMap<String, Directory> dirs)
      throws Exception
   {
      NodeIterator nl = XPathAPI.selectNodeIterator(proj
            ,"//action[@class=\"com.soldetix.muse.install.ismp.beans.RenameInstalledFile\"]");
      Node n = null;
      while((n = nl.nextNode()) != null)
      {
         String newFileName = null;
         String oldFileName = null;
         boolean overWrite = false;

         NodeList childs = n.getChildNodes();
         int clenght = childs.getLength();
         for(int i = clenght - 1; i >= 0; i--)
         {
            Node child = childs.item(i);
            NamedNodeMap attrs = child.getAttributes();

            if(attrs != null)
            {

               Node namedItem = attrs.getNamedItem("name");
               if(namedItem != null)
               {
                  String propName = namedItem.getNodeValue();
                  if(propName != null)
                  {
                     if(propName.equals("newName"))
                     {
                        newFileName = XMLUtils.getXMLElementValue(child).replaceAll("\\\\","/");
                     }

                     if(propName.equals("oldName"))
                     {
                        oldFileName = XMLUtils.getXMLElementValue(child).replaceAll("\\\\","/");
                     }

                     if(propName.equals("overwrite"))
                     {
                        overWrite = XMLUtils.getXMLElementValue(child).toLowerCase().equals("true");
                     }
                  }
               }
            }
         }


         // oldName must contain a slash, and its directory must already be in dirs from the copy
         // parsing. For example, "use/ice/x.default" looks up directory "use/ice" and searches it
         // for the name "x.default".
         int lastSlashPos = oldFileName.lastIndexOf('/');
         Directory parentDir = dirs.get(oldFileName.substring(0, lastSlashPos));
         oldFileName = oldFileName.substring(lastSlashPos + 1);

         //old file will be replaced by the renamed file configuration
         ArrayList<DirFile> files = parentDir.files;
         for(int i = files.size() - 1; i >= 0; i--)
         {
            DirFile df = files.get(i);
            // Only a plain copy entry (writeAction 0 or less) is replaced, and only the last
            // matching one, because of the backward scan and the break. If nothing matches, the
            // directory is left unchanged.
            if(df.name.equals(oldFileName) && df.writeAction
                  <= DirFile.ActionCodes.FILES_ACTION)
            {
               files.remove(i);

               // overwrite "true" (compared without regard to case) gives Always replace (4); any
               // other value, or a missing value, gives Never replace (3).
               int type = DirFile.ReplaceType.ALWAYS_REPLACE;
               if(!overWrite)
               {
                  type = DirFile.ReplaceType.NEVER_REPLACE;
               }
               // The new entry keeps only the last segment of newName and is placed in the old
               // file's directory, whatever directory newName names.
               df = new DirFile(false, newFileName.substring(
                     newFileName.lastIndexOf('/') + 1), type,
                     DirFile.ActionCodes.RENAME_INSTALLED_FILES_ACTION);
               files.add(df);
               break;
            }

         }

      }

   }

   /**
    * Applies each XmlMergeProductAction. If the target's directory holds a "<name>.default" entry,
    * that entry is replaced by one for "<name>" itself, with the Update rule and the merge action.
    */
   void parseMergedInstalledFileActions(Document proj, HashMap<String, Directory> dirs)
      throws Exception
   {
      NodeIterator nl = XPathAPI.selectNodeIterator(proj
            ,"//action[@class=\"com.soldetix.muse.install.ismp.beans.XmlMergeProductAction\"]");
      Node n = null;
      while((n = nl.nextNode()) != null)
      {
         String filePath = null;
         String fileName = null;
         boolean overWrite = false;

         NodeList childs = n.getChildNodes();
         int clenght = childs.getLength();
         for(int i = clenght - 1; i >= 0; i--)
         {
            Node child = childs.item(i);
            NamedNodeMap attrs = child.getAttributes();

            if(attrs != null)
            {

               Node namedItem = attrs.getNamedItem("name");
               if(namedItem != null)
               {
                  String propName = namedItem.getNodeValue();
                  if(propName != null)
                  {
                     if(propName.equals("xmlPathAtInstall"))
                     {
                        filePath = XMLUtils.getXMLElementValue(child).replaceAll("\\\\","/");
                     }
                  }
               }
            }
         }

         // substring(1, ...) drops the first character, so the path is expected to start with a
         // slash. For example, "/tomcat/conf/server.xml" looks up "tomcat/conf" and searches it
         // for "server.xml.default".
         int lastSlashPos = filePath.lastIndexOf('/');
         Directory parentDir = dirs.get(filePath.substring(1, lastSlashPos));
         fileName = filePath.substring(lastSlashPos + 1);
         String fileNameDefault = fileName+".default";
         //old file will be replaced by the merged file configuration
         ArrayList<DirFile> files = parentDir.files;
         for(int i = files.size() - 1; i >= 0; i--)
         {
            DirFile df = files.get(i);
            if(df.name.equals(fileNameDefault))
            {
               files.remove(i);

               int type = DirFile.ReplaceType.UPDATE_WRITE;
               df = new DirFile(false, fileName, type,
                     DirFile.ActionCodes.MERGE_INSTALLED_FILES_ACTION);
               files.add(df);
               break;
            }
         }
      }
   }

   /**
    * Generic handler for actions that update one file named in a property. For each action of
    * actionClass, it takes the text of the child whose propNameSeeked attribute equals propVal as
    * the full relative path. It then adds that file with the Update rule and the given action
    * code, filtered by the action node's feature.
    */
   void parseActions(Document proj, HashMap<String, Directory> dirs, String actionClass, String propNameSeeked, String propVal, int actionID)
         throws Exception
   {
      NodeIterator nl = XPathAPI.selectNodeIterator(proj,
                       "//action[@class=\"" + actionClass + "\"]");
      Node n = null;
      while((n = nl.nextNode()) != null)
      {
         String fileName = null;

         NodeList childs = n.getChildNodes();
         int clenght = childs.getLength();
         for(int i = clenght - 1; i >= 0; i--)
         {
            Node child = childs.item(i);
            NamedNodeMap attrs = child.getAttributes();

            if(attrs != null)
            {

               Node namedItem = attrs.getNamedItem(propNameSeeked);
               if(namedItem != null)
               {
                  String propName = namedItem.getNodeValue();
                  if(propName != null)
                  {
                     if(propName.equals(propVal))
                     {
                        fileName = XMLUtils.getXMLElementValue(child).replaceAll("\\\\","/");
                     }
                  }
               }
            }
         }

         // The path must contain a slash, and its directory must already exist in dirs.
         // addFileToDir then strips the path down to its last segment.
         int lastSlashPos = fileName.lastIndexOf('/');
         Directory parentDir = dirs.get(fileName.substring(0, lastSlashPos));

         addFileToDir(fileName, DirFile.EntryType.FILE,
                      DirFile.ReplaceType.UPDATE_WRITE,
                      actionID,
                      parentDir.files, n);

      }
   }

   /**
    * Second half of the install-tree path. It consumes the maps that parseCopyFileActionTestIce
    * put in listActionNodes, so that method must run first. For each map, it finds or creates the
    * install directory and adds the listed items as copy entries when their product ID is
    * available.
    */
   void parseCopyFileAction(Document proj, HashMap<String, Directory> dirs, Directory museDir)
         throws TransformerException
   {
      for(HashMap<String, Object> hm:listActionNodes)
      {
         String installLocation = (String)hm.get("installLocation");

         Directory directory = null;
         if(installLocation != null)
         {
            installLocation = installLocation.replaceAll("\\\\","/");

            // Creates missing ancestors from the leaf upward. For example, with an empty map,
            // "use/ice/profiles" creates "use/ice" and then "use", links each directory under its
            // parent, and records "use" in rootDirs because it has no slash. The walk stops at the
            // first ancestor that already existed, since that ancestor's own chain is already
            // linked.
            directory = dirs.get(installLocation);
            if(directory == null)
            {
               directory = new Directory(installLocation);
               dirs.put(installLocation, directory);
               String parent = installLocation;
               Directory parentDirectory = null;
               Directory childDirectory = directory;

               int slashPos = parent.lastIndexOf('/');

               // A location without any slash is itself a top-level directory.
               if(slashPos < 0)
                  rootDirs.put(installLocation, directory);

               while(slashPos > 0)
               {
                  parent = parent.substring(0, slashPos);
                  slashPos = parent.lastIndexOf('/');
                  parentDirectory = dirs.get(parent);
                  boolean dirExisted = true;
                  if(parentDirectory == null)
                  {
                     dirExisted = false;
                     parentDirectory = new Directory(parent);
                     dirs.put(parent, parentDirectory);
                  }

                  if(slashPos == -1 && !dirExisted)
                  {
                     rootDirs.put(parent, parentDirectory);
                  }

                  if(!parentDirectory.dirs.contains(childDirectory))
                     parentDirectory.dirs.add(childDirectory);

                  //parent directories exist
                  if(dirExisted)
                  {
                     break;
                  }

                  childDirectory = parentDirectory;
               }
            }
         }
         else
         {
            // Actions with no install location put their files directly in the top-level
            // directory.
            directory = museDir;
         }

         //we have the destination directory in the installer
         ArrayList<DirFile> dirFiles = directory.files;
         // Each map must carry replaceType. The stored value is offset by 100, so "102" becomes 2,
         // "Replace by Version, then Date".
         int replaceType = Integer.parseInt((String)hm.get("replaceType"))-100;

         ArrayList<HashMap> hp = (ArrayList)hm.get("arrayItem");
         if(hp != null)
         {
            for(int i=0;i<hp.size();i++)
            {
               String fileName = null;
               String es = null;
               fileName = (String)hp.get(i).get("fileName");
               es = (String)hp.get(i).get("entryType");
               int entryType = -1;
               // Items without an entryType are skipped.
               if(es != null)
               {
                  entryType = Integer.parseInt(es);
                  String pid = (String)hm.get("prodID");
                  try
                  {
                     // This path runs only in install-tree mode, where isProductAvailable ignores
                     // the number and checks whether prodID is a key of featureID. A failure is
                     // printed, and only that item is skipped.
                     if(isProductAvailable(0,pid))
                        addFileToDir(fileName, entryType, replaceType,
                                  DirFile.ActionCodes.FILES_ACTION,
                                  dirFiles);
                  }
                  catch(Exception e)
                  {
                  e.printStackTrace();
                  }
               }

            }
         }
      }
   }

   /**
    * Set by -o. It is kept alongside the open stream in out.
    */
   File outputFile = null;

   /**
    * Two passes. The first handles -v and -h, which print and return false before any other option
    * takes effect. The second applies the rest, taking the following argument for -p, -o and -sn;
    * a missing value ends with an error and false. Unrecognised arguments are ignored. Returning
    * true lets main go on to parseProject.
    */
   boolean parseCommandLine(String[] args)
   {
      for(int i = 0; i < args.length; i++)
      {
         try
         {
            if(args[i].equals("-v"))
            {
               System.out.println("Muse Installer - InstalledFiles version " + version);
               return false;
            }
            else if(args[i].equals("-h"))
            {
               System.out.println("Usage: com.soldetix.muse.install.tools.InstalledFiles [options]\n");
               System.out.println("Options:");
               System.out.println(" -v display version information");
               System.out.println(" -h display this message");
               System.out.println(" -p [Muse Installer Project] default: " + projectPath);
               System.out.println(" -o [Output file] default: printed on screen");
               System.out.println(" -nodefaults [Do not output files copied through default file copying mechanism]");
               System.out.println(" -nodefdirs [Do not output directories copied through default file copying mechanism]");
               System.out.println(" -nosingledir[Do not output directories if are not contain FILE node]");
               System.out.println(" -sn [Serial Number] default: all products");
               return false;
            }
         }
         catch(ArrayIndexOutOfBoundsException e)
         {
            System.out.println("Invalid options. Use option -h.");
            return false;
         }
      }

      for(int i = 0; i < args.length; i++)
      {
         try
         {
            if(args[i].equals("-p"))
            {
               projectPath = args[++i];
            }
            else
            if(args[i].equals("-o"))
            {
               outputFile = new File(args[++i]);
               // The file is opened here, during parsing, so a bad path stops the run before the
               // project is read.
               out = new PrintStream(new FileOutputStream(outputFile));
            }
            else if(args[i].equals("-nodefaults"))
            {
               printDefaults = false;
            }
            else if(args[i].equals("-nodefdirs"))
            {
               suppresEmptyDirs = true;
            }
            else if(args[i].equals("-sn"))
            {
               serialNumber = args[++i];
            }
            else if(args[i].equals("-nosingledir"))
            {
               nosingledir = true;
            }
            else if(args[i].equals("-installTreeCheck"))
            {
               installTreeCheck = true;
            }
         }
         catch(ArrayIndexOutOfBoundsException e)
         {
            System.err.println("Invalid options. Use option -h.");
            return false;
         }
         catch(FileNotFoundException e)
         {
            System.err.println("Output file is invalid.");
            return false;
         }
      }

      // These notices always go to the console, even when -o sends the report to a file.
      System.out.println();

      if(out == System.out)
      {
         System.out.println("Output will be generated on screen. Use the -o command line option to specify a file.");
      }

      return true;
   }

   /**
    * Class and instance loaded by reflection in parseShouldInstallFeatures. The instance is built
    * from the serial number and a true flag, and used only outside install-tree mode.
    */
   private Class customICESerialNumberClass = null;
   private Object customICESerialNumber = null;

   /**
    * Looked up in parseShouldInstallFeatures. isProductAvailable invokes the product method
    * outside install-tree mode, so that method must have run first.
    */
   static Method serialNumberIsProductAvailableMethod = null;
   static Method serialNumberIsApplicationAvailableMethod = null;

   /**
    * Install-tree mode tests the string ID against featureID. Otherwise the serial number object
    * is asked about the numeric ID, and productNumberString is ignored.
    */
   private boolean isProductAvailable(int productNumber, String productNumberString)
      throws IllegalArgumentException, IllegalAccessException,
         InvocationTargetException
   {
      if(installTreeCheck)
      {
         if(featureID.containsKey(productNumberString))
            return true;
         else
            return false;
      }
      boolean ok = ((Boolean) serialNumberIsProductAvailableMethod.invoke(
                  customICESerialNumber, new Integer(productNumber))).booleanValue();

      return ok;
   }

   /**
    * Product IDs selected for the install-tree check; only the keys are read. setSelectedProduct
    * must fill it before parseProject runs with -installTreeCheck.
    */
   private static HashMap<String, String> featureID = new HashMap<String, String>();
   /**
    * Stores the given map itself as the shared static selection, for every instance.
    */
   public static void setSelectedProduct(HashMap<String, String> featureIDs)
   {
      featureID = featureIDs;
   }

   /**
    * Classifies every feature that carries a product condition as installable or not, filling the
    * two node maps that shouldInstallNode consults. Outside install-tree mode, it first builds the
    * serial number object by reflection from sn.
    */
   private void parseShouldInstallFeatures(Document proj, String sn)
         throws Exception
   {
      if(!installTreeCheck)
      {
         customICESerialNumberClass
               = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber");
         serialNumberIsProductAvailableMethod = customICESerialNumberClass
            .getMethod("isProductAvailable", new Class[] { Integer.TYPE });
         serialNumberIsApplicationAvailableMethod = customICESerialNumberClass
            .getMethod("isApplicationAvailable", new Class[] { Integer.TYPE });
         customICESerialNumber = customICESerialNumberClass
               .getConstructor(new Class[] { String.class, Boolean.TYPE })
               .newInstance(new Object[] { sn,
                     new Boolean(true), });
      }

      //get all the productIDs fields
      NodeIterator productIDNodes = XPathAPI.selectNodeIterator(proj,
             "//feature/condition[@type='com.soldetix.muse.install.ismp.beans.ShouldInstallProductProductBeanCondition']/property[@name='productID']");

      Node productIDNode = null;
      while((productIDNode = productIDNodes.nextNode()) != null)
      {
         // A product ID is either a number or the name of a static int field of the serial number
         // class. In install-tree mode a non-numeric ID stays -1, but its string form is still
         // what gets checked.
         String productID = XMLUtils.getXMLElementValue(productIDNode);
         int productIDVal = -1;
         try
         {
            productIDVal = Integer.parseInt(productID);
         }
         catch(NumberFormatException e)
         {
            if(!installTreeCheck)
            {
               productIDVal = customICESerialNumberClass.getField(productID)
               .getInt(null);
            }
         }

         // Two levels up from the property: the property sits in a condition, which sits in the
         // feature element.
         Node featureNode = productIDNode.getParentNode().getParentNode();

         if(isProductAvailable(productIDVal, productID))
         {
            shouldInstallNodes.put(featureNode, featureNode);
         }
         else
         {
            shouldNotInstallNodes.put(featureNode, featureNode);
         }
      }
   }

   /**
    * Used as sets (each key maps to itself), holding feature nodes and cached ancestors judged
    * installable or not.
    */
   private HashMap<Node, Node> shouldInstallNodes = new HashMap<Node, Node>();
   private HashMap<Node, Node> shouldNotInstallNodes = new HashMap<Node, Node>();
   /**
    * Scratch buffer for the ancestors visited by one shouldInstallNode call. It holds 50 nodes, so
    * that is the deepest ancestor chain it can record.
    */
   private Node[] parents = new Node[50];
   /**
    * Walks up from the node. The first ancestor already marked in either map decides the result,
    * and every ancestor passed on the way is given the same mark, so later calls from nearby nodes
    * stop sooner. For example, a source-file item under an action under an unavailable feature
    * walks item parent, action and so on up to the feature, marks them all as not installable, and
    * returns false. The node itself is never checked, and reaching the root without a decision
    * returns true.
    */
   public boolean shouldInstallNode(Node node)
   {
      if(serialNumber == null && !installTreeCheck)
         return true;

      Node parent = node.getParentNode();
      int parentsCount = 0;
      while(parent != null)
      {
         parents[parentsCount++] = parent;
         if( shouldInstallNodes.containsKey(parent))
         {
            for(int i = 0; i < parentsCount; i++)
            {
               shouldInstallNodes.put(parents[i], parents[i]);
            }

            return true;
         }

         if(shouldNotInstallNodes.containsKey(parent))
         {
            for(int i = 0; i < parentsCount; i++)
            {
               shouldNotInstallNodes.put(parents[i], parents[i]);
            }

            return false;
         }

         parent = parent.getParentNode();
      }

      return true;
   }

   /**
    * Raw maps built by parseCopyFileActionTestIce, with keys installLocation, replaceType,
    * arrayItem (a list of fileName/entryType maps) and prodID.
    */
   ArrayList<HashMap> listActionNodes = new ArrayList<HashMap>();

   /**
    * Runs the whole report. The order matters: feature classification comes before any filtering,
    * copy parsing creates the directories that every later lookup needs, and rename and merge must
    * follow the copy entries they rewrite.
    */
   private void parseProject()
   {
      try
      {
         Document proj = XMLUtils.parseXML(projectPath);

         if(serialNumber != null || installTreeCheck)
            parseShouldInstallFeatures(proj, serialNumber);

         HashMap<String, Directory> dirs = new HashMap<String, Directory>();
         Directory museDir = new Directory("muse");

         // Install-tree mode without a serial number uses the map-based collection and product-ID
         // checks. Every other case uses the XPath copy parser with node-based feature filtering.
         if(serialNumber == null && installTreeCheck)
         {
            parseCopyFileActionTestIce(proj, dirs, museDir);
            parseCopyFileAction(proj, dirs, museDir);
         }
         else
            parseCopyFileActionOld(proj, dirs, museDir);

         parseRenameInstalledFileActions(proj, dirs);
         parseMergedInstalledFileActions(proj, dirs);

         // Each call names the property that holds the updated file's path: asciiFile, file and
         // keystorePathAtInstall.
         parseActions(proj, dirs, "com.installshield.product.actions.AsciiFileUpdateProductAction", "name", "asciiFile", DirFile.ActionCodes.ASCIIFILEUPDATEPRODUCT_ACTION);
         parseActions(proj, dirs, "com.soldetix.muse.install.ismp.beans.AsciiFileAddLine", "name", "file", DirFile.ActionCodes.ASCIIFILEADDLINE_ACTION);
         parseActions(proj, dirs, "com.soldetix.muse.install.ismp.beans.CopyKeystore", "name", "keystorePathAtInstall", DirFile.ActionCodes.COPYKEYSTORE_ACTION);

         Node actionNode = null;

         // Each of the following action classes adds a fixed list of files to fixed directories.
         // These directories must have been created by copy parsing, or dir is null. When an
         // action class occurs several times, the duplicate check in addFileToDir keeps one entry
         // per file and directory.
         NodeIterator actionNodes = XPathAPI.selectNodeIterator(proj,
            "//action[@class='" + DirFile.getActionClassName(DirFile.ActionCodes.ADMINUSERPRODUCT_ACTION) + "']");

         while((actionNode = actionNodes.nextNode()) != null)
         {
            Directory dir = dirs.get("aas");
            addFileToDir("jaas.config", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.ADMINUSERPRODUCT_ACTION,
                  dir.files, actionNode);
            addFileToDir("jaas.policy", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.ADMINUSERPRODUCT_ACTION,
                  dir.files, actionNode);
            addFileToDir("passwords.xml", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.ADMINUSERPRODUCT_ACTION,
                  dir.files, actionNode);
            addFileToDir("hosts.xml", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.ADMINUSERPRODUCT_ACTION,
                  dir.files, actionNode);

            dir = dirs.get("admin");
            addFileToDir("Users.properties", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.ADMINUSERPRODUCT_ACTION,
                  dir.files, actionNode);

            dir = dirs.get("admin/www");
            addFileToDir("index.html", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.ADMINUSERPRODUCT_ACTION,
                  dir.files, actionNode);
         }

         actionNodes = XPathAPI.selectNodeIterator(proj,
            "//action[@class='" + DirFile.getActionClassName(DirFile.ActionCodes.APPLICATIONICEPROPERTIES_ACTION) + "']");

         while((actionNode = actionNodes.nextNode()) != null)
         {
            Directory dir = dirs.get("use/ice");
            addFileToDir("jaas.policy", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.APPLICATIONICEPROPERTIES_ACTION,
                  dir.files, actionNode);

            addFileToDir("jaas.config", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.APPLICATIONICEPROPERTIES_ACTION,
                  dir.files, actionNode);

            dir = dirs.get("use/ice/profiles");
            addFileToDir("passwords.xml", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.APPLICATIONICEPROPERTIES_ACTION,
                  dir.files, actionNode);
            addFileToDir("hosts.xml", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.APPLICATIONICEPROPERTIES_ACTION,
                  dir.files, actionNode);
            addFileToDir("authority.xml", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.APPLICATIONICEPROPERTIES_ACTION,
                  dir.files, actionNode);

            dir = dirs.get("aas");
            addFileToDir("jaas.config", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.APPLICATIONICEPROPERTIES_ACTION,
                  dir.files, actionNode);

            dir = dirs.get("home");
            addFileToDir("applications.xml", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.APPLICATIONICEPROPERTIES_ACTION,
                  dir.files, actionNode);
         }

         actionNodes = XPathAPI.selectNodeIterator(proj,
            "//action[@class='" + DirFile.getActionClassName(DirFile.ActionCodes.APPLICATIONMUSEPROPERTIES_ACTION) + "']");

         while((actionNode = actionNodes.nextNode()) != null)
         {
            Directory dir = dirs.get("web");
            addFileToDir("Users.properties", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.APPLICATIONMUSEPROPERTIES_ACTION,
                  dir.files, actionNode);
         }

         actionNodes = XPathAPI.selectNodeIterator(proj,
            "//action[@class='" + DirFile.getActionClassName(DirFile.ActionCodes.PRODUCTCONFIGURATION_ACTION) + "']");

         while((actionNode = actionNodes.nextNode()) != null)
         {
            Directory dir = dirs.get("use/ice");
            addFileToDir("ice.keystore", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.PRODUCTCONFIGURATION_ACTION,
                  dir.files, actionNode);

            dir = dirs.get("http/conf");
            addFileToDir("contexts.xml", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.PRODUCTCONFIGURATION_ACTION,
                  dir.files, actionNode);

            dir = dirs.get("tomcat/conf");
            addFileToDir("server.xml", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.PRODUCTCONFIGURATION_ACTION,
                  dir.files, actionNode);
         }

         actionNodes = XPathAPI.selectNodeIterator(proj,
            "//action[@class='" + DirFile.getActionClassName(DirFile.ActionCodes.FACTORYUSERSPRODUCTACTION_ACTION) + "']");
         while((actionNode = actionNodes.nextNode()) != null)
         {
            Directory dir = dirs.get("aas");
            addFileToDir("jaas.config", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.FACTORYUSERSPRODUCTACTION_ACTION,
                  dir.files, actionNode);

            addFileToDir("jaas.policy", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.FACTORYUSERSPRODUCTACTION_ACTION,
                  dir.files, actionNode);

            addFileToDir("passwords.xml", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.FACTORYUSERSPRODUCTACTION_ACTION,
                  dir.files, actionNode);

            addFileToDir("hosts.xml", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.FACTORYUSERSPRODUCTACTION_ACTION,
                  dir.files, actionNode);

            dir = dirs.get("factory");
            addFileToDir("Users.properties", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.FACTORYUSERSPRODUCTACTION_ACTION,
                  dir.files, actionNode);

            dir = dirs.get("factory/profiles");
            addFileToDir("groups.xml", DirFile.EntryType.FILE,
                  DirFile.ReplaceType.UPDATE_WRITE, DirFile.ActionCodes.FACTORYUSERSPRODUCTACTION_ACTION,
                  dir.files, actionNode);
         }

         // Top-level directories become children of the root only now, after all entries are in
         // place. printDir sorts them by name.
         museDir.dirs.addAll(rootDirs.values());
         printList(museDir);

         // Nothing else happens here after printing, and the -o stream is not closed in this
         // method.
         if(outputFile != null)
         {
         }
      }
      catch(Exception e)
      {
         // Any failure while parsing or building the report prints just the message to the console
         // and abandons the report.
         System.out.println("Error: " + e.getMessage());
      }
   }

   /**
    * Entry point: parses options, then builds and prints the report unless parsing asked to stop.
    */
   public static void main(String[] args)
   {
      InstalledFiles installedFiles = new InstalledFiles();
      try
      {
         if(installedFiles.parseCommandLine(args))
         {
             installedFiles.parseProject();
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Overrides the shared static project path, and with it the default shown by -h. A later -p
    * option replaces it again.
    */
   public static void setProjectPath(String projectPath_)
   {
      projectPath = projectPath_;
   }

   /**
    * Affects how later "$A(...)" prefixes are expanded, but not projectPath, which was built from
    * the value read when the class loaded.
    */
   public static void setMuse_home(String muse_home)
   {
      InstalledFiles.muse_home = muse_home;
   }

   /**
    * Prints the installLocation and replaceType of each file-copy action to the console. It does
    * not touch dirs or the report.
    */
   void parseCopyFileActionTest(Document proj, HashMap<String, Directory> dirs,
       Directory museDir) throws TransformerException
   {
      NodeIterator nl = XPathAPI.selectNodeIterator(proj,"//action[@class=\"com.installshield.product.actions.Files\"]");
      Node n = null;
      while((n = nl.nextNode()) != null)
      {
         String installLocation = XMLUtils.getXMLXPathElementValue(n, "property[@name='installLocation']");
         System.out.println(installLocation);
         System.out.println(XMLUtils.getXMLXPathElementValue(n, "property[@name='replaceType']"));
      }

   }

   /**
    * Collects the file-copy actions into listActionNodes for parseCopyFileAction. It walks every
    * action element with the DOM, and for file-copy actions it records the product ID, install
    * location, replace type and source items.
    */
   void parseCopyFileActionTestIce(Document proj, HashMap<String, Directory> dirs,
       Directory museDir) throws Exception
   {
      NodeList nl = proj.getElementsByTagName("action");
      int n = nl.getLength();

      for(int i = 0; i < n; i++)
      {
         HashMap<String, Object> hNode = new HashMap<String, Object>();
         String prodID = null;
         Element node = (Element)nl.item(i);
         String Class = node.getAttribute("class");
         if(Class != null && Class.equals("com.installshield.product.actions.Files"))
         {
            // Looks for the product condition on the action's grandparent first and then one level
            // higher. prodID stays null when neither level has one.
            Node featureNode = node.getParentNode().getParentNode();
            Element []e1 = ICEXmlUtil.getXPathNodes("condition[@type='com.soldetix.muse.install.ismp.beans.ShouldInstallProductProductBeanCondition']/property[@name='productID']",(Element)featureNode);
            if(e1.length>0)
            {
               prodID = e1[0].getFirstChild().getNodeValue();
            }else
            {
               featureNode = featureNode.getParentNode();
               e1 = ICEXmlUtil.getXPathNodes("condition[@type='com.soldetix.muse.install.ismp.beans.ShouldInstallProductProductBeanCondition']/property[@name='productID']",(Element)featureNode);
               if(e1.length>0)
               {
                  prodID = e1[0].getFirstChild().getNodeValue();
               }
            }
            // getElementsByTagName returns descendants at any depth, so nested item properties are
            // scanned too. If an installLocation or replaceType name appears more than once, the
            // last one found wins.
            NodeList pnl = node.getElementsByTagName("property");
            int nn = pnl.getLength();
            for(int ii = 0; ii < nn; ii++)
            {
               Element nnode = (Element)pnl.item(ii);
               String nClass = nnode.getAttribute("name");
               if(nClass != null && nClass.equals("installLocation"))
               {
                  String value = nnode.getFirstChild().getNodeValue();
                  hNode.put("installLocation",value);
               }

               if(nClass != null && nClass.equals("replaceType"))
               {
                  String value = nnode.getFirstChild().getNodeValue();
                  hNode.put("replaceType",value);
               }

            }
         }

         //arrays
         ArrayList<HashMap> arrayItemNodes = new ArrayList<HashMap>();
         // Array items are gathered for every action element found, but they and the product ID are
         // stored only for Files actions.
         NodeList anl = node.getElementsByTagName("arrayItem");
         // Items with neither a fileName nor an entryType property are dropped.
         int nn = anl.getLength();
         for(int ii = 0; ii < nn; ii++)
         {
            HashMap<String,String> hashmapItemNodes = new HashMap<String,String>();
            Element nnode = (Element)anl.item(ii);
            NodeList pnl = nnode.getElementsByTagName("property");
            int nnn = pnl.getLength();
            for(int iii = 0; iii < nnn; iii++)
            {
               Element nnnode = (Element)pnl.item(iii);
               String nClass = nnnode.getAttribute("name");
               if(nClass != null && nClass.equals("fileName"))
               {
                  String value = nnnode.getFirstChild().getNodeValue();
                  hashmapItemNodes.put("fileName",value);
               }
               if(nClass != null && nClass.equals("entryType"))
               {
                  String value = nnnode.getFirstChild().getNodeValue();
                  hashmapItemNodes.put("entryType",value);
               }
            }
            if(hashmapItemNodes.size()>0)
            arrayItemNodes.add(hashmapItemNodes);
         }
         if(arrayItemNodes.size()>0 && Class != null
               && Class.equals("com.installshield.product.actions.Files"))
         {
            hNode.put("arrayItem",arrayItemNodes);
            hNode.put("prodID",prodID);
         }

         // Only file-copy actions ever get keys, so other actions and file-copy actions with no
         // data are not stored.
         if(hNode.size()>0)
         listActionNodes.add(hNode);
      }
   }

   /**
    * Copy parser for the serial-number and unfiltered modes. It uses the same directory-creation
    * walk as parseCopyFileAction, then reads each SourceFile array item of the action and adds it
    * as a copy entry. It filters by the item node's feature.
    */
   void parseCopyFileActionOld(Document proj, HashMap dirs,
                         Directory museDir) throws TransformerException
   {
      NodeIterator nl = XPathAPI.selectNodeIterator(proj,"//action[@class=\"com.installshield.product.actions.Files\"]");
      Node n = null;
      while((n = nl.nextNode()) != null)
      {
         String installLocation = XMLUtils.getXMLXPathElementValue(n, "property[@name='installLocation']");

         Directory directory = null;
         if(installLocation != null)
         {
            installLocation = installLocation.replaceAll("\\\\","/");

            directory = (Directory)dirs.get(installLocation);
            if(directory == null)
            {
               directory = new Directory(installLocation);
               dirs.put(installLocation, directory);
               String parent = installLocation;
               Directory parentDirectory = null;
               Directory childDirectory = directory;

               int slashPos = parent.lastIndexOf('/');

               if(slashPos < 0)
                  rootDirs.put(installLocation, directory);

               while(slashPos > 0)
               {
                  parent = parent.substring(0, slashPos);
                  slashPos = parent.lastIndexOf('/');
                  parentDirectory = (Directory)dirs.get(parent);
                  boolean dirExisted = true;
                  if(parentDirectory == null)
                  {
                     dirExisted = false;
                     parentDirectory = new Directory(parent);
                     dirs.put(parent, parentDirectory);
                  }

                  if(slashPos == -1 && !dirExisted)
                  {
                     rootDirs.put(parent, parentDirectory);
                  }

                  if(!parentDirectory.dirs.contains(childDirectory))
                     parentDirectory.dirs.add(childDirectory);

                  //parent directories exist
                  if(dirExisted)
                  {
                     break;
                  }

                  childDirectory = parentDirectory;
               }
            }
         }
         else
         {
            directory = museDir;
         }

         //we have the destination directory in the installer
         ArrayList dirFiles = directory.files;
         // Same offset of 100 as in parseCopyFileAction; every file-copy action must carry a
         // replaceType property.
         int replaceType = Integer.parseInt(XMLUtils.getXMLXPathElementValue(n, "property[@name='replaceType']"))-100;

         NodeIterator files = XPathAPI.selectNodeIterator(n,
           "property[@type=\"com.installshield.product.actions.SourceFile\"]/arrayItem[@type=\"com.installshield.product.actions.SourceFile\"]");
         Node file;
         while((file = files.nextNode()) != null)
         {
            String fileName = null;
            // Stays -1 when the item has no entryType. Since -1 is not UNKOWN (0), addFileToDir
            // skips the disk probe and records a non-directory entry.
            int entryType = -1;
            NodeList childs = file.getChildNodes();
            // Children are read from last to first, so a repeated fileName or entryType keeps the
            // first value in document order.
            for(int i = childs.getLength() - 1; i >= 0; i--)
            {
               Node child = childs.item(i);
               NamedNodeMap attrs = child.getAttributes();

               if(attrs != null)
               {

                  String propName = attrs.getNamedItem("name").getNodeValue();
                  if(propName != null)
                  {
                     if(propName.equals("fileName"))
                     {
                        fileName = XMLUtils.getXMLElementValue(child);
                     }
                     if(propName.equals("entryType"))
                     {
                        entryType = Integer.parseInt(XMLUtils.getXMLElementValue(child));
                     }
                  }
               }
            }

            addFileToDir(fileName, entryType, replaceType,
                  DirFile.ActionCodes.FILES_ACTION,
                  dirFiles, file);

         }
      }
   }
}
