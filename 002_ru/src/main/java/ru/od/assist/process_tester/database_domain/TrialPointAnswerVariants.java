/*
 * JPA entity for one named answer variant of a point: the list of result values that this variant
 * gives. Saving or merging a variant also persists or merges its results through the cascade, but
 * removing it does not remove them. Equality and hash go by database id, as in the other trial
 * entities.
 */
package ru.od.assist.process_tester.database_domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;

/**
 * One named answer variant (a set of results) for a point; the results are stored with it.
 */
@Entity
public class TrialPointAnswerVariants implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @ManyToOne
    private Point point;

    /**
     * Many-to-many, so one result may belong to several variants; the cascade covers only PERSIST
     * and MERGE, so results are created with a variant but are not deleted with it.
     */
    @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private List<DesktopSweepPointV2> desktopSweepPointV2s = new ArrayList<>();

    public TrialPointAnswerVariants() {
    }

    @Override
    public String toString() {
        // A null name shows as an empty string.
        return name == null ? "" : name;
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

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public List<DesktopSweepPointV2> getDesktopSweepPointV2s() {
        return desktopSweepPointV2s;
    }

    public void setDesktopSweepPointV2s(List<DesktopSweepPointV2> desktopSweepPointV2s) {
        this.desktopSweepPointV2s = desktopSweepPointV2s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved object (null id) equals only itself.
        if (!(o instanceof TrialPointAnswerVariants) || id == null) {
            return false;
        }
        return id.equals(((TrialPointAnswerVariants) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until saved, id hash after, in line with equals.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
