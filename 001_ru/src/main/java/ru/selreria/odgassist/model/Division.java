/*
 * Describes, as a JPA entity, a block of a process: its points, metadata, user assignments, report
 * containers, history and many behaviour settings. Type-specific properties are stored as a JSON
 * text column and parsed lazily into a transient map; edits to that map reach the column only when
 * rewriteJson is called, which the copy constructor also does. The copy constructor produces an
 * unsaved block with fresh metadata and point copies, while getPoints hands out a view that
 * refuses to add a point already present. Equality follows the database id once assigned.
 */
package ru.selreria.odgassist.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;

/**
 * Дивизион (блок процесса): набор параметров, которые заполняются в одной задаче процесса.
 */
@Entity
public class Division implements Serializable {

    private static final long serialVersionUID = 0L;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private int divisionNumber;

    @Enumerated(EnumType.STRING)
    private DivisionType divisionType = DivisionType.ORDINARY;

    /**
     * Set by DivGroup.addAsChild(Division); the group's list and this field stay in step only when
     * that method is used.
     */
    @ManyToOne
    private DivGroup divGroup;

    /**
     * Persist and merge cascade, so saving a new division also saves new points added to it, such
     * as the copies made by the copy constructor.
     */
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinTable(name = "division_points")
    private List<Point> points = new ArrayList<>();

    /**
     * No cascade here, so the metadata copies made by the copy constructor are not saved together
     * with the division.
     */
    @OneToMany
    @JoinTable(name = "division_metadatas")
    private List<DivisionMetadata> divisionMetadatas = new ArrayList<>();

    @OneToMany
    @JoinTable(name = "division_user_assignments")
    private List<DivisionUserAssignment> divisionUserAssignments = new ArrayList<>();

    @ManyToMany
    @JoinTable(name = "division_report_containers")
    private List<JasperReportContainer> reportContainers = new ArrayList<>();

    @ManyToMany
    @JoinTable(name = "division_history")
    private List<Division> divisionHistory = new ArrayList<>();

    @ManyToMany
    @JoinTable(name = "division_process_control_users")
    private List<MasterUser> masterUsersToChangeProcessControl = new ArrayList<>();

    @ManyToOne
    private MasterUser createdBy;

    /**
     * The validTo initializer below reads this field, so creationDate must stay declared above it;
     * the offset is 5 × 365 days = 157,680,000,000 ms, ignoring leap days, and the 5L keeps the
     * product in long arithmetic, where int would overflow. Setting creationDate later does not
     * move validTo.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate = new Date();

    /**
     * Until when the block may be used; a new block is valid for five years from its creation (the
     * template editor caps a template by the earliest of its blocks).
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date validTo = new Date(creationDate.getTime() + 5L * 365 * 24 * 60 * 60 * 1000);

    @Enumerated(EnumType.STRING)
    private DivisionFinishMode divisionFinishMode = DivisionFinishMode.ANY_ASSIGNER;

    /**
     * A bare id rather than a relation, so no foreign key checks it.
     */
    private Long mirroredDivisionId;

    private Long processTimeValue;

    private Long processTimeDeviation;

    private int timeInHoursToNotifyWorker;

    private Integer groupParametersBy = 0;

    @Column(columnDefinition = "text")
    private String assignationProperty;

    @Column(columnDefinition = "text")
    private String tags;

    @Column(columnDefinition = "text")
    private String tagsTemplate;

    /**
     * Дополнительные свойства типа дивизиона в виде JSON; в памяти - propertiesMap.
     */
    @Column(columnDefinition = "text")
    private String propertiesJson;

    /**
     * Not persisted; null until getPropertiesMap first runs or the copy constructor fills it.
     */
    @Transient
    private Map<String, Object> propertiesMap;

    /**
     * These Boolean flags start as false for a new object but, being wrappers, can be null when
     * loaded or set, which matters wherever they are unboxed.
     */
    private Boolean allowSelectCustomResources = false;

    private Boolean appendControlUsers = false;

    private Boolean freeDrawing = false;

    private Boolean onlyActiveUsersAssignment = false;

    private Boolean onlySlaves = false;

    private Boolean resourcesDisabled = false;

    private Boolean showReportButton = false;

    private boolean alreadyUsed = false;

    private boolean doubleCheckIsObligatory = false;

    private boolean stashed = false;

    public Division() {
    }

    /**
     * Copies the settings, the metadata and the points of the given division. The copied metadata
     * and points are new, unsaved objects; the copy has no id, no history, no creator and no user
     * assignments.
     */
    public Division(Division other) {
        this.name = other.name;
        this.divisionNumber = other.divisionNumber;
        this.divisionType = other.divisionType;
        // The group reference is shared, but the copy is not added to that group's divisions list.
        this.divGroup = other.divGroup;
        for (DivisionMetadata metadata : other.getDivisionMetadatas()) {
            // Each metadata entry is rebuilt through its own copy constructor rather than shared.
            this.divisionMetadatas.add(new DivisionMetadata(metadata));
        }
        for (Point point : other.getPoints()) {
            // Added to the backing list directly, not through the deduplicating view of getPoints
            // and not through addPoint.
            this.points.add(new Point(point));
        }
        // The report containers and control users are the same entities as the original's, held in
        // this copy's own lists.
        this.reportContainers.addAll(other.getReportContainers());
        this.masterUsersToChangeProcessControl.addAll(other.getMasterUsersToChangeProcessControl());
        // validTo is copied from the original while creationDate is the time of the copy, so the
        // copy can expire less than five years after its own creation.
        this.validTo = other.validTo;
        this.divisionFinishMode = other.divisionFinishMode;
        this.mirroredDivisionId = other.mirroredDivisionId;
        this.processTimeValue = other.processTimeValue;
        this.processTimeDeviation = other.processTimeDeviation;
        this.timeInHoursToNotifyWorker = other.timeInHoursToNotifyWorker;
        this.groupParametersBy = other.groupParametersBy;
        this.assignationProperty = other.assignationProperty;
        this.tags = other.tags;
        this.tagsTemplate = other.tagsTemplate;
        // A loaded map may carry edits not yet written to JSON, so it is copied and the JSON
        // regenerated; otherwise the JSON text is copied and parsing stays lazy. The map copy is
        // shallow, so nested values are shared with the original.
        if (other.propertiesMap != null) {
            this.propertiesMap = new LinkedHashMap<>(other.propertiesMap);
            rewriteJson();
        } else {
            this.propertiesJson = other.propertiesJson;
        }
        this.allowSelectCustomResources = other.allowSelectCustomResources;
        this.appendControlUsers = other.appendControlUsers;
        this.freeDrawing = other.freeDrawing;
        this.onlyActiveUsersAssignment = other.onlyActiveUsersAssignment;
        this.onlySlaves = other.onlySlaves;
        this.resourcesDisabled = other.resourcesDisabled;
        this.showReportButton = other.showReportButton;
        // Copied as is, so a copy of a used block starts as used.
        this.alreadyUsed = other.alreadyUsed;
        this.doubleCheckIsObligatory = other.doubleCheckIsObligatory;
        this.stashed = other.stashed;
    }

    /**
     * The properties of the division type, read from the stored JSON on first use.
     */
    public Map<String, Object> getPropertiesMap() {
        // After the first call the map is cached, so later changes to the JSON column are not seen
        // through it.
        if (propertiesMap == null) {
            // The empty map is assigned before parsing, so if parsing throws, the next call
            // returns this empty map without trying again.
            propertiesMap = new LinkedHashMap<>();
            // Null or blank JSON gives an empty map.
            if (propertiesJson != null && !propertiesJson.trim().isEmpty()) {
                try {
                    propertiesMap.putAll(MAPPER.<Map<String, Object>>readValue(propertiesJson,
                            new TypeReference<LinkedHashMap<String, Object>>() {
                            }));
                } catch (IOException e) {
                    throw new IllegalStateException("Division " + id + " has unreadable properties: " + propertiesJson, e);
                }
            }
        }
        return propertiesMap;
    }

    /**
     * The stored value of the property, or its default when the division has none.
     */
    public Object propertyValue(DivisionProperty property) {
        Map<String, Object> map = getPropertiesMap();
        // A key present with a null value counts as missing: if the stored JSON is {"a": null} and
        // property.key is "a", defaultValue is returned, the same as for an absent key.
        if (map.containsKey(property.key) && map.get(property.key) != null) {
            return map.get(property.key);
        }
        return property.defaultValue;
    }

    /**
     * Writes the properties map back into the JSON column; call before saving.
     */
    public void rewriteJson() {
        // When the map was never loaded there are no edits to write, and the stored JSON is left
        // as it is.
        if (propertiesMap == null) {
            return;
        }
        try {
            // The whole column is replaced with the map's current content, so keys removed from
            // the map disappear from the column.
            propertiesJson = MAPPER.writeValueAsString(propertiesMap);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Division " + id + " properties can not be written", e);
        }
    }

    /**
     * Adds the point and links it to this division.
     */
    public void addPoint(Point point) {
        // The link is set before the add, so it is set even when the view skips the point as
        // already present.
        point.setDivision(this);
        getPoints().add(point);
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

    public int getDivisionNumber() {
        return divisionNumber;
    }

    public void setDivisionNumber(int divisionNumber) {
        this.divisionNumber = divisionNumber;
    }

    public DivisionType getDivisionType() {
        return divisionType;
    }

    public void setDivisionType(DivisionType divisionType) {
        this.divisionType = divisionType;
    }

    public DivGroup getDivGroup() {
        return divGroup;
    }

    public void setDivGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
    }

    /**
     * The points of the block; a point already in it is not added a second time (callers add the
     * points they found in the block, as the register import does).
     */
    public List<Point> getPoints() {
        // A new wrapper is made on each call, but every method reads the points field when it
        // runs, so the view follows a list installed later by setPoints.
        return new AbstractList<Point>() {
            @Override
            public Point get(int index) {
                return points.get(index);
            }

            @Override
            public int size() {
                return points.size();
            }

            @Override
            public Point set(int index, Point point) {
                // set does no duplicate check, so replacing an element can leave the same point in
                // the list twice.
                return points.set(index, point);
            }

            @Override
            public void add(int index, Point point) {
                // Presence is checked with contains on the backing list; add(point) inherited from
                // AbstractList still returns true when nothing was added, and addAll adds each
                // element through this check.
                if (!points.contains(point)) {
                    points.add(index, point);
                }
            }

            @Override
            public Point remove(int index) {
                // Overriding remove(int) also makes removal through the view's iterator and clear
                // work.
                return points.remove(index);
            }
        };
    }

    public void setPoints(List<Point> points) {
        // Replaces the backing list as given; the points' division links are not changed here.
        this.points = points;
    }

    public List<DivisionMetadata> getDivisionMetadatas() {
        return divisionMetadatas;
    }

    public void setDivisionMetadatas(List<DivisionMetadata> divisionMetadatas) {
        this.divisionMetadatas = divisionMetadatas;
    }

    public List<DivisionUserAssignment> getDivisionUserAssignments() {
        return divisionUserAssignments;
    }

    public void setDivisionUserAssignments(List<DivisionUserAssignment> divisionUserAssignments) {
        this.divisionUserAssignments = divisionUserAssignments;
    }

    public List<JasperReportContainer> getReportContainers() {
        return reportContainers;
    }

    public void setReportContainers(List<JasperReportContainer> reportContainers) {
        this.reportContainers = reportContainers;
    }

    public List<Division> getDivisionHistory() {
        return divisionHistory;
    }

    public void setDivisionHistory(List<Division> divisionHistory) {
        this.divisionHistory = divisionHistory;
    }

    public List<MasterUser> getMasterUsersToChangeProcessControl() {
        return masterUsersToChangeProcessControl;
    }

    public void setMasterUsersToChangeProcessControl(List<MasterUser> masterUsersToChangeProcessControl) {
        this.masterUsersToChangeProcessControl = masterUsersToChangeProcessControl;
    }

    public MasterUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(MasterUser createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Same as getCreationDate; the history grid shows it as "createDate".
     */
    public Date getCreateDate() {
        return creationDate;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public DivisionFinishMode getDivisionFinishMode() {
        return divisionFinishMode;
    }

    public void setDivisionFinishMode(DivisionFinishMode divisionFinishMode) {
        this.divisionFinishMode = divisionFinishMode;
    }

    public Long getMirroredDivisionId() {
        return mirroredDivisionId;
    }

    public void setMirroredDivisionId(Long mirroredDivisionId) {
        this.mirroredDivisionId = mirroredDivisionId;
    }

    public Long getProcessTimeValue() {
        return processTimeValue;
    }

    public void setProcessTimeValue(Long processTimeValue) {
        this.processTimeValue = processTimeValue;
    }

    public Long getProcessTimeDeviation() {
        return processTimeDeviation;
    }

    public void setProcessTimeDeviation(Long processTimeDeviation) {
        this.processTimeDeviation = processTimeDeviation;
    }

    public int getTimeInHoursToNotifyWorker() {
        return timeInHoursToNotifyWorker;
    }

    public void setTimeInHoursToNotifyWorker(int timeInHoursToNotifyWorker) {
        this.timeInHoursToNotifyWorker = timeInHoursToNotifyWorker;
    }

    public Integer getGroupParametersBy() {
        return groupParametersBy;
    }

    public void setGroupParametersBy(Integer groupParametersBy) {
        this.groupParametersBy = groupParametersBy;
    }

    public String getAssignationProperty() {
        return assignationProperty;
    }

    public void setAssignationProperty(String assignationProperty) {
        this.assignationProperty = assignationProperty;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTagsTemplate() {
        return tagsTemplate;
    }

    public void setTagsTemplate(String tagsTemplate) {
        this.tagsTemplate = tagsTemplate;
    }

    public Boolean getAllowSelectCustomResources() {
        return allowSelectCustomResources;
    }

    public void setAllowSelectCustomResources(Boolean allowSelectCustomResources) {
        this.allowSelectCustomResources = allowSelectCustomResources;
    }

    public Boolean getAppendControlUsers() {
        return appendControlUsers;
    }

    public void setAppendControlUsers(Boolean appendControlUsers) {
        this.appendControlUsers = appendControlUsers;
    }

    public Boolean getFreeDrawing() {
        return freeDrawing;
    }

    public void setFreeDrawing(Boolean freeDrawing) {
        this.freeDrawing = freeDrawing;
    }

    public Boolean getOnlyActiveUsersAssignment() {
        return onlyActiveUsersAssignment;
    }

    public void setOnlyActiveUsersAssignment(Boolean onlyActiveUsersAssignment) {
        this.onlyActiveUsersAssignment = onlyActiveUsersAssignment;
    }

    public Boolean getOnlySlaves() {
        return onlySlaves;
    }

    public void setOnlySlaves(Boolean onlySlaves) {
        this.onlySlaves = onlySlaves;
    }

    public Boolean getResourcesDisabled() {
        return resourcesDisabled;
    }

    public void setResourcesDisabled(Boolean resourcesDisabled) {
        this.resourcesDisabled = resourcesDisabled;
    }

    public Boolean getShowReportButton() {
        return showReportButton;
    }

    public void setShowReportButton(Boolean showReportButton) {
        this.showReportButton = showReportButton;
    }

    public boolean getAlreadyUsed() {
        return alreadyUsed;
    }

    public void setAlreadyUsed(boolean alreadyUsed) {
        this.alreadyUsed = alreadyUsed;
    }

    public boolean getDoubleCheckIsObligatory() {
        return doubleCheckIsObligatory;
    }

    public void setDoubleCheckIsObligatory(boolean doubleCheckIsObligatory) {
        this.doubleCheckIsObligatory = doubleCheckIsObligatory;
    }

    /**
     * A second property name for doubleCheckIsObligatory; both getter and setter pairs read and
     * write the same field.
     */
    public boolean getNeedSecondConfirmation() {
        return doubleCheckIsObligatory;
    }

    public void setNeedSecondConfirmation(boolean needSecondConfirmation) {
        this.doubleCheckIsObligatory = needSecondConfirmation;
    }

    public boolean getStashed() {
        return stashed;
    }

    public void setStashed(boolean stashed) {
        this.stashed = stashed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Division)) return false;
        Division other = (Division) o;
        // Equal only for the same non-null id; unsaved divisions equal only themselves, which also
        // decides the duplicate check in DivGroup.addAsChild(Division).
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until saved, so the hash code changes when the id is assigned.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns the name, possibly null.
        return name;
    }
}
