/*
 * Persistent named preset that pairs PlotSettingsBlock entries with ProcessTemplate entries; both
 * many-to-many lists start empty, and equality follows the generated id as in the other entities.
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

import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * A saved choice of point groups and process templates for the analytics charts.
 */
@Entity
public class PlotPreset implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Shared with other presets: one block may belong to several presets.
     */
    @ManyToMany
    private List<PlotSettingsBlock> plotSettingsBlocks = new ArrayList<>();

    @ManyToMany
    private List<ProcessTemplate> processTemplates = new ArrayList<>();

    public PlotPreset() {
    }

    /**
     * Never returns null; an unnamed preset renders as the empty string.
     */
    @Override
    public String toString() {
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

    public List<PlotSettingsBlock> getPlotSettingsBlocks() {
        return plotSettingsBlocks;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to the caller's list show here;
     * passing null replaces the empty default.
     */
    public void setPlotSettingsBlocks(List<PlotSettingsBlock> plotSettingsBlocks) {
        this.plotSettingsBlocks = plotSettingsBlocks;
    }

    public List<ProcessTemplate> getProcessTemplates() {
        return processTemplates;
    }

    public void setProcessTemplates(List<ProcessTemplate> processTemplates) {
        this.processTemplates = processTemplates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Unsaved presets (null id) equal only themselves; hashCode likewise uses the identity
        // hash until the id is set.
        if (!(o instanceof PlotPreset) || id == null) {
            return false;
        }
        return id.equals(((PlotPreset) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
