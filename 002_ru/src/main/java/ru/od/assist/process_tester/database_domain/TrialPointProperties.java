/*
 * JPA entity tying one point to a trial run's settings and to the answer variants the trial may
 * give for it. It owns the link to ProcessTemplateTrialProperties: the trial's list of settings is
 * read from this side, so the field must be set for the setting to show in that list after a
 * reload. Equality and hash go by database id.
 */
package ru.od.assist.process_tester.database_domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import ru.selreria.odgassist.model.Point;

/**
 * The answer variants a trial may give to one point.
 */
@Entity
public class TrialPointProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Point point;

    /**
     * Owning side of the trial link; ProcessTemplateTrialProperties maps its list by this field.
     */
    @ManyToOne
    private ProcessTemplateTrialProperties processTemplateTrialProperties;

    /**
     * One-directional one-to-many without mappedBy, which JPA stores in a join table by default;
     * no cascade is set, so each variant must be saved on its own before the setting is saved.
     */
    @OneToMany
    private List<TrialPointAnswerVariants> trialPointAnswerVariants = new ArrayList<>();

    public TrialPointProperties() {
    }

    /**
     * Setting for a point that is not yet linked to a trial; the trial must be set before it is
     * saved.
     */
    public TrialPointProperties(Point point) {
        this.point = point;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public ProcessTemplateTrialProperties getProcessTemplateTrialProperties() {
        return processTemplateTrialProperties;
    }

    public void setProcessTemplateTrialProperties(ProcessTemplateTrialProperties processTemplateTrialProperties) {
        this.processTemplateTrialProperties = processTemplateTrialProperties;
    }

    public List<TrialPointAnswerVariants> getTrialPointAnswerVariants() {
        return trialPointAnswerVariants;
    }

    public void setTrialPointAnswerVariants(List<TrialPointAnswerVariants> trialPointAnswerVariants) {
        this.trialPointAnswerVariants = trialPointAnswerVariants;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved object (null id) equals only itself.
        if (!(o instanceof TrialPointProperties) || id == null) {
            return false;
        }
        return id.equals(((TrialPointProperties) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until saved, id hash after, in line with equals.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
