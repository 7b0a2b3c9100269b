/*
 * Persists a CAPA plan: the owning process, an optional source plan, its list of actions, a
 * creation timestamp and a flag. Hibernate never writes the state. On load it is filled from
 * STATE_FORMULA, and getCapaPlanState recomputes it in memory with CapaPlanState.of. Both read the
 * source plan's actions when one is set. getClosingDate depends on that state, and equality and
 * hashing follow the generated id.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Formula;

import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * A plan of CAPA actions, created by the process it belongs to. A plan joined to another plan
 * (sourceCapaPlan) works on the actions of that plan.
 */
@Entity
public class CapaPlan {

    /**
     * The rule of {@link CapaPlanState#of} in SQL, so that queries by state see the current states
     * of the actions.
     */
    static final String STATE_FORMULA = "(select case"
            + " when count(c.id) = 0 then 'PREPARING'"
            + " when sum(case when c.capastate is null or c.capastate in ('OPEN', 'CORRECTION') then 1 else 0 end) > 0 then 'PREPARING'"
            + " when sum(case when c.capastate in ('CLOSED', 'NULLED') then 1 else 0 end) = count(c.id) then 'END'"
            + " else 'IN_PROGRESS' end"
            + " from capaplan_capaelements j join capa c on c.id = j.capaelements_id"
            + " where j.capaplan_id = coalesce(sourcecapaplan_id, id))";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Hibernate fills this from the formula on load and does not write it back, so the PREPARING
     * default matters only until a load or the getter replaces it.
     */
    @Formula(STATE_FORMULA)
    @Enumerated(EnumType.STRING)
    private CapaPlanState capaPlanState = CapaPlanState.PREPARING;

    @ManyToOne
    private ProcessInstance capaProcessInstance;

    /**
     * Its join column must stay sourcecapaplan_id, the name STATE_FORMULA reads.
     */
    @ManyToOne
    @JoinColumn(name = "sourcecapaplan_id")
    private CapaPlan sourceCapaPlan;

    /**
     * STATE_FORMULA queries this join table and both of its columns by name, so renaming them here
     * alone would make loaded states disagree with computed ones.
     */
    @ManyToMany
    @JoinTable(name = "capaplan_capaelements",
            joinColumns = @JoinColumn(name = "capaplan_id"),
            inverseJoinColumns = @JoinColumn(name = "capaelements_id"))
    private List<Capa> capaElements = new ArrayList<>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate = new Date();

    private boolean externalActivated;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The state follows the actions the plan works on (those of the source plan when it is joined
     * to one), see {@link CapaPlanState#of}.
     */
    public CapaPlanState getCapaPlanState() {
        // When the plan is joined, its own capaElements are ignored, matching the coalesce in the
        // formula.
        List<Capa> actions = sourceCapaPlan != null ? sourceCapaPlan.getCapaElements() : capaElements;
        // Overwrites the field on each call. For example, APPROVED and CLOSED give IN_PROGRESS,
        // CLOSED and NULLED give END, and no actions give PREPARING.
        capaPlanState = CapaPlanState.of(actions);
        return capaPlanState;
    }

    /**
     * The next getCapaPlanState call replaces whatever is set here.
     */
    public void setCapaPlanState(CapaPlanState capaPlanState) {
        this.capaPlanState = capaPlanState;
    }

    public ProcessInstance getCapaProcessInstance() {
        return capaProcessInstance;
    }

    public void setCapaProcessInstance(ProcessInstance capaProcessInstance) {
        this.capaProcessInstance = capaProcessInstance;
    }

    public CapaPlan getSourceCapaPlan() {
        return sourceCapaPlan;
    }

    public void setSourceCapaPlan(CapaPlan sourceCapaPlan) {
        this.sourceCapaPlan = sourceCapaPlan;
    }

    public List<Capa> getCapaElements() {
        return capaElements;
    }

    public void setCapaElements(List<Capa> capaElements) {
        this.capaElements = capaElements;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * The latest real closing date of the actions once the plan has ended, else null.
     */
    public Date getClosingDate() {
        // A plan not in END returns null even if some actions already have closing dates.
        if (getCapaPlanState() != CapaPlanState.END) {
            return null;
        }
        List<Capa> actions = sourceCapaPlan != null ? sourceCapaPlan.getCapaElements() : capaElements;
        Date latest = null;
        for (Capa action : actions) {
            Date closed = action.getRealClosingDate();
            // Keeps the latest date and skips nulls: with d1 before d2 the result is d2, and if no
            // action has a date the result stays null.
            if (closed != null && (latest == null || closed.after(latest))) {
                latest = closed;
            }
        }
        return latest;
    }

    public boolean getExternalActivated() {
        return externalActivated;
    }

    public void setExternalActivated(boolean externalActivated) {
        this.externalActivated = externalActivated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CapaPlan)) {
            return false;
        }
        // Unsaved plans (null id) equal only themselves.
        return id != null && id.equals(((CapaPlan) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash switches from the identity hash to the id's hash once an id is assigned.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Without a process this gives, for example, "CAPA plan 7", or "CAPA plan null" before the
        // first insert.
        return capaProcessInstance != null ? capaProcessInstance.toString() : "CAPA plan " + id;
    }
}
