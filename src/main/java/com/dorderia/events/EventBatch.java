package com.dorderia.events;

/**
 * This class is used to store all Events information for individual event blob
 */
public final class EventBatch {

    /**
     * ids[i] is the _id of line i in events. It is used to delete the sent rows.
     */
    public String[] ids;
    public String events;

    /**
     * Constructor
     *
     * @param events
     * @param ids
     */
    public EventBatch(String events, String ids[]) {
        this.ids = ids;
        this.events = events;
    }
}
