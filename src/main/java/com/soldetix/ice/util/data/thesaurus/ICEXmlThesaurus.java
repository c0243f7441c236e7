/*
 * Keeps terms in a hash table keyed by their trimmed, lower-cased value and uses XML as the
 * storage format. load reads a THESAURUS element with a LANGUAGE child and TERM elements holding
 * FORM and MEANING children. It builds every term first and only then clears and refills the
 * table, so an exception during parsing leaves the existing contents intact. getXmlDocument builds
 * the reverse tree, toString renders it, and serialize and save write that text as UTF-8. Lookups,
 * additions and removals all trim and lower-case their argument the same way before touching the
 * table.
 */
package com.soldetix.ice.util.data.thesaurus;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class ICEXmlThesaurus implements ICEThesaurus
{
    // terms keyed by their trimmed lower-case value
    Hashtable terms = new Hashtable();
    
    /**
     * Null until a non-blank language is set or loaded; clear resets it to null.
     */
    String  language = null; 
    
    /**
     * Package-private; ICEXmlThesaurusFactory creates instances through these constructors.
     */
    ICEXmlThesaurus()
    {
        
    }
    
    ICEXmlThesaurus(Document document) throws FileNotFoundException, ICEDataException
    {
        load(document);
    }
    
    public void load(Document document) throws FileNotFoundException, ICEDataException
    {    
        try 
        {  
            Element root = document.getDocumentElement();    
            
            Element thesaurusNode = ICEXmlUtil.getElementByTagName(root,"THESAURUS", 0); 
            Element langNode = ICEXmlUtil.getElementByTagName(thesaurusNode,"LANGUAGE", 0);
                        
            String lang = null;
                        
            try
            {
                // A missing or empty LANGUAGE text is swallowed here and leaves lang null, so the
                // loaded thesaurus has no language.
                lang = langNode.getFirstChild().getNodeValue().trim();   
            }
            
            catch(Exception e){
            }                       
                
            Vector readedTerms = new Vector();            
                 
            // getElementsByTagName searches all descendants, so TERM elements are read in document
            // order at any depth.
            NodeList termsList = thesaurusNode.getElementsByTagName("TERM");
          
           if (termsList != null) 
           {
               int n = termsList.getLength();
               Element termNode;
               ICEThesaurusTerm term;
               
               for (int i = 0; i < n; i++) 
               {
                   termNode = (Element)termsList.item(i);
                   term = new ICEThesaurusTerm();
                   // A missing value attribute yields an empty string, which setValue ignores; the
                   // resulting valueless term is later dropped by add.
                   term.setValue(termNode.getAttribute("value"));                                  
                   // FORM elements are found at any depth, which reaches them inside the FORMS
                   // wrapper written by getXmlDocument. Each form still passes through the term's
                   // addForm, so only exact lower-case copies of the value survive. An empty FORM
                   // element has no child and raises NullPointerException.
                   NodeList formsList = termNode.getElementsByTagName("FORM");
                                    
                   if(formsList != null)
                   {
                       int m  = formsList.getLength();
                       
                       for(int j = 0; j < m; j++)
                       {
                           term.addForm(formsList.item(j).getFirstChild().getNodeValue());                        
                       } 
                   }
                   
                   NodeList meaningsList = termNode.getElementsByTagName("MEANING");
                   
                   if(meaningsList != null)
                   {
                       int m  = meaningsList.getLength();
                       Element meaningNode;
                       
                       for(int j = 0; j < m; j++)
                       {
                           meaningNode = (Element)meaningsList.item(j);
                           
                           // A MEANING with no text, or with a missing or non-numeric weight (e.g.
                           // weight="" fails parseInt), raises an exception that the outer catches
                           // turn into ICEDataException.
                           term.addMining(
                           meaningNode.getFirstChild().getNodeValue().trim(), 
                           Integer.parseInt(meaningNode.getAttribute("weight"))); 
                       } 
                   }
              
                   readedTerms.add(term);                                               
               }                                                                                 
           }
           
           // The table is cleared only after every term has been parsed, so it is replaced as a
           // whole; clear also resets the language before setLanguage applies the new one.
           clear();                                
           setLanguage(lang);
               
           for(int i = 0; i < readedTerms.size(); i++)
           {
               // add skips terms without a value and keeps only the first of terms whose values
               // differ only in case.
               add((ICEThesaurusTerm)readedTerms.elementAt(i));
           }        
        }
        
        catch(NullPointerException e) {
            throw new ICEDataException(e.toString());
        }
        
        catch(NumberFormatException e) {
            throw new ICEDataException(e.toString());
        }
    }
    
    public void load(String fileName) throws IOException, FileNotFoundException, ICEDataException
    {    
        try {  
            // Parse failures reported as SAXException are rethrown as ICEDataException carrying
            // the exception text.
            Document document = ICEXmlUtil.createXmlDocument(new File(fileName),false);
            load(document);    
        }
        
        catch(SAXException e) {
            throw new ICEDataException(e.toString());
        }
        
        catch(NullPointerException e) {
            throw new ICEDataException(e.toString());
        }
        
        catch(NumberFormatException e) {
            throw new ICEDataException(e.toString());
        }
    }
    
    public void save(String fileName) throws IOException, FileNotFoundException, ICEDataException
    {        
        FileOutputStream output = new FileOutputStream(new File(fileName));
        serialize(output);            
        output.flush();
        output.close();
    }
    
    public boolean contains(String term)
    { 
        return contains(term, false);
    }
    
    /**
     * Case-insensitive lookup only checks the lower-case key. Case-sensitive lookup also requires
     * the trimmed text to be the term value or one of its forms: with term "art" and form "Art"
     * only, contains("Art", true) is true but contains("ArT", true) is false. A null argument
     * raises NullPointerException inside the try, so the result is false.
     */
    public boolean contains(String term, boolean caseSensitive)
    {
        try
        {
            String termKey = term.trim().toLowerCase();                    
            ICEThesaurusTerm entry = (ICEThesaurusTerm)terms.get(termKey);

            if(entry == null) return false;
            if(!caseSensitive) return true;

            return entry.hasForm(term.trim());
        }
        
        catch(Exception e){
            return false;
        }       
    }
    
    /**
     * An existing entry wins: a term whose lower-cased value is already present is ignored, not
     * merged. The key is lower-cased but the term keeps its own value, so a term "Art" is stored
     * under "art" yet accepts no forms.
     */
    public void add(ICEThesaurusTerm term)
    {
        if((term == null) || (term.getValue() == null) || (term.getValue().trim().length() == 0)) return;
        
        String termKey = term.getValue().trim().toLowerCase();
        ICEThesaurusTerm entry = (ICEThesaurusTerm)terms.get(termKey);
        
        if(entry == null)
        {
            terms.put(termKey,term);    
        }
    }
    
    /**
     * An unknown form creates a term whose value is the lower-cased form and records the original
     * spelling on it. For example, addForm("ORF") stores term "orf" with form "ORF", while
     * addForm("orf") on an empty table stores "orf" with form "orf".
     */
    public void addForm(String form)
    {  
        if((form == null) || (form.trim().length() == 0)) return; 
           
        form = form.trim();             
        String termKey = form.toLowerCase();
        ICEThesaurusTerm entry = (ICEThesaurusTerm)terms.get(termKey);
              
        if(entry != null)
        {                                   
            entry.addForm(form);
        }
        
        else
        {
            ICEThesaurusTerm term = new ICEThesaurusTerm(termKey);
            term.addForm(form);            
            terms.put(termKey, term);            
        }
    }
   
    public ICEThesaurusTerm getTerm(String term)
    {
        if((term == null) || (term.trim().length() == 0)) return null;                   
                                       
        term = term.trim();             
        String termKey = term.toLowerCase();
        return (ICEThesaurusTerm)terms.get(termKey);      
    }
   
    public void remove(String term)
    {
        if((term == null) || (term.trim().length() == 0)) return;
        
        term = term.trim();             
        String termKey = term.toLowerCase();        
        terms.remove(termKey);        
    }
   
    /**
     * The argument both finds the term case-insensitively and names the exact spelling to remove.
     * removeForm("ART") finds term "art" but removes only a form spelled "ART"; the term stays
     * even with no forms left.
     */
    public void removeForm(String form)
    {          
        ICEThesaurusTerm entry = getTerm(form);
               
        if(entry != null)        
        {                                                          
            entry.removeForm(form);
        } 
    }
   
    /**
     * Null or blank input is ignored, so only clear can reset the language. The value is stored
     * untrimmed and trimmed when written to XML.
     */
    public void setLanguage(String language)
    {
        if((language != null) && (language.trim().length() > 0))
        {
            this.language = language;
        }
    }
   
    public String getLanguage()
    {
        return language;
    }
   
    public boolean isEmpty()
    {
        return terms.isEmpty();
    }
   
    public void clear()
    {
        language = null;
        terms.clear();
    }
   
    /**
     * THESAURUS is the root. Its LANGUAGE child is present even when no language is set, and each
     * term becomes a TERM with a value attribute plus FORMS and MEANINGS wrappers. Terms appear in
     * hash-table iteration order, not insertion order, and any exception yields null.
     */
    public Document getXmlDocument()
    {   
        try
        {
            Document document = ICEXmlUtil.createXmlDocument();  
            Element thesaurus = document.createElement("THESAURUS");
            document.appendChild(thesaurus);
      
            Element lang = document.createElement("LANGUAGE");
            thesaurus.appendChild(lang);
      
            if((language != null) && (language.trim().length() > 0))
            {
                Text langText = document.createTextNode(language.trim());
                lang.appendChild(langText);
            }
      
            Iterator iterator = terms.values().iterator();
            ICEThesaurusTerm thesaurusTerm;
            Element term;
                
            while(iterator.hasNext())
            {
                thesaurusTerm = (ICEThesaurusTerm)iterator.next();      
        
                term = document.createElement("TERM");
                thesaurus.appendChild(term);                  
        
                Attr termValue = document.createAttribute("value");
                termValue.setNodeValue(thesaurusTerm.getValue());
                term.setAttributeNode(termValue);
        
                Element forms = document.createElement("FORMS");
                term.appendChild(forms);
        
                String [] formsTerm = thesaurusTerm.getForms();
                Element form;
        
                if(formsTerm != null)
                {
                    for(int i = 0; i < formsTerm.length; i++)
                    {
                        form = document.createElement("FORM");
                        forms.appendChild(form);
                
                        Text formText = document.createTextNode(formsTerm[i]);                
                        form.appendChild(formText);
                    }
                }
                
                Element meanings = document.createElement("MEANINGS");
                term.appendChild(meanings);
                
                String [] meaningsValues = thesaurusTerm.getMeanings();
                int [] weights = thesaurusTerm.getMeaningsWeight();
                
                Element meaning;
                
                // Each MEANING pairs a text with its weight attribute, so both arrays must be the
                // same length.
                if((meaningsValues != null) &&
                (weights != null) &&
                (meaningsValues.length == weights.length))
                {
                    for(int i = 0; i < meaningsValues.length; i++)
                    {
                        meaning = document.createElement("MEANING");
                        meanings.appendChild(meaning);
      
                        Attr meaningWeight = document.createAttribute("weight");
                        meaningWeight.setNodeValue("" + weights[i]);
                        meaning.setAttributeNode(meaningWeight);    
                        
                        Text meaningText = document.createTextNode(meaningsValues[i]);
                        meaning.appendChild(meaningText);
                    }
                }
            }
            
            return document;
        }
        
        catch(Exception e) {
            return null;
        }
    }
    
    /**
     * Null when the XML tree could not be built.
     */
    public String toString()
    {      
        Document document = getXmlDocument();
        
        if(document != null)
        {
            return ICEXmlUtil.documentToString(document,false);
        }
        
        return null;        
    }
            
    /**
     * Closing the writer also closes out, so the caller cannot write to it afterwards.
     */
    public void serialize(OutputStream out) throws IOException
    {     
        BufferedWriter bWriter = new BufferedWriter(new OutputStreamWriter(out,"UTF-8"));        
        bWriter.write(toString());
        bWriter.flush();
        bWriter.close();
    }
        
    /**
     * Builds a term "art" with weighted meanings, prints its principal weight and meaning, then
     * checks lookups and saves the thesaurus to a file and loads it back.
     */
    public static void main(String [] arg)
    {
        ICEXmlThesaurus thesaurusOut = new ICEXmlThesaurus();
        
        ICEThesaurusTerm term = new ICEThesaurusTerm("art");
        term.addForm("Art");
        
        // Rejected, since "artss" does not equal the value "art".
        term.addForm("Artss");
        
        // With weights 1, 2 and 6, "location" wins, so the prints show 6 and then location.
        term.addMining("Poet", 1);
        term.addMining("city", 2);
        term.addMining("location", 6);
        
        System.out.println(term.getPrincipalMeaningWeight());
        System.out.println(term.getPrincipalMeaning());
        
        String fileName = "C:\\thesaurus.xml";
        thesaurusOut.add(term);
        
        // "ArT" becomes a second form of the existing term "art", making the later contains("ArT",
        // true) true; "ORF" creates a new term "orf".
        thesaurusOut.addForm("ArT");
        thesaurusOut.addForm("ORF");
        
        System.out.print(thesaurusOut.contains("art"));
        System.out.print(thesaurusOut.contains("ArT",true));
        
        ICEXmlThesaurus thesaurusIn = new ICEXmlThesaurus();
                
        try
        {        
            thesaurusOut.save(fileName);
            thesaurusIn.load(fileName);                
        }
        
        catch(Exception e)
        {
           e.printStackTrace();
        }
    }
}
