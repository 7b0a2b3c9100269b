/*
 * Persisted catalogue entry for a resource type. It holds descriptive data, storage and validity
 * settings, links to a group, division, purity, storage condition and process template, and two
 * many-to-many lists: the other types it is prepared from and its parameter points. The add
 * methods append to those lists only when no equal element is present, and the remove method drops
 * the first equal one. Getters hand out the live lists, so callers who change them change the
 * entity. Equality follows the database id once assigned and object identity before.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.ValidityCheckType;
import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * A kind of resource (reagent, medium, equipment...) whose lots are ResourceInstallation. Shelf life and preparation time are in milliseconds, 0 meaning unlimited.
 */
@Entity
public class ResourceType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation keeps the id null until insertion, which the equality methods and the
     * list duplicate checks depend on.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @ManyToOne
    private DivGroup divGroup;

    private String dimensions;

    /**
     * Nullable quantity; nothing in this class updates it.
     */
    private Double balance;

    private String casNumber;

    /**
     * Both instruction texts map to unbounded text columns instead of length-limited varchars.
     */
    @Column(columnDefinition = "text")
    private String instructionsText;

    @Column(columnDefinition = "text")
    private String fullInstructionsText;

    /**
     * Self-referencing many-to-many list of source types. It starts empty so the add method works
     * on a fresh instance without a null check.
     */
    @ManyToMany
    private List<ResourceType> preparationResourceTypeSources = new ArrayList<>();

    /**
     * Many-to-many list of parameter points. It starts empty for the same reason as the source
     * list.
     */
    @ManyToMany
    private List<Point> resourceParameters = new ArrayList<>();

    /**
     * Expiration.calculateExpiryDate, for FIXED_BY_RESOURCE_TYPE, adds a millisecond shelf life to
     * the installation date: 86,400,000 gives exactly one day later.
     */
    private long shelfLife;

    /**
     * Kept as text next to the numeric shelfLife; no code here converts between them, so changing
     * one leaves the other as it was.
     */
    private String shelfLifeHours;

    /**
     * Numeric preparation time; preparationTimeHours beside it is independent text, and neither
     * setter updates the other.
     */
    private long preparationTime;

    private String preparationTimeHours;

    @ManyToOne
    private ProcessTemplate processTemplateForCreationRegistration;

    @ManyToOne
    private Purity purity;

    /**
     * This and the other enum fields are stored by constant name, so constants must not be renamed
     * while rows use them.
     */
    @Enumerated(EnumType.STRING)
    private ResourceStorageType resourceStorageType;

    @Enumerated(EnumType.STRING)
    private ResourceSupertype resourceSupertype;

    @Enumerated(EnumType.STRING)
    private ResourceTypeStatus resourceTypeStatus;

    @ManyToOne
    private Division specifiedDivision;

    @ManyToOne
    private StorageCondition storageCondition;

    @Enumerated(EnumType.STRING)
    private ValidityCheckType validityCheckType;

    /**
     * Boxed and false on new instances, but the setter and the database can still leave it null,
     * so readers should allow for null.
     */
    private Boolean allowSelectCustomResources = false;

    private String nonStandardStartDateLabel;

    /**
     * Primitive, so it is false on new instances and can never be null.
     */
    private boolean stashed;

    public ResourceType() {
    }

    /**
     * The duplicate check uses ResourceType.equals. A saved type is matched by id, while two
     * separate unsaved instances count as different and can both be added.
     */
    public void addPreparationResourceTypeSource(ResourceType source) {
        if (!preparationResourceTypeSources.contains(source)) {
            preparationResourceTypeSources.add(source);
        }
    }

    /**
     * Removes only the first element that is equal by id, or the same object while unsaved; a type
     * not in the list is ignored.
     */
    public void removePreparationResourceType(ResourceType source) {
        preparationResourceTypeSources.remove(source);
    }

    /**
     * The duplicate check relies on Point's own equals to decide what counts as the same
     * parameter.
     */
    public void addResourceParameter(Point point) {
        if (!resourceParameters.contains(point)) {
            resourceParameters.add(point);
        }
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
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

    public DivGroup getDivGroup() {
        return divGroup;
    }

    public void setDivGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
    }

    public String getDimensions() {
        return dimensions;
    }

    public void setDimensions(String dimensions) {
        this.dimensions = dimensions;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public String getCasNumber() {
        return casNumber;
    }

    public void setCasNumber(String casNumber) {
        this.casNumber = casNumber;
    }

    public String getInstructionsText() {
        return instructionsText;
    }

    public void setInstructionsText(String instructionsText) {
        this.instructionsText = instructionsText;
    }

    public String getFullInstructionsText() {
        return fullInstructionsText;
    }

    public void setFullInstructionsText(String fullInstructionsText) {
        this.fullInstructionsText = fullInstructionsText;
    }

    public List<ResourceType> getPreparationResourceTypeSources() {
        return preparationResourceTypeSources;
    }

    /**
     * Stores the given list itself, so later changes to the caller's list show up in this entity.
     */
    public void setPreparationResourceTypeSources(List<ResourceType> preparationResourceTypeSources) {
        this.preparationResourceTypeSources = preparationResourceTypeSources;
    }

    public List<Point> getResourceParameters() {
        return resourceParameters;
    }

    /**
     * Stores the given list itself, with no copy, like the source-list setter.
     */
    public void setResourceParameters(List<Point> resourceParameters) {
        this.resourceParameters = resourceParameters;
    }

    public long getShelfLife() {
        return shelfLife;
    }

    public void setShelfLife(long shelfLife) {
        this.shelfLife = shelfLife;
    }

    public String getShelfLifeHours() {
        return shelfLifeHours;
    }

    public void setShelfLifeHours(String shelfLifeHours) {
        this.shelfLifeHours = shelfLifeHours;
    }

    public long getPreparationTime() {
        return preparationTime;
    }

    public void setPreparationTime(long preparationTime) {
        this.preparationTime = preparationTime;
    }

    public String getPreparationTimeHours() {
        return preparationTimeHours;
    }

    public void setPreparationTimeHours(String preparationTimeHours) {
        this.preparationTimeHours = preparationTimeHours;
    }

    public ProcessTemplate getProcessTemplateForCreationRegistration() {
        return processTemplateForCreationRegistration;
    }

    public void setProcessTemplateForCreationRegistration(ProcessTemplate processTemplateForCreationRegistration) {
        this.processTemplateForCreationRegistration = processTemplateForCreationRegistration;
    }

    public Purity getPurity() {
        return purity;
    }

    public void setPurity(Purity purity) {
        this.purity = purity;
    }

    public ResourceStorageType getResourceStorageType() {
        return resourceStorageType;
    }

    public void setResourceStorageType(ResourceStorageType resourceStorageType) {
        this.resourceStorageType = resourceStorageType;
    }

    public ResourceSupertype getResourceSupertype() {
        return resourceSupertype;
    }

    public void setResourceSupertype(ResourceSupertype resourceSupertype) {
        this.resourceSupertype = resourceSupertype;
    }

    public ResourceTypeStatus getResourceTypeStatus() {
        return resourceTypeStatus;
    }

    public void setResourceTypeStatus(ResourceTypeStatus resourceTypeStatus) {
        this.resourceTypeStatus = resourceTypeStatus;
    }

    public Division getSpecifiedDivision() {
        return specifiedDivision;
    }

    public void setSpecifiedDivision(Division specifiedDivision) {
        this.specifiedDivision = specifiedDivision;
    }

    public StorageCondition getStorageCondition() {
        return storageCondition;
    }

    public void setStorageCondition(StorageCondition storageCondition) {
        this.storageCondition = storageCondition;
    }

    public ValidityCheckType getValidityCheckType() {
        return validityCheckType;
    }

    public void setValidityCheckType(ValidityCheckType validityCheckType) {
        this.validityCheckType = validityCheckType;
    }

    public Boolean getAllowSelectCustomResources() {
        return allowSelectCustomResources;
    }

    public void setAllowSelectCustomResources(Boolean allowSelectCustomResources) {
        this.allowSelectCustomResources = allowSelectCustomResources;
    }

    public String getNonStandardStartDateLabel() {
        return nonStandardStartDateLabel;
    }

    public void setNonStandardStartDateLabel(String nonStandardStartDateLabel) {
        this.nonStandardStartDateLabel = nonStandardStartDateLabel;
    }

    public boolean getStashed() {
        return stashed;
    }

    public void setStashed(boolean stashed) {
        this.stashed = stashed;
    }

    /**
     * Equal only to itself or to another ResourceType with the same non-null id; unsaved types
     * never equal each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResourceType) || id == null) {
            return false;
        }
        return id.equals(((ResourceType) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash changes from identity to the id's hash once the id is assigned, so a type kept
        // in a hash set before saving is lost from it afterwards.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
