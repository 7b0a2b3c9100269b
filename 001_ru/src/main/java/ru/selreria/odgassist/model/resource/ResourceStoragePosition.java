package ru.selreria.odgassist.model.resource;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.service.DefaultService;

/**
 * A place where resource installations are stored (a shelf, a fridge).
 */
@Entity
public class ResourceStoragePosition implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String positionName;

    @ManyToOne
    private DivGroup divGroup;

    private boolean stashed;

    public ResourceStoragePosition() {
    }

    /** Prefix of a storage position code, followed by its id. */
    public static final String CODE_PREFIX = "SP";

    /**
     * Finds the position a scanned or typed code stands for ({@link #CODE_PREFIX} followed by the
     * id, case and blanks ignored); null when the text is no position code or no such position exists.
     */
    public static ResourceStoragePosition convertFromString(String code) {
        if (code == null) {
            return null;
        }
        // Removes blanks anywhere, not only at the ends, before upper-casing: " sp 4 2 " becomes
        // "SP42".
        String text = code.replaceAll("\\s+", "").toUpperCase();
        // A bare "SP" or any other prefix is rejected here rather than left to parsing.
        if (!text.startsWith(CODE_PREFIX) || text.length() == CODE_PREFIX.length()) {
            return null;
        }
        long positionId;
        try {
            // parseLong accepts a leading sign, so "SP-7" is looked up as -7. Digits beyond the
            // long range throw and give null.
            positionId = Long.parseLong(text.substring(CODE_PREFIX.length()));
        } catch (NumberFormatException e) {
            return null;
        }
        // Goes to the service on every call, so the service must be available wherever codes are
        // converted.
        return DefaultService.getResourceManagementService().getResourceStoragePosition(positionId);
    }

    public String getCodeText() {
        // Inverse of convertFromString: id 42 gives "SP42". An unsaved position gives "SPnull",
        // which convertFromString rejects.
        return CODE_PREFIX + getId();
    }

    @Override
    public String toString() {
        return positionName == null ? "" : positionName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public DivGroup getDivGroup() {
        return divGroup;
    }

    public void setDivGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
    }

    public boolean getStashed() {
        return stashed;
    }

    public void setStashed(boolean stashed) {
        this.stashed = stashed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equal only by database id; an unsaved position equals only itself.
        if (!(o instanceof ResourceStoragePosition) || id == null) {
            return false;
        }
        return id.equals(((ResourceStoragePosition) o).getId());
    }

    @Override
    public int hashCode() {
        // Hash changes when the id is assigned, so hash-based collections must not hold a position
        // across its first save.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
