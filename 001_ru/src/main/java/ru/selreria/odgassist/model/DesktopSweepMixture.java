/*
 * Stores, as a JPA entity, the mixture chosen for one result of a parameter together with its
 * producer, process stage, a count of starts and a list of method references. It is tied
 * one-to-one to a DesktopSweepPointV2, and equality follows the database id once assigned.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;
import ru.selreria.odgassist.model.specifications.DivisionReferences;

/**
 * Выбор смеси (рецептуры) в результате параметра: смесь, производитель, стадия техпроцесса,
 * число запусков и ссылки на методики.
 */
@Entity
public class DesktopSweepMixture implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This side owns the one-to-one link, so the column pointing at the result lives in this
     * entity's table.
     */
    @OneToOne
    private DesktopSweepPointV2 desktopSweepPoint;

    @ManyToOne
    private Mixture mixture;

    @ManyToOne
    private Producers producers;

    @ManyToOne
    private TechProcessStage techProcessStage;

    /**
     * A new object starts at 0 rather than null; a value loaded from the database replaces it.
     */
    private Integer numberOfStarts = 0;

    /**
     * The join table name is fixed here, so renaming the field does not change the table the links
     * are stored in.
     */
    @ManyToMany
    @JoinTable(name = "desktopsweepmixture_division_references")
    private List<DivisionReferences> divisionReferences = new ArrayList<>();

    public DesktopSweepMixture() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DesktopSweepPointV2 getDesktopSweepPoint() {
        return desktopSweepPoint;
    }

    public void setDesktopSweepPoint(DesktopSweepPointV2 desktopSweepPoint) {
        this.desktopSweepPoint = desktopSweepPoint;
    }

    public Mixture getMixture() {
        return mixture;
    }

    public void setMixture(Mixture mixture) {
        this.mixture = mixture;
    }

    public Producers getProducers() {
        return producers;
    }

    public void setProducers(Producers producers) {
        this.producers = producers;
    }

    public TechProcessStage getTechProcessStage() {
        return techProcessStage;
    }

    public void setTechProcessStage(TechProcessStage techProcessStage) {
        this.techProcessStage = techProcessStage;
    }

    public Integer getNumberOfStarts() {
        return numberOfStarts;
    }

    public void setNumberOfStarts(Integer numberOfStarts) {
        this.numberOfStarts = numberOfStarts;
    }

    public List<DivisionReferences> getDivisionReferences() {
        return divisionReferences;
    }

    public void setDivisionReferences(List<DivisionReferences> divisionReferences) {
        this.divisionReferences = divisionReferences;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DesktopSweepMixture)) return false;
        DesktopSweepMixture other = (DesktopSweepMixture) o;
        // Equal only for the same non-null id; unsaved objects equal only themselves.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until saved, so the hash code changes when the id is assigned.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    /**
     * Shown in the result tables: mixture, producer and stage.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // An absent mixture contributes nothing rather than the word null.
        sb.append(mixture != null ? mixture.toString() : "");
        if (producers != null) {
            // Producer and stage are each prefixed with ", " when present: mixture "M", no
            // producer and stage "S" give "M, S"; with no mixture but a producer "P" the text is
            // ", P".
            sb.append(", ").append(producers);
        }
        if (techProcessStage != null) {
            sb.append(", ").append(techProcessStage);
        }
        return sb.toString();
    }
}
