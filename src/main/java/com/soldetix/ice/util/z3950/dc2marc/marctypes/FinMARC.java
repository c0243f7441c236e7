/*
 * Maps one Dublin Core element at a time onto a MARC record. getFinMARC picks a tag from the
 * element's name, type and scheme, may rewrite the value, and appends a "tag value" line to the
 * record's text; URL, format, year, 008 string, title counter and part title are updated on the
 * record directly. Untyped creators, contributors and publishers are accepted here, type values
 * are turned into a numeric tag prefix by parse_type, and format values are mapped through
 * parse_format. The same MarcRec is passed to each call, so only the first qualifying title is
 * tagged and later ones are appended to the part title.
 */
package com.soldetix.ice.util.z3950.dc2marc.marctypes;

import com.soldetix.ice.util.z3950.dc2marc.MARCUtil;
import com.soldetix.ice.util.z3950.dc2marc.MarcRec;
import com.soldetix.ice.util.z3950.dc2marc.MetaTag;

public class FinMARC
{

    public FinMARC()
    {
    }

    /**
     * Only text/html maps to HTML; any other format, including differently cased ones, yields
     * null.
     */
    private String parse_format(String format)
    {
        String result = null;
        if(format.equals("text/html"))
            result = "HTML";
        return result;
    }

    /**
     * Maps a type value to a tag prefix: thesis-like names give 502, master's or honours thesis
     * names give 509, and anything else keeps the default 500.
     */
    private String parse_type(String dt_type)
    {
        String result = "500";
        // Matching is exact and case-sensitive, so "dissertation" gives 502 but "Dissertation"
        // gives 500.
        if(dt_type.equals("diss.") || dt_type.equals("dissertation") || dt_type.equals("phd thesis") || dt_type.equals("") || dt_type.equals("") || dt_type.equals("avhandling"))
            result = "502";
        else
        if(dt_type.equals("masters thesis") || dt_type.equals("honours thesis") || dt_type.equals("") || dt_type.equals("opinn."))
            result = "509";
        return result;
    }

    public MarcRec getFinMARC(MetaTag element, MarcRec rec)
    {
        String tag = "";
        // a field without a qualifier or scheme has them unset; they count as empty here
        if(element.getType() == null)
            element.setType("");
        if(element.getScheme() == null)
            element.setScheme("");
        if(element.getName().equals("title"))
        {
            // Titles of other types are ignored; the braces keep the else tied to the counter
            // check.
            if(element.getType().length() == 0 || element.getType().equals("main") || element.getType().equals("long"))
            {
                if(rec.getNtitles() > 0)
                    rec.setPartitle(rec.getPartitle() + "" + element.getValue());
                else
                {
                    tag = "";
                    rec.setNtitles(rec.getNtitles() + 1);
                }
            }
        } else
        if(element.getName().equals("creator"))
        {
            // An untyped creator is handled as a personal name and run through split_name.
            if(element.getType().length() == 0)
            {
                tag = "";
                element.setValue(MARCUtil.split_name(element.getValue()));
            } else
            if(element.getType().equals("name") || element.getType().equals("personal"))
            {
                tag = "";
                element.setValue(MARCUtil.split_name(element.getValue()));
            } else
            if(element.getType().equals("corporate"))
                tag = "";
        } else
        if(element.getName().equals("publisher"))
        {
            // Only untyped publishers or those typed name are written; other types produce no
            // line.
            if(element.getType().length() == 0)
                tag = "";
            else
            if(element.getType().equals("name"))
                tag = "";
        } else
        if(element.getName().equals("description"))
            tag = "";
        else
        if(element.getName().startsWith("contributor"))
        {
            // Contributors follow the same rules as creators: untyped, name and personal go
            // through split_name, corporate is written as given.
            if(element.getType().length() == 0)
            {
                tag = "";
                element.setValue(MARCUtil.split_name(element.getValue()));
            } else
            if(element.getType().equals("name") || element.getType().equals("personal"))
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
                // Temporal coverage is split the same way as spatial coverage here.
                element.setValue(MARCUtil.split_subj(element.getValue()));
            }
        } else
        if(element.getName().equals("source"))
            tag = "";
        else
        if(element.getName().equals("rights"))
        {
            // Rights are written only when the scheme is url; other rights elements are dropped.
            if(element.getScheme().equals("url"))
                tag = "";
        } else
        if(element.getName().equals("identifier"))
        {
            // No scheme or the url scheme sets the record URL and writes no line; unmatched
            // schemes write nothing.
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
        {
            // The prefix is always one of 500, 502 or 509, so every type element gets a tag and a
            // line; for example avhandling gives a 502 prefix.
            String res = parse_type(element.getValue());
            tag = res + "";
        } else
        if(element.getName().equals("language"))
        {
            if(element.getScheme().equals(""))
            {
                tag = "";
                // The tag line is written for any value, but only a three-character code is copied
                // into the 008 string.
                if(element.getValue().length() == 3)
                    rec.setS008(MARCUtil.put008(rec.getS008(), element.getValue(), 3));
            }
        } else
        if(element.getName().equals("format"))
        {
            if(element.getScheme().length() == 0 || element.getScheme().equals("") || element.getScheme().equals("mime"))
                rec.setFmat(parse_format(element.getValue()));
        } else
        if(element.getName().equals("subject"))
        {
            // Schemes are tried in order and the first match wins; for the fi-prefixed schemes
            // below the value is run through split_subj before it is written.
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
            if(element.getScheme().equals("mesh"))
                tag = "";
            else
            if(element.getScheme().equals(""))
                tag = "";
            else
            if(element.getScheme().equals(""))
            {
                tag = "";
                element.setValue(MARCUtil.split_subj(element.getValue()));
            } else
            if(element.getScheme().equals("fimu"))
            {
                tag = "";
                element.setValue(MARCUtil.split_subj(element.getValue()));
            } else
            if(element.getScheme().equals("fige"))
            {
                tag = "";
                element.setValue(MARCUtil.split_subj(element.getValue()));
            } else
            if(element.getScheme().equals("file"))
            {
                tag = "";
                element.setValue(MARCUtil.split_subj(element.getValue()));
            } else
            if(element.getScheme().equals("fiso"))
            {
                tag = "";
                element.setValue(MARCUtil.split_subj(element.getValue()));
            } else
            if(element.getScheme().equals("fire"))
            {
                tag = "";
                element.setValue(MARCUtil.split_subj(element.getValue()));
            } else
            if(element.getScheme().equals("fifo"))
            {
                tag = "";
                element.setValue(MARCUtil.split_subj(element.getValue()));
            } else
            if(element.getScheme().equals("fiag"))
            {
                tag = "";
                element.setValue(MARCUtil.split_subj(element.getValue()));
            } else
            if(element.getScheme().equals("fiep"))
            {
                tag = "";
                element.setValue(MARCUtil.split_subj(element.getValue()));
            }
        } else
        if(element.getName().equals("date") && (element.getType().length() == 0 || element.getType().equals("current")) && (element.getScheme().startsWith("") || element.getScheme().startsWith("iso")) && MARCUtil.find_year(element.getValue()) != null)
        {
            rec.setYear(element.getValue());
            rec.setS008(MARCUtil.put008(rec.getS008(), element.getValue(), 2));
        }
        // Elements that left tag empty add nothing; each written line is the tag, a space, the
        // value and a newline.
        if(tag.length() != 0)
        {
            String temp = rec.getMarcline() + tag + " " + element.getValue() + "\n";
            rec.setMarcline(temp);
        }
        return rec;
    }
}
