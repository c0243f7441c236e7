package com.soldetix.muse.install.utils;

import com.soldetix.muse.install.configurations.ConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Provides methods for searching security certificates.  
 *
*/
public class KeyStoreWraper{
  
  /**
   * The KeyStore structure.
   */
  public KeyStore keystore = null;
  
  /**
   * The keystore file. It is the initial keystore file.
   */
  protected String keystoreFile = null;
  
  /**
   * The temporary keystore file - changes are added into this file.
   */
  protected String keystoreTempFile = null;
  
  /**
   * The keystore password.
   */
  protected char pass[] = null;
  
  /**
   * Initially <code>false</code> and becomes <code>true</code> after execution 
   * of <code>loadKeyStore()</code> method.
   */
  protected boolean keystoreOpen = false;
  
  /**
   * Initialize this object with the path to the keystore file.
   * @param keystoreFile 
   *          Path to the keystore file.
   */
  public KeyStoreWraper(String keystoreFile){
    this.keystoreFile = keystoreFile;
    // Edits are written to the temp file so the original keystore stays untouched until
    // commitChanges() swaps them.
    keystoreTempFile = keystoreFile + ".temp";
  }
  
  /**
   * 
   * @param pass       
   *          The keystore password.
   * @throws ConfigurationException 
   */
  public void loadKeyStore(char []pass) throws ConfigurationException{
    // Defaults to the temp file so that uncommitted imports and removals made earlier are seen
    // again.
    loadKeyStore(pass, true);
  } 
  
  /**
   * 
   * @param pass
   *          The keystore password.
   * @param useTemp 
   *          If <b>true</b> then will be loaded the temp keystore file, 
   *          else will be loaded the initial keystore file.
   * @throws ConfigurationException 
   */
  public void loadKeyStore(char []pass, boolean useTemp) throws ConfigurationException{
    try{  
         this.pass = pass;
         if(keystore==null){
           // The KeyStore object is created once and reused, so a later load replaces its contents
           // rather than the instance.
           keystore = KeyStore.getInstance(KeyStore.getDefaultType());
         }
         File file = null;
         if(useTemp){
           file = new File(keystoreTempFile);
         }
         // Falls back to the original file when the temp file was never written, i.e. before the
         // first import or removal.
         if(file == null || !file.exists()){
           file = new File(keystoreFile);  
         }
           
         // The stream is not closed if load throws, for example on a wrong password.
         FileInputStream in = new FileInputStream(file);
         keystore.load(in, pass);
         in.close();
         // Only set after a successful load; setPass() does nothing until this is true.
         keystoreOpen = true;
        
    }catch(FileNotFoundException e){
      // The message always names the original file, even when the temp file was the one being
      // opened.
      throw new ConfigurationException("Cannot open file: " + keystoreFile, e);
    }catch(Exception e){
      throw new ConfigurationException("Cannot load security certificates - " + e.getMessage(), e);
    }
  } 
  
  /**
   * Reload the keystore file (the initial one).
   * @param pass
   *          The keystore password.
   * @throws ConfigurationException 
   */
  public void reloadKeyStore(char []pass) throws ConfigurationException{
    loadKeyStore(pass, false);
  } 
 
  /**
   * Lists all the alias names in the <code>keystore</code>.
   * @throws ConfigurationException 
   */
  public Enumeration getKeyStoreAliases() throws ConfigurationException{
    try{       
        // Requires a prior loadKeyStore(); an uninitialized KeyStore throws here and is wrapped.
        return keystore.aliases();
    }catch(Exception e){
      throw new ConfigurationException("Cannot load security certificates.", e);
    }
  } 
  
  /**
   * Import a security certificate into keystore.
   * @param certEncoded 
   *          The encoded certificate.
   * @param alias 
   *          Alias
   * @throws ConfigurationException 
   */
  public void importCertificate(byte []certEncoded, String alias) throws ConfigurationException{
    try{
      ByteArrayInputStream certFile = new ByteArrayInputStream(certEncoded);
      // The byte array form never touches disk itself; the overload below persists to the temp
      // file.
      importCertificate(certFile, alias);
    }catch (CertificateException e) {
      throw new ConfigurationException("Cannot load security certificate from input stream.", e);
    }catch(Exception e){
      throw new ConfigurationException(e.getMessage(), e);
    }
   }    
    
  
 /**
  * Import a security certificate into keystore.
  * @param source
  *          A source from which can be read the certificate.
  * @param alias 
  *          Alias
  */
 public void importCertificate(InputStream source, String alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, FileNotFoundException{
   CertificateFactory  cf = CertificateFactory.getInstance("X.509");
   Certificate cert = cf.generateCertificate(source);
   // An existing entry with the same alias is overwritten.
   keystore.setCertificateEntry(alias, cert);
   // Every import rewrites the whole temp keystore with the current password, leaving the original
   // file unchanged.
   FileOutputStream out = new FileOutputStream(keystoreTempFile); 
   keystore.store(out, pass);
   out.close(); 
 }   
  
  /**
   * Import a security certificate into keystore.
   * @param certFilePath 
   *          The certificate file path.
   * @param alias 
   *          Alias
   * @throws ConfigurationException 
   */
  public void importCertificate(String certFilePath, String alias) throws ConfigurationException{
    try{
       FileInputStream certFile =  new FileInputStream(certFilePath); 
       importCertificate(certFile, alias);
       // The stream stays open if the import throws.
       certFile.close();
    }catch (CertificateException e) {
      throw new ConfigurationException("Cannot load security certificate:" + certFilePath + ".", e);
    }catch(FileNotFoundException e){
      throw new ConfigurationException("Cannot find security certificate:" + certFilePath + ".", e);
    }catch(Exception e){
      throw new ConfigurationException(e.getMessage(), e);
    }
  }
  
  /**
   * Return an encoded security certificate, identified by the 
   * specified <code>alias</code>.
   * @param alias
   *          The certificate alias.
   * @throws KeyStoreException
   * @throws CertificateEncodingException
   */
  public byte[] getCertificateEncoded(String alias) throws KeyStoreException, CertificateEncodingException {
    Certificate cert = keystore.getCertificate(alias);
    // Returns null rather than throwing when the alias is absent.
    if(cert == null){
      return null;
    }
    return cert.getEncoded();
  }
  
  /**
   * Export a security certificate to file.
   * @param certFilePath 
   *         The path to the certificate file.
   * @param alias
   *         The certificate alias.
   * @throws ConfigurationException 
   */
  public void exportCertificate(String certFilePath, String alias) throws ConfigurationException{
    try{
      // An unknown alias gives a null certificate, so getEncoded() fails and the error message may
      // be null.
      Certificate cert = keystore.getCertificate(alias);
      byte [] buf = cert.getEncoded();
      FileOutputStream os = new FileOutputStream(new File(certFilePath));
      os.write(buf);
      os.close();
    }catch (Exception e) {
      throw new ConfigurationException(e.getMessage(), e);
    }
  }
  
  /**
   * Delete a security certificate from <code>keystore</code>.
   * @param alias 
   *          Alias of the certificate which should be deleted.
   * @throws ConfigurationException 
   */
  public void removeCertificate(String alias) throws ConfigurationException{
    try{
      // Like import, removal is persisted only to the temp file.
      keystore.deleteEntry(alias);
      FileOutputStream out = new FileOutputStream(keystoreTempFile);
      keystore.store(out, pass);
      out.close();
    }catch (Exception e) {
      throw new ConfigurationException(e.getMessage(), e);
    }
  }

  /**
   * 
   * @return The keystore password.
   */
  public char[] getPass() {
    return pass;
  }
  
  /**
   * Set the keystore password.
   * @param pass 
   *         The new password.
   * @throws ConfigurationException 
   */
  public void setPass(char[] pass) throws ConfigurationException {
    // Before a keystore is loaded the call is ignored and the stored password stays unchanged.
    if(keystoreOpen){
      try{
        // Writes straight to the original file; a pending temp file is rewritten under the new
        // password as well.
        FileOutputStream out = new FileOutputStream(keystoreFile);
        keystore.store(out, pass);
        out.close();
        storeTempIfPresent(pass);
        // The field is updated only after the store succeeded, so a failure keeps the old
        // password.
        this.pass = pass;
      }catch (Exception e) {
        throw new ConfigurationException("Cannot set new password.", e);
      }
    }
  }
  
  private void storeTempIfPresent(char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
    File temp = new File(keystoreTempFile);
    if (temp.exists()){
      FileOutputStream out = new FileOutputStream(temp);
      keystore.store(out, password);
      out.close();
    }
  }
  
  /**
   * <b>
   *   Commit all the changes.
   * </b>
   * This method must be called after that all the changes were made. After 
   * that the temp keystore file will be moved in the destination keystore file.
   * @throws ConfigurationException 
   */
  public void commitChanges() throws ConfigurationException{
    File temp = new File(keystoreTempFile);
    // With no temp file there is nothing to commit and the call returns quietly.
    if (temp.exists()){
      
      File orig = new File(keystoreFile);
      // The original is moved aside first so it can be restored if the second rename fails.
      File origTemp = new File(keystoreFile + ".rename");
      if (!temp.exists() || 
          !orig.renameTo(origTemp)){
        throw new ConfigurationException("Cannot commit changes to the keystore file " + keystoreFile, null);
      }else{
        orig = new File(keystoreFile);
        if (!temp.renameTo(orig)){
          // Rollback: put the original back before reporting the failure.
          origTemp.renameTo(orig);
          throw new ConfigurationException("Cannot commit changes to the keystore file " + keystoreFile, null);
        }else{
          // Deleted only once the temp file has become the keystore file.
          origTemp.delete();
        }
      }
    }
  }
  
  /**
   * Contains description or name mappings of the distinguished 
   * subject. This mapping are initialized through the static block 
   * section.
   */
  private static HashMap distinguishedNameMappings = new HashMap();
  static{
    // Keys are lower case because lookups lower-case the attribute name.
    distinguishedNameMappings.put("cn", "Common name");
    distinguishedNameMappings.put("ou", "Organizational unit");
    distinguishedNameMappings.put("o", "Oganization");
    distinguishedNameMappings.put("st", "State");
    distinguishedNameMappings.put("c", "Country");
    distinguishedNameMappings.put("e", "Email address");
    distinguishedNameMappings.put("ip", "IP Address");
    distinguishedNameMappings.put("dn", "Domain name");
    distinguishedNameMappings.put("emailaddress", "Email address");
    distinguishedNameMappings.put("e", "Email address");
    distinguishedNameMappings.put("street", "Street");
    distinguishedNameMappings.put("l", "Location");
  }
  
  /**
   * Get distinguished subject (description or name).
   * @param alias 
   *          The certificate alias.
   */
  public String getDescription(String alias){
    StringBuffer descr = new StringBuffer();
    try{
      Certificate cert = keystore.getCertificate(alias);
      if (cert instanceof X509Certificate) {
        X509Certificate xcert = (X509Certificate)cert;
        String dn = xcert.getSubjectDN().getName();
        Vector vector = tokenize(dn);
        // The token list is read as name, value pairs; an odd count makes get(i+1) throw, which
        // the empty catch swallows, returning what was built so far.
        for (int i=0; i<vector.size(); i=i+2) {
          String propName = (String)vector.get(i);
          String propVal = (String)vector.get(i+1);
          // Unknown attribute names are shown as they appear in the certificate.
          String newPropName = (String)distinguishedNameMappings.get(propName.toLowerCase());
          if (newPropName != null){
            propName = newPropName;   
          }
          if (descr.length()>0){
            descr.append("\n");
          }
          descr.append(propName);
          descr.append(": ");
          descr.append(propVal);
        }
      }
    }catch(Exception e){
    }
    // Returns an empty string for an unknown alias or a non-X.509 entry.
    return descr.toString();
  }
  
  /**
   * @return if the keystore is open or not.
   */
  public boolean isKeystoreOpen() {
    return keystoreOpen;
  }  
  
  /**
   * Merges certificates from another keystore into this one, skipping certificates already present
   * under any alias.
   */
  public void addSecurityCertificates(String keystorePath, char []password, String duplicateAliasSuffix) throws ConfigurationException{
    try{
      KeyStore kst = KeyStore.getInstance(KeyStore.getDefaultType());
      File file = new File(keystorePath);
      
      FileInputStream in = new FileInputStream(file);
      // The keystore field must already be loaded; it is read from below.
      kst.load(in, password);
      in.close();     
      Enumeration keystoreAliases = keystore.aliases();
      ArrayList ownCertificates = new ArrayList();
      while(keystoreAliases.hasMoreElements()){
        String alias = (String)keystoreAliases.nextElement();
        // Key entries give a null certificate here, and a null own certificate makes the equals
        // call below throw.
        Certificate cert = keystore.getCertificate(alias);
        ownCertificates.add(cert);
      }
        
      Enumeration kstAliases = kst.aliases();
      while(kstAliases.hasMoreElements()){
        String alias = (String)kstAliases.nextElement();
        Certificate cert = kst.getCertificate(alias);
        Iterator it = ownCertificates.iterator();
        boolean isDuplicate = false;
        
        while(it.hasNext()){
          Certificate ownCert = (Certificate)it.next();
          if (ownCert.equals(cert)){
            isDuplicate = true;
            break;
          }
        }
        if (!isDuplicate){
          if (keystore.containsAlias(alias)){
            // On an alias clash with a different certificate, the suffix is appended, e.g. "root"
            // with suffix "old" becomes "root-old"; that name itself is not checked again.
            alias = alias + "-" + duplicateAliasSuffix;
          }
          keystore.setCertificateEntry(alias, cert);
        }
      }
          
      // Unlike import and remove, the merge is written directly to the original file; a pending
      // temp file is rewritten as well.
      FileOutputStream out = new FileOutputStream(keystoreFile);
      keystore.store(out, pass);
      out.close();     
      storeTempIfPresent(pass);
          
    }catch(FileNotFoundException e){
      throw new ConfigurationException("Cannot open file: " + keystoreFile, e);
    }catch(Exception e){
      throw new ConfigurationException("Cannot load security certificates - " + e.getMessage(), e);
    }

  
  }
  
  /**
   * For each certificate of the other keystore, deletes the first entry here that holds it,
   * whatever its alias here.
   */
  public void removeSecurityCertificates(String keystorePath, char []password) throws ConfigurationException{
    try{
      KeyStore kst = KeyStore.getInstance(KeyStore.getDefaultType());
      File file = new File(keystorePath);      
     
      FileInputStream in = new FileInputStream(file);
      kst.load(in, password);
      in.close();     
      Enumeration keystoreAliases = keystore.aliases();
      ArrayList ownCertificates = new ArrayList();
      ArrayList ownAliases = new ArrayList();
      while(keystoreAliases.hasMoreElements()){
        String alias = (String)keystoreAliases.nextElement();
        Certificate cert = keystore.getCertificate(alias);
        ownCertificates.add(cert);
        ownAliases.add(alias);
      }
       
      Enumeration kstAliases = kst.aliases();
      while(kstAliases.hasMoreElements()){
        String alias = (String)kstAliases.nextElement();
        Certificate cert = kst.getCertificate(alias);
        Iterator it = ownCertificates.iterator();
        
        while(it.hasNext()){
          Certificate ownCert = (Certificate)it.next();
          if (ownCert.equals(cert)){
            // The alias that holds the matching certificate here, which may differ from the other
            // keystore's alias.
            keystore.deleteEntry((String)ownAliases.get(ownCertificates.indexOf(ownCert)));
            break;
          }
        }
        
      }
        
      // Also written directly to the original file; a pending temp file is rewritten as well.
      FileOutputStream out = new FileOutputStream(keystoreFile);
      keystore.store(out, pass);
      out.close();    
      storeTempIfPresent(pass);
          
    }catch(FileNotFoundException e){
      throw new ConfigurationException("Cannot open file: " + keystoreFile, e);
    }catch(Exception e){
      throw new ConfigurationException("Cannot load security certificates - " + e.getMessage(), e);
    }

  
  }
 
 
  /**
   * Extract some words from the <code>str</code> input string, splited
   * by space and extract inside double quotes out.
   * @param str 
   *          Input string.
   */
  public static Vector tokenize(String str) {
   Vector tokens = new Vector();
   try {
     StreamTokenizer streamTokenizer = new StreamTokenizer(new StringReader(str));
     // Starting from an empty syntax means only the rules below apply.
     streamTokenizer.resetSyntax();
     streamTokenizer.eolIsSignificant(false);
     streamTokenizer.slashStarComments(false);
     streamTokenizer.slashSlashComments(false);
     // All printable ASCII, spaces included, forms words, so "O=My Org" yields the value "My Org"
     // after trim.
     streamTokenizer.wordChars(' ', '~');
     // Quoted values keep commas and equals signs, and the quotes are dropped.
     streamTokenizer.quoteChar('"');
     // '=' and ',' split tokens; as ordinary chars they give a null sval and are not added.
     streamTokenizer.ordinaryChar('=');
     streamTokenizer.ordinaryChar(',');
     String argument = null;
     while(streamTokenizer.nextToken() != StreamTokenizer.TT_EOF) {
       argument = streamTokenizer.sval;
       if(argument != null) tokens.add(argument.trim());
     }
   
   } catch (IOException e) {
     e.printStackTrace();
   }
   
   return tokens;
 }   
}
