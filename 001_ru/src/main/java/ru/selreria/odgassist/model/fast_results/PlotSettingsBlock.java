/*
 * Persistent named set of points for one chart block, shared by presets through many-to-many links
 * and compared by generated id.
 */
package ru.selreria.odgassist.model.fast_results;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

import ru.selreria.odgassist.model.Point;

/**
 * A named group of points plotted together.
 */
@Entity
public class PlotSettingsBlock implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Starts empty so a new block never returns null; one point may appear in many blocks.
     */
    @ManyToMany
    private List<Point> pointList = new ArrayList<>();

    public PlotSettingsBlock() {
    }

    @Override
    public String toString() {
        // Empty string instead of null for an unnamed block.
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

    public List<Point> getPointList() {
        return pointList;
    }

    /**
     * Keeps the caller's list reference, not a copy.
     */
    public void setPointList(List<Point> pointList) {
        this.pointList = pointList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlotSettingsBlock) || id == null) {
            return false;
        }
        return id.equals(((PlotSettingsBlock) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is assigned, so avoid hashing unsaved blocks that will be
        // saved later.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
