/*
 * Picks the record builder for the MARC flavour named by the format string and returns the MarcRec
 * it fills from the MetaTag; the names are matched exactly, so case matters.
 */
package com.soldetix.ice.util.z3950.dc2marc;

import com.soldetix.ice.util.z3950.dc2marc.marctypes.DanMARC;
import com.soldetix.ice.util.z3950.dc2marc.marctypes.FinMARC;
import com.soldetix.ice.util.z3950.dc2marc.marctypes.IsMARC;
import com.soldetix.ice.util.z3950.dc2marc.marctypes.SweMARC;
import com.soldetix.ice.util.z3950.dc2marc.marctypes.USMARC;

public class MARCMake
{
    public MarcRec makeMARC(MetaTag mt, MarcRec mr, String format)
    {
        if ("DANMARC".equals(format))
        {
            DanMARC dm = new DanMARC();
            return dm.getDanMARC(mt, mr);
        }

        if ("FINMARC".equals(format))
        {
            FinMARC fm = new FinMARC();
            return fm.getFinMARC(mt, mr);
        }

        if ("ISMARC".equals(format))
        {
            IsMARC im = new IsMARC();
            return im.getIsMARC(mt, mr);
        }

        if ("USMARC".equals(format))
        {
            USMARC us = new USMARC();
            return us.getUSMARC(mt, mr);
        }
        if ("SWEMARC".equals(format)) 
        {
            SweMARC sm = new SweMARC();
            return sm.getSweMARC(mt, mr);
        }
        // Any other format, including null or a lower-case name, falls back to the USMARC builder
        // rather than being rejected.
        USMARC us = new USMARC();
        return us.getUSMARC(mt, mr);
    }
}
