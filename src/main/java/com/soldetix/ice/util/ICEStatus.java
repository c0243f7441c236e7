/*
 * Holds status information as string values in a shared Hashtable, with typed accessors for status
 * code, message, IDs, timestamp, module and instruction. Converts a status to and from two string
 * forms: an ICE list with one record whose system DATA section carries one search-namespace field
 * per key, and Base64 text of Java serialization. toString and fromString use the list form.
 * Parsing accepts records with or without the DATA section. The factories and prefixes are static,
 * so all instances share them.
 */
package com.soldetix.ice.util;

import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEInvalidListException;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.data.ICEListFactory;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.ICERecordFactory;
import com.soldetix.ice.util.data.ICERecordSection;
import com.soldetix.ice.util.data.xml.ICEXmlListFactory;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Status information stored as named values, convertible to and from string form.
 *
 */
public class ICEStatus implements Serializable
{
    /**
     * Namespace mappings are needed to find the prefixed DATA section when a list string is
     * parsed.
     */
    private static final Hashtable<String, String> NAMESPACE_MAP = MuseNamespaces.getNamespaceMappings();
    private static String systemPrefix = MuseNamespaces.getSystemPrefix(MuseNamespaces.SYSTEM);
    private static String searchPrefix = MuseNamespaces.getSystemPrefix(MuseNamespaces.SEARCH);
    private static ICEListFactory listFactory = new ICEXmlListFactory();
    private static ICERecordFactory recordFactory = new ICEXmlRecordFactory();

    /**
     * Every value is stored as a String, and the numeric accessors decode it on each read, so
     * entries set through put must also be strings for those accessors to work.
     */
    protected Hashtable hashtable = new Hashtable();

    public int setStatus(int newStatus)
    {
        // Returns the previous status rather than the new one, or 0 when none was set.
        // Integer.decode also accepts hex, so a stored "0x1F" reads back as 31.
        String item = (String) put("status", Integer.toString(newStatus));
        if (item != null) return Integer.decode(item).intValue();
        else return 0;
    }

    public int getStatus()
    {
        String item = (String) get("status");
        if (item != null) return Integer.decode(item).intValue();
        else return 0;
    }

    public String setMessage(String newMessage)
    {
        // Hashtable rejects null values, so a null message is not stored and null is returned.
        if (newMessage == null) return null;
        return (String) put("message", newMessage);
    }

    public String getMessage()
    {
        return (String) get("message");
    }

    public String setMessageID(String messageID)
    {
        if (messageID == null) return null;
        return (String) put("messageID", messageID);
    }

    public String getMessageID()
    {
        return (String) get("messageID");
    }

    public long setTimestamp()
    {
        // Stores the current epoch milliseconds and returns the previous timestamp, or 0 if there
        // was none.
        String item = (String) put("timestamp", Long.toString((new Date()).getTime()));
        if (item != null) return Long.decode(item).longValue();
        else return 0;
    }

    public long getTimestamp()
    {
        String item = (String) get("timestamp");
        if (item != null) return Long.decode(item).longValue();
        else return 0;
    }

    public String setModuleName(String moduleName)
    {
        return (String) put("moduleName", moduleName);
    }

    public String getModuleName()
    {
        return (String) get("moduleName");
    }

    public String setInstructionID(String instructionID)
    {
        if (instructionID == null) return null;
        return (String) put("instructionID", instructionID);
    }

    public String getInstructionID()
    {
        return (String) get("instructionID");
    }

   public Object put(Object key, Object val)
   {
       return hashtable.put(key, val);
   }

   public Object get(Object key)
   {
       return hashtable.get(key);
   }

   public Enumeration getKeys()
   {
       return hashtable.keys();
   }

   public String toString()
   {
       return toString(this);
   }


   //
   // Static method used to pass the status information in a string format
   //
   public static String toString(ICEStatus responseStatus)
   {
       return toICEListString(responseStatus);
   }

   public static String toSerializedString(ICEStatus responseStatus)
   {
       try {

           ByteArrayOutputStream baos = new ByteArrayOutputStream();
           // Java serialization of the whole object, including the hashtable, before Base64
           // encoding; any IOException yields null.
           ObjectOutputStream oos = new ObjectOutputStream(baos);
           oos.writeObject(responseStatus);
           oos.close();
           baos.close();
           return ICEBase64.encode(baos.toByteArray());
         } catch (IOException ex) {
           return null;
         }
   }

   public static String toICEListString(ICEStatus responseStatus)
   {
       ICEList list = listFactory.createEmptyList();
       ICERecord record = recordFactory.createEmptyRecord();
       // All entries go into one section named with the system prefix plus ":DATA". Each key
       // becomes a field named searchPrefix:key, so a status {status=3} yields a single field
       // searchPrefix:status with value 3.
       ICERecordSection section = record.createSection(systemPrefix + ":DATA",MuseNamespaces.SYSTEM);
       Enumeration keys = responseStatus.hashtable.keys();

       while (keys.hasMoreElements())
       {
           // The key is converted to a String before the lookup, so this only finds entries whose
           // keys are Strings.
           Object name = keys.nextElement().toString();
           Object value = responseStatus.hashtable.get(name);
           section.addFieldNS(searchPrefix + ":"+name.toString(),value.toString(),MuseNamespaces.SEARCH);
       }
       list.addRecord(record);
       return list.toString();
   }

   public static ICEStatus fromString(String status)
   {
       return fromICEListString(status);
   }

   public static ICEStatus fromSerializedString(String status)
   {
       try {
           byte back[] = ICEBase64.decode(status);
           ByteArrayInputStream bais = new ByteArrayInputStream(back);
           ObjectInputStream ois = new ObjectInputStream(bais);
           // Any failure, whether bad Base64, an unreadable stream or a failed cast, returns null
           // instead of throwing.
           return (ICEStatus) ois.readObject();
       } catch (Exception ex) {
           return null;
       }
   }

   public static ICEStatus fromICEListString(String status)
   {
       ICEStatus result = new ICEStatus();
       try {
         ICEList list = listFactory.createList(status);
         ICERecord record = list.getFirstRecord();
         ICERecordSection section = record.getSection(systemPrefix + ":DATA",NAMESPACE_MAP);
         
           if (section != null) {

               Vector<ICERecordSection> fields = section.getSections();

               // Each field is keyed by its local name without the prefix, so keys written by
               // toICEListString come back unchanged; fields with null values are skipped.
               for(ICERecordSection iceRecordSection : fields)
               {
                     String value = iceRecordSection.getValue();
                   if (value != null) {
                        result.hashtable.put(iceRecordSection.getLocalName(), value);
                   }
               }
           } else {
               // Fallback for records without a DATA section: top-level fields are copied under
               // their own names.
               String[] fields = record.getFieldNames();
               for(int i = 0; i < fields.length; i++) {

                   String value = record.getField(fields[i]);
                   if (value != null) {
                       result.hashtable.put(fields[i], value);
                   }
               }
           }
         return result;
       } catch (ICEInvalidListException ex) {
           // Invalid list or data errors return null rather than a partially filled status.
           return null;
       } catch (ICEDataException ex) {
           return null;
       }
   }

}
