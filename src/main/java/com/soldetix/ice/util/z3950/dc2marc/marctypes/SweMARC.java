/*
 * Maps one meta element at a time onto a shared MarcRec for SweMARC output, returning the same
 * record so a caller can run every element of a document through it. getSweMARC fills in a missing
 * type and scheme, branches on the element name and then on type or scheme, and either calls a
 * record setter (URL, year, 008) or builds a tag prefix. A non-empty prefix appends tag, blank,
 * value and newline to the marcline. The two private helpers shape prefixes: one adds a number to
 * personal-name tags, the other picks the note tag for type elements.
 */
package com.soldetix.ice.util.z3950.dc2marc.marctypes;

import com.soldetix.ice.util.z3950.dc2marc.MARCUtil;
import com.soldetix.ice.util.z3950.dc2marc.MarcRec;
import com.soldetix.ice.util.z3950.dc2marc.MetaTag;

/**
 * Holds no fields; all state lives in the MarcRec passed in, so one instance can serve many
 * records.
 */
public class SweMARC {
   /**
    * Picks the first indicator for a personal name, depending on whether a
    * blank or hyphen comes before the comma.
    *
    * @param pname      the personal name
    * @return           the indicator value
    */
   private int personal_indicator(String pname)
   {
      // Only the first comma, first blank and first hyphen are compared: "Smith, John" has its
      // first blank after the comma and gives 101, "van Gogh, Vincent" has one before it and gives
      // 115, and "Plato" has no comma and gives 102.
      int start = pname.indexOf(",");

      if (start != -1) {
         pname.substring(0, start);
         int startB = pname.indexOf(" ");
         if (startB != -1) {
            pname.substring(0, startB);
         }
         int startH = pname.indexOf("-");
         if (startH != -1) {
            pname.substring(0, startH);
         }
         if ( ( ( startB != -1 ) && ( startB < start ) ) ||
              ( ( startH != -1 ) && ( startH < start ) ) )
            return 115;
         else
            return 101;
      }
      return 102;
   }


   /**
    * Maps a type value to the note tag.
    *
    * @param swetype      the type value
    * @return             "502" for dissertations, "500" otherwise
    */
   private String parse_swetype(String swetype) {

      // Matching is exact and case-sensitive, so "Thesis" or "diss" without the dot falls through
      // to 500.
      if( ( swetype.equals( "diss." ) ||
            swetype.equals( "dissertation" ) ||
            swetype.equals( "thesis" ) ||
            swetype.equals( "domkap.avh." ) ||
            swetype.equals( "" ) ||
            swetype.equals( "pr\u00ef\u00bf\u00bdstm\u00ef\u00bf\u00bdsteavh." ) ||
            swetype.equals( "avhandling" ) ) ) {
         return "502";
      } else {
         return "500";
      }
   }


   public SweMARC() {
   }


   /**
    * Maps a meta element onto the record and appends its MARC line.
    *
    * @param mt      the meta element
    * @param mr      the record being built
    * @return        the same record
    */
   public MarcRec getSweMARC( MetaTag mt, MarcRec mr ) {
      String pre = "";
      String typeTag = "";

      // a field without a qualifier or scheme has them unset; they count as empty here
      if( mt.getType() == null ) {
         // Writing the empty string back changes the caller's element as well, and lets the
         // branches below call length and equals safely.
         mt.setType( "" );
      }
      if( mt.getScheme() == null ) {
         mt.setScheme( "" );
      }

      if( mt.getName().equals( "title" ) ) {
         if( mt.getType().length() == 0 || mt.getType().equals( "main" ) ||
               mt.getType().equals( "long" ) ) {
            // Only the first qualifying title raises ntitles, so this path never takes the counter
            // past 1.
            if( mr.getNtitles() != 0 ) {
               pre = "";
            } else {
               mr.setNtitles( mr.getNtitles() + 1 );

               pre = "";
            }
         }

      } else if( mt.getName().equals( "creator" ) ) {
         if( mt.getType().length() == 0 ) {
            pre = "";
         } else if( mt.getType().equals( "personal" ) ) {
            // The indicator is an int, so concatenation puts its digits straight after the tag: a
            // first creator "Smith, John" gives prefix "100101" and the line "100101 Smith, John".
            // The count is raised only for the first creator, which is all the 100/700 choice
            // needs.
            int ind1 = personal_indicator( mt.getValue() );
            String creatorTag;
            if( mr.getNcreators() != 0 ) {
               creatorTag = "700";
            } else {
               creatorTag = "100";
               mr.setNcreators( mr.getNcreators() + 1 );
            }
            pre = creatorTag + ind1 + "";
         } else if( mt.getType().equals( "corporate" ) ) {
            String creatorTag;
            // Corporate names share the creator count with personal ones, so a corporate name
            // after any creator becomes 710.
            if( mr.getNcreators() != 0 ) {
               creatorTag = "710";
            } else {
               creatorTag = "110";
               mr.setNcreators( mr.getNcreators() + 1 );
            }
            pre = creatorTag + "";
         }
      } else if( mt.getName().startsWith( "contributor" ) ) {

         if( mt.getType().length() == 0 ) {
            pre = "";
         } else if( mt.getType().equals( "personal" ) ) {
            // Personal contributors always take 700 plus the indicator, whatever the creator
            // count.
            int ind1 = personal_indicator( mt.getValue() );
            pre = "700" + ind1 + "";
         } else if( mt.getType().equals( "corporate" ) ) {
            pre = "";
         }

      } else if( mt.getName().equals( "publisher" ) ) {
         if( mt.getType().length() == 0 ) {
            pre = "";
         } else if( mt.getType().equals( "email" ) ) {
            pre = "";
         }
      } else if( mt.getName().equals( "description" ) ) {
         pre = "";
      } else if( mt.getName().equals( "coverage" ) ) {
         if( mt.getType().length() == 0 ) {
            pre = "";
         } else if( mt.getType().equals( "spatial" ) ) {
            pre = "";
         } else if( mt.getType().equals( "temporal" ) ) {
            pre = "";
         }
      } else if( mt.getName().equals( "source" ) ) {
         pre = "";
      } else if( mt.getName().equals( "relation" ) ) {
         pre = "";
      } else if( mt.getName().equals( "rights" ) ) {
         if( mt.getScheme().length() != 0 ) {
            pre = "";
         }
         if( mt.getScheme().equals( "url" ) ) {
            pre = "";
         }
         if( mt.getScheme().equals( "" ) ) {
            pre = "";
         }

      } else if( mt.getName().equals( "identifier" ) ) {
         // No scheme or scheme url only stores the URL and adds no line.
         if( mt.getScheme().length() == 0 ) {
            mr.setUrl( mt.getValue() );
         } else if( mt.getScheme().equals( "url" ) ) {
            mr.setUrl( mt.getValue() );
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "ismn" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "sici" ) ) {
            pre = "";
         } else {
            // Any other non-empty scheme becomes the prefix itself: scheme isbn with value 91-123
            // appends "isbn 91-123".
            pre = "" + mt.getScheme() + "";
         }
      } else if( mt.getName().equals( "type" ) ) {
         // Every type element yields a line, e.g. "thesis" gives "502 thesis" and "report" gives
         // "500 report".
         typeTag = parse_swetype( mt.getValue() );
         pre = typeTag + "";
      } else if( mt.getName().equals( "language" ) ) {
         pre = "";

         // The value goes to put008 with argument 3 whenever the scheme is empty; its length is
         // not checked here.
         if( mt.getScheme().equals( "" ) ) {
            mr.setS008( MARCUtil.put008( mr.getS008(), mt.getValue(), 3 ) );
         }
      } else if( mt.getName().equals( "format" ) ) {
         if( mt.getScheme().length() != 0 ) {
            pre = "";
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "mime" ) ) {
            pre = "";
         }
      } else if( mt.getName().equals( "subject" ) ) {
         if( mt.getScheme().length() != 0 ) {
            pre = "";
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "" ) ) {
            pre = "";
         } else if( mt.getScheme().equals( "mesh" ) ) {
            pre = "";
         } else {
            pre = "";
         }
      } else if( mt.getName().equals( "date" ) ) {
         if( ( mt.getType().length() == 0 || mt.getType().equals( "current" ) )
               &&
               ( mt.getScheme().startsWith( "" ) || mt.getScheme().startsWith( "iso" ) )
             ) {
            // Year and 008 change only when MARCUtil.find_year returns non-null for the value.
            if( MARCUtil.find_year( mt.getValue() ) != null ) {
               mr.setYear( mt.getValue() );
               mr.setS008( MARCUtil.put008( mr.getS008(), mt.getValue(), 2 ) );
            }
         }
      }

      if( pre.length() != 0 ) {
         String temp = mr.getMarcline() + pre + " " + mt.getValue() + "\n";
         mr.setMarcline( temp );
      }
      // The returned record is the argument itself, changed in place.
      return mr;
   }
}
