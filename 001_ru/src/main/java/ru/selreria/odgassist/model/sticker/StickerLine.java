/*
 * Persistent single text line of a sticker with its display options; getText builds the printed
 * string from value, name, prefix and showPrefix, and toString returns the same.
 * StickerLinesSettings filters these by hidden and sorts them by orderInSettings. Equality and
 * hashing follow the database id.
 */
package ru.selreria.odgassist.model.sticker;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * One text line of a sticker: the value of the field named by the prefix, optionally shown with its caption.
 */
@Entity
public class StickerLine implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String prefix;

    private String name;

    private String value;

    /**
     * No default here, unlike ResourceSticker's 12.0; it stays null until set.
     */
    private Double fontSize;

    /**
     * Sort key used by StickerLinesSettings; it defaults to 0, and lines with equal keys keep
     * their list order.
     */
    private int orderInSettings;

    private boolean hidden;

    private boolean bold;

    private boolean showPrefix;

    public StickerLine() {
    }

    /** The text printed for the line: "caption: value" when the caption is shown, else the value. */
    public String getText() {
        // A null value prints as an empty string, so the result is never null.
        String shownValue = value == null ? "" : value;
        if (!showPrefix) {
            return shownValue;
        }
        // The name wins unless it is null or only whitespace; then the prefix is used as it is,
        // even if empty. Example: name "  ", prefix "LOT", value "42" gives "LOT: 42"; with name
        // "Batch" it gives "Batch: 42".
        String caption = name != null && !name.trim().isEmpty() ? name : prefix;
        // With neither caption the line falls back to the bare value; an empty prefix still yields
        // ": 42".
        return caption == null ? shownValue : caption + ": " + shownValue;
    }

    @Override
    public String toString() {
        return getText();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Double getFontSize() {
        return fontSize;
    }

    public void setFontSize(Double fontSize) {
        this.fontSize = fontSize;
    }

    public int getOrderInSettings() {
        return orderInSettings;
    }

    public void setOrderInSettings(int orderInSettings) {
        this.orderInSettings = orderInSettings;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean getBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean getShowPrefix() {
        return showPrefix;
    }

    public void setShowPrefix(boolean showPrefix) {
        this.showPrefix = showPrefix;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StickerLine) || id == null) {
            return false;
        }
        return id.equals(((StickerLine) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
