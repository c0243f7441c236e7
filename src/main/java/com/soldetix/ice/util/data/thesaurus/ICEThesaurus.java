/*
 * Defines a thesaurus of terms, each with case variants (forms) and weighted meanings. It can be
 * loaded from and saved to a file, queried with or without case sensitivity, edited by term or by
 * form, tagged with a language, and written to an output stream.
 */
package com.soldetix.ice.util.data.thesaurus;

import com.soldetix.ice.util.data.ICEDataException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public interface ICEThesaurus 
{      
   public void load(String file) throws IOException, FileNotFoundException, ICEDataException;        
   public void save(String file) throws IOException, FileNotFoundException, ICEDataException;     
         
   public boolean contains(String value);     
   public boolean contains(String value, boolean caseSensitive);
   
   public void add(ICEThesaurusTerm term);     
   public void addForm(String value); 
   
   public ICEThesaurusTerm getTerm(String value);
   
   public void remove(String value); 
   public void removeForm(String value); 
         
   public void setLanguage(String lang);
   public String getLanguage();
   
   public boolean isEmpty();     
   public void clear();
   
   public void serialize(OutputStream out) throws IOException;
}
