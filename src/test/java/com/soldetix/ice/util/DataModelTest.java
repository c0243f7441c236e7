/*
 * Exercises records, lists, result sets, saved searches, vocabularies and record sections through
 * their XML factories. Most tests build an object from an empty factory product, fill it, and then
 * read back a copy parsed from its toString() output, so each check covers both the setters and
 * the XML form. Lists and result sets count records and lists from 1, while vocabulary terms count
 * from 0. One test also drives ICEXmlResultSetManager through allocate, append and free, and
 * expects free to report pending changes that cannot be written.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEInvalidRecordException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordFactory;
import com.soldetix.ice.util.data.ICERecordSection;
import com.soldetix.ice.util.data.ICEResultSet;
import com.soldetix.ice.util.data.ICEResultSetFactory;
import com.soldetix.ice.util.data.ICESingleTermExtracted;
import com.soldetix.ice.util.data.vocabulary.ICEVocabulary;
import com.soldetix.ice.util.data.vocabulary.ICEVocabularyFactory;
import com.soldetix.ice.util.data.xml.ICEXmlListFactory;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.data.xml.ICEXmlResultSetFactory;
import com.soldetix.ice.util.data.xml.ICEXmlResultSetManager;
import com.soldetix.ice.util.data.xml.ICEXmlSavedSearch;
import com.soldetix.ice.util.data.xml.ICEXmlVocabularyFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The search data model through its XML factories: each kind is built, filled and read back from
 * its XML form.
 */
public class DataModelTest {

  /**
   * Each test gets its own temporary directory, which JUnit deletes afterwards, so files written
   * in one test never show up in another.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The three factories are per-instance fields; JUnit builds a new test object for every test
   * method, so no factory state carries over between tests.
   */
  private final ICERecordFactory records = new ICEXmlRecordFactory();
  private final ICEListFactory lists = new ICEXmlListFactory();
  private final ICEResultSetFactory resultSets = new ICEXmlResultSetFactory();

  /**
   * Builds a record with one IDR:TITLE and one IDR:CREATOR for each creator, added in the order
   * given so that tests can check the order of repeated fields.
   */
  private ICERecord record(String title, String... creators) {
    ICERecord record = records.createEmptyRecord();
    record.addField("IDR:TITLE", title);
    for (String creator : creators) {
      record.addField("IDR:CREATOR", creator);
    }
    return record;
  }

  @Test
  public void recordKeepsRepeatedFieldsAndAttributesThroughItsXml() throws Exception {
    ICERecord record = record("Moby Dick", "Melville", "Ishmael");
    record.setFieldAttribute("IDR:TITLE", "lang", "en");
    // The copy is parsed from the XML text of the original, so every assertion below also checks
    // that the XML carries that data.
    ICERecord copy = records.createRecord(record.toString());
    assertEquals(record.getIdentifier(), copy.getIdentifier());
    // With a repeated field, getField gives the first value, while getFields gives all of them in
    // insertion order.
    assertEquals("Melville", copy.getField("IDR:CREATOR"));
    assertArrayEquals(new String[] {"Melville", "Ishmael"}, copy.getFields("IDR:CREATOR"));
    // Field names come back without their IDR prefix, in the order the fields were first added.
    assertArrayEquals(new String[] {"TITLE", "CREATOR"}, copy.getFieldNames("IDR"));
    assertEquals("en", copy.getFieldAttribute("IDR:TITLE", "lang"));
    copy.removeField("IDR:TITLE");
    assertNull(copy.getField("IDR:TITLE"));
  }

  @Test(expected = ICEInvalidRecordException.class)
  public void malformedRecordIsRefused() throws Exception {
    // The IDR element is never closed, so the text is not well-formed XML and parsing must raise
    // ICEInvalidRecordException.
    records.createRecord("<RECORD><IDR></RECORD>");
  }

  @Test
  public void listCountsItsRecordsAndRejectsAnIndexOutside() throws Exception {
    ICEList list = lists.createEmptyList();
    list.addRecord(record("Moby Dick"));
    list.addRecord(record("Typee"));
    ICEList copy = lists.createList(list.toString());
    assertEquals(2, copy.getHits());
    assertEquals("Typee", copy.getLastRecord().getField("IDR:TITLE"));
    try {
      // The list holds two records, so index 5 lies outside it and must raise ICEDataException
      // rather than return null.
      copy.getRecord(5);
      fail();
    } catch (ICEDataException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("No such record"));
    }
  }

  @Test
  public void recordPositionsFollowAnInsertAndARemoval() throws Exception {
    ICEList list = lists.createEmptyList();
    list.addRecord(record("Moby Dick"));
    list.addRecord(record("Typee"));
    // Inserting at index 1 puts the new record first, so the previous first record moves to
    // position 2; the XPath index [2] also counts from 1.
    list.insertRecord(record("Omoo"), 1);
    Document doc = ICEXmlUtil.createXmlDocument(list.toString(), false);
    assertEquals("2", ICEXmlUtil.getValueByXPath(doc.getDocumentElement(), "RECORD[2]/@position"));
    // After the removal the positions are renumbered to stay contiguous, so no gap is left at the
    // removed index.
    list.removeRecord(1);
    doc = ICEXmlUtil.createXmlDocument(list.toString(), false);
    // positions count from 1, like the indexes
    assertEquals("1", ICEXmlUtil.getValueByXPath(doc.getDocumentElement(), "RECORD[1]/@position"));
    assertEquals("2", ICEXmlUtil.getValueByXPath(doc.getDocumentElement(), "RECORD[2]/@position"));
  }

  @Test
  public void resultSetSumsTheHitsOfItsListsAndFindsTheirRecords() throws Exception {
    ICEList first = lists.createEmptyList();
    ICERecord whale = record("Moby Dick");
    first.addRecord(whale);
    first.addRecord(record("Typee"));
    ICEList second = lists.createEmptyList();
    second.addRecord(record("Omoo"));
    ICEResultSet resultSet = resultSets.createEmptyResultSet();
    resultSet.setName("melville");
    resultSet.setQuery(":AUTHOR melville");
    resultSet.addList(first);
    resultSet.addList(second);
    // A result set's hits are the sum of its lists' hits: 2 + 1 = 3.
    assertEquals(3, resultSet.getHits());

    ICEResultSet copy = resultSets.createResultSet(resultSet.toString());
    assertEquals("melville", copy.getName());
    assertEquals(":AUTHOR melville", copy.getQuery());
    assertEquals(2, copy.getLists());
    // lists are counted from 1
    assertEquals("Omoo", copy.getList(2).getFirstRecord().getField("IDR:TITLE"));
    // A lookup by identifier searches every list, so the first list's record is found through the
    // result set.
    assertEquals("Moby Dick", copy.getRecord(whale.getIdentifier()).getField("IDR:TITLE"));
    // Removing list 1 leaves only the second list, so the hits drop to 1 and index 2 no longer
    // exists.
    copy.removeList(1);
    assertEquals(1, copy.getHits());
    try {
      copy.getList(2);
      fail();
    } catch (ICEDataException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("No such list"));
    }
  }

  @Test
  public void savedSearchKeepsItsStrategyThroughItsXml() throws Exception {
    ICEXmlSavedSearch search = new ICEXmlSavedSearch();
    search.setName("whales");
    search.setQuery(":TITLE whale");
    search.setQueryType("Muse");
    search.setPerPage(20);
    search.setAlertEnabled(true);
    search.setActiveTopic("whaling");
    // The copy is built by parsing the original's XML text, so each getter below checks that its
    // value survives the round trip.
    ICEXmlSavedSearch copy = new ICEXmlSavedSearch(search.toString(), false);
    assertEquals(search.getIdentifier(), copy.getIdentifier());
    assertEquals("whales", copy.getName());
    assertEquals(":TITLE whale", copy.getQuery());
    assertEquals("Muse", copy.getQueryType());
    assertEquals(20, copy.getPerPage());
    assertTrue(copy.isAlertEnabled());
    // the active topic is read where it is written, on the strategy's distill key
    assertEquals("whaling", copy.getActiveTopic());
  }

  @Test
  public void vocabularyOrdersItsTermsByWeight() throws Exception {
    ICEVocabularyFactory factory = new ICEXmlVocabularyFactory();
    ICEVocabulary vocabulary = factory.createEmptyVocabulary();
    vocabulary.addTerm(new ICESingleTermExtracted("whale", 10, 5, "Animal", "r1"));
    vocabulary.addTerm(new ICESingleTermExtracted("melville", 1000, 50, "People", "r2"));
    // order() sorts the terms by weight, heaviest first, so the term added second (weight 1000)
    // ends up ahead of the one with weight 10.
    vocabulary.order();
    ICEVocabulary copy = factory.createVocabulary(vocabulary.toString());
    assertEquals(2, copy.getTermsCount());
    assertEquals("melville", copy.getTerm(0).getValue());
    assertEquals(1000, copy.getTerm(0).getWeight());
    assertEquals("whale", copy.getTerm(1).getValue());
    // Removal takes the term object itself, as returned by getTerm, rather than an index.
    copy.removeTerm(copy.getTerm(1));
    assertEquals(1, copy.getTermsCount());
  }

  @Test
  public void termsASetHoldsAreTheTermsItFinds() throws Exception {
    ICESingleTermExtracted animal = new ICESingleTermExtracted("whale", 10, 5, "Animal");
    ICESingleTermExtracted people = new ICESingleTermExtracted("whale", 10, 5, "People");
    HashSet<ICESingleTermExtracted> terms = new HashSet<ICESingleTermExtracted>(Arrays.asList(animal));
    // The two terms differ only in category; whatever equals decides, HashSet lookup must agree
    // with it, which holds only if hashCode stays consistent with equals.
    assertEquals(animal.equals(people), terms.contains(people));
  }

  @Test
  public void setFieldKeepsTheFieldsInPlaceAndTheirText() throws Exception {
    ICERecord record = record("Moby Dick", "Melville", "Ishmael");
    // Position 0 replaces the first CREATOR value in place and leaves the second value where it
    // was.
    record.setField("IDR:CREATOR", "Herman Melville", 0);
    assertArrayEquals(new String[] {"Herman Melville", "Ishmael"}, record.getFields("IDR:CREATOR"));
    // the position argument pads with empty fields up to the position
    record.setField("IDR:SUBJECT", "whaling", 2);
    // The SUBJECT field did not exist before, so the value lands at the requested position after
    // the padding.
    assertEquals("whaling", record.getField("IDR:SUBJECT[2]"));
    // characters outside the basic plane are kept
    record.setField("IDR:TITLE", "Moby Dick \uD83D\uDC33", 0);
    // The surrogate pair must survive both the setter and a parse of the record's XML text.
    assertEquals("Moby Dick \uD83D\uDC33", records.createRecord(record.toString()).getField("IDR:TITLE"));
  }

  @Test
  public void insertedListTakesItsIndexAndTheHitsFollowInOrder() throws Exception {
    ICEList first = lists.createEmptyList();
    first.addRecord(record("Moby Dick"));
    ICEList last = lists.createEmptyList();
    last.addRecord(record("Omoo"));
    ICEResultSet resultSet = resultSets.createEmptyResultSet();
    resultSet.setQuery(":AUTHOR melville");
    resultSet.addList(first);
    resultSet.addList(last);
    ICEList middle = lists.createEmptyList();
    middle.addRecord(record("Typee"));
    resultSet.insertList(middle, 2);
    assertEquals("Typee", resultSet.getList(2).getFirstRecord().getField("IDR:TITLE"));
    // Hit numbers run across the whole result set, so after the insert the first record of list 2
    // is hit 2 and the first record of list 3 is hit 3.
    assertEquals(2, resultSet.getList(2).getFirstRecord().getHit());
    assertEquals(3, resultSet.getList(3).getFirstRecord().getHit());
  }

  @Test
  public void resultSetFileMayBreakLinesInsideItsTags() throws Exception {
    ICEResultSet resultSet = resultSets.createEmptyResultSet();
    resultSet.setName("melville");
    resultSet.setQuery(":AUTHOR melville");
    File file = folder.newFile("resultset.xml");
    // Replacing the space before the name attribute with a newline puts a line break inside the
    // start tag, which XML allows between attributes.
    Files.write(file.toPath(), resultSet.toString().replace(" name=", "\nname=").getBytes(StandardCharsets.UTF_8));
    assertEquals("melville", resultSets.createResultSet(file, false).getName());
  }

  @Test
  public void freeingAManagerWhosePendingChangesCannotBeWrittenFails() throws Exception {
    // The "missing" parent directory does not exist, so the manager cannot write this file.
    File file = new File(folder.getRoot(), "missing/resultset.xml");
    // allocate ties a manager to the file and append leaves a change pending, so the later free
    // has something it must write.
    ICEXmlResultSetManager.allocate(file).append(resultSets.createEmptyResultSet());
    try {
      // Freeing must report a write that did not succeed by raising IllegalStateException, with
      // the file name in the message.
      ICEXmlResultSetManager.free(file);
      fail();
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("resultset.xml"));
    }
  }

  @Test
  public void savedSearchTargetsListIsReplaced() throws Exception {
    ICEXmlSavedSearch search = new ICEXmlSavedSearch();
    search.setTargetsList(new String[] {"LOC", "BL"});
    // A second call replaces the whole targets list rather than adding to it.
    search.setTargetsList(new String[] {"JSTOR"});
    assertArrayEquals(new String[] {"JSTOR"}, search.getTargetsList());
  }

  @Test
  public void vocabularyTermKeepsAllItsResourceLists() throws Exception {
    ICEVocabularyFactory factory = new ICEXmlVocabularyFactory();
    ICEVocabulary vocabulary = factory.createEmptyVocabulary();
    ICESingleTermExtracted term = new ICESingleTermExtracted("whale", 10, 5, "Animal", "r1");
    HashSet<String> resourceLists = new HashSet<String>(Arrays.asList("Books", "Articles"));
    term.setResourceListTypes(resourceLists);
    vocabulary.addTerm(term);
    ICEVocabulary copy = factory.createVocabulary(vocabulary.toString());
    // HashSet equality ignores order, so this passes however the resource list types are ordered
    // in the XML.
    assertEquals(resourceLists, copy.getTerm(0).getResourceListTypes());
  }

  @Test
  public void recordSectionKeepsPrefixedAttributesAndSupplementaryCharacters() throws Exception {
    ICERecordSection book = record("Moby Dick").getDefaultSection().addSection("BOOK");
    Hashtable<String, String> namespaces = new Hashtable<String, String>();
    namespaces.put("dc", "http://purl.org/dc/elements/1.1/");
    // The dc prefix is mapped to a namespace before any prefixed attribute is set on the section.
    book.setNSMappings(namespaces);
    book.setAttribute("dc:language", "en");
    assertEquals("en", book.getAttribute("dc:language"));
    book.removeAttribute("dc:language");
    // A removed attribute reads back as an empty string, not null.
    assertEquals("", book.getAttribute("dc:language"));
    book.addField("TITLE", "Moby Dick \uD83D\uDC33");
    assertEquals("Moby Dick \uD83D\uDC33", book.getField("TITLE"));
  }
}
