package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICETermsExtracted;
import com.soldetix.ice.util.data.ICETermsExtractedException;
import com.soldetix.ice.util.data.ICETermsExtractedFactory;

import org.w3c.dom.Document;

/**
 * The factory class that should be used in order to create ICETermsExtracted objects
 *
 */
public class ICEXmlTermsExtractedFactory implements ICETermsExtractedFactory
{
   public ICETermsExtracted createEmptyTermsExtracted()
   {
       return new ICEXmlTermsExtracted();
   }

   /**
    * Parses the string into a document. Any parse failure is rethrown as
    * ICETermsExtractedException carrying the original exception's text.
    */
   public ICETermsExtracted createTermsExtracted(String selection) throws ICETermsExtractedException
   {
       try
       {
           Document document = ICEXmlUtil.createXmlDocument( selection, false );
           return new ICEXmlTermsExtracted(document);
       }
       catch (Exception ex)
       {
         throw new ICETermsExtractedException( ex.toString() );
       }
   }

   /**
    * Creates a TermsExtracted object from an existing XML Document or from its string form.
    * @param selection can be a org.w3c.dom.Document object or java.lang.String object that represents a TermsExtracted Document.
    */
   public ICETermsExtracted createObjTermsExtracted(Object selection) throws ICETermsExtractedException
   {
       // Tries the argument as a Document first. A failed cast falls through to the String
       // attempt.
       try
       {
           return new ICEXmlTermsExtracted( (Document)selection );
       }
       catch (Exception ePEx)
       {}

       try
       {
           // Anything that is neither a Document nor a String ends up here and is reported as
           // ICETermsExtractedException.
           return createTermsExtracted( (String)selection );
       }
       catch (Exception e)
       {
           throw new ICETermsExtractedException( e.getMessage() );
       }
    }
}
