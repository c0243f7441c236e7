/*
 * Turns query strings in several syntaxes into ISR documents through one shared ICEXmlISRFactory
 * and checks the resulting XML with XPath. The isr helper uses the factory's default syntax when
 * no converter is given; otherwise it passes the full class name built from the converters package
 * and the short name. Test data models are installed before any test runs and restored after all
 * of them, because the attributes of the Muse and People syntaxes come from those models. Error
 * cases check that ICEQueryException is raised, along with how its message starts.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldetix.ice.util.query.ICEISR;
import com.soldetix.ice.util.query.ICEISRSettings;
import com.soldetix.ice.util.query.ICEQueryException;
import com.soldetix.ice.util.query.xml.ICEXmlISRFactory;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Query syntaxes to ISR through ICEXmlISRFactory; the attributes of the Muse and People syntaxes
 * come from the data models (test resource data-models.xml).
 */
public class ICEXmlISRFactoryTest {

  private static final String CONVERTERS = "com.soldetix.ice.util.query.xml.converters.";
  private static final ICEXmlISRFactory FACTORY = new ICEXmlISRFactory();

  /**
   * Runs once before any test, so every query in this class is parsed against the test data
   * models.
   */
  @BeforeClass
  public static void dataModels() throws Exception {
    TestDataModels.use();
  }

  /**
   * Puts back the data models that were in place before, so later test classes do not see the test
   * ones.
   */
  @AfterClass
  public static void serverDataModels() throws Exception {
    TestDataModels.restore();
  }

  private static Document isr(String query, String converter) throws Exception {
    // A null converter takes the one-argument makeISR, which uses the default syntax.
    ICEISR isr = converter == null ? FACTORY.makeISR(query) : FACTORY.makeISR(query, CONVERTERS + converter);
    return ICEXmlUtil.createXmlDocument(isr.toString(), false);
  }

  private static String xpath(Document doc, String path) {
    return ICEXmlUtil.getValueByXPath(doc.getDocumentElement(), path);
  }

  @Test
  public void museIsTheDefaultSyntax() throws Exception {
    Document doc = isr(":TITLE music OR :AUTHOR mozart* #LIMITERS :DATE 1990/05/12", null);
    assertEquals("music", xpath(doc, "EXPRESSION/OR/TITLE"));
    assertEquals("mozart", xpath(doc, "EXPRESSION/OR/AUTHOR"));
    // The trailing * becomes right truncation on the AUTHOR node and is left out of its text.
    assertEquals("right", xpath(doc, "EXPRESSION/OR/AUTHOR/@truncation"));
    // The date limiter 1990/05/12 is split into separate YEAR, MONTH and DAY elements, and the
    // leading zeros are kept.
    assertEquals("1990", xpath(doc, "LIMITERS/DATE/YEAR"));
    assertEquals("05", xpath(doc, "LIMITERS/DATE/MONTH"));
    assertEquals("12", xpath(doc, "LIMITERS/DATE/DAY"));
    assertEquals("Muse", xpath(doc, "RAWDATA/@syntax"));
  }

  @Test
  public void museJoinsTermsLeftToRightWithAndAsDefault() throws Exception {
    Document doc = isr("(a OR b) c NOT \"civil war\"", "ICEMuse2ISR");
    // With AND as the default operator, terms join from left to right: the group and c form the
    // inner AND, and the negated phrase joins them under the outer AND.
    assertEquals("a", xpath(doc, "EXPRESSION/AND/AND/OR/KEYWORD[1]"));
    assertEquals("c", xpath(doc, "EXPRESSION/AND/AND/KEYWORD"));
    assertEquals("civil war", xpath(doc, "EXPRESSION/AND/NOT/KEYWORD"));
    assertEquals("phrase", xpath(doc, "EXPRESSION/AND/NOT/KEYWORD/@structure"));
    // negated terms are left out of the ranking
    assertEquals("a b c ", xpath(doc, "RANKING"));
  }

  @Test
  public void museRejectsUnknownAttributesAndOpenGroups() {
    // The three queries cover an attribute the data model lacks, a group that is never closed, and
    // an operator with nothing after it.
    for (String query : new String[] {":NOPE fire", "(water", "water AND"}) {
      try {
        FACTORY.makeISR(query);
        fail("accepted " + query);
      } catch (ICEQueryException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Muse parse error"));
      }
    }
  }

  @Test
  public void peopleUsesItsOwnDataModel() throws Exception {
    Document doc = isr("smith :EMAIL jo@example.org", "ICEPeople2ISR");
    // An unqualified term becomes NAME under the People data model, the way it becomes KEYWORD
    // under the default one.
    assertEquals("smith", xpath(doc, "EXPRESSION/AND/NAME"));
    assertEquals("jo@example.org", xpath(doc, "EXPRESSION/AND/EMAIL"));
    assertEquals("People", xpath(doc, "RAWDATA/@syntax"));
  }

  @Test
  public void csaFieldsAndExtraParametersBecomeExpressionAndLimiters() throws Exception {
    // The query parameter is URL-encoded: %3D decodes to = and + to a space; the test expects TI
    // to become TITLE, AU to become AUTHOR and the extra PY parameter to become a DATE limiter.
    Document doc = isr("query=TI%3Dwhales+AND+AU%3Dmelville&PY=1851", "ICECSA2ISR");
    assertEquals("whales", xpath(doc, "EXPRESSION/AND/TITLE"));
    assertEquals("melville", xpath(doc, "EXPRESSION/AND/AUTHOR"));
    assertEquals("1851", xpath(doc, "LIMITERS/DATE"));
  }

  @Test
  public void csaFieldsSideBySideAreJoinedByAnd() throws Exception {
    Document doc = isr("query=AU%3Dmelville+TI%3Dwhales", "ICECSA2ISR");
    assertEquals("melville", xpath(doc, "EXPRESSION/AND/AUTHOR"));
    assertEquals("whales", xpath(doc, "EXPRESSION/AND/TITLE"));
  }

  @Test
  public void oclcPostfixTermsTakeTheirUseAttribute() throws Exception {
    // Terms come in postfix order, each followed by its own use attribute; the test expects u=4 to
    // become TITLE, u=1003 AUTHOR, u=1016 KEYWORD and u=30 the DATE limiter.
    Document doc = isr("whales/u=4;r=3 melville/u=1003 AND moby/u=1016 NOT #LIMITERS 1851/u=30", "ICEOCLC2ISR");
    assertEquals("whales", xpath(doc, "EXPRESSION/AND/AND/TITLE"));
    assertEquals("melville", xpath(doc, "EXPRESSION/AND/AND/AUTHOR"));
    assertEquals("moby", xpath(doc, "EXPRESSION/AND/NOT/KEYWORD"));
    assertEquals("1851", xpath(doc, "LIMITERS/DATE"));
    // Ranking takes only the expression terms, with a space after each, and leaves out the
    // limiter.
    assertEquals("whales melville moby ", xpath(doc, "RANKING"));
  }

  @Test
  public void oclcRejectsAMissingOperand() {
    try {
      // AND needs two operands but only one is on hand, which raises the missing-operand error.
      FACTORY.makeISR("whales/u=4 AND", CONVERTERS + "ICEOCLC2ISR");
      fail();
    } catch (ICEQueryException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Operand is missing"));
    }
  }

  @Test
  public void oclcRejectsOperandsLeftWithoutOperator() {
    // Three operands with a single AND leave two operands unjoined, both in the expression and in
    // the limiters, so each query raises the missing-operator error.
    for (String query : new String[] {"whales/u=4 melville/u=1003 moby/u=1016 AND",
        "whales/u=4 #LIMITERS 1851/u=30 1852/u=30 1853/u=30 AND"}) {
      try {
        FACTORY.makeISR(query, CONVERTERS + "ICEOCLC2ISR");
        fail(query);
      } catch (ICEQueryException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Operator is missing"));
      }
    }
  }

  @Test
  public void museTakesATrailingBackslash() throws Exception {
    // A trailing backslash is dropped, both after a single word and after a two-word term.
    assertEquals("whales", xpath(isr("whales\\", "ICEMuse2ISR"), "EXPRESSION/KEYWORD"));
    assertEquals("white whales", xpath(isr("white whales\\", "ICEMuse2ISR"), "EXPRESSION/KEYWORD"));
  }

  @Test
  public void freeTextIsOneKeywordWithTheRawQueryForRanking() throws Exception {
    Document doc = isr("whales and the sea", "ICEFreeText2ISR");
    // the operator word is dropped from the keyword, not from the ranking
    assertEquals("whales the sea", xpath(doc, "EXPRESSION/KEYWORD"));
    assertEquals("whales and the sea", xpath(doc, "RANKING"));
  }

  @Test
  public void scanTakesAnAttributeAndATerm() throws Exception {
    Document doc = isr(":TITLE moby", "ICEScan2ISR");
    // Scan puts the term under the element named by its attribute and records Scan as the syntax.
    assertEquals("moby", xpath(doc, "EXPRESSION/TITLE"));
    assertEquals("Scan", xpath(doc, "RAWDATA/@syntax"));
  }

  @Test
  public void remapGivesAnUnmatchedUnsupportedNodeTheDefaultElement() throws Exception {
    ICEISR isr = FACTORY.makeISR(":TITLE [lang=\"fr\"] moby");
    // The supported attributes allow TITLE only with lang="en" and the mapping covers TITLE only
    // with lang="de", so a TITLE with lang="fr" matches neither and falls back to the unsupported
    // default, KEYWORD, which keeps its lang attribute.
    isr.remap(ICEXmlUtil.createXmlDocument("<CPB><SUPPORTED_ATTRIBUTES><TITLE lang=\"en\"/></SUPPORTED_ATTRIBUTES></CPB>", false),
        ICEXmlUtil.createXmlDocument("<PMF><MAPPINGS unsupported=\"KEYWORD\"><TITLE lang=\"de\"><MAP>TITLE</MAP></TITLE></MAPPINGS></PMF>", false));
    Document doc = ICEXmlUtil.createXmlDocument(isr.toString(), false);
    assertEquals("moby", xpath(doc, "EXPRESSION/KEYWORD"));
    assertEquals("fr", xpath(doc, "EXPRESSION/KEYWORD/@lang"));
  }

  @Test
  public void checkedIsrMustKeepTheSchemaOfItsSyntax() throws Exception {
    // Points the schema lookup at the test resource directory that holds ISR.xsd.
    System.setProperty("ICEUTIL_ISR_DIR", new File(getClass().getResource("ISR.xsd").toURI()).getParent());
    // The check setting and the system property are global, so the finally block resets both and
    // the other tests stay unchecked.
    ICEISRSettings.setCheckISR(true);
    try {
      assertEquals("moby", xpath(isr(":TITLE moby", null), "EXPRESSION/TITLE"));
      try {
        // DATE is a query attribute of the data model, but the schema has no DATE in EXPRESSION
        FACTORY.makeISR(":DATE 1990");
        fail();
      } catch (ICEQueryException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("'DATE'"));
      }
    } finally {
      ICEISRSettings.setCheckISR(false);
      System.clearProperty("ICEUTIL_ISR_DIR");
    }
  }

  @Test
  public void queryTypeMustNameAConverterClass() {
    // One name is not a class at all and the other is a class that is not a converter; either of
    // the two messages is accepted.
    for (String type : new String[] {"no.such.Converter", "java.lang.String"}) {
      try {
        FACTORY.makeISR("x", type);
        fail(type);
      } catch (ICEQueryException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Class not found") || e.getMessage().startsWith("Not an ICEISRConverter"));
      }
    }
  }
}
