/*
 * Writes one WebContextFileSet as a FILE_SET element into a caller-supplied DOM Document. The
 * element has a TYPE child holding the type identifier and a RULES child holding one INCLUDE or
 * EXCLUDE element per rule, in list order. setDocument must be called before save(). The result is
 * read back with getSavedElement() and is not attached to the document; the caller appends it.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebContextFileSetSaverXml implements Cloneable
{

    private WebContextFileSet webContextFileSet = null;
    private Document document = null;
    private Element savedElement = null;

    /**
     * @param webContextFileSet
     */
    public WebContextFileSetSaverXml(WebContextFileSet webContextFileSet)
    {
        this.webContextFileSet = webContextFileSet;
    }

    /**
     * @param document
     *            The document to set.
     */
    public void setDocument(Document document)
    {
        this.document = document;
    }

    /**
     * @return Returns the savedElement.
     */
    public Element getSavedElement()
    {
        return savedElement;
    }

    /**
     * @throws Exception
     */
    public void save() throws Exception
    {
        // Each call builds a new element and replaces the previous savedElement.
        savedElement = document.createElement("FILE_SET");

        Element typeElement = document.createElement("TYPE");
        savedElement.appendChild(typeElement);
        typeElement.appendChild(document.createTextNode(webContextFileSet.getType().getIdentifier()));

        Element rulesElement = document.createElement("RULES");
        savedElement.appendChild(rulesElement);
        List<WebContextFileSetRule> fileSetRulesList = webContextFileSet.getFileSetRulesList();
        Iterator<WebContextFileSetRule> iterator = fileSetRulesList.iterator();
        while (iterator.hasNext())
        {
            WebContextFileSetRule element = iterator.next();
            WebContextFileSetRule.WebContextFileSetRuleType ruleType = element.getType();
            // The enum constant name becomes the tag, matching what WebContextFileSetLoaderXml
            // reads.
            Element ruleElement = document.createElement(ruleType.toString());
            rulesElement.appendChild(ruleElement);
            ruleElement.appendChild(document.createTextNode(element.getExpression()));
        }
    }

    /**
     * Returns a fresh saver for the same file set with no document and no saved element, so a
     * caller can save without touching this instance's state.
     */
    protected Object clone() throws CloneNotSupportedException
    {
        return new WebContextFileSetSaverXml(webContextFileSet);
    }

    public void reset()
    {
        savedElement = null;
    }

}
