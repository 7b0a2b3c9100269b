/*
 * Wraps a CAPA plan with display strings: dates formatted as year.month.day with zero-padded month
 * and day, "-" for a missing closing date, and the batch number of its process instance.
 */
package ru.selreria.odgassist.v3.view.fomalized_register;

import java.text.SimpleDateFormat;
import java.util.Objects;

import ru.optimaldrive.odg.deviation.domain.CapaPlan;

public class CapaPlanWithField {
    private String creationDate;
    private String closingDate;
    private String capaProcessInstanceGenerated;
    private CapaPlan capaPlan;

    public CapaPlanWithField(CapaPlan capaPlan) {
        this.capaPlan = capaPlan;
        // The creation date is required: a null one makes the formatter throw here.
        this.creationDate = new SimpleDateFormat("yyyy.MM.dd").format(capaPlan.getCreationDate());
        if (capaPlan.getClosingDate() != null) {
            this.closingDate = new SimpleDateFormat("yyyy.MM.dd").format(capaPlan.getClosingDate());
        } else {
            this.closingDate = "-";
        }
        // With no process instance this field stays null rather than "-".
        if (capaPlan.getCapaProcessInstance() != null) {
            this.capaProcessInstanceGenerated = capaPlan.getCapaProcessInstance().getBatchNumber();
        }
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getClosingDate() {
        return closingDate;
    }

    public void setClosingDate(String closingDate) {
        this.closingDate = closingDate;
    }

    public String getCapaProcessInstanceGenerated() {
        return capaProcessInstanceGenerated;
    }

    public void setCapaProcessInstanceGenerated(String capaProcessInstanceGenerated) {
        this.capaProcessInstanceGenerated = capaProcessInstanceGenerated;
    }

    public CapaPlan getCapaPlan() {
        return capaPlan;
    }

    public void setCapaPlan(CapaPlan capaPlan) {
        this.capaPlan = capaPlan;
    }

    /**
     * Only creationDate and capaPlan count, so calling their setters changes the hash of an object
     * that may already sit in a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapaPlanWithField that = (CapaPlanWithField) o;
        return Objects.equals(creationDate, that.creationDate) &&
                Objects.equals(capaPlan, that.capaPlan);
    }

    @Override
    public int hashCode() {
        return Objects.hash(creationDate, capaPlan);
    }
}
