package com.soldetix.ice.util.data.workroom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class keeps the meta data informations about a result set (from workroom saving).
 * Those meta data can be only general ones or specific too for a result set or
 * a saved search.
 */
public abstract class ICEWorkroomItemMetaData{
    /**
     * One-based slot in the owning index; -1 until an index assigns it, and values of 0 or less
     * are never removed from the index vector.
     */
    protected int position = -1;
    protected String identifier = null;
    protected boolean temporary = false;
    protected boolean visible = false;
    protected String name = null;
    protected String description = null;
    /**
     * Public as well as reachable through the accessors, so it can change without the setters.
     */
    public String created = null;
    public String query = null;
    protected ICEWorkroomItemTypes resourceType = null;
    protected String location=null;
    /**
     * Leaves every other field at its default, including position -1 and both flags false.
     */
    protected ICEWorkroomItemMetaData(ICEWorkroomItemTypes resourceType){
        this.resourceType=resourceType;
    }

    /**
     * Constructor.
     * @param resourceType the resource type
     * @param identifier the identifier
     * @param created the created date/time
     * @param visible a flag which specify if the result set is visible
     * @param temporary a flag which specify if the result set is temporary
     * @param name the name
     * @param description the description
     * @param query the query (from metasearch)
     */
    public ICEWorkroomItemMetaData(ICEWorkroomItemTypes resourceType,
            String identifier,
            String created,
            boolean visible,
            boolean temporary,
            String name,
            String description,
            String query){
        this.identifier = identifier;
        this.created=created;
        this.visible=visible;
        this.temporary=temporary;
        this.name = name;
        this.description = description;
        this.query=query;
        this.resourceType=resourceType;
    }

    /**
     * Constructor with a location param.
     * @param resourceType the resource type
     * @param identifier the identifier
     * @param created the created date/time
     * @param visible a flag which specify if the result set is visible
     * @param temporary a flag which specify if the result set is temporary
     * @param name the name
     * @param description the description
     * @param query the query (from metasearch)
     * @param location - the location from where this object was read in the  repository
     */
    public ICEWorkroomItemMetaData(ICEWorkroomItemTypes resourceType,
            String identifier,
            String created,
            boolean visible,
            boolean temporary,
            String name,
            String description,
            String query,
            String location){
        this.identifier = identifier;
        this.created=created;
        this.visible=visible;
        this.temporary=temporary;
        this.name = name;
        this.description = description;
        this.query=query;
        this.resourceType=resourceType;
        this.location=location;
    }

    /**
     * Generates XML form of this object.
     * @param xmlDoc the document
     * @return an <code>Element</code> - the element created
     */
    public abstract Element toElement(Document xmlDoc);

    /**
     * Parses a document and extracts meta data informations contained in it.
     * @param items a document with meta data elements
     * @return the meta data informations contained in the document
     */
    public abstract ICEWorkroomItemMetaData[] parse(Document items);

    /**
     * Sets the index position.
     * @param position the index position
     */
    public void setPosition (int position){ this.position=position; }
    /**
     * Returns the index position.
     * @return the position
     */
    public int getPosition (){ return position; }

    /**
     * Sets the identifier.
     * @param newIdentifier the identifier
     */
    public void setIdentifier(String newIdentifier){identifier=newIdentifier;}
    /**
     * Returns current identifier.
     * @return the identifier
     */
    public String getIdentifier(){ return identifier; }

    /**
     * Sets the visibility.
     * @param visibility the visibility
     */
    public void setVisible(boolean visibility){visible=visibility;}
    /**
     * Returns the visibility.
     * @return a boolean which specify if the result set is visible
     */
    public boolean isVisible(){return visible;}

    /**
     * Returns the temporary state.
     * @return a boolean which specify if the result set is temporary
     */
    public boolean isTemporary(){ return temporary; }
    /**
     * Sets the temporary state.
     * @param temporary the temporary state
     */
    public void setTemporary(boolean temporary){ this.temporary = temporary; }

    /**
     * Sets the name.
     * @param name the name
     */
    public void setName(String name){this.name=name;}
    /**
     * Returns the name.
     * @return the name
     */
    public String getName(){ return name; }

    /**
     * Sets creation date/time.
     * @param created the created date/time
     */
    public void setCreated(String created){ this.created=created; }
    /**
     * Returns created date/time
     * @return the created date/time
     */
    public String getCreated(){return created;}

    /**
     * Sets the description.
     * @param description the description
     */
    public void setDescription(String description){this.description=description;}
    /**
     * Returns the description
     * @return the description
     */
    public String getDescription(){ return description; }

    /**
     * Setst the query (from metasearch).
     * @param query the query (from metasearch)
     */
    public void setQuery(String query){this.query=query;}
    /**
     * Returns the query (from metasearch)
     * @return the query (from metasearch)
     */
    public String getQuery(){ return query; }

    /**
     * Sets the resource type
     * @param resourceType a <code>ICEWorkroomItemTypes</code> - the resourceType
     */
    public void setResourceType(ICEWorkroomItemTypes resourceType){ this.resourceType=resourceType; }
    /**
     * Returns the resource type
     * @return a <code>ICEWorkroomItemTypes</code> - the resourceType
     */
    public ICEWorkroomItemTypes getResourceType(){ return resourceType; }
    /**
     * Returns the location on disk.
     * @return a <code>String</code> - location from where this object was read in the  repository
     */
    public String getLocation(){
        return location;
    }
    /**
     * Sets the location path to disk.
     * @param location a <code>String</code> - the location on disk
     */
    public void setLocation(String location){
        this.location =location;
    }
    
    /**
     * Compares only created, description, identifier, name, visible, temporary and query;
     * position, location and resource type are ignored, and hashCode is not overridden, so
     * hash-based collections may treat equal objects as different.
     */
    @Override
    public boolean equals(Object obj){
        if (obj instanceof ICEWorkroomItemMetaData){
            ICEWorkroomItemMetaData metaData = (ICEWorkroomItemMetaData)obj;
            return equals(metaData.getCreated(), getCreated()) &&
            equals(metaData.getDescription(), getDescription()) &&
            equals(metaData.getIdentifier(), getIdentifier()) &&
            equals(metaData.getName(), getName()) &&
            metaData.isVisible() == isVisible() &&
            metaData.isTemporary() == isTemporary() &&
            equals(metaData.getQuery(), getQuery());
	}
        return false;
    }
    
    /**
     * Null-tolerant equality: two nulls match, while a null first argument against a non-null
     * second does not.
     */
    protected boolean equals(Object o1, Object o2){
        if (o1 == o2){
            return true;
        }else{
            if (o1 != null){
                return o1.equals(o2);
            }else{
                return false;
            }
        }
    }
}
