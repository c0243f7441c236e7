/*
 * Maps one Dublin Core element at a time onto a MARC record. getIsMARC picks a tag from the
 * element's name, type and scheme and appends a "tag value" line to the record's text, while URL,
 * format, year and the 008 string are set on the record directly. Titles and creators are numbered
 * through counters on the record: the title counter picks the prefix for the first title and for
 * later ones, and one creator counter, shared by creators and contributors, does the same for
 * creators. For personal names split_icename yields a numeric indicator that becomes part of the
 * tag.
 */
package com.soldetix.ice.util.z3950.dc2marc.marctypes;

import com.soldetix.ice.util.z3950.dc2marc.MARCUtil;
import com.soldetix.ice.util.z3950.dc2marc.MarcRec;
import com.soldetix.ice.util.z3950.dc2marc.MetaTag;

public class IsMARC
{

    public IsMARC()
    {
    }

    // Splits a space separated name into its first word, middle words and last word;
    // returns the indicator value for the name field.
    int split_ice2(String name)
    {
        // A name with at least one space always returns this value; nothing below changes result.
        int result = 40;
        String q = "";
        String temp = "";
        String suba = "";
        String subi = "";
        String subb = "";
        // A single word returns 1 straight away.
        if(name.indexOf(" ") == -1)
            return 1;
        int start = 0;
        int end = name.indexOf(" ");
        q = name.substring(start, end);
        start = end + 1;
        // The first non-blank word read becomes suba; each later word is held in temp and the word
        // it displaces is appended to subi, so after the loop temp holds the last word read.
        do
        {
            // The loop ends once no further space is found and q is set to null below.
            if(q == null)
                break;
            q = q.trim();
            if(q.length() > 0)
                if(suba.length() == 0)
                {
                    suba = q;
                } else
                {
                    if(temp.length() != 0)
                    {
                        if(subi.length() != 0)
                            subi = subi + " ";
                        subi = subi + temp;
                    }
                    temp = q;
                }
            end = name.indexOf(" ", start);
            if(end != -1)
                q = name.substring(start, end);
            else
                q = null;
            // When end is -1 this sets start to 0, but the null q ends the loop before start is
            // used again.
            start = end + 1;
        } while(true);
        name = "";
        // The last word read goes to subb when there are middle words, otherwise it becomes subi.
        if(temp.length() != 0)
            if(subi.length() != 0)
                subb = temp;
            else
                subi = temp;
        if(suba.length() != 0)
        {
            name = suba;
            if(subi.length() != 0)
                name = name + "" + subi;
            if(subb.length() != 0)
                name = name + "" + subb;
        }
        return result;
    }

    /**
     * Returns a name indicator: with no separator, format above zero defers to split_ice2 (1 or
     * 40) and format zero gives 1; with a separator the result is 10.
     */
    int split_icename(String name, int format)
    {
        int result = 0;
        if(name.indexOf("") == -1)
        {
            if(format > 0)
                result = split_ice2(name);
            else
                return 1;
        } else
        {
            String p = "";
            int start = name.indexOf("");
            String q = name.substring(0, start);
            // When text precedes the separator it is joined with the rest of the name after
            // leading spaces are skipped; the returned indicator is 10 either way.
            if(q.length() > 0)
            {
                p = q;
                q = name.substring(start, name.length());
                if(q.length() > 0)
                {
                    int i;
                    for(i = 0; q.charAt(i) == ' ' && i < q.length(); i++);
                    q = q.substring(i);
                    p = p + "" + q;
                }
            }
            result = 10;
        }
        return result;
    }

    /**
     * Mutates and returns the rec it was given; each call adds at most one line and may bump the
     * title or creator counters.
     */
    public MarcRec getIsMARC(MetaTag element, MarcRec rec)
    {
        String tag = "";
        // a field without a qualifier or scheme has them unset; they count as empty here
        if(element.getType() == null)
            element.setType("");
        if(element.getScheme() == null)
            element.setScheme("");
        if(element.getName().equals("title"))
        {
            if(element.getType().length() == 0 || element.getType().equals("main") || element.getType().equals("long"))
            {
                // Every qualifying title is tagged: the prefix depends on whether one was already
                // seen, and the counter rises on each one.
                if(rec.getNtitles() > 0)
                    tag = "";
                else
                    tag = "";
                rec.setNtitles(rec.getNtitles() + 1);
                tag = tag + "";
            }
        } else
        if(element.getName().equals("creator"))
        {
            if(element.getType().equals("personal"))
            {
                String tag1;
                // The first creator or contributor gets one prefix and later ones another; the
                // counter is shared with contributors below.
                if(rec.getNcreators() == 0)
                    tag1 = "";
                else
                    tag1 = "";
                int format = 1;
                int ind = split_icename(element.getValue(), format);
                // The indicator is embedded as digits, so a personal name with a space and no
                // separator puts 40 into the tag.
                tag = tag1 + ind + "";
            } else
            if(element.getType().equals("corporate"))
            {
                String tag1;
                if(rec.getNcreators() == 0)
                    tag1 = "";
                else
                    tag1 = "";
                tag = tag1 + "";
            } else
            {
                // With format 0 the indicator from split_icename is not used and a fixed tag is
                // written.
                int format = 0;
                tag = "";
                split_icename(element.getValue(), format);
            }
            // The counter rises for every creator, whatever its type.
            rec.setNcreators(rec.getNcreators() + 1);
        } else
        if(element.getName().startsWith("contributor"))
        {
            if(element.getType().equals("personal"))
            {
                int format = 1;
                int ind = split_icename(element.getValue(), format);
                // Contributors do not check the counter for their prefix but still increment it,
                // which changes the prefix for creators that follow.
                tag = "" + ind + "";
            } else
            if(element.getType().equals("corporate"))
                tag = "";
            else
            {
                int format = 0;
                tag = "";
                split_icename(element.getValue(), format);
            }
            rec.setNcreators(rec.getNcreators() + 1);
        } else
        if(element.getName().equals("publisher"))
            tag = "";
        else
        if(element.getName().equals("description"))
            tag = "";
        else
        if(element.getName().equals("coverage"))
        {
            // Every coverage element gets a tag: spatial ones one tag, all other types another.
            if(element.getType().equals("spatial"))
            {
                tag = "";
                MARCUtil.split_subj(element.getValue());
            } else
            {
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
                // Only a three-character value is copied into the 008 string; the tag line is
                // written either way.
                if(element.getValue().length() == 3)
                    rec.setS008(MARCUtil.put008(rec.getS008(), element.getValue(), 3));
            } else
            if(element.getScheme().equals("usmarc"))
                tag = "";
            else
                tag = "";
        } else
        if(element.getName().equals("format"))
            rec.setFmat(element.getValue());
        else
        if(element.getName().equals("subject"))
        {
            // Schemes are tried in order; the final else gives every unlisted scheme a tag as
            // well.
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
            if(element.getScheme().equals("landslyk"))
                tag = "";
            else
            if(element.getScheme().equals("kerfefn"))
                tag = "";
            else
            if(element.getScheme().equals(""))
                tag = "";
            else
            if(element.getScheme().equals("mesh"))
                tag = "";
            else
                tag = "";
        } else
        if(element.getName().equals("date") && MARCUtil.find_year(element.getValue()) != null)
        {
            rec.setYear(element.getValue());
            rec.setS008(MARCUtil.put008(rec.getS008(), element.getValue(), 2));
        }
        // An empty tag adds nothing; lines accumulate in marcline as the tag, a space, the value
        // and a newline.
        if(tag.length() != 0)
        {
            String temp = rec.getMarcline() + tag + " " + element.getValue() + "\n";
            rec.setMarcline(temp);
        }
        return rec;
    }
}
