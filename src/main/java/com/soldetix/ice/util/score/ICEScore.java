package com.soldetix.ice.util.score;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.query.ICEISR;
import com.soldetix.ice.util.query.xml.ICEXmlISR;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p> Performs boolean scoring: tells whether a record matches the EXPRESSION section of an
 * ISR. AND, OR and NOT elements are evaluated here; every other element is a search attribute
 * that the subclass matches in {@link #scoreATTRIBUTE(ICERecord, Element)}. </p>
 */
public abstract class ICEScore
{
  /** Tells if searches are case sensitive or not */
  protected boolean ignoreCase = true;

  /**
   * Prepares the data the subclass scores against; called again when the settings it depends
   * on change.
   */
  protected abstract void init();

  /**
   * Tells whether the record matches the query: all top-level elements of the EXPRESSION
   * section must match.
   *
   * @param record ICERecord, may be null when the subclass knows the record otherwise
   * @param isr ICEISR
   *
   * @return false for a null query or one without an EXPRESSION section
   */
  public boolean score (ICERecord record, ICEISR isr)
  {
    // Any ICEISR that is not an ICEXmlISR throws a ClassCastException here. A null XML form means
    // no match, whereas ICEScoreFuzzy lets every record pass in that case.
    if (isr == null)
      return false;

    Document xmlISR = ((ICEXmlISR)isr).toXml();
    if (xmlISR == null)
      return false;

    Element expression = ICEXmlUtil.goToSection("EXPRESSION", xmlISR.getDocumentElement());
    if (expression == null)
      return false;

    // matched stays false when EXPRESSION has no element children, so an empty expression matches
    // nothing, even though an empty AND matches.
    boolean matched = false;
    for (Node child = expression.getFirstChild(); child != null ; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        // The first failing top-level element ends the scan, so later elements are not evaluated.
        if (!score(record, (Element) child))
          return false;
        matched = true;
      }
    }
    return matched;
  }

  /**
   * Score one branch from the entire expression
   */
  protected boolean score (ICERecord record, Element element)
  {
    String action = element.getNodeName();
    if (action.equals("NOT"))
      return scoreNOT(record, element);
    if (action.equals("AND"))
      return scoreAND(record, element);
    if (action.equals("OR"))
      return scoreOR(record, element);
    // Names are compared case-sensitively, so "and" or "Not" reach scoreATTRIBUTE as search
    // attributes.
    return scoreATTRIBUTE(record, element);
  }

  /**
   * Negates the first element child; an empty NOT does not match.
   */
  protected boolean scoreNOT (ICERecord record, Element notElement)
  {
    for (Node child = notElement.getFirstChild(); child != null ; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
        return !score(record, (Element) child);
    }
    return false;
  }

  /**
   * All element children must match; an empty AND matches.
   */
  protected boolean scoreAND (ICERecord record, Element andElement)
  {
    for (Node child = andElement.getFirstChild(); child != null ; child = child.getNextSibling())
    {
      // Text and comment children are skipped, so whitespace between elements does not change the
      // result.
      if (child.getNodeType() == Node.ELEMENT_NODE && !score(record, (Element) child))
        return false;
    }
    return true;
  }

  /**
   * One element child must match; an empty OR does not match.
   */
  protected boolean scoreOR (ICERecord record, Element orElement)
  {
    for (Node child = orElement.getFirstChild(); child != null ; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE && score(record, (Element) child))
        return true;
    }
    return false;
  }

  /**
   * Score a name based element (AUTHOR, TITLE, KEYWORD, etc)
   */
  protected abstract boolean scoreATTRIBUTE(ICERecord record, Element element);
}
