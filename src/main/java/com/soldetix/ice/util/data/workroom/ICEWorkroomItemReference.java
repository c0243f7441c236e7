/*
 * Wraps one workroom item with a reference count, a storage flag, a delete mark and two base
 * markers, all read and set by callers. The count starts at 1 unless the two-argument constructor
 * supplies another value, and the flag defaults to the repository's PERSISTENT_FLAG. Nothing here
 * acts on these values itself.
 */
package com.soldetix.ice.util.data.workroom;

public class ICEWorkroomItemReference{
    private ICEWorkroomItem workroomItem = null;
    private int references = 1;
    private int flag = ICEWorkroomItemRepository.PERSISTENT_FLAG;
    private boolean isDeleteMark = false;
    
    private boolean baseAllocated = false;
    private boolean usedFromBase = false;
    
    public ICEWorkroomItemReference(int references, int flag){
        this.references = references;
        this.flag = flag;
    }
    
    public ICEWorkroomItemReference(int flag){
        this.flag = flag;
    }
    
    public int getReferences(){
        return references;
    }
    
    /**
     * Package-private, so only classes in this package can attach the item; getWorkroomItem
     * returns null until this is called.
     */
    void setWorkroomItem(ICEWorkroomItem workroomItem){
        this.workroomItem = workroomItem;
    }
    public ICEWorkroomItem getWorkroomItem(){
        return workroomItem;
    }
    
    /**
     * Plain unsynchronized increment and decrement with no lower or upper bound.
     */
    public void incrementReferences(){
        references++;
    }
    
    public void decrementReferences(){
        references--;
    }
    
    public int getFlag(){
        return flag;
    }
    
    public void setFlag(int flag){
        this.flag = flag;
    }

    public boolean isDeleteMark() {
        return isDeleteMark;
    }

    public void setDeleteMark(boolean deleteMark) {
        isDeleteMark = deleteMark;
    }
    
    public boolean isUsedFromBase(){
        return usedFromBase;
    }
    
    public void setUsedFromBase(boolean usedFromBase){
        this.usedFromBase = usedFromBase;
    }
    
    public boolean isBaseAllocated(){
        return baseAllocated;
    }
    
    public void setBaseAllocated(boolean baseAllocated){
        this.baseAllocated = baseAllocated;
    }
}
