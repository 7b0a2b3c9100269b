/*
 * Wraps a Capa as a display row. At construction it captures the creation date and the actual
 * closing date as "yyyy.MM.dd" text, using "-" when a date is absent, and the batch number of the
 * Capa's process instance. These strings are snapshots taken once. Equality and hashing depend
 * only on the wrapped Capa, so two rows built from equal Capa objects count as one in sets and
 * containers.
 */
package ru.selreria.odgassist.v3.view.fomalized_register;

import java.text.SimpleDateFormat;
import java.util.Objects;

import ru.optimaldrive.odg.deviation.domain.Capa;

/**
 * Display row for a CAPA action with dates preformatted as "yyyy.MM.dd" strings.
 */
public class CapaBeanWithField {
    private String creationDate;
    private String closingDate;
    private String capaProcessInstanceGenerated;
    private Capa capa;

    public CapaBeanWithField(Capa capa) {
        this.capa = capa;
        // A new formatter is created for each row, so no SimpleDateFormat instance is shared
        // between rows.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        this.creationDate = capa.getCreationDate() == null ? "-" : format.format(capa.getCreationDate());
        this.closingDate = capa.getRealClosingDate() == null ? "-" : format.format(capa.getRealClosingDate());
        // Without a process instance this field stays null rather than "-", unlike the two date
        // fields.
        if (capa.getProcessInstance() != null) {
            this.capaProcessInstanceGenerated = capa.getProcessInstance().getBatchNumber();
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

    public Capa getCapa() {
        return capa;
    }

    /**
     * Replacing the Capa does not recompute the three strings. Because equals and hashCode follow
     * this field, a row must not be changed while it sits in a hash-based collection.
     */
    public void setCapa(Capa capa) {
        this.capa = capa;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapaBeanWithField that = (CapaBeanWithField) o;
        return Objects.equals(capa, that.capa);
    }

    @Override
    public int hashCode() {
        return Objects.hash(capa);
    }
}
