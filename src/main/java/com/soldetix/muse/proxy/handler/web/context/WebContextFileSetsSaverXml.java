/*
 * Writes the whole file set list as a FILE_SETS element into a caller-supplied DOM Document, one
 * FILE_SET child per set in list order. setDocument must be called before save(). The resulting
 * element is read with getSavedElement(); the caller attaches it to the document.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebContextFileSetsSaverXml implements Cloneable
{

    private WebContextFileSets webContextFileSets = null;
    private Document document = null;
    private Element savedElement = null;

    /**
     * @param webContextFileSets
     */
    public WebContextFileSetsSaverXml(WebContextFileSets webContextFileSets)
    {
        this.webContextFileSets = webContextFileSets;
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
        savedElement = document.createElement("FILE_SETS");

        List<WebContextFileSet> webContextFileSetsList = webContextFileSets.getWebContextFileSetsList();
        Iterator<WebContextFileSet> iterator = webContextFileSetsList.iterator();
        while (iterator.hasNext())
        {
            WebContextFileSet element = iterator.next();
            WebContextFileSetSaverXml webContextFileSetSaverXml = element.getWebContextFileSetSaverXml();
            // Each set's own saver is cloned, and only the clone gets this document and runs save.
            // This leaves the set's saver without this call's document or saved element.
            WebContextFileSetSaverXml cloneOfWebContextFileSetSaverXml = (WebContextFileSetSaverXml) webContextFileSetSaverXml
                    .clone();
            cloneOfWebContextFileSetSaverXml.setDocument(document);
            cloneOfWebContextFileSetSaverXml.save();

            Element savedElemenrt = cloneOfWebContextFileSetSaverXml.getSavedElement();
            // Children are appended in list order, so reloading keeps the order in which the file
            // sets are checked.
            savedElement.appendChild(savedElemenrt);
        }
    }

    protected Object clone() throws CloneNotSupportedException
    {
        return new WebContextFileSetsSaverXml(webContextFileSets);
    }

    public void reset()
    {
        savedElement = null;
    }

}
