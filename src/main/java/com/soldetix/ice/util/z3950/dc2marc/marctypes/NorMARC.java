/*
 * Translates one meta element (title, creator, date and so on) into NORMARC output by changing a
 * shared MarcRec, and all of the work happens in the constructor. So each new NorMARC(mt, mr)
 * handles exactly one element, and the instance is not needed afterwards. The element name, then
 * its type or scheme, selects either a tag prefix or a direct record setter for URL, format,
 * subtitle, year or the 008 string. Counters on the record carry state between calls, so arrival
 * order decides which title and creator get the first tags.
 */
package com.soldetix.ice.util.z3950.dc2marc.marctypes;

import com.soldetix.ice.util.z3950.dc2marc.MARCUtil;
import com.soldetix.ice.util.z3950.dc2marc.MarcRec;
import com.soldetix.ice.util.z3950.dc2marc.MetaTag;

/**
 *
 *
 * Handles the subtypes of MARC fields and their relation to XML meta elements
 * for NORMARC.
 *
 */
public class NorMARC {

   /**
    * Maps a meta element onto the record and appends its MARC line.
    *
    * @param mt      the meta element
    * @param mr      the record being built
    */
   public NorMARC( MetaTag mt, MarcRec mr ) {
      // An empty prefix means this element adds no MARC line; only the title and creator branches
      // set a real tag.
      String pre = new String();
      String titleTag = "";

      // a field without a qualifier or scheme has them unset; they count as empty here
      if( mt.getType() == null ) {
         // The empty string is written back into mt, so the caller's element changes too; this
         // lets the branches below call length and equals without null checks.
         mt.setType( "" );
      }
      if( mt.getScheme() == null ) {
         mt.setScheme( "" );
      }

      if( mt.getName().equals( "title" ) ) {
         if( mt.getType().length() == 0 || mt.getType().equals( "main" ) ||
               mt.getType().equals( "long" ) ) {
            // The first title that is untyped, main or long gets 245 and every later one 246, with
            // the counter raised each time: titles A, B, C append "245 A", "246 B", "246 C".
            if( mr.getNtitles() != 0 ) {
               titleTag = "246";
            } else {
               titleTag = "245";
            }
            mr.setNtitles( mr.getNtitles() + 1 );
            pre = titleTag + "";
         } else if( mt.getType().equals( "subtitle" ) ) {
            // A subtitle is stored only while ntitles is 0 or 1, so one arriving after a second
            // main title is ignored; it never writes a MARC line itself.
            if( mr.getNtitles() < 2 ) {
               mr.setSubtitle( mt.getValue() );
            }
         }
      } else if( mt.getName().equals( "creator" ) ) {
         if( mt.getType().length() == 0 || mt.getType().equals( "name" ) ||
               mt.getType().equals( "personalname" )
             ) {
            String creatorTag;
            // Personal and corporate creators share ncreators: a personal first creator gets 100,
            // and any creator after it gets 700 if personal or 710 if corporate.
            if( mr.getNcreators() != 0 ) {
               creatorTag = "700";
            } else {
               creatorTag = "100";
            }
            mr.setNcreators( mr.getNcreators() + 1 );
            pre = creatorTag + "";
         } else if( mt.getType().equals( "corporatename" ) ) {
            String creatorTag;
            if( mr.getNcreators() != 0 ) {
               creatorTag = "710";
            } else {
               creatorTag = "110";
            }
            mr.setNcreators( mr.getNcreators() + 1 );

            pre = creatorTag + "";
         }
      } else if( mt.getName().equals( "publisher" ) ) {
         if( mt.getType().length() != 0 ) {
            pre = "";
         } else if( mt.getType().equals( "name" ) ) {
            pre = "";
         }
      } else if( mt.getName().equals( "contributor" ) ) {
         if( mt.getType().length() != 0 || mt.getType().equals( "name" ) ||
               mt.getType().equals( "personalname" )
             ) {
            pre = "";
         } else if( mt.getType().equals( "corporatename" ) ) {
            pre = "";
         }
      } else if( mt.getName().equals( "coverage" ) ) {
         if( mt.getScheme().length() != 0 ) {
            pre = "";
         } else if( mt.getScheme().equals( "freetext" ) ) {
            pre = "";
         }
      } else if( mt.getName().equals( "source" ) ) {
         if( mt.getScheme().length() != 0 ) {
            pre = "";
         } else if( mt.getScheme().equals( "freetext" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "url" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "issn" ) ) {
            pre = "";
         }
      } else if( mt.getName().equals( "rights" ) ) {
         if( mt.getScheme().length() != 0 ) {
            pre = "";
         } else if( mt.getScheme().equals( "freetext" ) ) {
            pre = "";
         }
      } else if( mt.getName().equals( "identifier" ) ) {
         // No scheme or scheme url only sets the record's URL and adds no line.
         if( mt.getScheme().length() == 0 ) {
            mr.setUrl( mt.getValue() );
         } else if( mt.getScheme().equals( "url" ) ) {
            mr.setUrl( mt.getValue() );
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "issn" ) ) {
            pre = "";
         }
      } else if( mt.getName().equals( "language" ) ) {
         // Only a scheme-less language value of exactly three characters reaches put008 (with
         // argument 3); any other language element changes nothing.
         if( mt.getScheme().equals( "" ) ) {
            if( mt.getValue().length() == 3 ) {// three-letter language code

               mr.setS008( MARCUtil.put008( mr.getS008(), mt.getValue(), 3 ) );
            }
         }
      } else if( mt.getName().equals( "format" ) ) {
         // Every format element ends in setFmat: a non-empty scheme takes the first branch and an
         // empty one the second, so format never becomes a MARC line.
         if( mt.getScheme().length() != 0 ) {
            mr.setFmat( mt.getValue() );
         } else if( mt.getScheme().equals( "" ) ) {
            mr.setFmat( mt.getValue() );
         } else if( mt.getScheme().equals( "mime" ) ) {
            mr.setFmat( mt.getValue() );
         }
      } else if( mt.getName().equals( "subject" ) ) {
         if( mt.getScheme().length() != 0 ) {
            pre = "";
         } else if( mt.getScheme().equals( "internal" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "mesh" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "humord" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "ntub" ) ) {
            pre = "";
         }
      } else if( mt.getName().equals( "date" ) ) {
         if( ( mt.getScheme().startsWith( "" ) ||
               mt.getScheme().startsWith( "iso" )
             ) &&
               ( mt.getType().length() == 0 || mt.getType().equals( "current" ) )
             ) {
            // Year and 008 are updated only when MARCUtil.find_year returns non-null for the
            // value; otherwise the date leaves no trace in the record.
            if( MARCUtil.find_year( mt.getValue() ) != null ) {
               mr.setYear( mt.getValue() );
               mr.setS008( MARCUtil.put008( mr.getS008(), mt.getValue(), 2 ) );
            }
         }
      }

      // Lines build up by concatenation: marcline "245 Foo\n" plus a first personal creator Bar
      // becomes "245 Foo\n100 Bar\n".
      if( pre.length() != 0 ) {
         String temp = mr.getMarcline() + pre + " " + mt.getValue() + "\n";
         mr.setMarcline( temp );
      }
   }
}
