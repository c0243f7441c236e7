/*
 * Wraps a free-text query in an ISR document. Its EXPRESSION holds a single KEYWORD with the text
 * returned by FreeTextParser.process, its RANKING holds the original query, and its RAWDATA keeps
 * the query under the syntax FreeText. The DOM is built directly, normalized and passed to
 * ICEXmlISRFactory, with the schema set when ISR checking is enabled.
 */
package com.soldetix.ice.util.query.xml.converters;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.query.ICEISR;
import com.soldetix.ice.util.query.ICEISRConverter;
import com.soldetix.ice.util.query.ICEISRSettings;
import com.soldetix.ice.util.query.ICEQueryException;
import com.soldetix.ice.util.query.xml.ICEXmlISR;
import com.soldetix.ice.util.query.xml.ICEXmlISRFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ICEFreeText2ISR implements ICEISRConverter {

    private static final String SYNTAX = "FreeText";
    /**
     * Set by parse during toISR and read just after it, so it is shared by every call on this
     * instance.
     */
    private String ranking;
    private FreeTextParser freeTextParser= new FreeTextParser();


    public ICEISR toISR(String query)
            throws ICEQueryException {
        Document doc = ICEXmlUtil.createXmlDocument();

        Node rootNode = doc.createElement("ISR");
        doc.appendChild(rootNode);

        Node expNode = doc.createElement("EXPRESSION");
        rootNode.appendChild(expNode);

        Node lmtNode = doc.createElement("LIMITERS");
        rootNode.appendChild(lmtNode);

        Node rankNode = doc.createElement("RANKING");
        rootNode.appendChild(rankNode);

        Element rawData = doc.createElement("RAWDATA");
        rawData.setAttribute("syntax",getSyntax());
        rootNode.appendChild(rawData);


        Node rawQuery = doc.createTextNode(query);
        rawData.appendChild(rawQuery);

        // parse fills EXPRESSION and sets ranking, so it has to run before the RANKING text node
        // is created.
        parse(query, doc, expNode);

        Node rankKeywordNode = doc.createTextNode(ranking);
        rankNode.appendChild(rankKeywordNode);

        // Normalizing merges adjacent text nodes before the factory reads the document.
        doc.getDocumentElement().normalize();
        ICEXmlISR isr = ICEXmlISRFactory.makeXmlISR(doc);

        if (ICEISRSettings.isCheckISR() && isr != null) {
            isr.setISRSchema(getSyntax());
        }

        return isr;

    }

    public String getSyntax() {
        return SYNTAX;
    }


    private void parse(String query, Document doc, Node parentNode) {
        String newQuery = freeTextParser.process(query);
        Element keyword = doc.createElement("KEYWORD");
        parentNode.appendChild(keyword);
        Text textNode= doc.createTextNode(newQuery);
        keyword.appendChild(textNode);
        ranking = query;

    }


    public static void main(String [] args) throws ICEQueryException {
        ICEFreeText2ISR isrConv = new ICEFreeText2ISR();
        // Runs one sample conversion and prints the resulting ISR object.
        ICEISR isr= isrConv.toISR("this is my free.! tex.t-hh query");
        System.out.println(isr);
    }

}
