/*
 * Persists one fillable parameter of a division: display and ordering data, a value type that
 * decides how results are read, four numeric levels, formula and spreadsheet settings, resource
 * links and a set of flags. The type-test methods delegate to PointType and answer false while the
 * type is null. The copy constructor shares referenced entities with its source but gives the copy
 * its own lists. Equality and hashing follow the database id once it exists and object identity
 * before.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceType;

/**
 * Параметр (точка) дивизиона: то, что заполняется в задаче, с типом значения, пределами и формулой.
 */
@Entity
public class Point implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Also what toString returns, so an unnamed point prints as null.
     */
    private String name;

    /**
     * Mapped with columnDefinition text instead of the default string column, like the other long
     * text fields below.
     */
    @Column(columnDefinition = "text")
    private String description;

    /**
     * Set by the three-argument constructor together with secret and name, and copied as is by the
     * copy constructor.
     */
    private int number;

    private int secret;

    private int orderInDivision;

    /**
     * Defaults to TEXT; setting null makes every type test below return false.
     */
    @Enumerated(EnumType.STRING)
    private PointType pointType = PointType.TEXT;

    /**
     * Many points per division; the copy constructor keeps the same division, so a copy joins its
     * source's division.
     */
    @ManyToOne
    private Division division;

    /**
     * Join table point_parameters lets one option row be linked to several points, so editing an
     * option object changes it for every point that lists it.
     */
    @ManyToMany
    @JoinTable(name = "point_parameters")
    private List<ParameterStringParameters> parameters = new ArrayList<>();

    /**
     * Self-referencing link through point_history; each entry is another Point row.
     */
    @ManyToMany
    @JoinTable(name = "point_history")
    private List<Point> pointHistory = new ArrayList<>();

    /**
     * Left null by both constructors, including the copy constructor, so a copy has no author
     * until one is set.
     */
    @ManyToOne
    private MasterUser createdBy;

    /**
     * Initialised when the object is built, so a copy gets the time of copying, not the source's
     * date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate = new Date();

    /**
     * The four levels are plain doubles defaulting to 0 and are stored as given; nothing in this
     * class orders or checks them.
     */
    private double loActionLevel;

    private double loWarningLevel;

    private double hiWarningLevel;

    private double hiActionLevel;

    /**
     * Boxed so null can be stored; isAlarm reads null as false.
     */
    private Boolean alarm = false;

    private boolean alarmFlagState;

    private String dimensions;

    @Column(columnDefinition = "text")
    private String groovyFormula;

    @Column(columnDefinition = "text")
    private String spreadSheetPath;

    @Column(columnDefinition = "text")
    private String tags;

    @Column(columnDefinition = "text")
    private String automateTags;

    private String validatorRegExp;

    /**
     * Stored in column point_precision; defaults to 4 and may be set to null.
     */
    @Column(name = "point_precision")
    private Integer precision = 4;

    private Double storedDouble;

    /**
     * These three Boolean options default to false, but their getters return the stored object, so
     * a null set here reaches callers as null.
     */
    private Boolean optionalToFill = false;

    private Boolean editWithoutReason = false;

    private Boolean showFormulaValueInReport = false;

    /**
     * Nullable with no default, like highDateWarningValue, unlike presetAmount.
     */
    private Integer lowDateWarningValue;

    private Integer highDateWarningValue;

    /**
     * Defaults to 0 rather than null.
     */
    private Double presetAmount = 0d;

    /**
     * Many points per ResourceType; a copy points at the same ResourceType.
     */
    @ManyToOne
    private ResourceType resourceType;

    /**
     * Join table point_selectable_resource_types; the copy constructor fills its own new list, so
     * two points share the ResourceType rows but not the list.
     */
    @ManyToMany
    @JoinTable(name = "point_selectable_resource_types")
    private List<ResourceType> selectableResourceTypes = new ArrayList<>();

    /**
     * A DivGroup reference, shared with the source by the copy constructor.
     */
    @ManyToOne
    private DivGroup resourceGroup;

    /**
     * Boxed; getAddToMultipleList and getAllowSelectMethodics turn a stored null into false.
     */
    private Boolean addToMultipleList = false;

    private Boolean allowSelectMethodics = false;

    /**
     * Primitive, false until set.
     */
    private boolean stashed;

    public Point() {
    }

    /**
     * All other fields keep their declared defaults: type TEXT, precision 4, creation time now,
     * empty lists.
     */
    public Point(int number, int secret, String name) {
        this.number = number;
        this.secret = secret;
        this.name = name;
    }

    /**
     * Copies the settings of the given point into a new, unsaved point of the same division. The
     * options (parameters) and the history are not copied: callers copy the options one by one.
     */
    public Point(Point other) {
        // Besides the skipped lists, id and createdBy stay null and creationDate is the copy's
        // own; division, resourceType and resourceGroup point at the same entities as the source.
        this.name = other.name;
        this.description = other.description;
        this.number = other.number;
        this.secret = other.secret;
        this.orderInDivision = other.orderInDivision;
        this.pointType = other.pointType;
        this.division = other.division;
        this.loActionLevel = other.loActionLevel;
        this.loWarningLevel = other.loWarningLevel;
        this.hiWarningLevel = other.hiWarningLevel;
        this.hiActionLevel = other.hiActionLevel;
        this.alarm = other.alarm;
        this.alarmFlagState = other.alarmFlagState;
        this.dimensions = other.dimensions;
        this.groovyFormula = other.groovyFormula;
        this.spreadSheetPath = other.spreadSheetPath;
        this.tags = other.tags;
        this.automateTags = other.automateTags;
        this.validatorRegExp = other.validatorRegExp;
        this.precision = other.precision;
        this.storedDouble = other.storedDouble;
        this.optionalToFill = other.optionalToFill;
        this.editWithoutReason = other.editWithoutReason;
        this.showFormulaValueInReport = other.showFormulaValueInReport;
        this.lowDateWarningValue = other.lowDateWarningValue;
        this.highDateWarningValue = other.highDateWarningValue;
        this.presetAmount = other.presetAmount;
        this.resourceType = other.resourceType;
        this.resourceGroup = other.resourceGroup;
        this.addToMultipleList = other.addToMultipleList;
        this.allowSelectMethodics = other.allowSelectMethodics;
        this.stashed = other.stashed;
        // Appends into this point's own list from the field initialiser instead of taking the
        // source list, so later edits to one list do not show in the other.
        this.selectableResourceTypes.addAll(other.selectableResourceTypes);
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getSecret() {
        return secret;
    }

    public void setSecret(int secret) {
        this.secret = secret;
    }

    public int getOrderInDivision() {
        return orderInDivision;
    }

    public void setOrderInDivision(int orderInDivision) {
        this.orderInDivision = orderInDivision;
    }

    public PointType getPointType() {
        return pointType;
    }

    public void setPointType(PointType pointType) {
        this.pointType = pointType;
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
    }

    public List<ParameterStringParameters> getParameters() {
        return parameters;
    }

    public void setParameters(List<ParameterStringParameters> parameters) {
        this.parameters = parameters;
    }

    public List<Point> getPointHistory() {
        return pointHistory;
    }

    public void setPointHistory(List<Point> pointHistory) {
        this.pointHistory = pointHistory;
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

    public double getLoActionLevel() {
        return loActionLevel;
    }

    public void setLoActionLevel(double loActionLevel) {
        this.loActionLevel = loActionLevel;
    }

    public double getLoWarningLevel() {
        return loWarningLevel;
    }

    public void setLoWarningLevel(double loWarningLevel) {
        this.loWarningLevel = loWarningLevel;
    }

    public double getHiWarningLevel() {
        return hiWarningLevel;
    }

    public void setHiWarningLevel(double hiWarningLevel) {
        this.hiWarningLevel = hiWarningLevel;
    }

    public double getHiActionLevel() {
        return hiActionLevel;
    }

    public void setHiActionLevel(double hiActionLevel) {
        this.hiActionLevel = hiActionLevel;
    }

    public boolean isAlarm() {
        // Boolean.TRUE.equals gives false for null, so an alarm stored as null reads as off.
        return Boolean.TRUE.equals(alarm);
    }

    public void setAlarm(Boolean alarm) {
        this.alarm = alarm;
    }

    public boolean isAlarmFlagState() {
        return alarmFlagState;
    }

    public void setAlarmFlagState(boolean alarmFlagState) {
        this.alarmFlagState = alarmFlagState;
    }

    public String getDimensions() {
        return dimensions;
    }

    public void setDimensions(String dimensions) {
        this.dimensions = dimensions;
    }

    public String getGroovyFormula() {
        return groovyFormula;
    }

    public void setGroovyFormula(String groovyFormula) {
        this.groovyFormula = groovyFormula;
    }

    public String getSpreadSheetPath() {
        return spreadSheetPath;
    }

    public void setSpreadSheetPath(String spreadSheetPath) {
        this.spreadSheetPath = spreadSheetPath;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getAutomateTags() {
        return automateTags;
    }

    public void setAutomateTags(String automateTags) {
        this.automateTags = automateTags;
    }

    public String getValidatorRegExp() {
        return validatorRegExp;
    }

    public void setValidatorRegExp(String validatorRegExp) {
        this.validatorRegExp = validatorRegExp;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Double getStoredDouble() {
        return storedDouble;
    }

    public void setStoredDouble(Double storedDouble) {
        this.storedDouble = storedDouble;
    }

    public Boolean getOptionalToFill() {
        // Returns the boxed value, which is null if null was set.
        return optionalToFill;
    }

    public void setOptionalToFill(Boolean optionalToFill) {
        this.optionalToFill = optionalToFill;
    }

    public Boolean getEditWithoutReason() {
        return editWithoutReason;
    }

    public void setEditWithoutReason(Boolean editWithoutReason) {
        this.editWithoutReason = editWithoutReason;
    }

    public Boolean getShowFormulaValueInReport() {
        return showFormulaValueInReport;
    }

    public void setShowFormulaValueInReport(Boolean showFormulaValueInReport) {
        this.showFormulaValueInReport = showFormulaValueInReport;
    }

    public Integer getLowDateWarningValue() {
        return lowDateWarningValue;
    }

    public void setLowDateWarningValue(Integer lowDateWarningValue) {
        this.lowDateWarningValue = lowDateWarningValue;
    }

    public Integer getHighDateWarningValue() {
        return highDateWarningValue;
    }

    public void setHighDateWarningValue(Integer highDateWarningValue) {
        this.highDateWarningValue = highDateWarningValue;
    }

    public Double getPresetAmount() {
        return presetAmount;
    }

    public void setPresetAmount(Double presetAmount) {
        this.presetAmount = presetAmount;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public List<ResourceType> getSelectableResourceTypes() {
        return selectableResourceTypes;
    }

    public void setSelectableResourceTypes(List<ResourceType> selectableResourceTypes) {
        this.selectableResourceTypes = selectableResourceTypes;
    }

    public DivGroup getResourceGroup() {
        return resourceGroup;
    }

    public void setResourceGroup(DivGroup resourceGroup) {
        this.resourceGroup = resourceGroup;
    }

    public boolean getAddToMultipleList() {
        return Boolean.TRUE.equals(addToMultipleList);
    }

    public void setAddToMultipleList(Boolean addToMultipleList) {
        this.addToMultipleList = addToMultipleList;
    }

    public boolean getAllowSelectMethodics() {
        return Boolean.TRUE.equals(allowSelectMethodics);
    }

    public void setAllowSelectMethodics(Boolean allowSelectMethodics) {
        this.allowSelectMethodics = allowSelectMethodics;
    }

    public boolean getStashed() {
        return stashed;
    }

    public void setStashed(boolean stashed) {
        this.stashed = stashed;
    }

    public boolean isFlag() {
        // A null type gives false rather than an exception; the four methods below follow the same
        // rule.
        return pointType != null && pointType.isFlag();
    }

    public boolean isFloatValue() {
        return pointType != null && pointType.isFloatValue();
    }

    public boolean isTextList() {
        return pointType != null && pointType.isTextList();
    }

    public boolean getDateValue() {
        // True for DATE, DATE_ONLY and TIME_ONLY only; DAYS_FROM_CURRENT_DATE is not counted as a
        // date here.
        return pointType != null && pointType.isDateValue();
    }

    public boolean getImageValue() {
        return pointType != null && pointType.isImageValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Point)) return false;
        Point other = (Point) o;
        // Unsaved points equal only themselves; saved ones compare by id alone, so two loaded
        // copies of one row are equal.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash while the id is null, then the id's hash.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
