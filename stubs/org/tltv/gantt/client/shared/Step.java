// Stand-in for the Gantt add-on (org.tltv.gantt), which no registry serves: one bar of a Gantt
// chart, from startDate to endDate (epoch milliseconds), identified by its uid.
package org.tltv.gantt.client.shared;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class Step implements Serializable {

    private final String uid = UUID.randomUUID().toString();
    private String caption;
    private String description;
    private String backgroundColor = "#7cb5ec";
    private long startDate;
    private long endDate;

    public Step() {
    }

    public Step(String caption) {
        this.caption = caption;
    }

    public String getUid() {
        return uid;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /** A CSS colour, e.g. #7cb5ec. */
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate.getTime();
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate.getTime();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Step && uid.equals(((Step) o).uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}
