package com.soldetix.ice.util.data;

/**
   An interface which represents the part related to update, append or delete records
   @see ICERecord
 */
public interface ICERecordUpdate 
{

    /**
	   Represents an update operation. The record contained in this structure is the record that will be updated.
       @return a ICErecord object, which is the record that will be updated
    */
    public ICERecord getUpdateSection();

    /**
       Represents an append operation on an update update. The record contained in this structure is the record that will be appended to the original record
       @return an ICERecord object, which is the record that will be appended to the original record
    */
    public ICERecord getAppendSection();

    /**
       Represents a delete operation. The record contained in this structure indicates the fields and key that will be removed from the original record
       @return an ICErecord object, which indicates the fields and key that will be removed from the original record
    */
    public ICERecord getDeleteSection();
	
}
