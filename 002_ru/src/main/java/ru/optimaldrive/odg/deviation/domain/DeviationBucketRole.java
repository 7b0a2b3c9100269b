/*
 * Persists a role name belonging to one deviation bucket; equality follows the generated id and
 * the name is its display text.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A named role of a deviation bucket.
 */
@Entity
public class DeviationBucketRole {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Many roles can belong to one bucket, and the bucket itself keeps no list of them.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviationBucketRole)) {
            return false;
        }
        // Roles without an id equal only themselves.
        return id != null && id.equals(((DeviationBucketRole) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until saved.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Never null: a missing name yields an empty string.
        return name != null ? name : "";
    }
}
