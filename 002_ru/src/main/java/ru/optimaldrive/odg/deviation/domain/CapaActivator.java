/*
 * JPA entity pairing one Capa, through a many-to-one reference, with an active flag; several
 * activators may refer to the same action.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Activation of a CAPA action.
 */
@Entity
public class CapaActivator {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Capa activatedCapa;

    /**
     * Primitive, so a new instance starts as false.
     */
    private boolean active;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Capa getActivatedCapa() {
        return activatedCapa;
    }

    public void setActivatedCapa(Capa activatedCapa) {
        this.activatedCapa = activatedCapa;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CapaActivator)) {
            return false;
        }
        // Unsaved instances equal only themselves; saved ones compare by id alone, so
        // activatedCapa and active play no part.
        return id != null && id.equals(((CapaActivator) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
