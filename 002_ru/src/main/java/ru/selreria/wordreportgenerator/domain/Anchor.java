/*
 * Persisted report anchor that turns a process instance into text according to its type. The batch
 * number and start date come from the process itself, and the point kinds use the latest recorded
 * result for the anchor's point. Dates are formatted as day.month.year hours:minutes, and a
 * missing value gives an empty string, never null. Equality is by database id once one is
 * assigned.
 */
package ru.selreria.wordreportgenerator.domain;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * A place in a report filled from a process: by default the value of a point in it.
 */
@Entity
public class Anchor implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DATE_FORMAT = "dd.MM.yyyy HH:mm";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    private AnchorSource source = AnchorSource.PROCESS_VALUE;

    /**
     * With these defaults a new anchor yields its point's value from the process without further
     * setup.
     */
    @Enumerated(EnumType.STRING)
    private AnchorType anchorType = AnchorType.POINT_VALUE;

    @ManyToOne
    private Point point;

    public Anchor() {
    }

    /**
     * The text this anchor gives for the process: for the point kinds, taken from the latest
     * result of the point in the process (empty when there is none).
     */
    public String generateValue(ProcessInstance processInstance) {
        // A null type is read as POINT_VALUE.
        AnchorType type = anchorType == null ? AnchorType.POINT_VALUE : anchorType;
        // The process-level kinds return before the result lookup, so they work even when the
        // anchor has no point.
        switch (type) {
            case BATCH_NUMBER:
                return processInstance.getBatchNumber() == null ? "" : processInstance.getBatchNumber();
            case PROCESS_START_DATE:
                return formatDate(processInstance.getStartDate());
            default:
                break;
        }
        DesktopSweepPointV2 result = findLatestResult(processInstance);
        if (result == null) {
            return "";
        }
        switch (type) {
            case FIX_DATE:
                return formatDate(result.getFixDate());
            case MAKER:
                return result.getMaker() == null ? "" : result.getMaker().toString();
            // POINT_VALUE ends up here and gives the result's string form, or "" when that is
            // null.
            default:
                String value = result.getStringValueRepresentation();
                return value == null ? "" : value;
        }
    }

    /**
     * Null when there is no point or the process has no results. Among results whose parent is
     * this point, the one with the latest fix date wins; a missing date counts as the epoch, so it
     * loses to any dated result.
     */
    private DesktopSweepPointV2 findLatestResult(ProcessInstance processInstance) {
        if (point == null || processInstance.getPoints() == null) {
            return null;
        }
        return processInstance.getPoints().stream()
                .filter(result -> point.equals(result.getParentPoint()))
                .max(Comparator.comparing(result -> result.getFixDate() == null ? new Date(0) : result.getFixDate()))
                .orElse(null);
    }

    private static String formatDate(Date date) {
        // SimpleDateFormat keeps mutable state, so one is made per call rather than shared.
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AnchorSource getSource() {
        return source;
    }

    public void setSource(AnchorSource source) {
        this.source = source;
    }

    public AnchorType getAnchorType() {
        return anchorType;
    }

    public void setAnchorType(AnchorType anchorType) {
        this.anchorType = anchorType;
    }

    /**
     * Alias of setAnchorType; it writes the same field.
     */
    public void setType(AnchorType anchorType) {
        this.anchorType = anchorType;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved anchor (null id) equals only itself, and hashCode matches that through
        // identity; the hash changes once an id is assigned.
        if (!(o instanceof Anchor) || id == null) {
            return false;
        }
        return id.equals(((Anchor) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
