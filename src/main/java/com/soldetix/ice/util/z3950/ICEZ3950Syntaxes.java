/*
 * Maps dotted object identifiers for record syntaxes to short display names such as USmarc, SUTRS
 * or GRS-1. A static Hashtable is filled once when the class loads and get only reads it, so every
 * caller shares one fixed table. Lookup matches the whole identifier string exactly, with no
 * parsing of its parts.
 */
package com.soldetix.ice.util.z3950;

import java.util.Hashtable;

public class ICEZ3950Syntaxes {

  /**
   * Raw Hashtable holding only String keys and String values, which is what lets get cast its
   * result without a check.
   */
  private static Hashtable oidTable = new Hashtable();
  static {
      oidTable.put("1.2.840.10003.5.1","Unimarc");
      oidTable.put("1.2.840.10003.5.2","Intermarc");
      oidTable.put("1.2.840.10003.5.3","CCF");
      oidTable.put("1.2.840.10003.5.10","USmarc");
      oidTable.put("1.2.840.10003.5.11","UKmarc");
      oidTable.put("1.2.840.10003.5.12","Normarc");
      oidTable.put("1.2.840.10003.5.13","Librismarc");
      oidTable.put("1.2.840.10003.5.14","Danmarc");
      oidTable.put("1.2.840.10003.5.15","Finmarc");
      oidTable.put("1.2.840.10003.5.16","MAB");
      oidTable.put("1.2.840.10003.5.17","Canmarc");
      oidTable.put("1.2.840.10003.5.18","SBN");
      oidTable.put("1.2.840.10003.5.19","Picamarc");
      oidTable.put("1.2.840.10003.5.20","Ausmarc");
      oidTable.put("1.2.840.10003.5.21","Ibermarc");
      oidTable.put("1.2.840.10003.5.22","Catmarc");
      oidTable.put("1.2.840.10003.5.23","Malmarc");
      oidTable.put("1.2.840.10003.5.24","JPmarc");
      oidTable.put("1.2.840.10003.5.25","SWEMarc");
      oidTable.put("1.2.840.10003.5.26","SIGLEmarc");
      oidTable.put("1.2.840.10003.5.27","ISDS/ ISSNmarc");
      oidTable.put("1.2.840.10003.5.28","RUSMarc");
      oidTable.put("1.2.840.10003.5.29","Hunmarc");
      oidTable.put("1.2.840.10003.5.30","NACSIS-CATP");
      oidTable.put("1.2.840.10003.5.31","FINMARC2000");
      oidTable.put("1.2.840.10003.5.32","MARC21-fin");
      oidTable.put("1.2.840.10003.5.40","CMARC");
      oidTable.put("1.2.840.10003.5.100","Explain");
      oidTable.put("1.2.840.10003.5.101","SUTRS");
      oidTable.put("1.2.840.10003.5.102","OPAC");
      oidTable.put("1.2.840.10003.5.103","Summary");
      oidTable.put("1.2.840.10003.5.105","GRS-1");
      oidTable.put("1.2.840.10003.5.106","Extended Services");
  }
  
  /**
   * Unknown identifiers give null: "1.2.840.10003.5.10" returns "USmarc", but "1.2.840.10003.5.4"
   * returns null. Passing null throws NullPointerException, since Hashtable rejects null keys.
   */
  public static String get(String oid){
      return (String)oidTable.get(oid);
  }
  
}
