/*
 * Builds one record before all tests, after switching to test data models that are restored at the
 * end, then scores queries against it with a new ICEScoreQuality each time, given the query map
 * and a case setting.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;

import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.key.ICEKeyExtraData;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.query.ICEISR;
import com.soldetix.ice.util.query.xml.ICEXmlISRFactory;
import com.soldetix.ice.util.score.ICEScoreQuality;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fuzzy scoring (0 to 100) of a record against ISRs made from Muse queries: the fields a query
 * attribute stands for come from the scorer's query map, keywords search every field.
 */
public class ICEScoreQualityTest {

  /**
   * TITLE maps to one alternative worth 100; AUTHOR tries IDR/AUTHOR by whole words for 90, then
   * IDR/CONTRIBUTOR by substring for 40.
   */
  private static final String QUERY_MAP = "<ID_QUERY_MAPPINGS>"
      + "<MAP><QUERY_ATTRIBUTE>TITLE</QUERY_ATTRIBUTE>"
      + "<ALTERNATIVE score=\"100\">IDR/TITLE</ALTERNATIVE></MAP>"
      + "<MAP><QUERY_ATTRIBUTE>AUTHOR</QUERY_ATTRIBUTE>"
      + "<ALTERNATIVE score=\"90\" action=\"wordMatch\">IDR/AUTHOR</ALTERNATIVE>"
      + "<ALTERNATIVE score=\"40\" action=\"contains\">IDR/CONTRIBUTOR</ALTERNATIVE></MAP>"
      + "</ID_QUERY_MAPPINGS>";

  private static ICERecord record;

  @BeforeClass
  public static void setUp() throws Exception {
    TestDataModels.use();
    record = new ICEXmlRecordFactory().createEmptyRecord();
    record.addField("IDR:TITLE", "Moby Dick or The Whale");
    record.addField("IDR:AUTHOR", "Herman Melville");
    record.addField("IDR:CONTRIBUTOR", "Rockwell Kent");
    record.addField("IDR:DATE", "1851");
    record.setFieldAttribute("IDR:DATE", "UTC", "1851-10-18T00:00:00Z");
    record.addField("IDR:FORMAT", "Book");
  }

  @AfterClass
  public static void serverDataModels() throws Exception {
    TestDataModels.restore();
  }

  private static int score(String query) throws Exception {
    return score(query, false);
  }

  private static int score(String query, boolean caseSensitive) throws Exception {
    ICEScoreQuality scorer = new ICEScoreQuality();
    // The query map is passed as extra data under the ID_QUERY_MAPPINGS key and is parsed anew for
    // each scorer.
    scorer.setExtraData(new ICEKeyExtraData[] {new ICEKeyExtraData(ICEScoreQuality.ID_QUERY_MAPPINGS,
        ICEXmlUtil.createXmlDocument(QUERY_MAP, false).getDocumentElement())});
    scorer.setCaseSensitivity(caseSensitive);
    return scorer.score(record, new ICEXmlISRFactory().makeISR(query));
  }

  @Test
  public void mappedAttributesScoreWithTheirAlternativesQuota() throws Exception {
    assertEquals(100, score(":TITLE whale"));
    assertEquals(0, score(":TITLE squid"));
    assertEquals(90, score(":AUTHOR melville"));
    // wordMatch takes whole words only, so the next alternative (contains) answers
    assertEquals(40, score(":AUTHOR kent"));
    // melv is only part of a word in AUTHOR, so wordMatch fails, and CONTRIBUTOR does not contain
    // it either, so the score is 0.
    assertEquals(0, score(":AUTHOR melv"));
  }

  @Test
  public void truncationAndCaseFollowTheQuery() throws Exception {
    assertEquals(100, score(":TITLE moby*"));
    assertEquals(100, score(":TITLE *whale"));
    assertEquals(100, score(":TITLE m?by"));
    assertEquals(0, score(":TITLE squid*"));
    // With case sensitivity on, lower-case whale misses Whale in the title, while Whale matches.
    assertEquals(0, score(":TITLE whale", true));
    assertEquals(100, score(":TITLE Whale", true));
  }

  @Test
  public void keywordsSearchEveryField() throws Exception {
    assertEquals(100, score("kent"));
    assertEquals(0, score("squid"));
  }

  @Test
  public void operatorsCombineAsMinimumMaximumAndComplement() throws Exception {
    // AND takes the lower score, min(100, 90) = 90, and OR the higher, max(0, 90) = 90.
    assertEquals(90, score(":TITLE whale AND :AUTHOR melville"));
    assertEquals(90, score(":TITLE squid OR :AUTHOR melville"));
    // Read as min(a, 100 - b): kent 40 NOT squid 0 gives min(40, 100) = 40, and melville 90 NOT
    // whale 100 gives min(90, 0) = 0.
    assertEquals(40, score(":AUTHOR kent NOT :TITLE squid"));
    assertEquals(0, score(":AUTHOR melville NOT :TITLE whale"));
  }

  @Test
  public void emptyFieldsAndLimitersMatchNothing() throws Exception {
    for (String query : new String[] {":TITLE whale", "whale #LIMITERS :TITLE whale"}) {
      ICEISR isr = new ICEXmlISRFactory().makeISR(query);
      NodeList titles = isr.toXml().getElementsByTagName("TITLE");
      // The last TITLE in the ISR's XML is emptied: for the first query it is the search term, for
      // the second the limiter term.
      Node last = titles.item(titles.getLength() - 1);
      last.removeChild(last.getFirstChild());
      ICEScoreQuality scorer = new ICEScoreQuality();
      assertEquals(query, 0, scorer.score(record, isr));
    }
  }

  @Test
  public void dateLimitersCompareWithTheRecordDate() throws Exception {
    // The record date 1851 is later than 1850, so > holds and the keyword whale keeps its 100,
    // while < gives 0.
    assertEquals(100, score("whale #LIMITERS :DATE [relation=\">\"] 1850"));
    assertEquals(0, score("whale #LIMITERS :DATE [relation=\"<\"] 1850"));
    // Full dates are written with slashes and compared with the UTC value set on the record's date
    // field.
    assertEquals(100, score("whale #LIMITERS :DATE [relation=\"=\"] 1851/10/18"));
    assertEquals(0, score("whale #LIMITERS :DATE [relation=\"=\"] 1851/11/18"));
    // a limiter without a relation matches nothing
    assertEquals(0, score("whale #LIMITERS :DATE 1851"));
  }
}
