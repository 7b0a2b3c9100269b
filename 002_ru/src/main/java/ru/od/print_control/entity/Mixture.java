/*
 * Holds a JPA-mapped mixture: a name, a type stored by its enum name, a flag that the repository
 * queries filter on, and three many-to-many links, each kept in its own join table. Identity
 * follows the database id, so two loaded copies of one row are equal, while an unsaved instance is
 * equal only to itself.
 */
package ru.od.print_control.entity;

import java.util.ArrayList;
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

import ru.optimaldrive.odg.deviation.domain.NormativeDocument;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;
import ru.selreria.odgassist.model.MixtureType;

/**
 * A mixture (product) with its producers, process stages and normative documents.
 */
@Entity
public class Mixture {

    /**
     * The database assigns the key on insert through an identity column, so it stays null until
     * the entity is saved and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Stored as the constant's name, so renaming a MixtureType constant stops existing rows from
     * reading back, while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private MixtureType mixtureType;

    /**
     * MixtureRepository selects mixtures by this flag; as a primitive it defaults to false, so a
     * new mixture counts as not hidden.
     */
    private boolean hiddenFromSearch;

    /**
     * Each link row pairs mixture_id with producerslist_id; the list starts empty, so the getter
     * returns an empty list rather than null unless a setter passed null.
     */
    @ManyToMany
    @JoinTable(name = "mixture_producerslist",
            joinColumns = @JoinColumn(name = "mixture_id"),
            inverseJoinColumns = @JoinColumn(name = "producerslist_id"))
    private List<Producers> producersList = new ArrayList<>();

    /**
     * Same join-table layout as the producers link, keyed by mixture_id and
     * techprocessstagelist_id.
     */
    @ManyToMany
    @JoinTable(name = "mixture_techprocessstagelist",
            joinColumns = @JoinColumn(name = "mixture_id"),
            inverseJoinColumns = @JoinColumn(name = "techprocessstagelist_id"))
    private List<TechProcessStage> techProcessStageList = new ArrayList<>();

    @ManyToMany
    @JoinTable(name = "mixture_normativedocuments",
            joinColumns = @JoinColumn(name = "mixture_id"),
            inverseJoinColumns = @JoinColumn(name = "normativedocuments_id"))
    private List<NormativeDocument> normativeDocuments = new ArrayList<>();

    public Mixture() {
    }

    public Mixture(String name) {
        this.name = name;
    }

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

    public MixtureType getMixtureType() {
        return mixtureType;
    }

    public void setMixtureType(MixtureType mixtureType) {
        this.mixtureType = mixtureType;
    }

    public boolean getHiddenFromSearch() {
        return hiddenFromSearch;
    }

    public void setHiddenFromSearch(boolean hiddenFromSearch) {
        this.hiddenFromSearch = hiddenFromSearch;
    }

    public List<Producers> getProducersList() {
        return producersList;
    }

    /**
     * Replaces the list object itself without copying it, so later changes to the caller's list
     * show up in this mixture.
     */
    public void setProducersList(List<Producers> producersList) {
        this.producersList = producersList;
    }

    public List<TechProcessStage> getTechProcessStageList() {
        return techProcessStageList;
    }

    public void setTechProcessStageList(List<TechProcessStage> techProcessStageList) {
        this.techProcessStageList = techProcessStageList;
    }

    public List<NormativeDocument> getNormativeDocuments() {
        return normativeDocuments;
    }

    public void setNormativeDocuments(List<NormativeDocument> normativeDocuments) {
        this.normativeDocuments = normativeDocuments;
    }

    /**
     * Equal only when both ids are set and match; an unsaved mixture, with a null id, equals no
     * other instance, even one with the same name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Mixture)) {
            return false;
        }
        return id != null && id.equals(((Mixture) o).getId());
    }

    /**
     * Uses the identity hash while id is null and the id's hash afterwards, so the value changes
     * once the database assigns an id.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    /**
     * Never returns null: a mixture without a name prints as an empty string.
     */
    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
