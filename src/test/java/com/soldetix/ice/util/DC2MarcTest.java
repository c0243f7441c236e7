package com.soldetix.ice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.z3950.dc2marc.DC2Marc;

import org.junit.Test;

/**
 * Dublin Core to ISO 2709 through DC2Marc, as far as its mapping goes (the record its tool
 * converts: a date).
 */
public class DC2MarcTest {

  private static String convert(String field, String value) {
    ICERecord record = new ICEXmlRecordFactory().createEmptyRecord();
    record.addField(field, value);
    return DC2Marc.convert(record, "USMARC");
  }

  @Test
  public void dateBecomesAnIso2709PublicationField() {
    String marc = convert("IDR:DATE", "2001");
    // leader: record length, status n, type m, base address of data; then the directory
    assertEquals(String.format("%05d", marc.length()), marc.substring(0, 5));
    assertEquals("nm", marc.substring(5, 7));
    int base = Integer.parseInt(marc.substring(12, 17));
    assertTrue(marc, marc.substring(24, base).startsWith("260"));
    assertTrue(marc, marc.substring(base).startsWith("  \u001fc2001\u001e"));
    assertTrue(marc.endsWith("\u001d"));
  }

  @Test
  public void isoDateAlsoFillsTheFixedFields() {
    String marc = convert("IDR:DATE[@scheme=\"iso\"]", "1851");
    int base = Integer.parseInt(marc.substring(12, 17));
    assertTrue(marc, marc.substring(24, base).startsWith("008"));
    assertEquals("1851", marc.substring(base + 7, base + 11));
    assertTrue(marc, marc.contains("\u001fc1851"));
  }
}
