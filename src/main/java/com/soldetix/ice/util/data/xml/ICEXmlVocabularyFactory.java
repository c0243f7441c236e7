/*
 * Builds ICEXmlVocabulary objects, either empty, empty with an identifier set, or from an XML
 * string or DOM document. Both building methods reject null input with an ICEDataException before
 * any object is made.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.vocabulary.ICEVocabulary;
import com.soldetix.ice.util.data.vocabulary.ICEVocabularyFactory;

import org.w3c.dom.Document;

public class ICEXmlVocabularyFactory implements ICEVocabularyFactory
{
  public ICEVocabulary createEmptyVocabulary()
  {
    return new ICEXmlVocabulary();
  }

  /**
   * The identifier is set after construction, on an otherwise empty vocabulary.
   */
  public ICEVocabulary createEmptyVocabulary(String identifier)
  {
      ICEXmlVocabulary vocabulary = new ICEXmlVocabulary();

      vocabulary.setIdentifier(identifier);

      return vocabulary;
  }

  public ICEVocabulary createVocabulary(String vocabulary) throws ICEDataException
  {
      if (vocabulary == null) throw new ICEDataException("Cannot create vocabulary. Null input provided.");

      return new ICEXmlVocabulary(vocabulary);
  }

  public ICEVocabulary createVocabulary(Document vocabulary) throws ICEDataException
  {
      if (vocabulary == null) throw new ICEDataException("Cannot create vocabulary. Null input provided.");

      return new ICEXmlVocabulary(vocabulary);
  }
}
