/*
 * Swing document that accepts an insertion only if the text it would produce parses as an int
 * within minVal and maxVal, and otherwise silently drops it. In multi-value mode the prospective
 * text is split on commas and semicolons, and only the last token is checked.
 */
package com.soldetix.muse.install.ismp;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NumberDocument extends PlainDocument{
    private int minVal=Integer.MIN_VALUE;
    private int maxVal=Integer.MAX_VALUE;

    public NumberDocument() {


    }

    /**
     * When true, comma or semicolon separated lists may be typed.
     */
    private boolean allowMultipleValues = false;
    
    public NumberDocument(int minVal,int maxVal) {
        this.minVal=minVal;
        this.maxVal=maxVal;
    }

    public NumberDocument(int minVal,int maxVal, boolean allowMultipeValues){
        this.minVal = minVal;
        this.maxVal= maxVal;
        this.allowMultipleValues = allowMultipeValues; 
    }
    
    public void insertString(int offs,String str,AttributeSet a) throws BadLocationException{
       String newStr;
       newStr=this.getText(0,this.getLength());
       // Builds the text as it would read after the insertion, so the whole value is validated,
       // not just the inserted piece.
       newStr=newStr.substring(0,offs)+str+newStr.substring(offs);
       StringTokenizer strTok = null;
       try{
           // Runs through every token and keeps only the last, e.g. with range 1 to 10, "12,5" is
           // accepted but "5,12" is rejected.
           do {
             if (this.allowMultipleValues){
                 if (strTok == null){
                     strTok = new StringTokenizer(newStr,",;");
                 }
                 newStr = strTok.nextToken();
             }
           } while( this.allowMultipleValues && strTok.hasMoreTokens());
          
           // A lone "-" or empty text fails to parse and is rejected, so a negative number cannot
           // be typed sign first; a text of only separators fails in nextToken.
           int newVal=Integer.parseInt(newStr);
           if ((newVal >= this.minVal) && (newVal <= this.maxVal)) super.insertString(offs,str,a);
       }catch (NumberFormatException e){
       }catch (NoSuchElementException e){
       }
    }
}
