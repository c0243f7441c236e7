package com.soldetix.ice.util.data.workroom;

/**
 * An enumeration with all the entity types that an user can save in workroom
 * from the iCE search engine
 */
public enum ICEWorkroomItemTypes {

    /**
    * The result set type
    */
    RESULT_SET_TYPE,
    /**
    * The vocabulary type
    */
    VOCABULARY_TYPE,
    /**
    * The search type
    */
    SAVED_SEARCH_TYPE,
    /**
     * The list type
     */
    LIST_TYPE
}
