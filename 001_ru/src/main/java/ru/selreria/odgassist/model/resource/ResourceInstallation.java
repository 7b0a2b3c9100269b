/*
 * Persistent lot of a resource type that tracks quantity, acceptance, expiry, removal and
 * qualification dates, storage place and the operations performed on it. Sticker codes are built
 * by getCodeText and read back by parseCode and convertFromString, which looks the id up through
 * the resource management service. applyOperation changes currentValue and stamps each operation
 * with the value reached. recalculateExpiration derives actualityDate, expireTime and
 * expireTimeDays, and getStatus and isExpired read the dates against a given moment. Label lines
 * are built lazily from the lot's own fields unless set from outside.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import ru.od.odg_assist.resource_type_process_ui.util.LabelDataInterface;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.ExcelReference;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.expiration.Expiration;
import ru.selreria.odgassist.model.resource.expiration.ExpirationTypeEnum;
import ru.selreria.odgassist.service.DefaultService;

/**
 * A lot (installation) of a resource type: its quantity, dates of acceptance, expiry, removal and
 * qualification, its storage place and the operations made on it.
 */
@Entity
public class ResourceInstallation implements Serializable, LabelDataInterface {

    private static final long serialVersionUID = 1L;

    /** Prefix of the code printed on the stickers of an installation, followed by its id. */
    public static final String CODE_PREFIX = "r_i_";

    /**
     * One day in milliseconds, 86,400,000; recalculateExpiration divides the remaining time by it
     * to get whole days.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private ResourceType resourceType;

    @ManyToOne
    private ResourceStoragePosition resourceStoragePosition;

    @ManyToOne
    private DivGroup divGroup;

    @ManyToOne
    private FieldUser fieldUser;

    @ManyToOne
    private Purity purity;

    @ManyToOne
    private Expiration expiration;

    @ManyToOne
    private ExcelReference excelReference;

    @ManyToOne
    private ProcessInstance startedCreationProcessInstance;

    @Temporal(TemporalType.TIMESTAMP)
    private Date installationDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date actualityDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date removalDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastQualificationDate;

    /**
     * Remaining quantity. getRemainingValueAfter reads null as 0, and getStatus never reports a
     * null value as EMPTY.
     */
    private Double currentValue;

    private String dimensions;

    private String developer;

    private String nameOfResource;

    private String serialNumber;

    @Column(columnDefinition = "text")
    private String notes;

    private String internalIdentifier;

    private String hardwareAddress;

    private String hardwareConverterName;

    /**
     * Share of active material and water content as fractions of 1, the form
     * FormulaVersion.correctForContent takes.
     */
    private Float activeMaterial;

    private Float waterComponent;

    /**
     * Enabled by default; a disabled lot reports DISABLED unless it is already removed.
     */
    private boolean enabled = true;

    private boolean hidden;

    /** Remaining shelf life in milliseconds, 0 when expired. */
    private long expireTime;

    /** Remaining shelf life as shown to the user (days, or a word for expired/unlimited). */
    private String expireTimeDays;

    @ManyToMany
    private List<DesktopSweepPointV2> installationProperties = new ArrayList<>();

    @OneToMany(mappedBy = "resourceInstallation")
    private List<ResourceOperation> resourceOperation = new ArrayList<>();

    /** Text lines of the label; filled from the installation itself unless a label generator sets them. */
    @Transient
    private List<String> lines;

    public ResourceInstallation() {
    }

    /**
     * Finds the installation a scanned or typed code stands for: the code text
     * ({@link #CODE_PREFIX} followed by the id, case and surrounding blanks ignored).
     * Returns null when the text is no installation code or no such installation exists.
     */
    public static ResourceInstallation convertFromString(String code) {
        Long installationId = parseCode(code);
        if (installationId == null) {
            return null;
        }
        return DefaultService.getResourceManagementService().getResourceInstallation(installationId);
    }

    /** The id encoded in an installation code, or null when the text is no installation code. */
    public static Long parseCode(String code) {
        if (code == null) {
            return null;
        }
        // Blanks anywhere are removed, not just at the ends, and case is folded, so " R_I_ 42"
        // becomes "r_i_42".
        String text = code.replaceAll("\\s+", "").toLowerCase();
        // Rejects any other prefix and the bare prefix with nothing after it.
        if (!text.startsWith(CODE_PREFIX) || text.length() == CODE_PREFIX.length()) {
            return null;
        }
        try {
            // "r_i_42" gives 42; a sign is accepted, so "r_i_-5" gives -5; non-digits such as
            // "r_i_abc" or a number beyond the long range throw and become null below.
            return Long.valueOf(text.substring(CODE_PREFIX.length()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The code that the stickers and barcodes of this installation encode. */
    public String getCodeText() {
        // Inverse of parseCode once the id is set: id 42 gives "r_i_42".
        return CODE_PREFIX + id;
    }

    public List<String> getLines() {
        // Built once and cached, so later field changes do not reach the label until
        // setLines(null) forces a rebuild on the next call.
        if (lines == null) {
            lines = createDefaultLines();
        }
        return lines;
    }

    /**
     * The label lines; with {@code withBlankLines} false, null and blank lines are left out.
     */
    public List<String> getLines(boolean withBlankLines) {
        if (withBlankLines) {
            return getLines();
        }
        // Returns a new filtered list; changing it leaves the cached lines untouched.
        return getLines().stream()
                .filter(line -> line != null && !line.trim().isEmpty())
                .collect(Collectors.toList());
    }

    public void setLines(List<String> lines) {
        // Passing null makes the next getLines call rebuild the default lines.
        this.lines = lines;
    }

    private List<String> createDefaultLines() {
        // Day, month and four-digit year, then 24-hour time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        List<String> defaultLines = new ArrayList<>();
        // The first line is always added: the type name, else nameOfResource. It may be null, in
        // which case getLines(false) drops it.
        defaultLines.add(resourceType != null ? resourceType.getName() : nameOfResource);
        // The optional lines follow in a fixed order and are skipped when null, so a default label
        // has one to five lines.
        if (serialNumber != null) {
            defaultLines.add(serialNumber);
        }
        if (internalIdentifier != null) {
            defaultLines.add(internalIdentifier);
        }
        if (installationDate != null) {
            defaultLines.add(dateFormat.format(installationDate));
        }
        if (actualityDate != null) {
            defaultLines.add(dateFormat.format(actualityDate));
        }
        return defaultLines;
    }

    public void addInstallationProperties(List<DesktopSweepPointV2> properties) {
        // A null list is ignored, and properties already present, as judged by their equals, are
        // not added again.
        if (properties == null) {
            return;
        }
        for (DesktopSweepPointV2 property : properties) {
            if (!installationProperties.contains(property)) {
                installationProperties.add(property);
            }
        }
    }

    /**
     * Records an operation on this installation: links it, adds it to the operations and, for
     * everything but equipment, changes the current value by the operation amount in the direction
     * of its type. The operation keeps the value reached.
     */
    public void applyOperation(ResourceOperation operation) {
        // Set before the list check so the owning side of the link is right even for an operation
        // already in the list.
        operation.setResourceInstallation(this);
        // Applying the same operation twice adds it to the list once but still changes the value a
        // second time.
        if (!resourceOperation.contains(operation)) {
            resourceOperation.add(operation);
        }
        // Equipment keeps its value; its operations are only stamped with it.
        boolean equipment = resourceType != null && resourceType.getResourceSupertype() == ResourceSupertype.EQUIPMENT;
        // Without an operation type or an amount the value stays as it is.
        if (!equipment && operation.getResourceOperationType() != null && operation.getAmount() != null) {
            currentValue = getRemainingValueAfter(operation.getResourceOperationType(), operation.getAmount());
        }
        // Stamped even when the value is unchanged, so every applied operation carries the value
        // after it.
        operation.setCurrentValue(currentValue);
    }

    /** The current value that an operation of this type and amount would leave. */
    public double getRemainingValueAfter(ResourceOperationType type, double amount) {
        // Null counts as 0: with no value, amount 5 and direction 1 the result is 5; with value
        // 10, amount 3 and direction -1 it is 7.
        double current = currentValue == null ? 0d : currentValue;
        return current + type.getDirection() * amount;
    }

    /** Date of the first operation made on the installation (its opening), or null. */
    public Date getOpeningDate() {
        Date opening = null;
        // Picks the earliest non-null date over all operations, so the result does not depend on
        // list order; on equal dates the first one found stays.
        for (ResourceOperation operation : resourceOperation) {
            Date date = operation.getOperationDate();
            if (date != null && (opening == null || date.before(opening))) {
                opening = date;
            }
        }
        return opening;
    }

    /**
     * Recomputes the actuality date from the expiration rule (or, without one and without a given
     * date, from the shelf life of the resource type), then the remaining time in milliseconds and in days.
     */
    public void recalculateExpiration(Date now) {
        // An expiration rule takes precedence over a stored date, and a null result from the rule
        // keeps the previous actualityDate.
        if (expiration != null) {
            // A lot without a type passes a shelf life of 0 to the rule.
            Date calculated = expiration.calculateExpiryDate(installationDate, getOpeningDate(),
                    resourceType == null ? 0L : resourceType.getShelfLife(), now);
            if (calculated != null) {
                actualityDate = calculated;
            }
        } else if (actualityDate == null && resourceType != null && resourceType.getShelfLife() != 0L && installationDate != null) {
            actualityDate = new Date(installationDate.getTime() + resourceType.getShelfLife());
        }
        // No date, or an unlimited rule, counts as unlimited. expireTime is then 0, the same as
        // for an expired lot, so callers tell the two apart only by expireTimeDays.
        if (actualityDate == null || (expiration != null
                && expiration.getExpirationType() == ExpirationTypeEnum.UNLIMITED)) {
            expireTime = 0L;
            expireTimeDays = "Не ограничено";
            return;
        }
        // From here on now must not be null.
        long remaining = actualityDate.getTime() - now.getTime();
        if (remaining > 0L) {
            expireTime = remaining;
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(0);
            // Long division truncates: 3.5 days left show as 3, and less than a day shows as 0
            // while expireTime stays positive.
            expireTimeDays = numberFormat.format(remaining / DAY_MILLIS);
        } else {
            expireTime = 0L;
            expireTimeDays = "Истек срок годности";
        }
    }

    public boolean isExpired(Date now) {
        // A date equal to now counts as expired; a lot without an actuality date never expires.
        return actualityDate != null && !actualityDate.after(now);
    }

    /**
     * State of the installation at the given moment: removed, disabled, past its actuality date,
     * past its next qualification date, used up (not for equipment) or valid, checked in this order.
     */
    public ResourceInstallationStatus getStatus(Date now) {
        // A removal date in the future does not count yet. The checks run in order, so a lot that
        // is both removed and expired reports REMOVED.
        if (removalDate != null && !removalDate.after(now)) {
            return ResourceInstallationStatus.REMOVED;
        }
        if (!enabled) {
            return ResourceInstallationStatus.DISABLED;
        }
        if (isExpired(now)) {
            return ResourceInstallationStatus.TIME_EXPIRED;
        }
        // Reaching lastQualificationDate gives CALIBRATION_EXPIRED, with the same boundary rule as
        // expiry.
        if (lastQualificationDate != null && !lastQualificationDate.after(now)) {
            return ResourceInstallationStatus.CALIBRATION_EXPIRED;
        }
        boolean equipment = resourceType != null && resourceType.getResourceSupertype() == ResourceSupertype.EQUIPMENT;
        // Only a known value at or below 0 is EMPTY; a null value is not, and equipment never is.
        if (!equipment && currentValue != null && currentValue <= 0d) {
            return ResourceInstallationStatus.EMPTY;
        }
        return ResourceInstallationStatus.VALID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public ResourceStoragePosition getResourceStoragePosition() {
        return resourceStoragePosition;
    }

    public void setResourceStoragePosition(ResourceStoragePosition resourceStoragePosition) {
        this.resourceStoragePosition = resourceStoragePosition;
    }

    public DivGroup getDivGroup() {
        return divGroup;
    }

    public void setDivGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
    }

    public FieldUser getFieldUser() {
        return fieldUser;
    }

    public void setFieldUser(FieldUser fieldUser) {
        this.fieldUser = fieldUser;
    }

    public Purity getPurity() {
        return purity;
    }

    public void setPurity(Purity purity) {
        this.purity = purity;
    }

    public Expiration getExpiration() {
        return expiration;
    }

    public void setExpiration(Expiration expiration) {
        this.expiration = expiration;
    }

    public ExcelReference getExcelReference() {
        return excelReference;
    }

    public void setExcelReference(ExcelReference excelReference) {
        this.excelReference = excelReference;
    }

    public ProcessInstance getStartedCreationProcessInstance() {
        return startedCreationProcessInstance;
    }

    public void setStartedCreationProcessInstance(ProcessInstance startedCreationProcessInstance) {
        this.startedCreationProcessInstance = startedCreationProcessInstance;
    }

    public Date getInstallationDate() {
        return installationDate;
    }

    public void setInstallationDate(Date installationDate) {
        this.installationDate = installationDate;
    }

    public Date getActualityDate() {
        return actualityDate;
    }

    public void setActualityDate(Date actualityDate) {
        this.actualityDate = actualityDate;
    }

    public Date getRemovalDate() {
        return removalDate;
    }

    public void setRemovalDate(Date removalDate) {
        this.removalDate = removalDate;
    }

    public Date getLastQualificationDate() {
        return lastQualificationDate;
    }

    public void setLastQualificationDate(Date lastQualificationDate) {
        this.lastQualificationDate = lastQualificationDate;
    }

    public Double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Double currentValue) {
        this.currentValue = currentValue;
    }

    public String getDimensions() {
        return dimensions;
    }

    public void setDimensions(String dimensions) {
        this.dimensions = dimensions;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public String getNameOfResource() {
        return nameOfResource;
    }

    public void setNameOfResource(String nameOfResource) {
        this.nameOfResource = nameOfResource;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getInternalIdentifier() {
        return internalIdentifier;
    }

    public void setInternalIdentifier(String internalIdentifier) {
        this.internalIdentifier = internalIdentifier;
    }

    public String getHardwareAddress() {
        return hardwareAddress;
    }

    public void setHardwareAddress(String hardwareAddress) {
        this.hardwareAddress = hardwareAddress;
    }

    public String getHardwareConverterName() {
        return hardwareConverterName;
    }

    public void setHardwareConverterName(String hardwareConverterName) {
        this.hardwareConverterName = hardwareConverterName;
    }

    public Float getActiveMaterial() {
        return activeMaterial;
    }

    public void setActiveMaterial(Float activeMaterial) {
        this.activeMaterial = activeMaterial;
    }

    public Float getWaterComponent() {
        return waterComponent;
    }

    public void setWaterComponent(Float waterComponent) {
        this.waterComponent = waterComponent;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getExpireTimeDays() {
        // Empty string until recalculateExpiration has run or a value is set.
        return expireTimeDays == null ? "" : expireTimeDays;
    }

    public void setExpireTimeDays(String expireTimeDays) {
        this.expireTimeDays = expireTimeDays;
    }

    public List<DesktopSweepPointV2> getInstallationProperties() {
        return installationProperties;
    }

    public void setInstallationProperties(List<DesktopSweepPointV2> installationProperties) {
        this.installationProperties = installationProperties;
    }

    public List<ResourceOperation> getResourceOperation() {
        return resourceOperation;
    }

    public void setResourceOperation(List<ResourceOperation> resourceOperation) {
        this.resourceOperation = resourceOperation;
    }

    public List<ResourceOperation> getOperationsForInstallation() {
        // The same list object as getResourceOperation, not a copy.
        return resourceOperation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Distinct instances are equal only with the same non-null id; unsaved lots equal only
        // themselves.
        if (!(o instanceof ResourceInstallation) || id == null) {
            return false;
        }
        return id.equals(((ResourceInstallation) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is assigned, then the id's hash, so the value changes once
        // the lot is saved.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        String typeName = resourceType != null ? resourceType.getName() : nameOfResource;
        // Type name (or nameOfResource), then a space and the serial number when present; with
        // both missing the text is empty.
        return (typeName == null ? "" : typeName) + (serialNumber == null ? "" : " " + serialNumber);
    }
}
