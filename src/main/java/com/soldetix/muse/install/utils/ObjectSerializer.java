/*
 * Saves one object to a file with Java serialization and reads it back, cast to the type
 * parameter. Both directions use the single path given to the constructor, and each save
 * overwrites what the file held before.
 */
package com.soldetix.muse.install.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class ObjectSerializer<T> {
  
  private String fileToSaveLoadObjects = "";
  
  public ObjectSerializer(String fileToSaveLoadObjects) {
    this.fileToSaveLoadObjects = fileToSaveLoadObjects;  
  }
  
  /**
   * Failures are rethrown as an unchecked exception so the caller sees the save failed.
   */
  public void saveObject(Object object){
    try {
      FileOutputStream fout = new FileOutputStream(fileToSaveLoadObjects);
      ObjectOutputStream oos = new ObjectOutputStream(fout);   
      oos.writeObject(object);
      oos.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

  }
  
  public T loadObject(){
    // Any failure is rethrown here as an unchecked exception with its cause.
    Object object = null;
    try {
      FileInputStream fin = new FileInputStream(fileToSaveLoadObjects);
      ObjectInputStream ois = new ObjectInputStream(fin);
      object = ois.readObject();
      ois.close();
      
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // The cast is unchecked, so a stored object of another type only fails, with a
    // ClassCastException, where the caller uses the result as T.
    return (T) object;
  }
  
  /**
   * Round-trips a two-entry map through the file and prints the map that was read back.
   */
  public static void main(String []args){

    ObjectSerializer<HashMap> s = new ObjectSerializer<HashMap>("c:/objects.dat");
    HashMap<String, String> object = new HashMap<String, String>();
    object.put("1", "unu");
    object.put("2", "doi1");
    
    s.saveObject(object);
    HashMap h =  s.loadObject();
    System.out.println(h.toString());
    
  }
}
