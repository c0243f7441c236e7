/*
 * Builds JKS keystores that hold trusted certificates, optionally seeded from the JVM's default
 * truststore. The truststore file is read once into the shared static keyStoreBytes cache, and
 * each later keystore is loaded from a fresh stream over those bytes. createKeystore then adds
 * each listed certificate file, found on disk or through a class loader, under an alias taken from
 * its file name. Failures while building or loading a keystore return null rather than throwing,
 * apart from I/O errors raised while reading the default truststore.
 */
package com.soldetix.ice.util;

import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class ICEKeystoreFactory {

 
 /**
  * Cache of the raw default truststore file, filled by readDefaultTruststore and shared by every
  * caller; once set it is never re-read.
  */
 public static byte[] keyStoreBytes = null;
 public final static String TRUSTSTORE_PROPERTY = "javax.net.ssl.trustStore";
 public final static String JAVA_JSSECACERTS_FILE = "${java.home}/lib/security/jssecacerts";
 public final static String JAVA_CACERTS_FILE = "${java.home}/lib/security/cacerts";
 /**
  * Password used by getDefaultKeystore to load the cached truststore bytes.
  */
 public final static String DEFAULT_KEYSTORE_PASSWORD = "changeit";
 
 
 /**
   * @param MUSECertificates array of names/paths for the MUSE certificates that will be added to the keystore
  */
 public static KeyStore createKeystore(String[]MUSECertificates, String keyStorePassword, 
         ClassLoader classLoader, boolean addJAVACerts)
         throws FileNotFoundException,IOException{	
     
      // Stays null when JVM certificates are not wanted, and KeyStore.load with a null stream then
      // creates an empty keystore.
      InputStream trustStoreStream = null;
      
      if(addJAVACerts) {
          // Called outside the try block, so an I/O error reading the default truststore reaches
          // the caller instead of producing a null result.
          trustStoreStream = getDefaultTruststoreStream();
      }
	  KeyStore keyStore= null;
	  try {
		 keyStore= KeyStore.getInstance("JKS");
		 // The truststore bytes are loaded with the caller's password, not
		 // DEFAULT_KEYSTORE_PASSWORD, so the two must match for the load to succeed.
		 keyStore.load(trustStoreStream, keyStorePassword.toCharArray());
		 
		 if (MUSECertificates != null && MUSECertificates.length > 0) {
			 addCertificates(keyStore, MUSECertificates, classLoader);
		 }
	  } catch (Exception e) {
		  // Any failure, including a missing certificate file or a bad password, is reported only
		  // as a null keystore.
		  return null;
	  } finally {
          if (trustStoreStream != null) {
                try {
                    trustStoreStream.close();
                } catch (IOException ignore) {}
          }
      }
	  
	  return keyStore;
 }
 
 public static KeyStore createKeystore(String[]MUSECertificates, String keyStorePassword, 
         ClassLoader classLoader)
         throws FileNotFoundException,IOException{	  
     // Defaults to seeding the keystore with the JVM's trusted certificates.
     return createKeystore(MUSECertificates, keyStorePassword, 
             classLoader, true);
 }
 
 private static synchronized void readDefaultTruststore() throws FileNotFoundException,IOException{
     
     // Checked again inside the synchronized method so that concurrent first callers read the file
     // only once.
     if(keyStoreBytes != null) return;
     
     File jDefaultKeyStoreFile = null;
     
     // retrieve the truststore used along with the JVM
     String jvmDefaultKeyStoreFileLocation = System.getProperty(TRUSTSTORE_PROPERTY);
     if(jvmDefaultKeyStoreFileLocation != null && jvmDefaultKeyStoreFileLocation.trim().length() > 0) {
         jDefaultKeyStoreFile = new File(jvmDefaultKeyStoreFileLocation);
     }
     
     // check if the trustore exists, otherwise use the ${java.home}/lib/security/jssecacerts 
     //as truststore.      
     if(jDefaultKeyStoreFile == null || !jDefaultKeyStoreFile.exists() || !jDefaultKeyStoreFile.isFile()) {
         // Reached when the property is unset, blank, or names something that is not an existing
         // regular file.
         jDefaultKeyStoreFile = new File(ICEConfiguration.resolveVariables(JAVA_JSSECACERTS_FILE));        
     }
     
     if(!jDefaultKeyStoreFile.exists() || !jDefaultKeyStoreFile.isFile()) {
         // use the truststore from ${java.home}/lib/security/cacerts
         jDefaultKeyStoreFile = new File(ICEConfiguration.resolveVariables(JAVA_CACERTS_FILE));        
     }
     
     if(jDefaultKeyStoreFile != null && (!jDefaultKeyStoreFile.exists() || !jDefaultKeyStoreFile.isFile()) ) {
         // Thrown when none of the three candidate locations is an existing regular file.
         throw new FileNotFoundException(jDefaultKeyStoreFile.getAbsolutePath());
     }

     try {
        InputStream is = new FileInputStream(jDefaultKeyStoreFile);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] buff = new byte[8192];
        int nRead = 0;
        while((nRead = is.read(buff)) != -1) {
            buffer.write(buff, 0, nRead);
        }
        
        // save the keystore file as byte[] so that next call of the method will be faster
        keyStoreBytes = buffer.toByteArray();
        
        buffer.close();
        is.close();
        
     } catch (FileNotFoundException e) {
         throw new FileNotFoundException(jDefaultKeyStoreFile.getAbsolutePath());
     }     
     
 }
 
 private static InputStream getDefaultTruststoreStream()throws FileNotFoundException,IOException{
     // Reading happens only on first use; afterwards every caller gets its own
     // ByteArrayInputStream over the shared cached bytes.
     if(keyStoreBytes == null) {
         readDefaultTruststore();
     }
     
     if(keyStoreBytes != null) {
         return new ByteArrayInputStream(keyStoreBytes);
     }
     
     return null;
 }
 
 public static KeyStore getDefaultKeystore() throws FileNotFoundException,IOException{
     InputStream trustStoreStream = getDefaultTruststoreStream();
     
     if(trustStoreStream == null) return null;
     
     try {
         KeyStore keyStore = KeyStore.getInstance("JKS");
         keyStore.load(trustStoreStream, DEFAULT_KEYSTORE_PASSWORD.toCharArray());

         return keyStore;
      }
      catch (Exception e) {
          // Returns null when the truststore cannot be loaded with the default password.
          return null;
      }       
 }
 
 
 /**
  * addCertificates
  * @param keyStore, KeyStore
  * @param MUSECertificates, String[]
  * @param classLoader, ClassLoader
  */ 
 private static void addCertificates(KeyStore keyStore, String[] MUSECertificates, ClassLoader classLoader) throws CertificateException,KeyStoreException,
         IOException
  {
	 if (keyStore != null && MUSECertificates != null && MUSECertificates.length > 0) {
	  	  for(int i=0; i< MUSECertificates.length; i++) {
	  		  // Null entries are skipped rather than treated as errors.
	  		  if (MUSECertificates[i] == null) continue;
	  		  File certFile = new File(MUSECertificates[i]);

	  		  // generate the alias for the certificate
	  		  String fileName = certFile.getName();
	  		  // Only the last extension is removed, so "/certs/a.b.cer" becomes "a.b" and the
	  		  // alias "MUSE_CERT_a.b"; two files with the same base name share one alias and the
	  		  // later one replaces the earlier entry.
	  		  if (fileName.indexOf(".") != -1) fileName = fileName.substring(0, fileName.lastIndexOf("."));
	
	  		  String certFileAlias ="MUSE_CERT_" +  fileName;
	
	  		  InputStream certificateIS = null;
	  		  if (certFile.exists()) {
	  			  certificateIS = new FileInputStream(certFile);
	  		  }else if (classLoader != null) {
	  			  // If the path does not exist on disk, only the bare file name is looked up on
	  			  // the class loader, first with a leading slash and then without it.
	  			  certificateIS = classLoader.getResourceAsStream("/" + certFile.getName());
	  			  if (certificateIS == null) {
	  				  certificateIS =  classLoader.getResourceAsStream(certFile.getName());
	  			  }
	  		  }

	  		  if (certificateIS == null) {
	  			  throw new FileNotFoundException(certFile.getAbsolutePath());
	  		  }


	  		  // import the certificates in keystore
	  		  importCertificate(keyStore, certificateIS, certFileAlias);

	  		  certificateIS.close();	   	
	  	  }
  	  }
 }	 
 
 /**
  * importCertificate
  * @param keyStore, KeyStore
  * @param is, InputStream
  * @param alias, String
  */ 
 private static void importCertificate(KeyStore keyStore, InputStream is, String alias) throws CertificateException,KeyStoreException {
  
	 // generateCertificate reads a single X.509 certificate from the stream, in DER or PEM form.
	 CertificateFactory cf = CertificateFactory.getInstance("X.509");
	 Certificate cert = null;

	 cert = cf.generateCertificate(is);


	 keyStore.setCertificateEntry(alias, cert);
 }
}
