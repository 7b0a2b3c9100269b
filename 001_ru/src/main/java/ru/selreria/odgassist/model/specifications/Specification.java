/*
 * Persistent product specification that ties a name and number to the point, parameter, process
 * template, mixture, producers, stage and normative document it applies to, and to its versions.
 * The versions sit in listOfSpecifications, whose links are owned by
 * SpecificationVersion.specification. currentSpecification is a separate reference that nothing
 * here keeps inside that list. Equality and hashing use the database id, so two unsaved objects
 * are never equal.
 */
package ru.selreria.odgassist.model.specifications;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.optimaldrive.odg.deviation.domain.NormativeDocument;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * A product specification; its versions hold the reference values of the blocks.
 */
@Entity
public class Specification implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert (IDENTITY), so it stays null until the entity has been
     * inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nameOfSpecification;

    private String specificationNumber;

    @ManyToOne
    private Point pointToSelectSpecification;

    @ManyToOne
    private ParameterStringParameters parameterToSet;

    @ManyToOne
    private ProcessTemplate processTemplate;

    @ManyToOne
    private Mixture mixture;

    @ManyToOne
    private Producers producers;

    @ManyToOne
    private TechProcessStage techProcessStage;

    /**
     * Independent of the normative document on each SpecificationVersion; nothing here copies one
     * to the other.
     */
    @ManyToOne
    private NormativeDocument normativeDocument;

    /**
     * A separate many-to-one link; setting it does not add the version to listOfSpecifications,
     * and adding to the list does not change it.
     */
    @ManyToOne
    private SpecificationVersion currentSpecification;

    /**
     * Inverse side of SpecificationVersion.specification: JPA stores only what that field holds,
     * so a version added here without setSpecification(this) is not linked in the database.
     */
    @OneToMany(mappedBy = "specification")
    private List<SpecificationVersion> listOfSpecifications = new ArrayList<>();

    private boolean internalDeleteFlag;

    public Specification() {
    }

    @Override
    public String toString() {
        // Never returns null, so an unnamed specification shows as an empty string.
        return nameOfSpecification == null ? "" : nameOfSpecification;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNameOfSpecification() {
        return nameOfSpecification;
    }

    public void setNameOfSpecification(String nameOfSpecification) {
        this.nameOfSpecification = nameOfSpecification;
    }

    public String getSpecificationNumber() {
        return specificationNumber;
    }

    public void setSpecificationNumber(String specificationNumber) {
        this.specificationNumber = specificationNumber;
    }

    public Point getPointToSelectSpecification() {
        return pointToSelectSpecification;
    }

    public void setPointToSelectSpecification(Point pointToSelectSpecification) {
        this.pointToSelectSpecification = pointToSelectSpecification;
    }

    public ParameterStringParameters getParameterToSet() {
        return parameterToSet;
    }

    public void setParameterToSet(ParameterStringParameters parameterToSet) {
        this.parameterToSet = parameterToSet;
    }

    public ProcessTemplate getProcessTemplate() {
        return processTemplate;
    }

    public void setProcessTemplate(ProcessTemplate processTemplate) {
        this.processTemplate = processTemplate;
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

    public NormativeDocument getNormativeDocument() {
        return normativeDocument;
    }

    public void setNormativeDocument(NormativeDocument normativeDocument) {
        this.normativeDocument = normativeDocument;
    }

    public SpecificationVersion getCurrentSpecification() {
        return currentSpecification;
    }

    public void setCurrentSpecification(SpecificationVersion currentSpecification) {
        this.currentSpecification = currentSpecification;
    }

    /**
     * Returns the live list, not a copy; changes made through it change this entity's collection.
     */
    public List<SpecificationVersion> getListOfSpecifications() {
        return listOfSpecifications;
    }

    public void setListOfSpecifications(List<SpecificationVersion> listOfSpecifications) {
        this.listOfSpecifications = listOfSpecifications;
    }

    public boolean getInternalDeleteFlag() {
        return internalDeleteFlag;
    }

    public void setInternalDeleteFlag(boolean internalDeleteFlag) {
        this.internalDeleteFlag = internalDeleteFlag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved specification (null id) equals only itself; the instanceof check lets a
        // subclass instance with the same id compare equal.
        if (!(o instanceof Specification) || id == null) {
            return false;
        }
        return id.equals(((Specification) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash while unsaved, id hash afterwards, so the value changes when the id is
        // first set; a hashed collection that took the object before that will look in the wrong
        // bucket.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
