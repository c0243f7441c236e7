package com.soldetix.ice.util.z3950.dc2marc;

import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * A class holding various things needed for MARC, but which might get reused in various other classes.
 */
public class MARCUtil
{

    /**
     * Puts text into the 008 field s8 (40 characters) at the position chosen
     * by f8 (0 at 0, 1 at 6, 2 at 7, 3 at 35, 4 at 24). For 4 a shorter text
     * is placed at the first blank of the four positions.
     * Output s8 (or the old one, if text will not fit)
     **/
    public static String put008(String s8, String text, int f8)
    {
        int pos, len, npos, nlen;
        boolean app = false;

        char[] ss8 = s8.toCharArray();
        // A string that is not exactly 40 characters long is returned as is, which keeps every
        // slot offset below in range.
        if (s8.length() != 40)
        {
            return s8;
        }

        switch (f8)
        {
        case 0:
            pos = 0;
            len = 6;
            break;
        case 1:
            pos = 6;
            len = 1;
            break;
        case 2:
            pos = 7;
            len = 4;
            break;
        case 3:
            pos = 35;
            len = 3;
            break;
        case 4:
            pos = 24;
            len = 4;
            app = true; // append
            break;
        default:
            return s8;
        }

        npos = pos;
        nlen = text.length();
 
        // text too long
        if (nlen > len)
        {
            return s8;
        }
        // A shorter text is accepted only for slot 4 (positions 24-27), where it goes at the first
        // blank. With "ab" already in 24-25, text "c" lands at 26, and a later "d" lands at 27.
        if (nlen < len)
        {
            if (!app)
            {
                return s8;
            }
            npos = 0;
            for (int i = pos; i < pos + len; i++)
            {
                if (ss8[i] == ' ')
                {
                    npos = i;
                    break;
                }
            }
            // A blank found in the slot is at least 24, so npos still 0 means the slot is full.
            if (npos == 0)
            {
                return s8;
            }
            if (npos >= pos + len)
            {
                return s8;
            }
            // The text must also end inside the slot: if 27 is the first blank, a two-character
            // text would reach 28 and is refused.
            if (npos + nlen > pos + len)
            {
                return s8;
            }
        }
        for (int i = 0; i < nlen; i++) {
            ss8[npos + i] = text.charAt(i);
        }

        return new String(ss8);
    }

    /**
        Puts text into the 008 field s8 (40 characters) from position from
        to position to, both inclusive; text must fill the range exactly.
        Output s8 (or the old one, if text will not fit).
     **/
    public static String put008(String s8, String text, int from, int to)
    {
        int pos, len, npos, nlen;
        boolean app = false;

        char[] ss8 = s8.toCharArray();
        // 'to' is inclusive, so from 7 to 10 takes exactly four characters. 'to' must stay below
        // 40, because only the length of s8 is checked.
        if (s8.length() != 40 || to < from)
        {
            return s8;
        }

        pos = from;
        len = to - pos + 1;

        npos = pos;
        nlen = text.length();

        if (nlen != len)
        {
            return s8;
        }

        for (int i = 0; i < nlen; i++)
        {
            ss8[npos + i] = text.charAt(i);
        }

        return new String(ss8);
    }

    /**
     * Reads h and l as two hexadecimal digits, high then low, so '4' and '1' give 65. A character
     * that is not a hex digit makes parseInt throw NumberFormatException.
     */
    public int unesc(char h, char l)
    {
        char[] temp = new char[2];
        temp[0] = h;
        temp[1] = l;
        String x = new String(temp);
        return Integer.parseInt(x, 16);
    }

    /**
     * Returns the first four characters only when all four are digits: "1999-05" gives "1999",
     * while "c1999" or "99" give null.
     */
    public static String find_year(String text)
    {
        if (text.length() < 4)
        {
            return null;
        }

        for (int i = 0; i < 4; i++)
        {
            if (!Character.isDigit(text.charAt(i)))
            {
                return null;
            }
        }
        try
        {
            return text.substring(0, 4);
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
    }


    /**
       Case-insensitive search for item in source.
       Returns the lowercased source from the first match on, or null. */    
    public String cstr(String source, String item)
    {
        String s = source.toLowerCase();
        String d = item.toLowerCase();

        int start = s.indexOf(d);

        if (start == -1) 
        {
            return null;
        }

        return s.substring(start);
    }

    public static String split_name (String text)
    {
        char[] subtag = new char[5];

        if (text.indexOf(",") == -1)
        {
            return text;
        }

        int end = text.indexOf(",");
        String p = text.substring(0, end);
        String q = text.substring(end + 1);
        q = q.trim();
        p = p + " " + '\uE000' + "h " + q;
        return p;
    }

    public static String split_subj (String text)
    {
        StringTokenizer strTok = new StringTokenizer(text, "-");
        String subfield = "";
        String result = "";
        while (strTok.hasMoreTokens())
        {
            result += subfield + strTok.nextToken();
            if ("".equals(subfield))
            {
                subfield = " " + '\uE000' + "b ";
            }
            else
            {
                subfield = " " + '\uE000' + "x ";
            }
        }
        return result;
    }

    public int write_field(String l, PrintWriter of, int linel, int llen,
                           int slen)
    {
        String line, pre, p, q;
        boolean more, compact;
        int ctr, spos, i;
        more = true;
        pre = "";              // no preamble at first
        line = "";              // nor content
        compact = false;
        ctr = 0;
        p = l;

        q = p;
        while (more)
        {
            // The pass that raises ctr to 21 still prints its line, then the loop ends and any
            // text left in q is not written.
            if (++ctr > 20)
            {
                more = false;
            }
            if (q.length() <= (linel - 8))
            {
                if (compact)
                {
                    of.println(pre + q);
                    more = false;
                    continue;
                }

                // Even when the rest fits, it is split before each further marker, so each
                // subfield starts its own line with the marker at its head.
                spos = q.indexOf((char) 0xE000, 6); // the subfield marker
                if (spos != -1)
                {
                    String n = q.substring(spos);
                    line += q.substring(0, spos);

                    q = n;

                    of.println(pre + line);
                    pre = "     "; // skip field type

                    line = "";
                }
                else
                {
                    String n = "";
                    of.println(pre + q);
                    more = false;
                }
            } else
            {
                spos = 0;

                if (!compact)
                {
                    for (i = 6; i < (linel - 8); i++)
                    {
                        if (q.charAt(i) == 57344) // 0xE000
                        {
                            spos = i;
                            break;
                        }
                    }
                }
                if (spos == 0)
                {
                    // The backward scan stops before slen, so a break never lands at or before
                    // that column.
                    for (i = linel - 9; i > slen; i--)
                    {
                        if ((!compact) && (q.charAt(i) == 57344))
                        {
                            spos = i;
                            break;
                        }
                        if (q.charAt(i) == ' ')
                        {
                            spos = i;
                            break;
                        }
                    }
                }
                if (spos > 0)
                {
                    line += q.substring(0, spos); // get the subfield
                    q = q.substring(q.charAt(spos) == ' ' ? spos + 1 : spos);
                } else
                {
                    line += q.substring(0, llen); // get the maximum subfield
                    line += "-";
                    q = q.substring(llen);
                }
                of.println(pre + line);
                pre = "     ";        // skip field type
                line = "";
            }
        }
        of.flush();

        return 1;
    }

    public static void main(String[] args)
    {
        new MARCUtil();
    }
}
