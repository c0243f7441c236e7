/*
 * Maps one meta element onto a shared MarcRec for USMARC output and returns that record. It leaves
 * a missing type or scheme as null, so each branch tests for null itself before calling length or
 * equals. Titles get four-character prefixes, identifiers and formats go to record setters, and
 * dates set the year and 008. Any non-empty prefix appends tag, blank, value and newline to the
 * marcline.
 */
package com.soldetix.ice.util.z3950.dc2marc.marctypes;

import com.soldetix.ice.util.z3950.dc2marc.MARCUtil;
import com.soldetix.ice.util.z3950.dc2marc.MarcRec;
import com.soldetix.ice.util.z3950.dc2marc.MetaTag;

/**
 * MARC subtypes
 *
 */
public class USMARC {

    public USMARC()
    {

    }


    public MarcRec getUSMARC( MetaTag mt, MarcRec mr) {

	String pre=new String();
	String titleTag=new String();

	if(mt.getName().equals("title")){
	    // A title whose type is the empty string matches none of these tests and adds nothing.
	    if(mt.getType()==null ||mt.getType().equals("main")||mt.getType().equals("long")){
		// Titles A then B append "2450 A" and "2460 B"; the counter rises on each.
		if(mr.getNtitles()!=0)titleTag="2460";
		else titleTag="2450";
		mr.setNtitles(mr.getNtitles()+1);
		pre=titleTag+"";
	    }
	}else if(mt.getName().equals("creator")){
	    if(mt.getType()==null || mt.getType().length()==0){
		pre="";
	    }else if(mt.getType().equals("name") || mt.getType().equals("personal")){
		pre="";
	    } else if(mt.getType().equals("corporate")){
		pre="";
	    }

	}else if(mt.getName().equals("publisher")){
	    if(mt.getType()==null || mt.getType().length()==0){
		pre="";
	    }else if(mt.getType().equals("name")){
		pre="";
	    }

	}else if(mt.getName().equals("contributor")){
	    if(mt.getType()==null || mt.getType().length()==0){
		pre="";
	    }
	    else if(mt.getType().equals("name") || mt.getType().equals("personal")){
		pre="";
	    } else if(mt.getType().equals("corporate")){
		pre="";
	    }

	}else if(mt.getName().equals("coverage")){
	    if(mt.getType()==null || mt.getType().length()==0){
		pre="";
	    }else if(mt.getType().equals("spatial")){
		pre="";
	    }else if(mt.getType().equals("temporal")){
		pre="";
	    }

	}else if(mt.getName().equals("source")){
	    pre="";

	}else if(mt.getName().equals("rights")){
	    if(mt.getScheme()==null || mt.getScheme().length()==0){
		pre="";
	    }else if(mt.getScheme().equals("url")){
		pre="";
	    }

	}else if(mt.getName().equals("identifier")){
	    if(mt.getScheme()==null || mt.getScheme().length()==0){
		mr.setUrl(mt.getValue());
	    }else if(mt.getScheme().equals("url")){
		mr.setUrl(mt.getValue());
	    }else if(mt.getScheme().equals("")){
		pre="";
	    }else if(mt.getScheme().equals("")){
		pre="";
	    }else if(mt.getScheme().equals("issn")){
		pre="";
	    }else{
		pre="";
	    }
	}else if(mt.getName().equals("format")){
	    // A missing or empty scheme, or scheme mime, sets fmat; any other scheme is ignored.
	    if(mt.getScheme()!=null && mt.getScheme().length()!=0){
		if(mt.getScheme().equals("")){
		    mr.setFmat(mt.getValue());
		}else if(mt.getScheme().equals("mime")){
		    mr.setFmat(mt.getValue());
		}
	    }else{
		mr.setFmat(mt.getValue());
	    }

	}else if(mt.getName().equals("subject")){

	    if(mt.getScheme()!=null && mt.getScheme().length()!=0){
		if(mt.getScheme().equals("")){
		    pre="";
		}else if(mt.getScheme().equals("")){
		    pre="";
		}else if(mt.getScheme().equals("")){
		    pre="";
		}
	    }else{
		pre="";
	    }
	}else if(mt.getName().equals("language")){
	    pre="";
	}else if(mt.getName().equals("date")){
	    // With a non-null scheme, year and 008 are set only for a null, empty or current type;
	    // with a null scheme only the year is stored and 008 stays untouched.
	    if(mt.getScheme()!=null && ( mt.getScheme().startsWith("") || mt.getScheme().startsWith("iso") )){

		if(mt.getType()==null || mt.getType().length()==0 ||mt.getType().equals("current")){
		    mr.setYear(mt.getValue());
		    mr.setS008(MARCUtil.put008(mr.getS008(),mt.getValue(),2));

		}
	    }else{
		mr.setYear(mt.getValue());
	    }
	}else if(mt.getName().equals("description")){
	    if(mt.getType()!=null && mt.getType().length()!=0){
		if(mt.getType().equals("abstract") || mt.getType().equals("notes")){
		    pre="";

		}else if(mt.getType().equals("contents")){
		    pre="";
		}else{
		    pre="";
		}
	    }else{
		pre="";
	    }
	}
	if(pre.length()!=0) {
		    String marcLine=mr.getMarcline();
		    // Without this guard, a record whose marcline was never set would give concatenated
		    // text starting with "null".
		    if(marcLine==null)marcLine=new String("");
		    String temp=marcLine+pre+" "+mt.getValue()+"\n";
            mr.setMarcline(temp);
	}
	return mr;
    }


    /**
     * Every creator branch leaves the prefix empty, so the call adds no line and changes no
     * counter; the prints show MarcRec's initial count and marcline.
     */
    static public void main(String[] args)
    {
	USMARC usm = new USMARC();
	MetaTag mtt = new MetaTag();
	mtt.setName("creator");
	mtt.setValue("test");

	MarcRec rec = new MarcRec();

	rec = usm.getUSMARC(mtt, rec);
	System.out.println(rec.getNcreators());
	System.out.println(rec.getMarcline());

	System.out.println();


    }

}
