/*
 * Creates thesaurus instances: an empty one, one built from a string, or one built from a file.
 */
package com.soldetix.ice.util.data.thesaurus;

import com.soldetix.ice.util.data.ICEDataException;

import java.io.File;

public interface ICEThesaurusFactory 
{
   public ICEThesaurus createEmptyThesaurus();
   public ICEThesaurus createThesaurus(String thesaurus) throws ICEDataException;
   public ICEThesaurus createThesaurus(File file) throws ICEDataException; 
}
