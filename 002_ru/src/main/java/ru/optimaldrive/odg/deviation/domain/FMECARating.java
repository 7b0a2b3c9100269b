/*
 * Persists one failure mode of a division task's FMECA: three text descriptions with a score each,
 * a CAPA text, and a second occurrence score for after the corrective actions. getTotalScore and
 * getTotalScoreNew multiply the scores on each call and are not mapped as columns, since the
 * entity uses field access. Equality and hashing follow the generated id.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.process.DivisionTask;

/**
 * One failure mode of an FMECA risk assessment, rated for severity (dangerous), occurrence
 * (probability) and detection (undetectability), each on a 1..10 scale.
 */
@Entity
public class FMECARating {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many ratings can belong to one division task.
     */
    @ManyToOne
    private DivisionTask divisionTask;

    /**
     * Descriptions start as empty strings, not null, on new instances.
     */
    @Column(columnDefinition = "text")
    private String dangerousDescription = "";

    @Column(columnDefinition = "text")
    private String probabilityDescription = "";

    @Column(columnDefinition = "text")
    private String undetectabilityDescription = "";

    /**
     * CAPA text for this failure mode, kept as a plain text column rather than a link to Capa
     * entities.
     */
    @Column(columnDefinition = "text")
    private String capaDescription = "";

    /**
     * Scores are doubles starting at 0, so an unrated factor makes both products 0.
     */
    private double dangerousScore;

    private double probabilityScore;

    /**
     * Within this class it feeds only getTotalScoreNew, in place of probabilityScore; severity and
     * detection are shared by both products.
     */
    private double probabilityScoreNew;

    private double undetectabilityScore;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    public String getDangerousDescription() {
        return dangerousDescription;
    }

    public void setDangerousDescription(String dangerousDescription) {
        this.dangerousDescription = dangerousDescription;
    }

    public String getProbabilityDescription() {
        return probabilityDescription;
    }

    public void setProbabilityDescription(String probabilityDescription) {
        this.probabilityDescription = probabilityDescription;
    }

    public String getUndetectabilityDescription() {
        return undetectabilityDescription;
    }

    public void setUndetectabilityDescription(String undetectabilityDescription) {
        this.undetectabilityDescription = undetectabilityDescription;
    }

    public String getCapaDescription() {
        return capaDescription;
    }

    public void setCapaDescription(String capaDescription) {
        this.capaDescription = capaDescription;
    }

    public double getDangerousScore() {
        return dangerousScore;
    }

    public void setDangerousScore(double dangerousScore) {
        this.dangerousScore = dangerousScore;
    }

    public double getProbabilityScore() {
        return probabilityScore;
    }

    public void setProbabilityScore(double probabilityScore) {
        this.probabilityScore = probabilityScore;
    }

    public double getProbabilityScoreNew() {
        return probabilityScoreNew;
    }

    public void setProbabilityScoreNew(double probabilityScoreNew) {
        this.probabilityScoreNew = probabilityScoreNew;
    }

    public double getUndetectabilityScore() {
        return undetectabilityScore;
    }

    public void setUndetectabilityScore(double undetectabilityScore) {
        this.undetectabilityScore = undetectabilityScore;
    }

    /**
     * Risk priority number: severity x occurrence x detection (1..1000 once all three are rated).
     */
    public double getTotalScore() {
        // For example, severity 8, occurrence 5 and detection 4 give 160.
        return dangerousScore * probabilityScore * undetectabilityScore;
    }

    /**
     * Risk priority number with the new occurrence rating, after the corrective actions.
     */
    public double getTotalScoreNew() {
        // For example, with the same 8 and 4 and a new occurrence of 2, the result drops from 160
        // to 64.
        return dangerousScore * probabilityScoreNew * undetectabilityScore;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FMECARating)) {
            return false;
        }
        // Ratings without an id equal only themselves.
        return id != null && id.equals(((FMECARating) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until the id is assigned, then the id's hash.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
