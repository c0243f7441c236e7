/*
 * String labels for meanings such as people, cities and companies, plus a default.
 */
package com.soldetix.ice.util.data.thesaurus;

public class ICEThesaurusMeanings
{
   public static String DEFAULT = "";
   
   public static String PEOPLE = "People";
   public static String CITY = "City";
   public static String COMPANY = "Company";
   
   
}
