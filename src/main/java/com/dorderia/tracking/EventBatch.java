/*
 * Pairs one report payload with the store row ids it holds.
 */
package com.dorderia.tracking;

public class EventBatch {
    public String data;
    public String[] ids;

    public EventBatch(final String data, final String[] ids) {
        this.ids = ids;
        this.data = data;
    }
}
