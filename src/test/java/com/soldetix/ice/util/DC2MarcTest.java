/*
 * Checks that Dublin Core fields in an ICERecord come out as ISO 2709 MARC records, both through
 * DC2Marc.convert with several MARC types and through the NorMARC and MARC2709 classes directly.
 * The convert helpers build a fresh XML record holding one field and convert it, with USMARC as
 * the default format. The leader checks read the five-digit record length at offset 0 and the base
 * address of data at offsets 12 to 16. They then use that address to split the directory, which
 * starts at offset 24, from the field data.
 */
package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.z3950.dc2marc.DC2Marc;
import com.soldetix.ice.util.z3950.dc2marc.MARC2709;
import com.soldetix.ice.util.z3950.dc2marc.MarcRec;
import com.soldetix.ice.util.z3950.dc2marc.MetaTag;
import com.soldetix.ice.util.z3950.dc2marc.marctypes.NorMARC;

import org.junit.Test;

/**
 * Dublin Core to ISO 2709 through DC2Marc, as far as its mapping goes (the record its tool
 * converts: a date).
 */
public class DC2MarcTest {

  private static String convert(String field, String value) {
    return convert(field, value, "USMARC");
  }

  /**
   * Each call starts from an empty record, so the output can hold nothing but the mapping of this
   * one field.
   */
  private static String convert(String field, String value, String format) {
    ICERecord record = new ICEXmlRecordFactory().createEmptyRecord();
    record.addField(field, value);
    return DC2Marc.convert(record, format);
  }

  @Test
  public void dateBecomesAnIso2709PublicationField() {
    String marc = convert("IDR:DATE", "2001");
    // leader: record length, status n, type m, base address of data; then the directory
    assertEquals(String.format("%05d", marc.length()), marc.substring(0, 5));
    assertEquals("nm", marc.substring(5, 7));
    // The base address is five digits at leader offsets 12 to 16; everything from offset 24 up to
    // it is the directory, whose entries each begin with a three-digit tag.
    int base = Integer.parseInt(marc.substring(12, 17));
    assertTrue(marc, marc.substring(24, base).startsWith("260"));
    assertTrue(marc, marc.substring(base).startsWith("  \u001fc2001\u001e"));
    assertTrue(marc.endsWith("\u001d"));
  }

  @Test
  public void isoDateAlsoFillsTheFixedFields() {
    String marc = convert("IDR:DATE[@scheme=\"iso\"]", "1851");
    int base = Integer.parseInt(marc.substring(12, 17));
    // With the iso scheme the test expects the 008 fixed field first in the directory, ahead of
    // 260.
    assertTrue(marc, marc.substring(24, base).startsWith("008"));
    // 008 has no indicators, so its characters 7 to 10 (Date 1 in MARC 21) sit at base + 7 to base
    // + 10 when 008 is the first data field.
    assertEquals("1851", marc.substring(base + 7, base + 11));
    assertTrue(marc, marc.contains("\u001fc1851"));
  }

  @Test
  public void marcTypesTakeFieldsWithoutQualifierOrScheme() {
    // Each of these types must still carry the plain date into subfield c of the output.
    for (String format : new String[] {"DANMARC", "FINMARC", "SWEMARC"}) {
      assertTrue(format, convert("IDR:DATE", "2001", format).contains("\u001fc2001"));
    }
    // For ISMARC the test checks only that a title converts to some non-null output.
    assertNotNull(convert("IDR:TITLE", "Moby Dick", "ISMARC"));
  }

  @Test
  public void sweMarcDoesNotTakeAnIssnForTheUrl() {
    String marc = convert("IDR:IDENTIFIER[@scheme=\"issn\"]", "1234-5678", "SWEMARC");
    // An identifier with the issn scheme must not turn up as a subfield u under SWEMARC.
    assertFalse(marc, marc.contains("\u001fu1234-5678"));
  }

  @Test
  public void norMarcKeepsTheSubtitleApart() {
    MetaTag subtitle = new MetaTag();
    subtitle.setName("title");
    subtitle.setType("subtitle");
    subtitle.setValue("or, The Whale");
    MarcRec rec = new MarcRec();
    // The constructor writes the mapped tag into the MarcRec it is given, so the result is read
    // back from rec.
    new NorMARC(subtitle, rec);
    assertEquals("or, The Whale", rec.getSubtitle());
  }

  @Test
  public void norMarcTakesTheYearOfAnUntypedDate() {
    MetaTag date = new MetaTag();
    date.setName("date");
    date.setValue("2001");
    MarcRec rec = new MarcRec();
    // The record gets an all-blank 008 string before the untyped date is mapped.
    rec.setS008("                                        ");
    new NorMARC(date, rec);
    assertEquals("2001", rec.getYear());
  }

  @Test
  public void controlNumberIsWrittenAndPointedTo() {
    // a short 001, no 008, and no newline after the last tag line
    String marc = new MARC2709().getMARC2709(new MarcRec(), "001ab123\n24510\uE000aMoby Dick", 0, 6, 'n', 'm', ' ');
    int base = Integer.parseInt(marc.substring(12, 17));
    assertEquals(String.format("%05d", marc.length()), marc.substring(0, 5));
    // Each directory entry is the tag, a four-digit length and a five-digit start: 001 holds
    // "ab123" plus its terminator, 6 characters from 0; 245 holds "10", a delimiter, "a", the
    // 9-character title and a terminator, 14 characters from 6.
    assertEquals(marc, "001000600000245001400006\u001e", marc.substring(24, base));
    assertEquals(marc, "ab123\u001e10\u001faMoby Dick\u001e\u001d", marc.substring(base));
  }
}
