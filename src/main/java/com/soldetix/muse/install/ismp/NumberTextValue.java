/*
 * AWT listener that registers itself on a TextComponent and, after each change, restores the last
 * accepted text and caret position when the new text is not an int within minVal and maxVal. Empty
 * text is accepted, so a field can be cleared.
 */
package com.soldetix.muse.install.ismp;

import java.awt.TextComponent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

public class NumberTextValue implements TextListener {
    protected int minVal=Integer.MIN_VALUE;
    protected int maxVal=Integer.MAX_VALUE;
    protected TextComponent comp=null;
    protected String lastVal="";
    protected int lastCaretPos=0;

    public NumberTextValue(TextComponent comp,int minVal,int maxVal) {
        this.minVal=minVal;
        this.maxVal=maxVal;
        this.comp=comp;
        comp.addTextListener(this);
    }

    public void textValueChanged(TextEvent e) {
        boolean err=false;
        TextComponent src=(TextComponent)(e.getSource());
        try {
            String valTxt=src.getText();
            // Empty text skips parsing and is stored as the last valid value.
            if (valTxt.length()!=0){
                int value=Integer.parseInt(valTxt);
                if ((value < this.minVal) || (value > this.maxVal)) err=true;
            }
            if (!err) {
                this.lastVal=valTxt;
                // The caret is saved together with the text so a rejected edit can put both back.
                this.lastCaretPos=src.getCaretPosition();
            }
        } catch (NumberFormatException ex){
           err=true;
        }
        // Both a parse failure and an out-of-range number take this rollback path.
        if (err){
           ((TextComponent)(e.getSource())).setText(this.lastVal);
           src.setCaretPosition(this.lastCaretPos);
        }
    }
}
