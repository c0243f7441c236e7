/*
 * Builds jar-format packages by pulling XML records from an InfoBaseManager and writing them,
 * together with an existing package file, into a JarOutputStream. The repack methods open an
 * output file and copy a stored jar into it as one entry. They then call handleSearchSourcePackage
 * or handleSimpleSourcePackage for the main record and its linked records, and add CAR, AAR and
 * AHR records under "infobase/". Output and source file names are resolved through
 * fileInDirectory, which rejects names that leave their base directory. The public pack methods
 * report failures by logging through the shared static ICELog and appending messages to the
 * caller's errors Vector, and setInfoBaseManager must be called on the shared instance before any
 * of them.
 */
package com.soldetix.muse.factory.infobase.core;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.MuseInfoBaseConfiguration;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmldb.api.base.XMLDBException;

/**
 * Single shared packer whose only state is the manager reference and the static log, so every
 * caller of getInstance works against the same manager.
 */
public class Importer
{
   /**
    * Static so that setLog configures logging for the instance and its inner profiler at once;
    * while null, log() drops every message.
    */
   private static ICELog log = null;
   private static Importer instance = null;

   /**
    * Source of every record; it stays null until setInfoBaseManager is called, so a packing call
    * made before that fails on its first lookup.
    */
   private InfoBaseManager infoBaseManager;

   private Importer()
   {
   }

   /**
    * Creates the instance on the first call and returns that same object on every later call.
    */
   public static Importer getInstance()
   {
      if (instance == null)
      {
         instance = new Importer();
      }

      return instance;
   }

   public void setInfoBaseManager( InfoBaseManager infoBaseManager)
   {
      this.infoBaseManager = infoBaseManager;
   }

   /**
    * Adds one record for package types other than Search. The upper-cased type names the
    * collection, and the record with key sarID is read first to learn its root tag. The full XML
    * form is then stored as "infobase/<root>.<sarID>.xml"; for example, root tag DAR and sarID X
    * give infobase/DAR.X.xml.
    */
   public void handleSimpleSourcePackage( Map sourcePackageParameters, Vector errors, JarOutputStream out)
      throws XMLDBException, IOException, MuseInfoBaseException
   {
      String mapTargetID = (String )sourcePackageParameters.get("mapTargetID");
      String sarID = (String )sourcePackageParameters.get("sarID");

      String resourceID = null;
      Document resource = null;

      // repackSourcePackage reaches this method only with a non-null type other than "Search",
      // because it routes a null type to the search path.
      String sourcePackageType = (String )sourcePackageParameters.get("sourcePackageType");

      String collectionName = sourcePackageType.toUpperCase();
      int collectionNumber = infoBaseManager.getCollectionOrder( collectionName);

      // An unknown collection is only logged: nothing is added to errors, no exception is thrown,
      // and the caller goes on packing without this record.
      if ( collectionNumber == -1)
      {
         log( ICELog.ERROR, "Error getting "+ collectionName + "xml resource for : " + sarID + ". ");
         return;
      }

      Document document = infoBaseManager.getInfoBaseDocument( collectionNumber, sarID);

      // A missing record is logged, added to errors and thrown, so repackSourcePackage stops and
      // discards the partial package.
      if (document == null)
      {
         String errorMessage = "Missing InfoBase record for: [" + mapTargetID + "].";
         log( ICELog.ERROR, errorMessage);
         errors.add( errorMessage);
         throw new MuseInfoBaseException( errorMessage);
      }

      // The root tag of the stored record, not the package type, decides the prefix of the entry
      // name.
      String documentRootName = document.getDocumentElement().getTagName();
      resourceID = documentRootName + "." + sarID + ".xml";
      // The document read above serves only to find the root tag; the stored entry comes from this
      // separate XML lookup.
      resource = infoBaseManager.getInfoBaseXmlDocument( collectionNumber, sarID, true, mapTargetID);
      addInfoBase2JAR( out, resourceID, resource);
   }

   /**
    * Adds the record set for a Search package: the SAR record, its AHR and IHR companions, each
    * SAX record the SAR lists, and the DAR, TAR and HAR records reachable from it. The SAR is the
    * anchor, so if it is absent the whole package stops with MuseInfoBaseException.
    */
   public void handleSearchSourcePackage( Map sourcePackageParameters, Vector errors, JarOutputStream out)
      throws XMLDBException, IOException, MuseInfoBaseException
   {
      Document resource = null;

      String mapTargetID = (String )sourcePackageParameters.get("mapTargetID");
      String sarID = (String )sourcePackageParameters.get("sarID");
      String darID = (String )sourcePackageParameters.get("darID");
      String tarID = (String )sourcePackageParameters.get("tarID");

      String resourceID = null;

      // SAR
      Document document = infoBaseManager.getInfoBaseDocument( 14, sarID);

      // Collection 14 holds the SAR records that get packed; collection 11 is consulted here only
      // to tell an alias apart from a record that is truly missing.
      if ( document == null)
      {
         // if not found search into collection for old aliases
         document = infoBaseManager.getInfoBaseDocument( 11, sarID);

         if (document == null)
         {
            String errorMessage = "Missing InfoBase record for: [" + mapTargetID + "].";
            log( ICELog.ERROR, errorMessage);
            errors.add( errorMessage);
            throw new MuseInfoBaseException( errorMessage);
         }
         else
         {
            // A record found only in the alias collection is not packed. Its _SAR value names the
            // real target and is logged at NOTICE, and the exception without a message ends the
            // build; repackSourcePackage then returns without an error entry.
            String key = ICEXmlUtil.searchNodeValue( document.getDocumentElement(), "_SAR");
            log( ICELog.NOTICE, "[" + mapTargetID + "] is Alias for [" + key + "], no package built.");

            throw new MuseInfoBaseException();
         }
      }

      // These overwrite the darID and tarID taken from the parameters, so the IDREF values in the
      // SAR record decide which DAR and TAR are packed; a null or empty result skips that type
      // below.
      darID = ICEXmlUtil.getSpecificTagValue( document , "IDREF[@type=\"DAR\"]" );
      tarID = ICEXmlUtil.getSpecificTagValue( document , "IDREF[@type=\"TAR\"]" );

      // The SAR entry name uses the fixed prefix "SAR", not the record's root tag as the simple
      // path does.
      resourceID = "SAR." + sarID + ".xml";
      resource = infoBaseManager.getInfoBaseXmlDocument( 14, sarID, true, mapTargetID);
      addInfoBase2JAR( out, resourceID, resource);

      resourceID = "AHR.sar_" + sarID + ".xml";
      resource = infoBaseManager.getInfoBaseXmlDocument( 24, sarID, true, mapTargetID);
      addInfoBase2JAR( out, resourceID, resource);

      resourceID = "IHR." + sarID + ".xml";
      // The IHR entry comes from a template lookup and goes through addTemplate, so a missing or
      // failing IHR is only logged and does not stop the package, unlike the entries before it.
      resource = infoBaseManager.getInfoBaseTemplateDocument("IHR", sarID);
      addTemplate( out, resourceID, resource);

      String[] keys = ICEXmlUtil.getSpecificTagValues( document , "IDREF[@type=\"SAX\"]" );

      if ( keys != null)
      {
         // The loop stops at the first null or empty key, so later keys are skipped: keys {"A",
         // "", "B"} add only infobase/SAX.A.xml.
         for( int occ = 0; occ < keys.length && keys[occ] != null && keys[occ].length() != 0; occ++)
         {
            resourceID = "SAX." + keys[occ] + ".xml";
            resource = infoBaseManager.getInfoBaseXmlDocument( 11, keys[occ], true, mapTargetID);
            addInfoBase2JAR( out, resourceID, resource);
         }
      }

      if ( darID != null && darID.length() > 0)
      {
         resourceID = "DAR." + darID + ".xml";
         resource = infoBaseManager.getInfoBaseXmlDocument( 9, darID, true, mapTargetID);
         addInfoBase2JAR( out, resourceID, resource);
      }

      if ( tarID != null && tarID.length() > 0)
      {
         resourceID = "TAR." + tarID + ".xml";
         resource = infoBaseManager.getInfoBaseXmlDocument( 7, tarID, true, mapTargetID);
         addInfoBase2JAR( out, resourceID, resource);

         // add HAR
         String harID = ICEXmlUtil.getSpecificTagValue( resource, "IDREF[@type=\"HAR\"]" );

         if ( harID != null && harID.length() > 0)
         {
            resourceID = "HAR." + harID + ".xml";
            resource = infoBaseManager.getInfoBaseXmlDocument( 13, harID, true, mapTargetID);

            addInfoBase2JAR( out, resourceID, resource);
         }
      }
   }

   /**
    * Repacks the source package into a new .sp file and stores the new package date.
    * */
   public void repackUpdatedSource( Map sourcePackageParameters, Vector errors) throws IOException
   {
      // Each profiler.print reports the time since the previous print, so the messages time the
      // steps one after another.
      IBProfiler profiler = new IBProfiler();
      profiler.start();

      String mapTargetID = (String )sourcePackageParameters.get("mapTargetID");

      String[] carIDs = (String[] )sourcePackageParameters.get("carIDs");
      String[] aarIDs = (String[] )sourcePackageParameters.get("aarIDs");

      // The package is written to downloadTempDirectory/<mapTargetID>.sp. It holds the search
      // records, the CAR and AHR.car pairs, the optional AAR and AHR.aar records and, last, the
      // existing <mapTargetID>.jar from the same directory.
      File tmpOutputFile = fileInDirectory( MuseInfoBaseConfiguration.downloadTempDirectory,  mapTargetID + ".sp");
      JarOutputStream out = new JarOutputStream( new FileOutputStream( tmpOutputFile));

      String resourceID = null;
      // The new date is stored before any record is read, so it stays updated even when a later
      // packing step fails.
      try
      {
         // save the new Date
         infoBaseManager.updateSourcePackageDate( mapTargetID, MuseInfoBaseUtil.getUTCTime(new Date()));

         // This method always uses the Search layout, whatever sourcePackageType says, because it
         // calls handleSearchSourcePackage directly.
         handleSearchSourcePackage( sourcePackageParameters, errors, out);

         Document resource;

         // CAR
         for (int i = 0; carIDs != null && i < carIDs.length; i++)
         {
            // IDs that are blank or the literal text "null" are skipped; {"C1", " ", "null"}
            // yields only CAR.C1.xml and AHR.car_C1.xml.
            if (carIDs[i].trim().length() > 0 && !carIDs[i].equals("null"))
            {
               resourceID = "CAR." + carIDs[i] + ".xml";

               resource = infoBaseManager.getInfoBaseXmlDocument(10, carIDs[i], true, mapTargetID);
               addInfoBase2JAR(out, resourceID, resource);

               // AHR.car
               resourceID = "AHR.car_" + carIDs[i] + ".xml";

               resource = infoBaseManager.getInfoBaseXmlDocument(23, carIDs[i], true, mapTargetID);
               addInfoBase2JAR(out, resourceID, resource);
            }
         }

         profiler.print( "Importer.repackSourcePackage() Getting CAR and AHR.car documents from database and adding to the jar");

         // AAR
         if (aarIDs != null && aarIDs.length > 0 && aarIDs[0].trim().length() > 0 )
         {
            // All AAR records come back from one call as a single XML string. This step runs only
            // when the first ID is non-blank, so an empty array or a blank first ID adds no AAR or
            // AHR.aar entries.
            String resourceString = infoBaseManager.getInfoBaseXmlDocumentEx( "AAR", "/db/infobase/SP/AAR/AAR.", aarIDs, mapTargetID);
            Document aarDoc = ICEXmlUtil.createXmlDocument( new InputSource( new StringReader( resourceString)), false);
            NodeList aarNl = aarDoc.getElementsByTagName("AAR");

            for ( int index = 0; index < aarNl.getLength(); index++)
            {
               // Entry names pair the n-th AAR element with aarIDs[n], so the lookup is expected
               // to return elements in the same order and number as the IDs.
               resourceID = "AAR." + aarIDs[index] + ".xml";

               Node aarNode = aarNl.item(index);
               String nodeStr = ICEXmlUtil.nodeToString( aarNode);
               addInfoBase2JAR( out, resourceID, nodeStr);
            }

            profiler.print( "Importer.repackUpdatedSource() Getting AAR document(s) from database and adding to the sp");

            //AHR.aar
            resourceString = infoBaseManager.getInfoBaseXmlDocumentEx( "AHR", "/db/infobase/DEVELOPMENT/AHR/AAR/AHR.aar_", aarIDs, mapTargetID);
            Document ahrDoc = ICEXmlUtil.createXmlDocument( new InputSource( new StringReader( resourceString)), false);
            NodeList ahrNl = ahrDoc.getElementsByTagName("AHR");

            for ( int index = 0; index < ahrNl.getLength(); index++)
            {
               // Uses the same positional pairing as the AAR loop, applied to the AHR elements of
               // the second lookup.
               resourceID = "AHR.aar_" + aarIDs[index] + ".xml";

               Node ahrNode = ahrNl.item(index);
               String nodeStr = ICEXmlUtil.nodeToString( ahrNode);
               addInfoBase2JAR( out, resourceID, nodeStr);
            }

            profiler.print( "Importer.repackSourcePackage() Getting AHR.aar document(s) from database and adding to the jar");
         }

         // The existing package jar is added last, under its own name at the jar root, beside the
         // infobase/ entries.
         File entry = fileInDirectory( MuseInfoBaseConfiguration.downloadTempDirectory,  mapTargetID + ".jar");
         JarEntry je = new JarEntry( mapTargetID + ".jar");
         MuseInfoBaseUtil.copy2Jar( je, out, entry);

         // Setting out to null after a successful close keeps the finally block from closing it a
         // second time.
         out.close();
         out = null;
      }
      catch (IOException e)
      {
         // I/O failures are recorded and the method returns normally; the finally block still
         // closes the stream.
         log( ICELog.ERROR, "I/O Error while adding to [" + mapTargetID + "] sp: " + e.getMessage());
         errors.add("I/O Error while adding to [" + mapTargetID + "] sp: " + e.getMessage());

         return;
      }
      catch (Exception e)
      {
         // resourceID names the last entry started, or is null when the failure came before the
         // CAR loop, for example from handleSearchSourcePackage.
         log( ICELog.ERROR, "Error in ["+resourceID+"] while adding to [" + mapTargetID + "] sp: " + e.getMessage());
         errors.add("Error in ["+resourceID+"] while adding to [" + mapTargetID + "] sp: " + e.getMessage());

         return;
      }
      finally
      {
         if ( out != null)
         {
            out.close();
         }
      }
   }

   /**
    * Rebuilds downloadTempDirectory/<rePackedSourcePackageName> from the stored <mapTargetID>.jar
    * plus the records named in the parameters. The jar is taken from packagesTempDirectory when it
    * exists there, and from packagesDirectory otherwise.
    */
   public void repackSourcePackage( Map sourcePackageParameters, Vector errors) throws IOException
   {
      String sourcePackageType = (String )sourcePackageParameters.get("sourcePackageType");

      IBProfiler profiler = new IBProfiler();
      profiler.start();

      String mapTargetID = (String )sourcePackageParameters.get("mapTargetID");
      String rePackedSourcePackageName = (String )sourcePackageParameters.get("rePackedSourcePackageName");

      String[] carIDs = (String[] )sourcePackageParameters.get("carIDs");
      String[] aarIDs = (String[] )sourcePackageParameters.get("aarIDs");

      JarOutputStream out = null;

      JarEntry je = null;
      String resourceID = null;

      String outputFile = null;
      String spName = rePackedSourcePackageName;
      // The same name is checked through fileInDirectory below before this path is opened for
      // writing.
      outputFile = MuseInfoBaseConfiguration.downloadTempDirectory + File.separator + spName;

      String sPackage = MuseInfoBaseConfiguration.packagesTempDirectory + File.separator + mapTargetID + ".jar";

      Document resource = null;

      try
      {
         log( ICELog.DEBUG, "Repacking [" + mapTargetID + "].");

         // fileInDirectory throws IOException for a mapTargetID that would leave the directory,
         // and the I/O handler below reports it.
         File fis = fileInDirectory( MuseInfoBaseConfiguration.packagesTempDirectory, mapTargetID + ".jar");

         if (!fis.exists())
         {
            // we have no file in temp directory
            sPackage = MuseInfoBaseConfiguration.packagesDirectory + File.separator + mapTargetID + ".jar";
            fileInDirectory( MuseInfoBaseConfiguration.packagesDirectory, mapTargetID + ".jar");
         }

         File jar = fileInDirectory( MuseInfoBaseConfiguration.downloadTempDirectory, spName);

         File entry = new File( sPackage);

         // A missing source jar is reported, and the method returns before any output file is
         // deleted or created.
         if (! entry.exists())
         {
            log( ICELog.ERROR, "Error: Can't find [" + sPackage + "]" );
            errors.add("Error: Can't find [" + sPackage + "]" );
            return;
         }

         // An earlier package with the same name is removed so the stream below starts from an
         // empty file.
         if (jar.exists())
         {
            log( ICELog.DEBUG, "Deleting old Package: " + outputFile);
            jar.delete();
         }

         log( ICELog.DEBUG, "Creating new Package: " + outputFile);
         je = new JarEntry( mapTargetID + ".jar");
         out = new JarOutputStream( new BufferedOutputStream( new FileOutputStream( outputFile)));

         // The stored jar becomes the first entry, named <mapTargetID>.jar at the root.
         MuseInfoBaseUtil.copy2Jar( je, out, entry);
         entry = null;
         je = null;

         profiler.print( "Importer.repackSourcePackage() Creating new Package and add an entry");

         // A null type counts as Search; any other value takes the simple path, which adds a
         // single record.
         if ( sourcePackageType == null || sourcePackageType.equals("Search"))
         {
            handleSearchSourcePackage( sourcePackageParameters, errors, out);
         }
         else
         {
            handleSimpleSourcePackage( sourcePackageParameters, errors, out);
         }

         profiler.print( "Importer.repackSourcePackage() handle Search/Simple SourcePackage");

         // CAR
         for (int i = 0; carIDs != null && i < carIDs.length; i++)
         {
            if (carIDs[i].trim().length() > 0 && !carIDs[i].equals("null"))
            {
               resourceID = "CAR." + carIDs[i] + ".xml";

               resource = infoBaseManager.getInfoBaseXmlDocument( 10, carIDs[i], true, mapTargetID);
               addInfoBase2JAR( out, resourceID, resource);

               // AHR.car
               resourceID = "AHR.car_" + carIDs[i] + ".xml";

               resource = infoBaseManager.getInfoBaseXmlDocument( 23, carIDs[i], true, mapTargetID);
               addInfoBase2JAR( out, resourceID, resource);
            }
         }

         profiler.print( "Importer.repackSourcePackage() Getting CAR and AHR.car documents from database and adding to the jar");

         // AAR
         String resourceString = infoBaseManager.getInfoBaseXmlDocumentEx( "AAR", "/db/infobase/SP/AAR/AAR.", aarIDs, mapTargetID);
         // Each AAR element of the combined result becomes one entry, named by the ID at the same
         // index of aarIDs.
         Document aarDoc = ICEXmlUtil.createXmlDocument( new InputSource( new StringReader( resourceString)), false);
         NodeList aarNl = aarDoc.getElementsByTagName("AAR");

         for ( int index = 0; index < aarNl.getLength(); index++)
         {
            resourceID = "AAR." + aarIDs[index] + ".xml";

            Node aarNode = aarNl.item(index);
            String nodeStr = ICEXmlUtil.nodeToString( aarNode);
            addInfoBase2JAR( out, resourceID, nodeStr);
         }

         profiler.print( "Importer.repackSourcePackage() Getting AAR document(s) from database and adding to the jar");

         //AHR.aar
         resourceString = infoBaseManager.getInfoBaseXmlDocumentEx( "AHR", "/db/infobase/DEVELOPMENT/AHR/AAR/AHR.aar_", aarIDs, mapTargetID);
         // The AHR.aar records are parsed the same way, each AHR element paired with the AAR ID at
         // its index.
         Document ahrDoc = ICEXmlUtil.createXmlDocument( new InputSource( new StringReader( resourceString)), false);
         NodeList ahrNl = ahrDoc.getElementsByTagName("AHR");

         for ( int index = 0; index < ahrNl.getLength(); index++)
         {
            resourceID = "AHR.aar_" + aarIDs[index] + ".xml";

            Node ahrNode = ahrNl.item(index);
            String nodeStr = ICEXmlUtil.nodeToString( ahrNode);
            addInfoBase2JAR( out, resourceID, nodeStr);
         }

         profiler.print( "Importer.repackSourcePackage() Getting AHR.aar document(s) from database and adding to the jar");

         // out is set to null only after a successful close, so the finally block can treat a
         // non-null out as a failed build.
         out.close();
         out = null;
      }
      catch (IOException e)
      {
         log( ICELog.ERROR, "I/O Error while adding to [" + mapTargetID + "] jar: " + e.getMessage());
         errors.add("I/O Error while adding to [" + mapTargetID + "] jar: " + e.getMessage());

         return;
      }
      catch (MuseInfoBaseException mie)
      {
         // Returns without further reporting, since the handler that threw has already logged the
         // cause and, for a missing record, added it to errors.
         return;
      }
      catch (Exception e)
      {
         log( ICELog.ERROR, "Error in ["+resourceID+"] while adding to [" + mapTargetID + "] jar: " + e.getMessage());
         errors.add("Error in ["+resourceID+"] while adding to [" + mapTargetID + "] jar: " + e.getMessage());

         return;
      }
      finally
      {
         // out is still set here only after an exception, so the partial package is closed and
         // deleted; on success out is null and the file is kept.
         if ( out != null)
         {
            out.close();

            // the package was not completed: delete the partial output file
            File outx = new File( outputFile);

            if ( outx.exists())
            {
               outx.delete();
            }
         }
      }
   }

   /**
    * Packs the map file named target into downloadTempDirectory/<target>.sp together with the LIR
    * record. It returns the package name, not its path, or null after logging an error. The map is
    * read through the XML parser and written back out as a string rather than copied as raw bytes.
    */
   public String packMapFile( Vector errors, String target, String lirID) throws IOException
   {
      JarOutputStream out = null;

      String outputFile = null;

      String pName = target + ".sp";

      try
      {
         outputFile = MuseInfoBaseConfiguration.downloadTempDirectory + File.separator + pName;

         // create the jar
         File jar = fileInDirectory( MuseInfoBaseConfiguration.downloadTempDirectory, pName);

         if ( jar.exists())
         {
            log( ICELog.DEBUG, "Deleting old: " + outputFile);

            jar.delete();
         }

         log( ICELog.DEBUG, "Creating new: " + outputFile);
         JarEntry je = null;
         out = new JarOutputStream( new BufferedOutputStream( new FileOutputStream( outputFile)));

         // the MAP
         String sPackage = MuseInfoBaseConfiguration.packagesTempDirectory + File.separator + target;
         // target is looked up in packagesTempDirectory first and in packagesDirectory otherwise;
         // both lookups reject names that leave their directory.
         File in = fileInDirectory( MuseInfoBaseConfiguration.packagesTempDirectory, target);

         if (!in.exists())
         {
            sPackage = MuseInfoBaseConfiguration.packagesDirectory + File.separator + target;
            in = fileInDirectory( MuseInfoBaseConfiguration.packagesDirectory, target);
         }

         je = new JarEntry( target);

         Document xml = ICEXmlUtil.createXmlDocument( in, false);
         MuseInfoBaseUtil.copy2Jar( je, out, ICEXmlUtil.documentToString( xml, false));

         // add LIR
         String resourceID = "LIR." + lirID + ".xml";
         // A null LIR record or a failed write is only logged by addTemplate, so the method still
         // returns pName without that entry.
         Document resource = infoBaseManager.getInfoBaseDocument( 26, lirID);

         addTemplate( out, resourceID, resource);

         return pName;
      }
      catch (Exception e)
      {
         log( ICELog.ERROR, "Error while adding to [" + target + "] jar: " + e.getMessage());
         errors.add("Error while adding to [" + target + "] jar: " + e.getMessage());

         return null;
      }
      finally
      {
         // Closing here also finishes the jar on success; an error while closing propagates from
         // this method as IOException.
         if ( out != null)
         {
            out.close();
         }
      }
   }

   /**
    * Follows the same steps as packMapFile, except that target is copied into the package as a
    * file without XML parsing.
    */
   public String packJarFile( Vector errors, String target, String lirID) throws IOException
   {
      JarOutputStream out = null;

      String outputFile = null;

      String pName = target + ".sp";

      try
      {
         outputFile = MuseInfoBaseConfiguration.downloadTempDirectory + File.separator + pName;

         // create the jar
         File jar = fileInDirectory( MuseInfoBaseConfiguration.downloadTempDirectory, pName);

         if ( jar.exists())
         {
            log( ICELog.DEBUG, "Deleting old: " + outputFile);

            jar.delete();
         }

         log( ICELog.DEBUG, "Creating new: " + outputFile);
         JarEntry je = null;
         out = new JarOutputStream( new BufferedOutputStream( new FileOutputStream( outputFile)));

         // the JAR
         String sPackage = MuseInfoBaseConfiguration.packagesTempDirectory + File.separator + target;
         File in = fileInDirectory( MuseInfoBaseConfiguration.packagesTempDirectory, target);

         if (!in.exists())
         {
            sPackage = MuseInfoBaseConfiguration.packagesDirectory + File.separator + target;
            in = fileInDirectory( MuseInfoBaseConfiguration.packagesDirectory, target);
         }

         je = new JarEntry( target);

         MuseInfoBaseUtil.copy2Jar( je, out, in);
         in = null;

         // add LIR
         String resourceID = "LIR." + lirID + ".xml";
         Document resource = infoBaseManager.getInfoBaseDocument( 26, lirID);

         addTemplate( out, resourceID, resource);

         return pName;
      }
      catch (Exception e)
      {
         log( ICELog.ERROR, "Error while adding to [" + target + "] jar: " + e.getMessage());
         errors.add("Error while adding to [" + target + "] jar: " + e.getMessage());

         return null;
      }
      finally
      {
         if ( out != null)
         {
            out.close();
         }
      }
   }

   /**
    * Serializes a Document into the entry "infobase/<resourceID>"; unlike addTemplate, any failure
    * propagates to the caller and ends the package.
    */
   private void addInfoBase2JAR( JarOutputStream out, String resourceID, Document xmlResource) throws IOException
   {
      log( ICELog.DEBUG, "Adding infobase/"+ resourceID);
      JarEntry je = new JarEntry( "infobase/"+ resourceID);
      MuseInfoBaseUtil.copy2Jar( je, out, ICEXmlUtil.documentToString( xmlResource));
   }


   /**
    * Does the same for XML already in string form, as produced from the AAR and AHR node lists.
    */
   private void addInfoBase2JAR( JarOutputStream out, String resourceID, String xmlResourceAsString) throws IOException
   {
      log( ICELog.DEBUG, "Adding infobase/"+ resourceID);
      JarEntry je = new JarEntry( "infobase/"+ resourceID);
      MuseInfoBaseUtil.copy2Jar( je, out, xmlResourceAsString);
   }

   /**
    * Used for the IHR and LIR entries: a null document or any exception is only logged, so the
    * package continues without that entry.
    */
   private void addTemplate( JarOutputStream out, String resourceID, Document xmlResource)
   {
      try
      {
         if (xmlResource != null)
         {
            JarEntry je = new JarEntry( "infobase/"+ resourceID);
            log( ICELog.DEBUG, "Adding infobase/"+ resourceID);

            MuseInfoBaseUtil.copy2Jar( je, out, ICEXmlUtil.documentToString( xmlResource));
         }
         else
         {
            log( ICELog.ERROR, "Error while adding to jar: [ " + resourceID + " not found].");
         }
      }
      catch (Exception e)
      {
         log( ICELog.ERROR, "Error while adding to jar: [ " + e.getMessage() + "].");
      }
   }

   /**
    * Resolves name inside directory and throws IOException when the canonical path lands outside
    * it. For example, directory /tmp/dl with name "../x.sp" gives /tmp/x.sp, which does not start
    * with /tmp/dl/ and is rejected.
    */
   private static File fileInDirectory( String directory, String name) throws IOException
   {
      File file = new File( directory + File.separator + name);
      String basePath = new File( directory + File.separator).getCanonicalPath();

      // The trailing separator stops a sibling path such as /tmp/dl2/x from passing the prefix
      // test for /tmp/dl.
      if ( !basePath.endsWith( File.separator))
      {
         basePath += File.separator;
      }

      if ( !file.getCanonicalPath().startsWith( basePath))
      {
         throw new IOException( "Invalid file name: [" + name + "]");
      }

      return file;
   }

   /**
    * Replaces the logger shared by all users of the class; passing null silences logging.
    */
   public static final void setLog( ICELog newLog)
   {
      Importer.log = newLog;
   }

   /**
    * The static log is copied into final locals so the anonymous action can use them, and
    * thisString tags each message with this object's toString. doPrivileged runs the write with
    * this class's permissions rather than those of its callers on the stack.
    */
   protected final void log( final int level, final String message)
   {
      if (log != null)
      {
         final ICELog finalLog = Importer.log;
         final String thisString = this.toString();

         AccessController.doPrivileged( new PrivilegedAction()
            {
               public Object run()
               {
                  finalLog.log( level, thisString, message);

                  return null;
               }
            }
         );
      }
   }

   /**
    * Manual run that connects a manager to a local database, fills the parameter map and repacks
    * one package, exiting with status 1 if the manager cannot be created.
    */
   public static void main( String[] args)
   {
      InfoBaseManager ibManager = null;

      try
      {
         ibManager = new InfoBaseManager( "xmldb:exist:http://admin:@localhost:8000/exist/xmlrpc");
      }
      catch ( Exception e)
      {
         System.exit(1);
      }

      Importer importer = Importer.getInstance();
      importer.setInfoBaseManager( ibManager);

      // No sourcePackageType is put, so repackSourcePackage takes the Search path, and the darID
      // and tarID given here are replaced by the values in the SAR record.
      Map sourcePackageParameters = new HashMap();

      String mapTargetID = "ABEKTEJ";
      String sourcePackage = "ABEKTEJ.jar";
      String rePackedSourcePackageName = "ABEKTEJ.jar";
      String sarID = "ABEKTEJ";
      String darID = "NDCNHRF";
      String tarID= "ekt_gr_http_html";
      String harID = "ABEKT";
      String[] carIDs = { "ABEKT"};
      String[] aarIDs = new String[0];

      sourcePackageParameters.put( "mapTargetID", mapTargetID);
      sourcePackageParameters.put( "sourcePackage", sourcePackage);
      sourcePackageParameters.put( "rePackedSourcePackageName", rePackedSourcePackageName);
      sourcePackageParameters.put( "sarID", sarID);
      sourcePackageParameters.put( "darID", darID);
      sourcePackageParameters.put( "tarID", tarID);
      sourcePackageParameters.put( "harID", harID);
      sourcePackageParameters.put( "carIDs", carIDs);
      sourcePackageParameters.put( "aarIDs", aarIDs);
      
      try
      {
         importer.repackSourcePackage( sourcePackageParameters, new Vector());
      }
      catch ( Exception e)
      {
         e.printStackTrace();
      }
   }
   /**
    * An inner, non-static class, so print can call the enclosing Importer's log method; its
    * messages go out at DEBUG level.
    */
   class IBProfiler
   {
      private long start;
      public IBProfiler()
      {
         start = System.currentTimeMillis();
      }

      public void start()
      {
         // Resets the clock, dropping the time counted since construction.
         start = System.currentTimeMillis();
      }

      /**
       * Reports the time elapsed since the last start or print and then restarts the clock, so a
       * chain of print calls times each step separately.
       */
      public void print( String message)
      {
         long stop = System.currentTimeMillis();

         log( ICELog.DEBUG, "PROFILER: " + message + " (" + ( stop - start) + " ms).");
         start = System.currentTimeMillis();
      }
   }
}
