/*
 * Persistent result of checking one resource installation during a stock-taking: the old and
 * current quantities, who checked and approved it, when, and whether it matched or was in stock.
 * InventoryTask counts an element as done once checked is set, and identity follows the generated
 * id.
 */
package ru.selreria.odgassist.model.inventory;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceInstallation;

/**
 * One installation to check in a stock-taking: the quantity found against the recorded one.
 */
@Entity
public class InventoryElement implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private ResourceInstallation resourceInstallation;

    @Temporal(TemporalType.TIMESTAMP)
    private Date checkDate;

    /**
     * Wrapper types let null mean not recorded yet, unlike the false default given to utilization.
     */
    private Double oldValue;

    private Double currentValue;

    /**
     * The only field with a default: false on new objects, while match and inStock stay null until
     * set.
     */
    private Boolean utilization = false;

    /**
     * Non-null marks the element as checked; InventoryTask.getCompleteProgress counts elements by
     * this field alone.
     */
    @ManyToOne
    private MasterUser checked;

    @ManyToOne
    private MasterUser approvedBy;

    @Column(name = "match_value")
    private Boolean match;

    private Boolean inStock;

    @Column(columnDefinition = "text")
    private String description;

    public InventoryElement() {
    }

    /**
     * Integer overload: null stays null, otherwise the value is widened, e.g. 5 becomes 5.0. A
     * call with an int such as setCurrentValue(5) binds here through boxing, while a bare
     * setCurrentValue(null) does not compile because it matches both overloads; cast the null.
     */
    public void setCurrentValue(Integer currentValue) {
        this.currentValue = currentValue == null ? null : currentValue.doubleValue();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ResourceInstallation getResourceInstallation() {
        return resourceInstallation;
    }

    public void setResourceInstallation(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }

    public Date getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    public Double getOldValue() {
        return oldValue;
    }

    public void setOldValue(Double oldValue) {
        this.oldValue = oldValue;
    }

    public Double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Double currentValue) {
        this.currentValue = currentValue;
    }

    public Boolean getUtilization() {
        return utilization;
    }

    public void setUtilization(Boolean utilization) {
        this.utilization = utilization;
    }

    public MasterUser getChecked() {
        return checked;
    }

    public void setChecked(MasterUser checked) {
        this.checked = checked;
    }

    public MasterUser getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(MasterUser approvedBy) {
        this.approvedBy = approvedBy;
    }

    public Boolean getMatch() {
        return match;
    }

    public void setMatch(Boolean match) {
        this.match = match;
    }

    public Boolean getInStock() {
        return inStock;
    }

    public void setInStock(Boolean inStock) {
        this.inStock = inStock;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Installation text followed by the id in parentheses, e.g. an installation shown as Pump
        // with id 7 gives Pump (7); with no installation only (7) remains, and an unsaved element
        // shows (null).
        return (resourceInstallation != null ? resourceInstallation + " " : "") + "(" + id + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Unsaved elements equal only themselves; saved ones compare by id, and the hash switches
        // from identity to id on save.
        if (!(o instanceof InventoryElement) || id == null) {
            return false;
        }
        return id.equals(((InventoryElement) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
