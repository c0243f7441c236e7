package com.soldetix.ice.util.data.topics;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/*
 *                                           /term/sub-term
 * <TERM value="/" records="">              /term
 *    <TERM value="term" records="">
 *        <TERM value="sub-term" records="">
 *          ...
 *        </TERM>
 *    </TERM>
 * </TERM>
 */
/** 
 * A term of a topic tree: the term name (one level of a path like
 * "/term/sub-term/sub-sub-term") and the identifiers of the records linked to it.
 * 
 * @see <code>ICETopicTree</code>
 *
 */
public class ICETopicTerm
{
  protected String value;
  protected Set<String> records;
  
  public ICETopicTerm(String value)
  {
    this.value   = value;
    // A TreeSet keeps the record identifiers sorted and without duplicates, so adding the same
    // record twice has no effect and serialized lists have a stable order.
    this.records = new TreeSet<String>(); 
  }
  
  public String getValue()
  {
    return value;
  }
  
  public void setValue(String value)
  {
    this.value = value;
  }
  
  public Set<String> getRecords()
  {
    return records;
  }
  
  /**
   * Replaces the set itself rather than copying it, so later changes made through either reference
   * are shared.
   */
  public void setRecords(Set<String> records)
  {
    this.records = records;
  }
  
  public String toString()
  {
    // The output opens with "(" and closes with "]"; keep this in mind before parsing it.
    return "("+value+", "+ records.toString()+"]"; 
  }
  
  public void addRecord(String recordId)
  {
    records.add(recordId);    
  }
  
  /**
   * Returns the ordered list of term names composing a term path. Example:
   * for /term/sub-term/sub-sub-term will return [term, sub-term, sub-sub-term]
   *  
   * @param termPath the term path
   * @return the term names, from the top of the path down
   */
  public static List<String> getTermsFromPath(String termPath)
  {
    // Terms are collected from the last term up to the top and reversed at the end. For "/a/b/c"
    // the loop gathers c, b, a and then returns [a, b, c].
    List<String> terms = new Vector<String>();
    
    String term = null;
    // The loop ends when getTermFromPath returns null, either at the root "/" or when
    // getParentTermPath has returned null. A relative path such as "a/b" ends after "a" because
    // its parent is null.
    while ((term = ICETopicTerm.getTermFromPath(termPath)) != null)
    {
      terms.add(term);
      // Each pass strips the last term: "/a/b/c" becomes "/a/b", then "/a", then "/".
      termPath = getParentTermPath(termPath);
    }
    
    Collections.reverse(terms);
    return terms;
  }
  
  /**
   * Returns the name of the last term from a term path.
   * /path/to/term -> term, return null if there is no term (/)
   * 
   * @param termPath the term path
   * @return the last term name, or null
   */
  public static String getTermFromPath(String termPath)
  {
    String term = null;
    if (termPath != null && !termPath.equals("/")) // this is the root node - it has no term
    {
      // java.io.File is used only to split the path, so the result depends on the platform
      // separator. An empty path gives an empty term name.
      File f = new File(termPath);
      term = f.getName();      
    }
    return term;
  }
  
  /**
   * Returns the parent path of a term path even the term is not exists.
   * 
   * @param termPath the tern path
   * @return the parent term path
   */  
  public static String getParentTermPath(String termPath)
  {
    // The parent of "/" is null, and so is the parent of a single relative name, so callers must
    // handle a null result.
    File f = new File(termPath);
    String parent = f.getParent();    
    if (parent != null)
    {
      // to be the Windows paths valid
      parent = parent.replace("\\", "/");
    }
    return parent;
  }
}
