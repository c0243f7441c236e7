/*
 * Lays a MarcRec out as MARC text with one field or subfield per line. The 008 comes first, then
 * each line of the marcline, with extra lines added after a 245 $a and after a 260 $b. Closing 260
 * $c, 24630 $c and 856 lines carry data not yet placed. Every line is built by nline, and the year
 * is cleared once written so it is not output twice.
 */
package com.soldetix.ice.util.z3950.dc2marc;

/**
    Turns a MarcRec into MARC text with one field per line, adding the
    008, subtitle, part title, year and URL lines.
 */
public class MARCtidy
{

    public MARCtidy()
    {
    }

    private String nline(String p, String l, String buf)
    {
        if (buf == null)
        {
            buf = new String();
        }
        buf += p;

        if (!p.startsWith("00"))
        {
            buf += " ";
        }

        buf += l + "\n";

        return buf;
    }

    public String getMARCtidy(MarcRec mrec, String format)
    {
        int start, end;
        String buf;
        String p, l;
        String u=null;
        start = 0;

        boolean has008 = false;
        
        has008 = (mrec.getS008() != null && mrec.getS008().trim().length() > 0);
        buf = new String();

        if (has008)
        {
	        p="008";
	        l = mrec.getS008();
	        buf = nline(p, l, buf);
        }

        if (mrec.getMarcline() != null)
        {
            // Only newline-terminated lines are read: a marcline without any newline yields no
            // lines, and text after the last newline is ignored.
            end = mrec.getMarcline().indexOf("\n");

            if (end != -1)
            {
                u = mrec.getMarcline().substring(start, end);
                start = end + "\n".length();
            }
            else
            {
                u = null;
            }
        }
        else
        {
            u = null;
        }

        while (u != null && u.length() > 0)
        {
            if (u.length() > 7)
            {
                p = new String ();
                p = u.substring(0, 7);
                l = u.substring(8);
             
                buf = nline(p, l, buf);
             
             	if (p.startsWith("245") && p.substring(5).startsWith("\uE000a"))
                {
                    if ("NORMARC".equals(format))
                    {
                        if (mrec.getSubtitle() != null)
                        {
	                	    p = "     " + "\uE000b";
	                	    l = mrec.getSubtitle();
	                	    buf = nline(p, l, buf);
	                    }
                    }

                    if (mrec.getPartitle() != null)
                    {
	            	    if (("FINMARC".equals(format))
                    	    || ("DANMARC".equals(format)))
                	    {
		                    p = "    ";
            		        l = mrec.getPartitle();
			                buf = nline(p, l, buf);
            		    }
	                    if ("ISMARC".equals(format))
    	                {
            		        // For ISMARC, p still holds this 245 line's own prefix, so the part
            		        // title goes out as another line with the same tag, indicators and $a.
            		        l = mrec.getPartitle();
                  	        buf = nline(p, l, buf);
                        }
                    }
		        }

                if (p.startsWith("260")
                    && p.substring(5).startsWith("\uE000b")
                    && mrec.getYear()!=null && mrec.getYear().length()!=0)
                {
                    p = "     " + "\uE000c";
                    l = mrec.getYear();
                    // Clearing the year keeps the closing block from adding a second 260 $c.
                    mrec.setYear("");
                    buf = nline (p, l, buf);
                }
            }

            end = mrec.getMarcline().indexOf("\n", start);

            if (end == -1)
            {
                u = null;
            }
            else if (start < end)
            {
                u = mrec.getMarcline().substring(start, end);
                start = end + "\n".length();
            }
            else
            {
                u = null;
            }
        }

        // a year not yet written goes into a 260 field
        if (mrec.getYear() != null && mrec.getYear().length() != 0)
        {
            p = "260  " + '\uE000' + 'c';
            l = mrec.getYear();
            buf = nline (p, l, buf);
        }

        if (mrec.getPartitle() != null && mrec.getPartitle().length() != 0
                && "ISMARC".equals(format))
        {
            p = "24630" + '\uE000' + 'c';
            l = mrec.getPartitle();

            buf = nline (p, l, buf);
        }

        if (mrec.getUrl() != null && mrec.getUrl().length() != 0)
        {
            p = "856  " + '\uE000' + 'u';
            l = mrec.getUrl();
            buf = nline (p, l, buf);

            if (mrec.getFmat() != null && mrec.getFmat().length() != 0)
            {
                p = "     " + '\uE000' + 'q';
                l = mrec.getFmat();
                buf = nline (p, l, buf);
            }
        }

        return buf;
    }
}
