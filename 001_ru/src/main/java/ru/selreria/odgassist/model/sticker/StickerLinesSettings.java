/*
 * Persistent list of StickerLine entries for one sticker layout, attached to a DivGroup and/or a
 * ResourceType; getVisibleLineTexts turns it into the texts to print. Saving through merge carries
 * the lines along, and equality and hashing follow the database id.
 */
package ru.selreria.odgassist.model.sticker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.resource.ResourceType;

/**
 * The text lines of the stickers of a resource type or of a group.
 */
@Entity
public class StickerLinesSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @ManyToOne
    private DivGroup divGroup;

    @ManyToOne
    private ResourceType resourceType;

    @ManyToOne
    private ResourceSticker resourceSticker;

    /**
     * Only MERGE cascades: merging the settings merges its lines, but persist and remove do not
     * reach them, so new lines must be persisted separately or saved through merge.
     */
    @OneToMany(cascade = CascadeType.MERGE)
    private List<StickerLine> lines = new ArrayList<>();

    public StickerLinesSettings() {
    }

    /** The texts of the lines to print: visible lines in the order of their settings. */
    public List<String> getVisibleLineTexts() {
        // Builds a new list on each call; sorted is stable on this ordered stream, so equal
        // orderInSettings keep list order. Example: lines (order 2, "B"), (order 0, "A", hidden),
        // (order 1, "C") give ["C", "B"]; no lines gives an empty list. lines must not be null
        // here.
        return lines.stream()
                .filter(line -> !line.getHidden())
                .sorted(Comparator.comparingInt(StickerLine::getOrderInSettings))
                .map(StickerLine::getText)
                .collect(Collectors.toList());
    }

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

    public DivGroup getDivGroup() {
        return divGroup;
    }

    public void setDivGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public ResourceSticker getResourceSticker() {
        return resourceSticker;
    }

    public void setResourceSticker(ResourceSticker resourceSticker) {
        this.resourceSticker = resourceSticker;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<StickerLine> getLines() {
        return lines;
    }

    public void setLines(List<StickerLine> lines) {
        this.lines = lines;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null id means only the same object is equal.
        if (!(o instanceof StickerLinesSettings) || id == null) {
            return false;
        }
        return id.equals(((StickerLinesSettings) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash while unsaved, id hash once saved.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
