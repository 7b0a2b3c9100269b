/*
 * Persistent entity for one named stage of a mixture's process, keyed by a database-generated id
 * that alone drives equals and hashCode.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A stage of the technological process of a mixture.
 */
@Entity
public class TechProcessStage {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String stageName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TechProcessStage)) {
            return false;
        }
        // Two stages are equal only when both carry the same non-null id, so an unsaved stage
        // equals only itself.
        return id != null && id.equals(((TechProcessStage) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Never null: an unnamed stage prints as an empty string.
        return stageName != null ? stageName : "";
    }
}
