/*
 * Stores one division task, a source and a target process, a selected CAPA plan, one selected Capa
 * and two Capa lists, each list with its own join table. The copy constructor gives a working copy
 * that shares every linked entity but holds its own lists. List membership can then be edited
 * without touching the source. Equality and hashing use the id, which the copy keeps.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * Links a process to the CAPA plan and actions it works on: the process that owns the actions (source) and the one that uses them (target).
 */
@Entity
public class SurrogateCapaPlanAdapter {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private DivisionTask parentDivisionTask;

    @ManyToOne
    private ProcessInstance sourceProcessInstance;

    /**
     * Source and target are separate many-to-one links and may point to the same process; nothing
     * here keeps them apart.
     */
    @ManyToOne
    private ProcessInstance targetProcessInstance;

    @ManyToOne
    private CapaPlan selectedCapaPlan;

    /**
     * The single selectedCapa and the selectedCapas list are independent fields; the code does not
     * keep them in step.
     */
    @ManyToOne
    private Capa selectedCapa;

    @ManyToMany
    @JoinTable(name = "surrogatecapaplanadapter_selectedcapas",
            joinColumns = @JoinColumn(name = "surrogatecapaplanadapter_id"),
            inverseJoinColumns = @JoinColumn(name = "selectedcapas_id"))
    private List<Capa> selectedCapas = new ArrayList<>();

    /**
     * A Capa may appear in both this list and selectedCapas; the two join tables are unrelated.
     */
    @ManyToMany
    @JoinTable(name = "surrogatecapaplanadapter_additionallycreatedcapa",
            joinColumns = @JoinColumn(name = "surrogatecapaplanadapter_id"),
            inverseJoinColumns = @JoinColumn(name = "additionallycreatedcapa_id"))
    private List<Capa> additionallyCreatedCapa = new ArrayList<>();

    public SurrogateCapaPlanAdapter() {
    }

    /**
     * Working copy of an adapter: same id and links, own lists.
     */
    public SurrogateCapaPlanAdapter(SurrogateCapaPlanAdapter source) {
        // Keeping the id means a copy equals its source and has the same hash whenever the id is
        // set.
        this.id = source.id;
        this.parentDivisionTask = source.parentDivisionTask;
        this.sourceProcessInstance = source.sourceProcessInstance;
        this.targetProcessInstance = source.targetProcessInstance;
        this.selectedCapaPlan = source.selectedCapaPlan;
        this.selectedCapa = source.selectedCapa;
        // New list objects, so adding or removing on the copy leaves the source's lists unchanged.
        // The Capa elements themselves are shared, and the source lists must be non-null or the
        // ArrayList constructor throws NullPointerException.
        this.selectedCapas = new ArrayList<>(source.selectedCapas);
        this.additionallyCreatedCapa = new ArrayList<>(source.additionallyCreatedCapa);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivisionTask getParentDivisionTask() {
        return parentDivisionTask;
    }

    public void setParentDivisionTask(DivisionTask parentDivisionTask) {
        this.parentDivisionTask = parentDivisionTask;
    }

    public ProcessInstance getSourceProcessInstance() {
        return sourceProcessInstance;
    }

    public void setSourceProcessInstance(ProcessInstance sourceProcessInstance) {
        this.sourceProcessInstance = sourceProcessInstance;
    }

    public ProcessInstance getTargetProcessInstance() {
        return targetProcessInstance;
    }

    public void setTargetProcessInstance(ProcessInstance targetProcessInstance) {
        this.targetProcessInstance = targetProcessInstance;
    }

    public CapaPlan getSelectedCapaPlan() {
        return selectedCapaPlan;
    }

    public void setSelectedCapaPlan(CapaPlan selectedCapaPlan) {
        this.selectedCapaPlan = selectedCapaPlan;
    }

    public Capa getSelectedCapa() {
        return selectedCapa;
    }

    public void setSelectedCapa(Capa selectedCapa) {
        this.selectedCapa = selectedCapa;
    }

    public List<Capa> getSelectedCapas() {
        return selectedCapas;
    }

    public void setSelectedCapas(List<Capa> selectedCapas) {
        // Stores the caller's list reference without copying, unlike the copy constructor.
        this.selectedCapas = selectedCapas;
    }

    public List<Capa> getAdditionallyCreatedCapa() {
        return additionallyCreatedCapa;
    }

    public void setAdditionallyCreatedCapa(List<Capa> additionallyCreatedCapa) {
        this.additionallyCreatedCapa = additionallyCreatedCapa;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SurrogateCapaPlanAdapter)) {
            return false;
        }
        // Unsaved adapters are equal only to themselves; a copy of an unsaved adapter is not equal
        // to it.
        return id != null && id.equals(((SurrogateCapaPlanAdapter) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is set, then the id's hash.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
