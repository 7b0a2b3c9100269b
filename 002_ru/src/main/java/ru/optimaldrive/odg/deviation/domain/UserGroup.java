/*
 * Persistent, named user group tied many-to-one to a DeviationBucket; groups sort by generated id,
 * and equality and hashing also use that id.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A group of users; its deviation bucket grants the rights of its members.
 */
@Entity
public class UserGroup implements Comparable<UserGroup> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Several groups may share one bucket.
     */
    @ManyToOne
    private DeviationBucket deviationBucket;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DeviationBucket getDeviationBucket() {
        return deviationBucket;
    }

    public void setDeviationBucket(DeviationBucket deviationBucket) {
        this.deviationBucket = deviationBucket;
    }

    /**
     * Groups order by id, so the first one created comes first.
     */
    @Override
    public int compareTo(UserGroup other) {
        // Null ids sort last: a null id against a set one gives 1, a set id against null gives -1,
        // and two nulls compare as 0.
        if (id == null || other.getId() == null) {
            return id == null ? (other.getId() == null ? 0 : 1) : -1;
        }
        // With both ids set, plain numeric order, so id 3 comes before id 10.
        return id.compareTo(other.getId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserGroup)) {
            return false;
        }
        return id != null && id.equals(((UserGroup) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Never null, so it can be shown directly as a label.
        return name != null ? name : "";
    }
}
