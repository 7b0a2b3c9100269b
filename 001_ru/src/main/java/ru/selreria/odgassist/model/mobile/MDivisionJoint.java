/*
 * Holds one ordering rule between divisions: a task division, the set of divisions listed to be
 * completed before it, and a timeout that defaults to 0, plus an id.
 */
package ru.selreria.odgassist.model.mobile;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

@XmlTransient
public class MDivisionJoint implements Serializable {
    private Long id;
    private MDivision task;
    private Set<MDivision> shouldBeCompletedBefore = new HashSet<>();

    private long timeout = 0;

    public MDivisionJoint() {
    }

    /**
     * Keeps the given set itself rather than a copy, so later changes the caller makes show up
     * here. MDivision's hash depends on its point count and links, so changing a division after it
     * is in this set can stop contains from finding it.
     */
    public MDivisionJoint(Long id, MDivision task, Set<MDivision> shouldBeCompletedBefore) {

        this.id = id;
        this.task = task;
        this.shouldBeCompletedBefore = shouldBeCompletedBefore;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MDivision getTask() {
        return task;
    }

    public void setTask(MDivision task) {
        this.task = task;
    }

    public Set<MDivision> getShouldBeCompletedBefore() {
        return shouldBeCompletedBefore;
    }

    public void setShouldBeCompletedBefore(Set<MDivision> shouldBeCompletedBefore) {
        this.shouldBeCompletedBefore = shouldBeCompletedBefore;
    }

    private static final long serialVersionUID = 0;

}
