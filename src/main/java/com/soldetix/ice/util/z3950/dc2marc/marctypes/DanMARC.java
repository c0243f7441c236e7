/*
 * Maps one Dublin Core element at a time onto a MARC record. getDanMARC reads the element's name,
 * qualifier type and scheme, picks a field tag, may rewrite the value, and appends a "tag value"
 * line to the record's accumulated text. Some elements change record state instead: the URL, the
 * format, the year, the 008 string, and the title counter and part-title text. The MarcRec is
 * carried from call to call, so the order of elements matters: the first qualifying title is
 * counted and later ones are appended to the part title.
 */
package com.soldetix.ice.util.z3950.dc2marc.marctypes;

import com.soldetix.ice.util.z3950.dc2marc.MARCUtil;
import com.soldetix.ice.util.z3950.dc2marc.MarcRec;
import com.soldetix.ice.util.z3950.dc2marc.MetaTag;

public class DanMARC
{

    public DanMARC()
    {
    }

    /**
     * Keeps only the text before the first separator, trimmed, and drops everything after it; a
     * string with no separator is returned unchanged, and a blank leading part gives an empty
     * result.
     */
    private String split_dk5(String class_str)
    {
        String class_num = "";
        if(class_str.indexOf("") == -1)
            return class_str;
        String p = "";
        String result = "";
        class_num = class_str.substring(0, class_str.indexOf(""));
        if(class_num.length() > 0)
        {
            class_num = class_num.trim();
            if(class_num.length() > 0)
            {
                result = result + p + class_num;
                p = "";
            }
        }
        return result;
    }

    /**
     * Mutates and returns the same rec it was given, and may also mutate element (type, scheme and
     * value); each call appends at most one line to the record's text.
     */
    public MarcRec getDanMARC(MetaTag element, MarcRec rec)
    {
        String tag = "";
        // a field without a qualifier or scheme has them unset; they count as empty here
        if(element.getType() == null)
            element.setType("");
        if(element.getScheme() == null)
            element.setScheme("");
        if(element.getName().equals("title"))
        {
            // Only untyped, main or long titles are handled, and the else below belongs to the
            // inner if, so it runs only for the first such title; titles of other types are
            // ignored.
            if(element.getType().length() == 0 || element.getType().equals("main") || element.getType().equals("long"))
                if(rec.getNtitles() > 0)
                    rec.setPartitle(rec.getPartitle() + "" + element.getValue());
                else
                {
                    tag = "";
                    rec.setNtitles(rec.getNtitles() + 1);
                }
        } else
        if(element.getName().equals("creator"))
        {
            if(element.getType().equals("personal"))
            {
                tag = "";
                // The value is replaced by split_name's result before it is written.
                element.setValue(MARCUtil.split_name(element.getValue()));
            } else
            if(element.getType().equals("corporate"))
                tag = "";
        } else
        if(element.getName().equals("publisher"))
            tag = "";
        else
        if(element.getName().equals("description"))
            tag = "";
        else
        if(element.getName().startsWith("contributor"))
        {
            if(element.getType().equals("personal"))
            {
                tag = "";
                element.setValue(MARCUtil.split_name(element.getValue()));
            } else
            if(element.getType().equals("corporate"))
                tag = "";
        } else
        if(element.getName().equals("coverage"))
        {
            if(element.getType().length() == 0)
                tag = "";
            else
            if(element.getType().equals("spatial"))
            {
                tag = "";
                element.setValue(MARCUtil.split_subj(element.getValue()));
            } else
            if(element.getType().equals("temporal"))
            {
                tag = "";
                // Every character is checked, and any non-digit reassigns the tag, so a value like
                // 1990 keeps the tag set above while in 1990-2000 the hyphen triggers the
                // reassignment.
                for(int i = 0; i < element.getValue().length(); i++)
                    if(!Character.isDigit(element.getValue().charAt(i)))
                        tag = "";
            }
        } else
        if(element.getName().equals("source"))
            tag = "";
        else
        if(element.getName().equals("rights"))
        {
            if(element.getScheme().equals("url"))
                tag = "";
            else
                tag = "";
        } else
        if(element.getName().equals("identifier"))
        {
            // Identifiers with no scheme or the url scheme become the record URL and write no
            // line, since tag stays empty; a scheme matching no branch is dropped.
            if(element.getScheme().length() == 0)
                rec.setUrl(element.getValue());
            else
            if(element.getScheme().equals("url"))
                rec.setUrl(element.getValue());
            else
            if(element.getScheme().equals(""))
                tag = "";
            else
            if(element.getScheme().equals(""))
                tag = "";
            else
            if(element.getScheme().equals("issn"))
                tag = "";
            else
            if(element.getScheme().equals(""))
                tag = "";
            else
            if(element.getScheme().equals("ismn"))
                tag = "";
            else
            if(element.getScheme().equals(""))
                tag = "";
        } else
        if(element.getName().equals("type"))
            tag = "";
        else
        if(element.getName().equals("relation"))
            tag = "";
        else
        if(element.getName().equals("language"))
        {
            if(element.getScheme().equals(""))
            {
                tag = "";
                // The language code is written into the 008 string through put008 with selector 3;
                // dates use selector 2.
                rec.setS008(MARCUtil.put008(rec.getS008(), element.getValue(), 3));
            }
        } else
        if(element.getName().equals("format"))
        {
            // The format is stored on the record only and produces no MARC line.
            if(element.getScheme().length() == 0 || element.getScheme().equals("") || element.getScheme().equals("mime"))
                rec.setFmat(element.getValue());
        } else
        if(element.getName().equals("subject"))
        {
            // The first scheme that matches picks the tag; a scheme matching none leaves tag
            // empty, so nothing is written.
            if(element.getScheme().length() == 0)
                tag = "";
            else
            if(element.getScheme().equals(""))
                tag = "";
            else
            if(element.getScheme().equals(""))
                tag = "";
            else
            if(element.getScheme().equals(""))
                tag = "";
            else
            if(element.getScheme().equals(""))
                tag = "";
            else
            if(element.getScheme().equals(""))
                tag = "";
            else
            if(element.getScheme().equals(""))
                tag = "";
            else
            if(element.getScheme().equals("eudised"))
                tag = "";
            else
            if(element.getScheme().equals(""))
                tag = "";
            else
            if(element.getScheme().equals("mesh"))
                tag = "";
            else
            if(element.getScheme().equals(""))
            {
                tag = "";
                // The value is cut down to the text before the separator before it is written.
                element.setValue(split_dk5(element.getValue()));
            }
        } else
        if(element.getName().equals("date") && (element.getType().length() == 0 || element.getType().equals("current")) && (element.getScheme().startsWith("") || element.getScheme().startsWith("")) && MARCUtil.find_year(element.getValue()) != null)
        {
            rec.setYear(element.getValue());
            rec.setS008(MARCUtil.put008(rec.getS008(), element.getValue(), 2));
        }
        // An empty tag means the element contributed no line; lines accumulate in marcline, each
        // ending in a newline.
        if(tag.length() != 0)
        {
            String temp = rec.getMarcline() + tag + " " + element.getValue() + "\n";
            rec.setMarcline(temp);
        }
        return rec;
    }
}
