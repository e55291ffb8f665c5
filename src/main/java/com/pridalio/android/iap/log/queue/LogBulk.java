/*
 * Groups log records into one send unit with a random UUID id, numbering each record by its
 * position and summing the records' JSON sizes as they are added.
 */
package com.pridalio.android.iap.log.queue;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class LogBulk {

    private List<LogRecord> items;
    private long totalSize;
    private String name;
    private String id;

    public LogBulk(@NonNull Collection<? extends LogRecord> items) {
        this.items = new ArrayList<>();
        this.id = UUID.randomUUID().toString();

        addAll(items);
    }

    public void addAll(@NonNull Collection<? extends LogRecord> items) {
        for (LogRecord item : items) {
            add(item);
        }
    }

    public void add(@NonNull LogRecord item) {
        if (items == null) {
            items = new ArrayList<>();
        }

        // The index is the list size before adding, so three records get indices 0, 1 and 2;
        // adding to an existing bulk continues the numbering.
        item.setBulkIndex(items.size());
        items.add(item);

        // The total counts characters of each record's data string, not bytes.
        totalSize += item.getJsonSize();
    }

    public Collection<LogRecord> getItems() {
        return items;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public long getTotalSize() {
        return items == null ? 0 : totalSize;
    }

    public String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    /**
     * Stamps the same time on every record, as the transfer thread does just before sending.
     */
    public void setSendTime(long time) {
        if (items != null) {
            for (LogRecord item : items) {
                item.setSendTime(time);
            }
        }
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return (items == null ? null : items.toString());
    }
}
