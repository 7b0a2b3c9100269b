/*
 * Holds, as a JPA entity, one recorded result of a parameter (Point) within a process instance,
 * with the author, fix time and a value in whichever of the typed fields applies. Corrections link
 * results to each other: the copy constructor builds a new result from an existing one, and
 * replacementPoint and correctionsHistory refer to other results of this same type, with an
 * approving user and time kept alongside. The id is a primitive long, so 0 stands for "not yet
 * saved" in equals and hashCode, and toString delegates formatting to PointResultView.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.v3.util_domains.PointResultView;

/**
 * Результат параметра, введённый на рабочем месте: значение одного из видов (флаг, число, дата,
 * выбранные варианты, текст, файлы), автор и время фиксации, история исправлений.
 */
@Entity
public class DesktopSweepPointV2 implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Primitive, so an unsaved result has id 0 rather than null; equals and hashCode treat 0 as
     * unsaved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @ManyToOne
    private Point parentPoint;

    @ManyToOne
    private ProcessInstance process;

    @ManyToOne
    private FieldUser maker;

    /**
     * Set at construction, including in the copy constructor, which is why a copy gets the current
     * time rather than the original's.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date fixDate = new Date();

    /**
     * Starts as false rather than null for a new object; being a wrapper, it can still be null
     * when set or loaded that way.
     */
    private Boolean flagValue = false;

    private Double doubleValue;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateValue;

    @Enumerated(EnumType.STRING)
    private FaultTypeEnum faultType;

    /**
     * A set, so an option can be selected only once; membership follows the equals of
     * ParameterStringParameters.
     */
    @ManyToMany
    @JoinTable(name = "desktopsweeppointv2_selected_parameters")
    private Set<ParameterStringParameters> selectedParameters = new HashSet<>();

    /**
     * Empty rather than null for a new object, so callers can append or compare without a null
     * check until a null is set or loaded.
     */
    @Column(columnDefinition = "text")
    private String selectedFreeParameter = "";

    @Column(columnDefinition = "text")
    private String spreadSheetPath;

    @Column(columnDefinition = "text")
    private String stringValueRepresentation;

    /**
     * The names live in their own collection table, one row per name, not in this entity's table.
     */
    @ElementCollection
    @CollectionTable(name = "desktopsweeppointv2_photo_file_names")
    private List<String> photoFileNames = new ArrayList<>();

    /**
     * May be null; the copy constructor does not copy it, so a copy starts with no replacement.
     */
    @ManyToOne
    private DesktopSweepPointV2 replacementPoint;

    @ManyToMany
    @JoinTable(name = "desktopsweeppointv2_corrections_history")
    private List<DesktopSweepPointV2> correctionsHistory = new ArrayList<>();

    /**
     * Primitive, so it is never null; false for a new result.
     */
    private boolean corrected = false;

    /**
     * The approver and approvalDate are set independently of each other, and the copy constructor
     * copies neither.
     */
    @ManyToOne
    private MasterUser approved;

    @Temporal(TemporalType.TIMESTAMP)
    private Date approvalDate;

    @Column(columnDefinition = "text")
    private String editReason;

    @ManyToOne
    private ResourceOperation resourceOperation;

    /**
     * A bare id rather than a relation, so no foreign key checks that the referenced row exists.
     */
    private Long mixtureDataId;

    public DesktopSweepPointV2() {
    }

    /**
     * A new, unsaved result with the same point, process, author, values and edit reason. The selected
     * options, the corrections and the approval are not copied; the fix time is now.
     */
    public DesktopSweepPointV2(DesktopSweepPointV2 other) {
        // The point, process, author and resource operation are shared references to the same
        // entities, not duplicated.
        this.parentPoint = other.parentPoint;
        this.process = other.process;
        this.maker = other.maker;
        this.flagValue = other.flagValue;
        this.doubleValue = other.doubleValue;
        this.dateValue = other.dateValue;
        this.faultType = other.faultType;
        this.selectedFreeParameter = other.selectedFreeParameter;
        this.spreadSheetPath = other.spreadSheetPath;
        this.stringValueRepresentation = other.stringValueRepresentation;
        this.resourceOperation = other.resourceOperation;
        this.mixtureDataId = other.mixtureDataId;
        this.editReason = other.editReason;
        // The file names are copied into this object's own list, so later changes to either list
        // do not affect the other.
        this.photoFileNames.addAll(other.photoFileNames);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Point getParentPoint() {
        return parentPoint;
    }

    public void setParentPoint(Point parentPoint) {
        this.parentPoint = parentPoint;
    }

    public ProcessInstance getProcess() {
        return process;
    }

    public void setProcess(ProcessInstance process) {
        this.process = process;
    }

    public FieldUser getMaker() {
        return maker;
    }

    public void setMaker(FieldUser maker) {
        this.maker = maker;
    }

    public Date getFixDate() {
        return fixDate;
    }

    public void setFixDate(Date fixDate) {
        this.fixDate = fixDate;
    }

    public Boolean getFlagValue() {
        return flagValue;
    }

    public void setFlagValue(Boolean flagValue) {
        this.flagValue = flagValue;
    }

    public Double getDoubleValue() {
        return doubleValue;
    }

    public void setDoubleValue(Double doubleValue) {
        this.doubleValue = doubleValue;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    public FaultTypeEnum getFaultType() {
        return faultType;
    }

    public void setFaultType(FaultTypeEnum faultType) {
        this.faultType = faultType;
    }

    public Set<ParameterStringParameters> getSelectedParameters() {
        return selectedParameters;
    }

    public void setSelectedParameters(Set<ParameterStringParameters> selectedParameters) {
        this.selectedParameters = selectedParameters;
    }

    public String getSelectedFreeParameter() {
        return selectedFreeParameter;
    }

    public void setSelectedFreeParameter(String selectedFreeParameter) {
        this.selectedFreeParameter = selectedFreeParameter;
    }

    public String getSpreadSheetPath() {
        return spreadSheetPath;
    }

    public void setSpreadSheetPath(String spreadSheetPath) {
        this.spreadSheetPath = spreadSheetPath;
    }

    public String getStringValueRepresentation() {
        return stringValueRepresentation;
    }

    public void setStringValueRepresentation(String stringValueRepresentation) {
        this.stringValueRepresentation = stringValueRepresentation;
    }

    public List<String> getPhotoFileNames() {
        return photoFileNames;
    }

    public void setPhotoFileNames(List<String> photoFileNames) {
        this.photoFileNames = photoFileNames;
    }

    public DesktopSweepPointV2 getReplacementPoint() {
        return replacementPoint;
    }

    public void setReplacementPoint(DesktopSweepPointV2 replacementPoint) {
        this.replacementPoint = replacementPoint;
    }

    public List<DesktopSweepPointV2> getCorrectionsHistory() {
        return correctionsHistory;
    }

    public void setCorrectionsHistory(List<DesktopSweepPointV2> correctionsHistory) {
        this.correctionsHistory = correctionsHistory;
    }

    public boolean getCorrected() {
        return corrected;
    }

    public void setCorrected(boolean corrected) {
        this.corrected = corrected;
    }

    public MasterUser getApproved() {
        return approved;
    }

    public void setApproved(MasterUser approved) {
        this.approved = approved;
    }

    public Date getApprovalDate() {
        return approvalDate;
    }

    public void setApprovalDate(Date approvalDate) {
        this.approvalDate = approvalDate;
    }

    public String getEditReason() {
        return editReason;
    }

    public void setEditReason(String editReason) {
        this.editReason = editReason;
    }

    public ResourceOperation getResourceOperation() {
        return resourceOperation;
    }

    public void setResourceOperation(ResourceOperation resourceOperation) {
        this.resourceOperation = resourceOperation;
    }

    public Long getMixtureDataId() {
        return mixtureDataId;
    }

    public void setMixtureDataId(Long mixtureDataId) {
        this.mixtureDataId = mixtureDataId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DesktopSweepPointV2)) return false;
        DesktopSweepPointV2 other = (DesktopSweepPointV2) o;
        // Equal only when both ids are the same and non-zero; two unsaved results equal only
        // themselves.
        return id != 0 && id == other.getId();
    }

    @Override
    public int hashCode() {
        // Identity hash while the id is 0, so the hash code changes once the result is saved.
        return id != 0 ? Long.hashCode(id) : System.identityHashCode(this);
    }

    /** The point's name and the value as the results grid shows it. */
    @Override
    public String toString() {
        // A new PointResultView is built on every call, so the text reflects the current field
        // values.
        PointResultView view = new PointResultView(this);
        return view.getName() + ": " + view.getValue();
    }
}
