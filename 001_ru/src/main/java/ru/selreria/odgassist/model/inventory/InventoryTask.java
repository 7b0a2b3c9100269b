/*
 * Persistent stock-taking task for a division group: who created it and who is responsible, which
 * storage positions it covers, which users have access and the InventoryElement rows it collects.
 * getCompleteProgress derives progress from those elements, and identity follows the generated id.
 */
package ru.selreria.odgassist.model.inventory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;

/**
 * A stock-taking of the resource installations of some storage positions.
 */
@Entity
public class InventoryTask implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private MasterUser creator;

    @ManyToOne
    private MasterUser responsible;

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

    @ManyToOne
    private DivGroup divGroup;

    /**
     * All collections start as empty lists, so getters on a new task never return null unless a
     * setter passes null.
     */
    @ManyToMany
    private List<ResourceStoragePosition> resourceStoragePositions = new ArrayList<>();

    /**
     * Primitive flag, false on a new task; it is set on its own and not derived from
     * getCompleteProgress.
     */
    private boolean complete;

    @ManyToMany
    private List<MasterUser> accessedUsers = new ArrayList<>();

    /**
     * Source of getCompleteProgress: an element counts as done when its checked user is set.
     */
    @OneToMany
    private List<InventoryElement> inventoryElements = new ArrayList<>();

    public InventoryTask() {
    }

    /** Share of the elements already checked, in whole percent (0 without elements). */
    public int getCompleteProgress() {
        if (inventoryElements.isEmpty()) {
            return 0;
        }
        // The count is a long, so multiplying by 100 cannot overflow for any list size.
        long checkedCount = inventoryElements.stream().filter(element -> element.getChecked() != null).count();
        // Integer division rounds down: 2 of 3 checked gives 200 / 3 = 66, and the value reaches
        // 100 only when every element is checked.
        return (int) (checkedCount * 100 / inventoryElements.size());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MasterUser getCreator() {
        return creator;
    }

    public void setCreator(MasterUser creator) {
        this.creator = creator;
    }

    public MasterUser getResponsible() {
        return responsible;
    }

    public void setResponsible(MasterUser responsible) {
        this.responsible = responsible;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public DivGroup getDivGroup() {
        return divGroup;
    }

    public void setDivGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
    }

    public List<ResourceStoragePosition> getResourceStoragePositions() {
        return resourceStoragePositions;
    }

    public void setResourceStoragePositions(List<ResourceStoragePosition> resourceStoragePositions) {
        this.resourceStoragePositions = resourceStoragePositions;
    }

    public boolean getComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public List<MasterUser> getAccessedUsers() {
        return accessedUsers;
    }

    public void setAccessedUsers(List<MasterUser> accessedUsers) {
        this.accessedUsers = accessedUsers;
    }

    public List<InventoryElement> getInventoryElements() {
        return inventoryElements;
    }

    /**
     * Keeps the given list reference, so later changes to it change the progress figure too.
     */
    public void setInventoryElements(List<InventoryElement> inventoryElements) {
        this.inventoryElements = inventoryElements;
    }

    @Override
    public String toString() {
        // Fixed Russian label, then the division group when present, then the id in parentheses;
        // an unsaved task without a group yields the label followed by (null).
        return "Инвентаризация" + (divGroup != null ? " " + divGroup : "") + " (" + id + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Null id means unsaved: equal only to itself, and hashCode uses the identity hash until
        // the id is set.
        if (!(o instanceof InventoryTask) || id == null) {
            return false;
        }
        return id.equals(((InventoryTask) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
