/*
 * Persistent pre-made code record: it stores the format, who made it and when, up to three text
 * lines and optional links to a resource installation and a division task. getCodeText turns the
 * database id into the encoded text, and the two getLines methods give the lines either without
 * blanks or as a fixed set of three. Equality and hashing follow the id.
 */
package ru.selreria.odgassist.model.trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.od.odg_assist.resource_type_process_ui.util.CodeType;
import ru.od.odg_assist.resource_type_process_ui.util.LabelDataInterface;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceInstallation;

/**
 * A code made in advance (with up to three text lines) that is later bound to a resource installation or a task. The code it encodes is its id.
 */
@Entity
public class GeneratedCode implements Serializable, LabelDataInterface {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    private CodeType barcodeFormat;

    /**
     * Construction time for new objects; JPA overwrites it with the stored value on load.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date generationDate = new Date();

    @ManyToOne
    private MasterUser generatedBy;

    private String lineOne;

    private String lineTwo;

    private String lineThree;

    /**
     * resourceInstallation and divisionTask are independent nullable links; nothing here requires
     * one or forbids both.
     */
    @ManyToOne
    private ResourceInstallation resourceInstallation;

    @ManyToOne
    private DivisionTask divisionTask;

    public GeneratedCode() {
    }

    /** The text encoded in the printed code: the id of this record. */
    public String getCodeText() {
        // The id comes from the database on insert, so the record must be saved first; with a null
        // id String.valueOf returns the text "null". Example: id 345 gives "345".
        return String.valueOf(getId());
    }

    /** The non-empty text lines printed under the code. */
    public List<String> getLines() {
        List<String> lines = new ArrayList<>();
        // Keeps the order one, two, three and skips null or whitespace-only lines, but adds kept
        // lines untrimmed. Example: "A", "  ", null gives ["A"].
        for (String line : new String[]{lineOne, lineTwo, lineThree}) {
            if (line != null && !line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The text lines; with {@code withBlankLines} the three lines as entered, empty ones included. */
    public List<String> getLines(boolean withBlankLines) {
        if (!withBlankLines) {
            return getLines();
        }
        // Always three entries: null becomes an empty string, whitespace-only text stays as
        // entered. Example: "A", "  ", null gives ["A", "  ", ""].
        List<String> lines = new ArrayList<>();
        lines.add(lineOne == null ? "" : lineOne);
        lines.add(lineTwo == null ? "" : lineTwo);
        lines.add(lineThree == null ? "" : lineThree);
        return lines;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public CodeType getBarcodeFormat() {
        return barcodeFormat;
    }

    public void setBarcodeFormat(CodeType barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
    }

    public Date getGenerationDate() {
        return generationDate;
    }

    public void setGenerationDate(Date generationDate) {
        this.generationDate = generationDate;
    }

    public MasterUser getGeneratedBy() {
        return generatedBy;
    }

    public void setGeneratedBy(MasterUser generatedBy) {
        this.generatedBy = generatedBy;
    }

    public String getLineOne() {
        return lineOne;
    }

    public void setLineOne(String lineOne) {
        this.lineOne = lineOne;
    }

    public String getLineTwo() {
        return lineTwo;
    }

    public void setLineTwo(String lineTwo) {
        this.lineTwo = lineTwo;
    }

    public String getLineThree() {
        return lineThree;
    }

    public void setLineThree(String lineThree) {
        this.lineThree = lineThree;
    }

    public ResourceInstallation getResourceInstallation() {
        return resourceInstallation;
    }

    public void setResourceInstallation(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Unsaved codes equal only themselves; otherwise the ids decide.
        if (!(o instanceof GeneratedCode) || id == null) {
            return false;
        }
        return id.equals(((GeneratedCode) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash follows the id once assigned and the identity hash before, so it changes at
        // insert.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
