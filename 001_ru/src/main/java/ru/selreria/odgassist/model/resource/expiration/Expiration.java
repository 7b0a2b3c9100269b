package ru.selreria.odgassist.model.resource.expiration;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * How the expiry (actuality) date of a resource installation is obtained.
 */
@Entity
public class Expiration implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Horizon used for lots that never expire and for a missing manufacturer date. */
    public static final int UNLIMITED_YEARS = 10;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    private ExpirationTypeEnum expirationType;

    /**
     * Read only for FROM_OPENING_DATE. It counts calendar days, not 24-hour blocks.
     */
    private int daysFromFromOpening;

    @Temporal(TemporalType.TIMESTAMP)
    private Date fixedDate;

    private String url;

    /**
     * The cap applies only when this flag is set and maxDate is non-null; either one alone does
     * nothing.
     */
    private boolean hasMaxDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date maxDate;

    public Expiration() {
    }

    /**
     * The expiry date this rule gives for a lot.
     * FIXED and DETERMINED_BY_THE_MANUFACTURER: the fixed date (a missing manufacturer date gives
     * now plus {@link #UNLIMITED_YEARS} years); FIXED_BY_RESOURCE_TYPE: the
     * installation date plus the shelf life (ms) of the type; FROM_OPENING_DATE: the opening date
     * (the installation date while unopened) plus the days from opening; UNLIMITED: now plus
     * {@link #UNLIMITED_YEARS} years; UNDEFINED or missing input: null. With a maximum date set,
     * the result never passes it.
     */
    public Date calculateExpiryDate(Date installationDate, Date openingDate, long shelfLifeMillis, Date now) {
        // Required before the switch, because switching on a null enum throws
        // NullPointerException.
        if (expirationType == null) {
            return null;
        }
        Date result = null;
        // Uses the default time zone. Day and year additions follow the calendar, so across a
        // daylight-saving change 30 days is not exactly 720 hours.
        Calendar calendar = Calendar.getInstance();
        switch (expirationType) {
            case FIXED:
                // Returns the stored Date object itself, so a caller mutating it changes this
                // entity. A null fixedDate gives null here, unlike the manufacturer case.
                result = fixedDate;
                break;
            case DETERMINED_BY_THE_MANUFACTURER:
                if (fixedDate != null) {
                    result = fixedDate;
                } else {
                    // This branch and UNLIMITED need a non-null now; Calendar.setTime(null)
                    // throws.
                    calendar.setTime(now);
                    calendar.add(Calendar.YEAR, UNLIMITED_YEARS);
                    result = calendar.getTime();
                }
                break;
            case FIXED_BY_RESOURCE_TYPE:
                if (installationDate != null) {
                    // Plain millisecond arithmetic, independent of the calendar: installation time
                    // t plus 172800000 gives exactly t plus 48 hours. A shelf life of 0 gives the
                    // installation date itself.
                    result = new Date(installationDate.getTime() + shelfLifeMillis);
                }
                break;
            case FROM_OPENING_DATE:
                // The opening date wins when present. For example, installed on day 1, opened on
                // day 5, with 10 days from opening, expiry is day 15; unopened it is day 11.
                Date start = openingDate != null ? openingDate : installationDate;
                if (start != null) {
                    calendar.setTime(start);
                    calendar.add(Calendar.DATE, daysFromFromOpening);
                    result = calendar.getTime();
                }
                break;
            case UNLIMITED:
                calendar.setTime(now);
                calendar.add(Calendar.YEAR, UNLIMITED_YEARS);
                result = calendar.getTime();
                break;
            default:
                result = null;
        }
        // Also caps UNLIMITED and manufacturer results. A date equal to maxDate is kept, since
        // only a later one is replaced.
        if (result != null && hasMaxDate && maxDate != null && result.after(maxDate)) {
            result = maxDate;
        }
        return result;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ExpirationTypeEnum getExpirationType() {
        return expirationType;
    }

    public void setExpirationType(ExpirationTypeEnum expirationType) {
        this.expirationType = expirationType;
    }

    public int getDaysFromFromOpening() {
        return daysFromFromOpening;
    }

    public void setDaysFromFromOpening(int daysFromFromOpening) {
        this.daysFromFromOpening = daysFromFromOpening;
    }

    public Date getFixedDate() {
        return fixedDate;
    }

    public void setFixedDate(Date fixedDate) {
        this.fixedDate = fixedDate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getHasMaxDate() {
        return hasMaxDate;
    }

    public void setHasMaxDate(boolean hasMaxDate) {
        this.hasMaxDate = hasMaxDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Expiration) || id == null) {
            return false;
        }
        return id.equals(((Expiration) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
