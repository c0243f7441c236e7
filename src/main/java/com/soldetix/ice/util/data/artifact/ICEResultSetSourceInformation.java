/*
 * Keeps per-instruction progress statuses, loaded from an XML element or pushed in one by one, and
 * renders them as an XML summary. init reads ITEMS/ITEM/ENTRY nodes into ICEStatus objects in
 * progressData, and indexMap records each instruction ID's slot. Later update calls use that slot
 * to replace a status in place, or append a new one. normalize rewrites unfinished message IDs to
 * stopped, and toXML merges statuses sharing a target, sums hits and estimates, and writes
 * TOTAL_HITS, TOTAL_ESTIMATE and ITEMS.
 */
package com.soldetix.ice.util.data.artifact;

import com.soldetix.ice.util.ICEStatus;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.resources.BundleConstants;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ICEResultSetSourceInformation implements ICEResultSetArtifact 
{    
    /**
     * Free-form name/value pairs set through setAttribute; toXML does not write them.
     */
    private Hashtable<String, String> attributes = new Hashtable<String, String>();
    // maps an instruction ID to its position in progressData
    private Hashtable<String, Integer> indexMap = new Hashtable<String, Integer>(); 
    /**
     * Statuses in the order their instruction IDs were first seen; update swaps entries by index,
     * so that order is kept.
     */
    private Vector<ICEStatus> progressData = new Vector<ICEStatus>();
    
    public ICEResultSetSourceInformation()
    {
        
    }
    
    /**
     * @see com.soldetix.ice.util.data.artifact.ICEResultSetArtifact#getType()
     */
    @Override
    public final ICEResultSetArtifactType getType()
    {
        return ICEResultSetArtifactType.SOURCE_INFORMATION;
    }
    
    @Override
    public final String getIdentifier()
    {
        // Always null: this artifact carries no identifier.
        return null;
    }
    
    @Override
    public final void setAttribute(String attributeName, String attributeValue)
    {
        this.attributes.put(attributeName, attributeValue);
    }
    
    @Override
    public final String getAttribute(String attributeName)
    {
        return this.attributes.get(attributeName);
    }
    
    @Override
    public final void init(Element root) 
        throws ICEDataException
    {
        if (root == null)
        {
            throw new ICEDataException("Null root document not allowed!");
        }
        
        // The element's node name must equal the string form of SOURCE_INFORMATION, so an element
        // of any other artifact type is rejected.
        String rootName = this.getType().toString();
        if (!rootName.equals(root.getNodeName()))
        {
            throw new ICEDataException("Invalid ICEResultSetMetaInformationType type for this class: " + root.getNodeName());
        }

        Element[] itemNodes = null;
        try
        {
            // Any failure of the XPath lookup is rethrown as ICEDataException carrying only the
            // original message.
            itemNodes = ICEXmlUtil.getXPathNodesNS("ITEMS/ITEM", root, null);
        }
        catch (Exception e)
        {
            throw new ICEDataException(e.getMessage());            
        }
        
        // A null result aborts init; nodes already parsed stay nowhere, since nothing has been
        // added yet.
        if (itemNodes == null)
        {
            throw new ICEDataException("Unable to init Source information.");
        }

        for (int i=0; i< itemNodes.length; i++)
        {
            ICEStatus currentStatus = new ICEStatus();
            Element[] entries = null;
            try
            {
                entries = ICEXmlUtil.getXPathNodesNS("ENTRY", itemNodes[i], null);
            }
            catch (Exception e)
            {
                throw new ICEDataException(e.getMessage());                
            }
            
            String instructionID = null;
            // A null entries array leaves the item with no keys, so it is later dropped for
            // lacking an instruction ID.
            for (int j=0; (entries != null) && (j < entries.length); j++)
            {
                String key = entries[j].getAttribute("key");
                // Entries with a blank key or blank value are skipped entirely, so they can
                // neither be stored nor supply the instruction ID.
                if ((key == null) || (key.trim().length() == 0))
                {
                    continue;
                }
                
                String value = ICEXmlUtil.getNodeValue(entries[j]);
                if ((value == null) || (value.trim().length() == 0))
                {
                    continue;
                }
                
                // The instruction ID is also stored as an ordinary key, so it appears again when
                // the status is written back out.
                if ("instructionID".equals(key))
                {
                    instructionID = value;
                }
                
                currentStatus.put(key, value);
            }

            // Items without an instruction ID are discarded, because update could never locate
            // them.
            if (instructionID != null)
            {
                this.progressData.add(currentStatus);
                // The map's size before this put is used as the new status's position, matching
                // the slot just appended to progressData.
                this.indexMap.put(instructionID, Integer.valueOf(this.indexMap.size()));
            }
        }        
    }
    
    public final void update(String data)
    {
        // The parsed status goes through the overload below, which ignores a null.
        this.update(ICEStatus.fromString(data));
    }

    public final void update(ICEStatus status)
    {
        if (status == null)
        {
            return;
        }
        
        // A status without an instruction ID is silently dropped.
        String instructionID = status.getInstructionID();
        if (instructionID != null)
        {
            Integer position = this.indexMap.get(instructionID);
            if (position != null)
            {
                // The caller's own ICEStatus object is stored, not a copy, so later changes such
                // as normalize are visible to the caller.
                progressData.set(position.intValue(), status);
            }
            else
            {
                progressData.add(status);
                // Appending puts the status at the last index, which is size minus one.
                position = Integer.valueOf(progressData.size()-1);
                this.indexMap.put(instructionID, position);
            }
        }
    }
    
    /**
     * Marks every status that is not done, failed, not started or stopped as stopped.
     */
    public final void normalize()
    {
        // A status with no messageID matches none of the four constants, so it too is set to
        // stopped; the change is made on the stored objects in place.
        ICEStatus element;
        String messageID;
        for (Enumeration<ICEStatus> elements = this.progressData.elements(); elements.hasMoreElements(); )
        {
            element = elements.nextElement();
            
            messageID = (String)element.get("messageID");
            if (!BundleConstants.STATUS_DONE.equals(messageID) && 
                !BundleConstants.STATUS_FAILED.equals(messageID) && 
                !BundleConstants.STATUS_NOTSTARTED.equals(messageID) && 
                !BundleConstants.STATUS_STOPPED.equals(messageID))
            {
                element.put("messageID", BundleConstants.STATUS_STOPPED);                
            }
            
        }        
    }
    
    @Override
    public final Document toXML()
    {
        Document progressDocument = ICEXmlUtil.createXmlDocument();
        Element progressElement = progressDocument.createElement(this.getType().toString());
        progressDocument.appendChild(progressElement);
        
        // items collects statuses that have no target, and cumulatedItems keeps one merged item
        // per target or module name.
        Vector<Hashtable<String, String>> items = new Vector<Hashtable<String, String>>();
        Hashtable<String, Hashtable<String, String>> cumulatedItems = new Hashtable<String, Hashtable<String, String>>();

        int totalHits = 0;
        for (Enumeration<ICEStatus> elements=this.progressData.elements(); elements.hasMoreElements(); )
        {
            ICEStatus iceStatus = elements.nextElement();

            String hits = (String) iceStatus.get("hits");
            String estimate = (String) iceStatus.get("estimate");
            
            int currentHits = 0;    
            if (hits != null)
            {
                try
                {
                    // Integer.decode also accepts hex and octal forms, so "0x10" counts as 16 and
                    // "010" as 8, while unparseable text counts as 0. Every status adds to
                    // totalHits, whether it has a target or not.
                    currentHits = Integer.decode(hits).intValue();
                }
                catch (NumberFormatException nfe)
                {
                    currentHits = 0;
                }
                totalHits += currentHits;
            }

            // The grouping key is the targetID, or the module name when the targetID is absent.
            String targetID = (String) iceStatus.get("targetID");
            if (targetID == null)
            {
                targetID = iceStatus.getModuleName();
            }
            Hashtable<String, String> previousItem = (targetID != null) ? cumulatedItems.get(targetID) : null;
            if ((targetID != null) && (previousItem != null)) 
            {
                int previousHits = 0;
                try
                {
                    // Missing or non-decimal earlier hits become 0 here; for example, earlier "5"
                    // plus current "3" gives "8".
                    previousHits = Integer.valueOf(previousItem.get("hits")).intValue();
                }
                catch (NumberFormatException nfe)
                {
                    previousHits = 0;
                }
                
                hits = Integer.toString(previousHits + currentHits);

                // A current estimate replaces the earlier one rather than being added to it; the
                // earlier one is kept only when the current status has none.
                if (estimate == null)
                {
                    estimate = previousItem.get("estimate");
                }
            }

            // Copies every key except hits and estimate, whose merged values are added below; keys
            // the earlier item had but this status lacks are lost.
            Enumeration<Object> itemElements = iceStatus.getKeys();
            Hashtable<String, String> item = new Hashtable<String, String>();
            for (; itemElements.hasMoreElements(); )
            {
                Object key = itemElements.nextElement();
                String value = null;
                if ("hits".equals(key) || "estimate".equals(key))
                {
                    continue;
                }
                else
                {
                    value = (iceStatus.get(key)).toString();
                }
                if (value != null)
                {
                    item.put(key.toString(), value);
                }
            }
            
            if (hits != null)
            {
                item.put("hits", hits);
            }
            if (estimate != null)
            {
                item.put("estimate", estimate);                
            }
            
            // The merged item replaces the earlier one for this target, so each target yields a
            // single item.
            if (targetID != null)
            {
                cumulatedItems.put(targetID, item);
            }
            else 
            {
                items.add(item);
            }
        }
        
        // Only grouped items count toward totalEstimate; a missing or non-numeric estimate adds 0,
        // for example items estimating "10" and "x" total 10.
        long totalEstimate = 0;
        for (Enumeration<Hashtable<String, String>> enumeration=cumulatedItems.elements(); enumeration.hasMoreElements(); )
        {
            Hashtable<String, String> currentItem = enumeration.nextElement();
            // Grouped items come after untargeted ones, in Hashtable enumeration order, which is
            // not fixed.
            items.add(currentItem);

            long currentEstimate = 0;
            try
            {
                currentEstimate = Long.valueOf(currentItem.get("estimate")).longValue();
            }
            catch (Exception e)
            {
                currentEstimate = 0;
            }
            
            totalEstimate += currentEstimate;
        }
        
        // The totals are written before ITEMS, so they come first in the output.
        Element totalHitsElement = ICEXmlUtil.createElement(progressDocument, 
                                                            "TOTAL_HITS", 
                                                            Integer.toString(totalHits));
        progressElement.appendChild(totalHitsElement);
        Element totalEstimateElement = ICEXmlUtil.createElement(progressDocument, 
                                                                "TOTAL_ESTIMATE", 
                                                                Long.toString(totalEstimate));
        progressElement.appendChild(totalEstimateElement);
        Element itemsElement = ICEXmlUtil.createElement(progressDocument, "ITEMS", null);
        progressElement.appendChild(itemsElement);
        
        for (int i=0; i < items.size(); i++)
        {
            Hashtable<String, String> currentItem = items.elementAt(i);
            Element itemElement = ICEXmlUtil.createElement(progressDocument, "ITEM", null);
            itemsElement.appendChild(itemElement);
            copyHashTable(progressDocument, 
                          itemElement, 
                          currentItem);
        }
        
        return progressDocument;
    }

    @Override
    public final String toString()
    {
        // The document is rebuilt on every call, reflecting the current statuses.
        return ICEXmlUtil.documentToString(this.toXML());
    }
    
    protected final Element copyHashTable(Document xmlDocument, Element element, Hashtable<String, String> hashtable)
    {
        // Without a document or target element nothing is written and null is returned.
        if ((xmlDocument == null) || (element == null))
        {
            return null;
        }
        
        Object key;
        // Each pair becomes an ENTRY element whose key attribute holds the name, the same shape
        // init reads back.
        for (Enumeration<String> keysEnum = hashtable.keys(); keysEnum.hasMoreElements(); )
        {
            key = keysEnum.nextElement();
            Element itemElement =  ICEXmlUtil.createElement(xmlDocument, 
                                                            "ENTRY", 
                                                            hashtable.get(key));
            itemElement.setAttribute("key", key.toString());
            element.appendChild(itemElement);
        }
        
        return element;       
    }    
    
}
