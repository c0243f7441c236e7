/*
 * Declares how callers obtain an ICEVocabulary: parsed from XML text or a DOM Document, where
 * parsing may fail with ICEDataException, or created empty, optionally with a given id.
 */
package com.soldetix.ice.util.data.vocabulary;

import com.soldetix.ice.util.data.ICEDataException;

import org.w3c.dom.Document;

public interface ICEVocabularyFactory {
	public ICEVocabulary createVocabulary(String xmlString) throws ICEDataException;
	public ICEVocabulary createVocabulary(Document xmlDoc) throws ICEDataException;
	public ICEVocabulary createEmptyVocabulary();
	public ICEVocabulary createEmptyVocabulary(String id);
}
