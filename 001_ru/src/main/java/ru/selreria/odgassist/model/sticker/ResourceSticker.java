/*
 * Persistent sticker layout: the code type, one of the fixed StickerSize formats, font and bar
 * dimensions, text source and display flags, optionally tied to a DivGroup. A new object starts
 * with size A, font 12.0, bar height 40.0, bar width 2.0 and text source PROCESS; codeType has no
 * default and is null until set. Equality and hashing follow the database id.
 */
package ru.selreria.odgassist.model.sticker;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.od.odg_assist.resource_type_process_ui.util.CodeType;
import ru.selreria.odgassist.model.DivGroup;

/**
 * Layout of a printed sticker: size, code type and where its text comes from.
 */
@Entity
public class ResourceSticker implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * EnumType.STRING stores the constant's name, so renaming a CodeType, StickerSize or
     * TextSource constant leaves rows holding the old name without a match, while reordering
     * constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    private CodeType codeType;

    /**
     * Defaults to A, which StickerSize gives as 58 by 40.
     */
    @Enumerated(EnumType.STRING)
    private StickerSize stickerSize = StickerSize.A;

    /**
     * Boxed Double fields: the defaults cover new objects, but a setter or a null column on load
     * can still make them null, so readers must allow for it.
     */
    private Double fontSize = 12.0;

    private Double barHeight = 40.0;

    private Double barWidth = 2.0;

    /**
     * printAsHtml, showBorder, hidden and codeByLeftSide are plain booleans and start as false.
     */
    private boolean printAsHtml;

    @Enumerated(EnumType.STRING)
    private TextSource textSource = TextSource.PROCESS;

    private boolean showBorder;

    private boolean hidden;

    private boolean codeByLeftSide;

    @ManyToOne
    private DivGroup divGroup;

    public ResourceSticker() {
    }

    @Override
    public String toString() {
        // Never null; an unnamed sticker yields an empty string.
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

    public CodeType getCodeType() {
        return codeType;
    }

    public void setCodeType(CodeType codeType) {
        this.codeType = codeType;
    }

    public StickerSize getStickerSize() {
        return stickerSize;
    }

    public void setStickerSize(StickerSize stickerSize) {
        this.stickerSize = stickerSize;
    }

    public Double getFontSize() {
        return fontSize;
    }

    public void setFontSize(Double fontSize) {
        this.fontSize = fontSize;
    }

    public Double getBarHeight() {
        return barHeight;
    }

    public void setBarHeight(Double barHeight) {
        this.barHeight = barHeight;
    }

    public Double getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(Double barWidth) {
        this.barWidth = barWidth;
    }

    public boolean getPrintAsHtml() {
        return printAsHtml;
    }

    public void setPrintAsHtml(boolean printAsHtml) {
        this.printAsHtml = printAsHtml;
    }

    public TextSource getTextSource() {
        return textSource;
    }

    public void setTextSource(TextSource textSource) {
        this.textSource = textSource;
    }

    public boolean getShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean getCodeByLeftSide() {
        return codeByLeftSide;
    }

    public void setCodeByLeftSide(boolean codeByLeftSide) {
        this.codeByLeftSide = codeByLeftSide;
    }

    public DivGroup getDivGroup() {
        return divGroup;
    }

    public void setDivGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Unsaved stickers (null id) equal only themselves; instanceof admits subclass instances
        // with the same id.
        if (!(o instanceof ResourceSticker) || id == null) {
            return false;
        }
        return id.equals(((ResourceSticker) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id exists, then the id's hash.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
