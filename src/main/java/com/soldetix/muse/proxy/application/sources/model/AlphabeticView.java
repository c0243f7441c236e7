/*
 * Sorts a list of sources by name and groups them into one category per initial letter, wrapped in
 * an area. Names are compared and bucketed after upper-casing and dropping a leading "THE ", so
 * "The Times" sorts and files under T. Names that don't start with A to Z go into a catch-all
 * group that is moved to the end under a label the caller chooses.
 */
package com.soldetix.muse.proxy.application.sources.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlphabeticView{

  /**
   * a stop phrase at the start of the sources names which is removed 
   * when dividing them alphabetically
   */
  private static final String STOP = "THE ";

  private static final String UNCATEGORIZED = "Other";

  public static Area getAlphabeticArea(Boolean areaIndex, String areaID, String areaName, String areaImage, 
      List<SourceData> sourcesForArea, String unCategorized){

    // The caller's list is sorted in place, so its order changes. This sort must run before the
    // map is filled, because the map keeps its keys in the order they are first inserted.
    Collections.sort(sourcesForArea, new Comparator<SourceData>(){

      public int compare(SourceData object1, SourceData object2){

        String name1 = object1.getName().toUpperCase(Locale.ROOT);
        String name2 = object2.getName().toUpperCase(Locale.ROOT);


        if (name1.startsWith(STOP)){
          name1 = name1.substring(STOP.length());
        }
        if (name2.startsWith(STOP)){
          name2 = name2.substring(STOP.length());
        }


        return name1.compareTo(name2);
      }
    });

    LinkedHashMap<String, LinkedList<SourceData>> alphabeticalMap = new LinkedHashMap<String, LinkedList<SourceData>>();

    for (int i = 0; i < sourcesForArea.size(); i++){
      insertSourceData(sourcesForArea.get(i), alphabeticalMap);
    }

    
    
    // A LinkedHashMap keeps its first insertion position on put, so the catch-all group is removed
    // and then put back to make it the last category.
    LinkedList<SourceData> uncat = alphabeticalMap.remove(UNCATEGORIZED);
    
    if (uncat != null){
      // A null or empty label falls back to "Other".
      if (unCategorized == null || unCategorized.isEmpty()){
        unCategorized = UNCATEGORIZED;
      }
      
      alphabeticalMap.put(unCategorized, uncat);
    }
    
    LinkedList<Category> categories = new LinkedList<Category>();

    for (Map.Entry<String, LinkedList<SourceData>> entry : alphabeticalMap.entrySet()){
      Category category = new Category();
      category.setName(entry.getKey());
      // The bucket key serves as both the id and the display name, for example "A".
      category.setId(entry.getKey());
      category.setSources(entry.getValue());

      categories.add(category);
    }

    Area alphabeticalArea = new Area();
    alphabeticalArea.setId(areaID);
    alphabeticalArea.setIndex(areaIndex);
    alphabeticalArea.setName(areaName);
    alphabeticalArea.setImage(areaImage);
    alphabeticalArea.setCategories(categories);

    return alphabeticalArea;
  }

  public static void insertSourceData(SourceData sourceData, Map<String, LinkedList<SourceData>> multiMap){
    
    // For example, "the 123" becomes "123", its key "1" fails the [A-Z] test, and the source goes
    // to "Other". An empty name, or a name that is exactly "THE ", leaves nothing to take a key
    // from and also goes to "Other". Non-ASCII initials such as "É" also fail the test.
    String sourceName = sourceData.getName().toUpperCase(Locale.ROOT);

    if (sourceName.startsWith(STOP)){
      sourceName = sourceName.substring(STOP.length());
    }

    String key = null;

    if (sourceName.length() > 0){
      key = sourceName.substring(0, 1); 
    }

    if (key == null || !key.matches("[A-Z]")){
      key = UNCATEGORIZED;
    }

    LinkedList<SourceData> list;
    if (multiMap.containsKey(key)){            
      list = multiMap.get(key);
    } else {
      list = new LinkedList<SourceData> ();
      multiMap.put(key, list);
    }
    list.add(sourceData);
  }
}
