/*
 * Holds an ordered list of non-blank strings as the text of LINK elements under the root of a DOM
 * document. Entries are addressed by zero-based position in document order, found each time with
 * getElementsByTagName, which matches LINK elements at any depth below the root. Callers add,
 * replace, read and remove entries, and toString serializes the whole document as XML.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICETermsExtracted;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <p>An implementation of the ICETermsExtracted interface that uses the XML Document for manipulate the
 * data. This implementation represents an ordered List of terms extracted during the feedback process.
 * The TERMS_EXTRACTED element has only childs named LINK  which hold String values.
 */

public class ICEXmlTermsExtracted implements ICETermsExtracted
{
    /**
     * DOM document that owns the entries; every method reads or changes it directly.
     */
    protected Document selectionsSet;

    /**
     * Starts a new document whose only content is an empty TERMS_EXTRACTED root.
     */
    ICEXmlTermsExtracted()
    {
        selectionsSet = ICEXmlUtil.createXmlDocument();

        Element termsExtracted = selectionsSet.createElement("TERMS_EXTRACTED");

        selectionsSet.appendChild(termsExtracted);
    }

    /**
     * Keeps the given document itself, so later changes made here also show in the caller's
     * document.
     */
    ICEXmlTermsExtracted(Document selectionsSetDocoment) { selectionsSet = selectionsSetDocoment; }

    public void addSelection(String selection)
    {
        // Null, empty or whitespace-only values are ignored; accepted values are stored untrimmed,
        // so " a " stays " a ".
        if (selection != null && selection.trim().length() > 0 )
        {
            Element  root = selectionsSet.getDocumentElement();

            Element nodeElement =  selectionsSet.createElement("LINK");

            nodeElement.appendChild(selectionsSet.createTextNode(selection));

            root.appendChild(nodeElement);
        }
    }

    public void updateSelection(int index, String selection)
    {
        Element root = selectionsSet.getDocumentElement();

        if (root != null && selection != null && selection.trim().length() > 0)
        {
            NodeList list = root.getElementsByTagName("LINK");

            int n = list.getLength();

            // A negative index passes this check, but NodeList.item returns null for it, so the
            // null test below leaves the document unchanged.
            if (index < n)
            {
                Element link = (Element) list.item(index);

                if (link != null)
                {
                    ICEXmlUtil.getNodeValue(link);

                        // Removes only the first child and then appends the new text, so a LINK
                        // holding a single text node ends up holding just the new value.
                        if (link.getFirstChild() != null)
                                link.removeChild(link.getFirstChild());

                    Text text = selectionsSet.createTextNode(selection);

                    link.appendChild(text);
                }
            }
        }
    }

    public int getSelectionsSetsCount()
    {
        int count = 0;

        Element  root = selectionsSet.getDocumentElement();

        if ( root != null )
        {
            NodeList list = root.getElementsByTagName("LINK");

            if (list != null ) count = list.getLength();
        }

        return count;
    }

    public String getSelection(int index)
    {
        try
        {
            Element  root = selectionsSet.getDocumentElement();

            if ( root == null ) return null;

            NodeList list = root.getElementsByTagName("LINK");

            int n = list.getLength();

            // Out-of-range positions give null instead of an exception, and any other failure is
            // also turned into null by the catch below.
            if (index >= n) return null;

            Element link = (Element) list.item(index);

            if (link == null) return null;

            return ICEXmlUtil.getNodeValue(link);
        }
        catch (Exception ePEx)
        {
            return null;
        }
    }

    public void removeSelection(String selection)
    {
        if (selection != null && selection.trim().length() > 0)
        {
            Element  root = selectionsSet.getDocumentElement();

            if (root != null)
            {
                NodeList list = root.getElementsByTagName("LINK");

                if (list != null )
                {
                    int n = list.getLength();

                    for (int i = 0; i < n; i++)
                    {
                        Element link = (Element) list.item(i);

                        String linkValue = ICEXmlUtil.getNodeValue(link);

                        if (selection.equals(linkValue))
                        {
                            // Only the first equal entry is removed; returning at once also avoids
                            // reading the live NodeList after it has shrunk.
                            root.removeChild(link);

                            return;
                        }
                    }
                }
            }
        }
   }

   public void removeSelection(int index)
   {
       Element  root = selectionsSet.getDocumentElement();

       if (root != null )
       {
           NodeList list = root.getElementsByTagName("LINK");

           if (list != null)
           {
               int n = list.getLength();

               // Indices outside zero to count minus one are ignored without any error.
               if (index >= 0 && index < n) root.removeChild( list.item(index) );
           }
       }
   }

   /**
    * Returns the XML string of this object
    */
   public String toString()
   {
       // Null only when the wrapping constructor was given a null document.
       if (selectionsSet == null) return null;

       return ICEXmlUtil.documentToString(selectionsSet,false);
   }

   /**
    * @return the DOM document that contains the terms extracted stored by this object.
    * This object can be used by the classes which know how to manipulate DOM Document and here the service classes
    */
   public Document getXmlDocument() { return selectionsSet; }

    public static void main(String args[])
    {

    }

}
