package com.soldetix.ice.util.score;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.MuseNamespaces;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordMetadata;
import com.soldetix.ice.util.data.ICERecordSection;
import com.soldetix.ice.util.data.key.ICEKeyExtraData;
import com.soldetix.ice.util.query.ICEISR;
import com.soldetix.ice.util.query.xml.ICEXmlISR;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p> Performs fuzzy scoring. </p>
 *
 */
public abstract class ICEScoreFuzzy
{
  public static final int FUZZY_TRUE = 100;
  public static final int FUZZY_FALSE = 0;

  public static final String RESULT_SET = "ScoreResultSet";
  public static final String SELECTION_SET = "ScoreSelectionSet";

  public static final String RECORD_METADATA = "RecordMetadata";

  public static final String IDR_XPATH = "//RECORD/IDR";
  public static final String DATA_XPATH = "//RECORD/DATA";

  /** Tells if searches are case sensitive or not */
  protected boolean ignoreCase = true;

  /** Specifies if its scoring entry parameters or limiters */
  protected boolean scoringLimiters = false; // by default, its scoring entry parameters

  protected HashMap<String, String[]> cachedFields = null;
  protected static final String[] EmptyStringArray = new String[0];

  protected String dataXPath = DATA_XPATH;

  protected Hashtable<String, String> namespacesMap = null;

  /**
   * Scoring
   *
   * @param meta ICERecordMetadata
   * @param isr ICEISR
   *
   * @return boolean
   */
  public boolean score (ICERecordMetadata meta, ICEISR isr)
  {
    return false;
  }

  /**
   * Scoring
   *
   *
   * @param record ICERecord
   * @param isr ICEISR
   *
   * @return int
   */
  public int score (ICERecord record, ICEISR isr)
  {
    if (isr == null)
      return FUZZY_FALSE;

    // Any ICEISR that is not an ICEXmlISR throws a ClassCastException here. A null XML form means
    // there is nothing to filter on, so every record passes.
    Document xmlISR = ((ICEXmlISR)isr).toXml();
    if (xmlISR == null)
      return FUZZY_TRUE;
    
    String namespace = null;
    MuseNamespaces.DataModel dataModel = null;
    if (record != null)
    {
      try
      {
        // A data model that cannot be resolved makes the record pass with a full score rather than
        // fail the whole scoring.
        dataModel = MuseNamespaces.getInstance().getDataModel(record.getDefaultDataModel());
        namespace = dataModel.getNamespace();
      }
      catch (Exception ex)
      {
        return FUZZY_TRUE;
      }
    }

    // The DATA section path depends on the record's data model: "//RECORD/DATA" without a
    // namespace, else the prefixed form, e.g. prefix "m" gives "//RECORD/m:DATA". namespacesMap is
    // only set in the namespaced case.
    if (namespace == null || namespace.trim().length() == 0)
    {
      dataXPath = DATA_XPATH;
    }
    else
    {
      namespacesMap = dataModel.getNamespaceMappings();
      String prefix = dataModel.getPrefix(namespace);
      dataXPath = "//RECORD/" + prefix + ":DATA";
    }
    
    // The cache is rebuilt per call and keyed by field XPath, so values read from one record are
    // never reused for another. It also makes this object stateful, so one instance cannot score
    // two records at the same time.
    cachedFields = new HashMap<String, String[]> ();

    Element documentRoot = xmlISR.getDocumentElement();
    Element expression = ICEXmlUtil.goToSection("EXPRESSION", documentRoot);
    Element limiters = ICEXmlUtil.goToSection("LIMITERS", documentRoot);

    Vector<Element> sections = new Vector<Element> ();
    Vector<Boolean> limiterFlags = new Vector<Boolean> ();
    if (expression != null)
    {
      sections.add(expression);
      limiterFlags.add(Boolean.valueOf(false));
    }

    if (limiters != null)
    {
      sections.add(limiters);
      limiterFlags.add(Boolean.valueOf(true));
    }

    // A query with neither EXPRESSION nor LIMITERS matches nothing.
    if (sections.size() == 0)
    {
      return FUZZY_FALSE;
    }

    int score = FUZZY_TRUE;
    // Every top-level child of both sections is ANDed together, and the loop stops checking
    // further sections once the score reaches zero.
    for (int index = 0; index < sections.size() && score > FUZZY_FALSE; index++)
    {
      Element section = sections.elementAt(index);
      for (Node child = section.getFirstChild(); child != null ; child = child.getNextSibling())
      {
        if (child.getNodeType() == Node.ELEMENT_NODE)
        {
          // This flag must be set before recursing, because score(record, element) uses it to
          // choose between limiter and field matching for leaf elements.
          this.scoringLimiters = limiterFlags.get(index).booleanValue();
          Element element = (Element) child;
          int sectionScore = score(record, element);
          score = fuzzyAND(sectionScore, score);
        }
      }
    }
    
    //clear values for garbage collector
    cachedFields.clear();
    // cachedFields is null after this point, so the protected helpers that use it must only run
    // inside this method.
    cachedFields = null;
    namespacesMap = null;

    return score;
  }

  /**
   * Score one branch from the entire expression
   *
   *
   * @param record ICERecord
   * @param element Element
   *
   * @return int
   */
  protected int score (ICERecord record, Element element)
  {
    String action = element.getNodeName();
    // Node names are matched case-sensitively. Any other name is treated as a field (or a limiter
    // when scoring LIMITERS).
    if (action.equals("NOT"))
    {
      return scoreNOT(record, element);
    }

    if (action.equals("AND"))
    {
      return scoreAND(record, element);
    }

    if (action.equals("OR"))
    {
      return scoreOR(record, element);
    }

    if (isScoringLimiters())
      return scoreLimiter(record, element);

    return scoreATTRIBUTE(record, element);
  }

  /**
   * Score a NOT element
   *
   *
   * @param record ICERecord
   * @param notElement Element
   *
   * @return int
   */
  protected int scoreNOT (ICERecord record, Element notElement)
  {
    // Only the first element child is negated and the rest are ignored. An empty NOT scores
    // FUZZY_FALSE, not FUZZY_TRUE.
    for (Node child = notElement.getFirstChild(); child != null ; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        Element element = (Element) child;
        return fuzzyNOT(score(record, element));
      }
    }
    return FUZZY_FALSE;
  }

  /**
   * Score an AND element
   *
   *
   * @param record ICERecord
   * @param andElement Element
   *
   * @return int
   */
  protected int scoreAND (ICERecord record, Element andElement)
  {
    int value = FUZZY_TRUE;
    // The loop stops as soon as the minimum reaches zero, since AND can no longer rise. An AND
    // with no element children scores FUZZY_TRUE.
    for (Node child = andElement.getFirstChild(); value > FUZZY_FALSE && child != null ; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        Element element = (Element) child;
        int score = score(record, element);
        // uses fuzzy AND logic
        value = fuzzyAND(value, score);
      }
    }
    return value;
  }

  /**
   * Score an OR element
   *
   *
   * @param record ICERecord
   * @param orElement Element
   *
   * @return int
   */
  protected int scoreOR (ICERecord record, Element orElement)
  {
    int value = FUZZY_FALSE;
    // The loop stops once a child reaches FUZZY_TRUE. An OR with no element children scores
    // FUZZY_FALSE.
    for (Node child = orElement.getFirstChild(); value < FUZZY_TRUE && child != null ; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        Element element = (Element) child;
        int score = score(record, element);
        // uses fuzzy OR logic
        value = fuzzyOR(value, score);
      }
    }
    return value;
  }

  /**
   * Score a name based element (AUTHOR, TITLE, KEYWORD, etc)
   *
   *
   * @param record ICERecord
   * @param element Element
   *
   * @return int
   */
  protected int scoreATTRIBUTE(ICERecord record, Element element)
  {
    // Searching field
    String attributeValue = null;
    String attributeName = element.getNodeName();
    // All child node values, including text and CDATA, are concatenated. attributeValue stays null
    // for an element with no text, and the truncation branches below then produce strings such as
    // "*null".
    for (Node child = element.getFirstChild(); child != null ; child = child.getNextSibling())
    {
      String childValue = child.getNodeValue();
      if (childValue != null)
      {
        if (attributeValue != null)
          attributeValue = attributeValue + childValue;
        else
          attributeValue = childValue;
      }
    }

    int value = FUZZY_FALSE;

    String structure = element.getAttribute("structure");

    HashMap<String, String> properties = new HashMap<String, String> ();
    NamedNodeMap nodeMap = element.getAttributes();

    for (int i = 0, numberAttr = nodeMap.getLength(); i < numberAttr; i++)
    {
      Node attr = nodeMap.item(i);
      if ("truncation".equals(attr.getNodeName()))
      {
        String truncation = attr.getNodeValue();
        if (truncation.equals("left"))
        {
          attributeValue = "*" + attributeValue;
        }
        else if (truncation.equals("right"))
        {
          attributeValue = attributeValue + "*";
        }
        else if (truncation.equals("leftright"))
        {
          attributeValue = "*" + attributeValue + "*";
        }
      }
      else
      {
        if (!"structure".equals(attr.getNodeName()))
        {
          String propertyName = attr.getNodeName();
          String propertyValue = attr.getNodeValue();

          // For KEYWORD the extra attributes become property filters applied to any field. For
          // other names they are appended as XPath predicates, e.g. AUTHOR fn="John" becomes
          // AUTHOR[@fn="John"].
          if (attributeName.equals("KEYWORD"))
          {
            properties.put(propertyName, propertyValue);
          }
          else
          {
            // applied only in field matching, for metadata search is not needed
            attributeName += "[@"+ propertyName +"=\""+ propertyValue +"\"]";
          }
        }
      }
    }

    // startsWith still holds after predicates are appended, e.g. KEYWORDS[@x="y"] also takes this
    // branch.
    if (attributeName.startsWith("KEYWORD"))
    {
      // create a logical OR between matches score
      // Search for the metadata fields - IDR data
      int idrScore = scoreSection_ATTRIBUTES(record, IDR_XPATH, structure, attributeValue, properties);
      value = fuzzyOR(value, idrScore);
      // The DATA section is searched only when the IDR section did not already give a perfect
      // score.
      if (value < FUZZY_TRUE) // not perfect score yet
      {
        int dataScore = scoreSection_ATTRIBUTES(record, dataXPath, structure, attributeValue, properties);
        value = fuzzyOR(value, dataScore);
      }
    }
    else
    {
      value = scoreATTRIBUTE(record, attributeName, structure, attributeValue);
    }
    return value;
  }

  /**
   * It scores the attribute and its value
   * Note: Attribute's name could be simple (e.g. AUTHOR) or containing namespace
   * (e.g. IDR:METADATA/AUTHOR[@fn="John"]).
   * @param record ICERecord
   * @param attributeName String
   * @param structure String
   * @param attributeValue String
   * @return int: the score
   */
  protected int scoreATTRIBUTE(ICERecord record, String attributeName, String structure, String attributeValue)
  {
    // no searching value, nothing can match
    if (attributeValue == null)
      return FUZZY_FALSE;

    // can return any value if the matching value is wildcard
    if (attributeValue.equals("*"))
      return FUZZY_TRUE;

    String cachedFieldName;
    // Names already rooted at the IDR or current DATA path are used as they are. Any other name is
    // assumed to be an IDR field, e.g. AUTHOR becomes //RECORD/IDR/AUTHOR.
    boolean hasSection =
        attributeName.indexOf(IDR_XPATH+"/") == 0 ||
        attributeName.indexOf(dataXPath+"/") == 0;
    
    if (hasSection)
      cachedFieldName = attributeName;
    else
      cachedFieldName = IDR_XPATH + "/" + attributeName;
    
    // Blank section values are dropped, and an empty array is cached too, so a missing field is
    // looked up only once per scoring call.
    String[] recordValues = this.cachedFields.get(cachedFieldName);
    if (recordValues == null)
    {
      ICERecordSection[] sections = record.getSections(cachedFieldName, namespacesMap);
      Vector<String> values = new Vector<String> ();
      for (int i = 0; sections != null && i < sections.length; i++)
      {
        String value = sections[i].getValue();
        if (value != null && value.trim().length() != 0)
        {
          values.add(value);
        }
      }
      recordValues = values.toArray(new String[values.size()]);
      this.cachedFields.put(cachedFieldName, recordValues);
    }

    // Value not found in the record
    if (recordValues == null || recordValues.length == 0)
      return FUZZY_FALSE;

    int value = FUZZY_FALSE;
    // The best match over all values of the field is kept, and the loop stops early at FUZZY_TRUE.
    for (int i = 0; i < recordValues.length && value < FUZZY_TRUE; i++)
    {
      // each field value is compared with the single searching value
      int attributeScore = attributeMatch(attributeName, attributeValue, recordValues[i]);
      if (attributeScore > value)
      {
        // The logical OR
        value = fuzzyOR(value, attributeScore);
      }
    }

    return value;
  }

  /**
   * It searches inside a section for record fields satisfying the search entry.
   * The section is specify by its XPath (xPathOfSection). It takes only the attributes
   * specified in the ICEIR expression, even if the attribute is not restricted to a section.
   * @param record ICERecord
   * @param xPathOfSection xPath for the section (e.g. //RECORD/IDR, //RECORD/DATA).
   * @param structure String
   * @param attributeValue String (the searching value (e.g. "Smith")
   * @param properties HashMap<String, String> (e.g.{fn->"John")
   * @return int: the score
   */
  protected int scoreSection_ATTRIBUTES(ICERecord record, String xPathOfSection,
                                       String structure, String attributeValue, HashMap<String, String> properties)
  {
    // no searching value, nothing can match
    if (attributeValue == null)
      return FUZZY_FALSE;

    // can return any value if the matching value is wildcard
    if (attributeValue.equals("*"))
      return FUZZY_TRUE;

    // The restriction can be inside any sections
    if (xPathOfSection == null)
      return FUZZY_FALSE;

    xPathOfSection = xPathOfSection.trim();
    if (xPathOfSection.length() == 0)
      return FUZZY_FALSE;

    // Property order follows HashMap iteration, so the predicate order in the XPath is not fixed.
    // A change in order changes the cache keys but not which fields are matched.
    String propertiesStr = "";
    if (properties != null)
    {
      Iterator<String> iterator = properties.keySet().iterator();
      while (iterator.hasNext())
      {
        String key = iterator.next();
        propertiesStr += "[@"+ key + "=\"" + properties.get(key) + "\"]";
      }
    }

    String fieldBaseName = xPathOfSection + "//*" + propertiesStr;
    ICERecordSection[] sections = record.getSections(fieldBaseName, namespacesMap);

    if (sections == null || sections.length == 0)
      return FUZZY_FALSE;

    // 1. search each conbination of fields for each individual word
    Vector<String> individualValues = new Vector<String> ();

    if (structure != null && structure.equals("multiword"))
    {
      // A multiword value is split on spaces. Each word must match some field (AND across words,
      // OR across fields), so "John Smith" can match the two words in different fields.
      StringTokenizer str = new StringTokenizer(attributeValue, " ");
      while (str.hasMoreElements())
      {
        individualValues.add(str.nextToken());
      }
    }
    else // A filed, not a multiword (with more than one word)
    {
      individualValues.add(attributeValue);
    }

    int score = FUZZY_TRUE;
    for (String attrValue : individualValues)
    {
      // Search inside each field, restricted by the attrValue
      int singleWordScore = FUZZY_FALSE;
      String fieldName;
      for (int i = 0; i < sections.length && singleWordScore < FUZZY_TRUE; i++)
      {
        // raw data field not taken into account
        if ("RAWDATA".equals(sections[i].getName()))
          continue;

        // fieldName has index - it must bring only that field
        fieldName = fieldBaseName + "[" + (i+1) + "]";
        if (this.cachedFields.get(fieldName) == null)
        {
          String[] fieldValues = EmptyStringArray;
          String fieldValue = sections[i].getValue();
          if (fieldValue != null && fieldValue.trim().length() != 0)
          {
            fieldValues = new String[1];
            fieldValues[0] = fieldValue.trim();
          }
          this.cachedFields.put(fieldName, fieldValues);
        }
        
        // Search inside a single field for one single word
        int attrScore = scoreATTRIBUTE(record, fieldName, structure, attrValue);
        // uses fuzzy OR logic between independent fields
        singleWordScore = fuzzyOR(singleWordScore, attrScore);
      }
      // 2. individual word searches for each filed combination
      // uses fuzzy AND logic between independent words
      score = fuzzyAND(score, singleWordScore);
    }
    return score;
  }

  /**
   * Score a limiter element. Leaf limiters are matched as fields, DATE limiters
   * are compared with the record date using the given relation (=, &gt;, &lt;).
   *
   * @param record ICERecord
   * @param element Element
   *
   * @return int
   */
  protected int scoreLimiter(ICERecord record, Element element)
  {
    String limiterName = element.getNodeName();
    String limiterValue = null;
    if (limiterName.equals("KEYWORD"))
    {
      // A KEYWORD limiter is matched against the FORMAT field.
      limiterName = "FORMAT";
    }

    int value = FUZZY_FALSE;
    if (ICEXmlUtil.isLeaf(element))
    {
      for (Node child = element.getFirstChild(); child != null ; child = child.getNextSibling())
      {
        String childValue = child.getNodeValue();
        if (childValue != null)
        {
          if (limiterValue != null)
            limiterValue = limiterValue + childValue;
          else
            limiterValue = childValue;
        }
      }

      NamedNodeMap nodeMap = element.getAttributes();
      for (int i = 0, numberAttr = nodeMap.getLength(); i < numberAttr; i++)
      {
        Node attr = nodeMap.item(i);
        limiterName += "[@"+ attr.getNodeName() +"=\""+ attr.getNodeValue() +"\"]";
      }

      // limiterValue is null for a leaf with no text, and scoreATTRIBUTE then scores it
      // FUZZY_FALSE.
      value = scoreATTRIBUTE(record, limiterName, "", limiterValue);
    }
    else if ("DATE".equals(limiterName))
    {
      String yearStr = "0000";
      String monthStr = "01";
      String dayStr = "01";
      boolean yearFiltered = false;
      boolean monthFiltered = false;
      boolean dayFiltered = false;

      // Fields that are not given default to 0000-01-01, e.g. YEAR=2005 alone gives 2005-01-01.
      // Only the supplied parts are compared for "=".
      String val = ICEXmlUtil.getNodeValue(ICEXmlUtil.goToSection("YEAR", element));
      if (val != null && val.trim().length() > 0)
      {
        // format left-pads or keeps the rightmost characters, e.g. "5" becomes "05" and "12345"
        // becomes "2345".
        yearStr = format(val, 4, '0');
        yearFiltered = true;
      }

      val = ICEXmlUtil.getNodeValue(ICEXmlUtil.goToSection("MONTH", element));
      if (val != null && val.trim().length() > 0)
      {
        monthStr = format(val, 2, '0');
        monthFiltered = true;
      }

      val = ICEXmlUtil.getNodeValue(ICEXmlUtil.goToSection("DAY", element));
      if (val != null && val.trim().length() > 0)
      {
        dayStr = format(val, 2, '0');
        dayFiltered = true;
      }

      String date = yearStr + "-" + monthStr + "-" + dayStr;

      // The ISO8601-formatted DATE field is preferred, with the UTC attribute of IDR:DATE used as
      // the fallback.
      String recordDate = record.getField("IDR:DATE[@format=\"ISO8601\"]");
      if (recordDate == null)
      {
        recordDate = record.getFieldAttribute("IDR:DATE", "UTC");
      }

      if (recordDate == null || "".equals(recordDate))
        return FUZZY_FALSE;

      // keep only the date part (yyyy-mm-dd)
      int endIndex = Math.min(10, recordDate.length());
      int indexT = recordDate.indexOf("T");
      if (indexT != -1)
      {
        endIndex = indexT;
      }
      recordDate = normalizeTime(recordDate.substring(0, endIndex));

      // A shorter record date shortens the query date, so a record with only "2005" compares
      // against "2005" and not "2005-01-01". Because of this, "2005" does not count as greater
      // than "2005-..." for ">".
      if (recordDate.length() < date.length())
      {
        date = date.substring(0, recordDate.length());
      }

      // Any relation other than "=", ">" or "<", including a missing one, leaves the score at
      // FUZZY_FALSE. The string comparison is valid only because both dates are zero-padded
      // yyyy-mm-dd.
      String relation = element.getAttribute("relation");
      if (relation.equals("="))
      {
        value = FUZZY_TRUE;
        if (yearFiltered && recordDate.length() >= 4)
        {
          String recordYear = recordDate.substring(0, 4);
          int score = FUZZY_FALSE;
          if (yearStr.equals(recordYear))
            score = FUZZY_TRUE;
          value = fuzzyAND(value, score);
        }
        if (monthFiltered && value > FUZZY_FALSE && recordDate.length() >= 7)
        {
          String recordMonth = recordDate.substring(5, 7);
          int score = FUZZY_FALSE;
          if (monthStr.equals(recordMonth))
            score = FUZZY_TRUE;
          value = fuzzyAND(value, score);
        }
        if (dayFiltered && value > FUZZY_FALSE && recordDate.length() >= 8)
        {
          // substring(8) takes everything after "yyyy-mm-", which is normally the two-digit day.
          String recordDay = recordDate.substring(8);
          int score = FUZZY_FALSE;
          if (dayStr.equals(recordDay))
            score = FUZZY_TRUE;
          value = fuzzyAND(value, score);
        }
      }
      else if (relation.equals(">"))
      {
        if (recordDate.compareTo(date) > 0)
          value = FUZZY_TRUE;
        else
          value = FUZZY_FALSE;
      }
      else if (relation.equals("<"))
      {
        if (recordDate.compareTo(date) < 0)
          value = FUZZY_TRUE;
        else
          value = FUZZY_FALSE;
      }
    }
    return value;
  }

  /**
   * Matching between the query and the record value
   *
   *
   * @param attributeName String
   * @param attributeValue String
   * @param recordValue String
   *
   * @return int
   */
  protected abstract int attributeMatch (String attributeName, String attributeValue, String recordValue);

  /**
   * Check if the case is sensitive or not.
   *
   * @return true if the searches are case sensitive
   */
  public boolean isCaseSensitive ()
  {
    return !this.ignoreCase;
  }

  /**
   * Sets the case sensitivity for searches.
   *
   * @param sensitivity: true if search is case sensitive, false if case insensitive
   */
  public void setCaseSensitivity (boolean sensitivity)
  {
    this.ignoreCase = !sensitivity;
  }

  /**
   * Value matching with wild cards
   *
   *
   * @param pattern String
   * @param value String
   *
   * @return int
   */
  public static int wildcardMatch (String pattern, String value)
  {
    if (pattern != null && value != null)
      return wildcardMatch(pattern.toCharArray(), value.toCharArray(), pattern.length(), value.length(), 0, 0);
    else
      return FUZZY_FALSE;
  }

  /**
   * Basic matching with wild cards
   *
   *
   * @param pattern char[]
   * @param value char[]
   * @param pl int
   * @param vl int
   * @param pi int
   * @param vi int
   *
   * @return int
   */
  private static int wildcardMatch (char[] pattern, char[] value, int pl, int vl, int pi, int vi)
  {
    // zero mean FALSE
    // any positive non-zero number means TRUE
    if (pi == pl && vi == vl)
      return FUZZY_TRUE;
    // vi > vl cannot happen through the loop below, which only goes up to vi == vl. The check is
    // kept as a bound.
    if (pi >= pl || vi > vl)
      return FUZZY_FALSE;
    // here pi < pl && vi <= vl
    if (vi == vl) // last character
    {
      if (pattern[pi] == '*')
        return wildcardMatch(pattern, value, pl, vl, pi + 1, vi);
      else
        return FUZZY_FALSE;
    }
    // here pi < pl && vi < vl
    if (pattern[pi] == '?')
      return wildcardMatch(pattern, value, pl, vl, pi + 1, vi + 1);
    if (pattern[pi] == '*')
    {
      int result = 0;
      // '*' tries to consume 0..(vl-vi) characters and stops at the first full match. This is
      // exponential in the worst case for patterns with several '*'.
      for (int k = 0; result < FUZZY_TRUE && vi + k <= vl; k++)
      {
        result = fuzzyOR (result,
                          wildcardMatch(pattern, value, pl, vl, pi + 1, vi + k));
      }
      return result;
    }
    // This is an exact character comparison, so case folding must be done by the caller, for
    // example by honoring ignoreCase in attributeMatch.
    if (pattern[pi] == value[vi]) // same character
      return wildcardMatch(pattern, value, pl, vl, pi + 1, vi + 1);
    else
      return FUZZY_FALSE;
  }

  /**
   * Passes some extra data from the key
   *
   * @param extraData ICEKeyExtraData[]: Various data from the related ICEKey,
   * used for configuring the scoring algorithm
   */
  public void setExtraData(ICEKeyExtraData[] extraData)
  {
    // No extraData supported
    init();
  }

  /**
   * No extra data supported - the function is left for subclasses
   */
  protected void init()
  {
  }

  /**
   * Check if its scoring metadata entry parameters or limiters
   * @return boolean
   */
  protected boolean isScoringLimiters()
  {
    return this.scoringLimiters;
  }

  /**
   * Format a string with the given filling char to a specified size.<br>
   * The result string will be as big as possible but not bigger than given size
   *
   * @param str string which have to be formatted<br>
   * @param size dimension of result string<br>
   * @param fill filling char<br>
   *
   * @return a formatted string at given size.
   */
  private String format(String str, int size, char fill)
  {
    if (str != null) {
      if(str.length() > size){
        // An overlong string keeps its last size characters, not its first.
        str = str.substring(str.length() - size);
      }
      else{
        StringBuffer buff = new StringBuffer(str);
        while(buff.length() < size)
          buff.insert(0, fill);
        str = buff.toString();
      }
    }

    return str;
  }

  /**
   * Normalize time string which have the following meaning yyyy-mm-ddThh:mm:ss
   *
   * @param time string which have to be normalized
   *
   * @return a normalized string
   */
  private String normalizeTime(String time)
  {
    if (time == null) {
      return null;
    }

    //dimensions for yyyy, mm, dd
    int size[] = {4, 2, 2};
    String output = "";
    int index = 0;
    // Only the first three tokens are used, e.g. "2005-3-7" gives "2005-03-07". An input with only
    // a year gives "2005".
    StringTokenizer str = new StringTokenizer(time, "-T:.");

    while(index < 3 && str.hasMoreTokens())
    {
      if(output.length() > 0) {
        output += '-';
      }
      output += format(str.nextToken(), size[index], '0');
      index++;
    }
    return output;
  }

  /**
   * Implement the fuzzy NOT logic
   *
   * @param value int, the first operand
   * @return int, NOT operand
   */
  public static int fuzzyNOT (int value)
  {
    return FUZZY_TRUE - value;
  }

  /**
   * Implement the fuzzy AND logic (in fact it's the minimum value)
   * It can be FUZZY_TRUE && anything = anything
   *           FUZZY_FALSE && anything = FUZZY_FALSE
   *
   * @param value1 int, the first operand
   * @param value2 int, the second operand
   * @return int, the minimum operand
   */
  public static int fuzzyAND (int value1, int value2)
  {
    if (value1 > value2)
      return value2;
    return value1;
  }

  /**
   * Implement the fuzzy OR logic  (in fact it's the maximum value)
   * It can be FUZZY_TRUE || anything = FUZZY_TRUE
   *           FUZZY_FALSE || anything = anything
   * @param value1 int, the first operand
   * @param value2 int, the second operand
   * @return int, the maximum operand
   */
  public static int fuzzyOR (int value1, int value2)
  {
    if (value1 > value2)
      return value1;
    return value2;
  }

}
