/*
 * Holds one thesaurus entry: a value, case variants of it (forms), and meanings each paired with
 * an integer weight. meanings and weights are parallel vectors kept in step by addMining and
 * removeMeaning, so index i of one belongs to index i of the other. The principal-meaning methods
 * pick the highest weight, and the earliest index wins ties.
 */
package com.soldetix.ice.util.data.thesaurus;

import com.soldetix.ice.util.data.ICEDataException;

import java.util.Vector;

public class ICEThesaurusTerm
{
   private String value = null;
   private Vector meanings = new Vector();
   private Vector weights = new Vector();
   private Vector forms = new Vector();   
     
   public ICEThesaurusTerm(){
   }
   
   public ICEThesaurusTerm(String value)
   {
       this.value = value;
   }
      
   public String getValue()
   {                
       return value;
   }
   
   public void setValue(String value)
   {
       // Null or empty input leaves the current value unchanged; other input is stored trimmed.
       // The String constructor, by contrast, stores its argument untrimmed.
       if((value == null) || (value.length() < 1)) return;
       
       this.value = value.trim();
   }
   
   public String getTermRoot() throws ICEDataException
   {
       throw new ICEDataException("Not supported");
   }
   
   public String [] getMeanings()
   {           
       String [] tab = new String[meanings.size()];
       
       for(int i= 0; i < tab.length; i++)
       {
           tab[i] = (String)meanings.elementAt(i);
       }
       
       return tab;
   }
   
   public int [] getMeaningsWeight()
   {
       int [] tab = new int[weights.size()];
       
       for(int i= 0; i < tab.length; i++)
       {
           tab[i] = ((Integer)weights.elementAt(i)).intValue();
       }
       
       return tab;
   }
   
   public String getPrincipalMeaning()
   {        
       int p = -1;
       
       if(meanings.size() == 0) return null;
       
       p = 0;        
       
       int v = ((Integer)weights.elementAt(p)).intValue();
       
       for(int i= 1; i < weights.size(); i++)
       {
           int v1 = ((Integer)weights.elementAt(i)).intValue();
           
           // Strict greater-than keeps the first index on ties, e.g. weights 3, 5, 5 select index
           // 1.
           if(v1 > v)
           {
               v = v1;
               p = i;
           }
       }
              
       return (String)meanings.elementAt(p);
   }
   
   
   public int getPrincipalMeaningWeight()
   {        
       int p = -1;
       
       // -1 means there are no meanings, but a stored weight of -1 also returns -1.
       if(weights.size() == 0) return -1;
       
       p = 0;        
       
       int v = ((Integer)weights.elementAt(p)).intValue();
       
       for(int i= 1; i < weights.size(); i++)
       {
           int v1 = ((Integer)weights.elementAt(i)).intValue();
           
           if(v1 > v)
           {
               v = v1;
               p = i;
           }
       }
              
       return v;
   }
   
      
   /**
    * Null, empty and already present meanings are ignored, so a repeated meaning keeps its first
    * weight.
    */
   public void addMining(String meaning, int weight)
   {                                    
       if((meaning != null) && (meaning.length() > 0))
       {                
           if(!meanings.contains(meaning))
           {
               meanings.add(meaning);          
               weights.add(new Integer(weight));
           }
       }
   }
   
   public void removeMeaning(String meaning)
   {
       int index = -1;
       index = meanings.indexOf(meaning);
       
       if(index != -1)
       {
           // The same index is removed from both vectors so each remaining meaning stays aligned
           // with its weight.
           meanings.remove(index);
           weights.remove(index);    
       }
   }
   
   public boolean hasMeaning(String meaning)
   {
       return meanings.contains(meaning);
   }
   
   public void addForm(String form)
   {        
       if((form == null) || (form.length() < 1)) return;
       
       form = form.trim();
       
       // Only the exact lower-case form of the value is accepted. For value "art", "Art" is added
       // but "Artss" is not; a value containing upper-case letters, or a null value, accepts no
       // forms.
       if(form.toLowerCase().equals(getValue()) && !forms.contains(form))
       {
           forms.add(form);
       }
   }
   
   public void removeForm(String form)
   {
       if((form == null) || (form.length() < 1)) return;
       
       form = form.trim();       
       forms.remove(form);             
   }
   
   public boolean hasForm(String form)
   {
       if((form == null) || (form.length() < 1)) return false;
       
       form = form.trim();              
       // The value itself always counts as a form; if the value was never set, this throws
       // NullPointerException.
       return (value.equals(form) || forms.contains(form));
   }
   
   public String [] getForms()
   {
       try
       {
           String [] values = new String[forms.size()];        
           forms.copyInto(values);
           return values;
       }                      
       
       catch(Exception e){
           return null;
       }
   }
    
}
