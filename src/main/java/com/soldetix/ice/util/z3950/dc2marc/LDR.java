/*
 * Holds the 24-character ISO 2709 record leader split into positional fields. string2Internal
 * parses a leader string by fixed offsets, and toString concatenates the fields back in the same
 * order, so parsing then printing gives the same 24 characters. Getters and setters read or
 * replace single fields.
 */
package com.soldetix.ice.util.z3950.dc2marc;

public class LDR {

    /* LDR Fields  */
    char []recordLength = new char[5];
    char recordStatus,              /* [position:offset]   05:05 */
            recordType,                 /*         06:06 */
            bibliographicLevel;         /*         07:07 */
    /**
     * Positions 08-09; the constructor starts it as two blanks.
     */
    String unused1;                     /*         08:09 */
    char indicatorCount,            /*         10:10 */
            subfieldCodeCount;          /*         11:11 */
    /**
     * Positions 12-16, five characters.
     */
    char []baseAdress = new char[5];
    String    unused2;                  /*         17:19 */
    char entry1,                    /*         20:20 */
            entry2,                 /*         21:21 */
            entry3,                 /*         22:22 */
            entry4;                 /*         23:23 */

    /***************************************************************************
     Constructor.
     ***************************************************************************/
    public LDR() {
        unused1 = "  ";
        unused2 = "   ";
    } //end of LDR()


    /*************************************************************************
     * Put a string with ISO2709 (MARC) LDR format into structure.
     **************************************************************************/
    public void string2Internal(String sourceString) {

        // A null string leaves every field unchanged. A string shorter than 24 characters throws
        // StringIndexOutOfBoundsException part-way, after earlier fields have already been
        // overwritten.
        if (sourceString == null) {
            return;
        }

        // Positions 00-04.
        recordLength = sourceString.substring(0, 5).toCharArray();      /* [position:offset]   00:04 */
        recordStatus = sourceString.charAt(5);        /*          05:05 */
        recordType = sourceString.charAt(6);        /*          06:06 */
        bibliographicLevel = sourceString.charAt(7);        /*          07:07 */
        unused1 = sourceString.substring(8, 10);            /*          08:09 */
        indicatorCount = sourceString.charAt(10);       /*          10:10 */
        subfieldCodeCount = sourceString.charAt(11);       /*          11:11 */
        // For example, "00045" at positions 12-16 gives {'0','0','0','4','5'}.
        baseAdress = sourceString.substring(12, 17).toCharArray();     /*          12:16 */
        unused2 = sourceString.substring(17, 20);           /*          17:19 */
        entry1 = sourceString.charAt(20);       /*          20:20 */
        entry2 = sourceString.charAt(21);       /*          21:21 */
        entry3 = sourceString.charAt(22);       /*          22:22 */
        entry4 = sourceString.charAt(23);       /*          23:23 */
        return;
    }

    /**************************************************/
    /* Convert internal structure to ISO2709 LDR line format.
     *@see string2Internal(String sourceString)
     @return string that has ISO2709 format for this structure
     ***************************************************/

    @Override
    public String toString() {
        // Gives 5+3+2+2+5+3+4 = 24 characters only while each array holds five chars and the
        // filler strings keep their lengths; setters accept arrays of any length.
        return new String(recordLength)
                + recordStatus + recordType + bibliographicLevel
                + new String(unused1) + indicatorCount + subfieldCodeCount + new String(baseAdress)
                + unused2 + entry1 + entry2 + entry3 + entry4;
    }

    //read accessors

    public char[] getBaseAdress() {
        // Returns the stored array itself, so changes made through it change the leader.
        return baseAdress;
    }

    public char getEntry1() {
        return entry1;
    }

    public char getBibliographicLevel() {
        return bibliographicLevel;
    }

    public char getEntry2() {
        return entry2;
    }

    public char getEntry3() {
        return entry3;
    }

    public char getSubfieldCodeCount() {
        return subfieldCodeCount;
    }

    public char getRecordType() {
        return recordType;
    }

    public char getRecordStatus() {
        return recordStatus;
    }

    public char[] getRecordLength() {
        return recordLength;
    }

    public char getIndicatorCount() {
        return indicatorCount;
    }

    public char getEntry4() {
        return entry4;
    }

    //write accessors

    public void setBaseAdress(char[] baseAdress) {
        // Stores the caller's array as is, so the caller's later changes show up in toString.
        this.baseAdress = baseAdress;
    }

    public void setBibliographicLevel(char bibliographicLevel) {
        this.bibliographicLevel = bibliographicLevel;
    }

    public void setEntry1(char entry1) {
        this.entry1 = entry1;
    }

    public void setEntry2(char entry2) {
        this.entry2 = entry2;
    }

    public void setEntry3(char entry3) {
        this.entry3 = entry3;
    }

    public void setEntry4(char entry4) {
        this.entry4 = entry4;
    }

    public void setIndicatorCount(char indicatorCount) {
        this.indicatorCount = indicatorCount;
    }

    public void setRecordLength(char[] recordLength) {
        this.recordLength = recordLength;
    }

    public void setRecordStatus(char recordStatus) {
        this.recordStatus = recordStatus;
    }

    public void setRecordType(char recordType) {
        this.recordType = recordType;
    }

    public void setSubfieldCodeCount(char subfieldCodeCount) {
        this.subfieldCodeCount = subfieldCodeCount;
    }
} // EndOf class LDR
