// Stand-in for the CKEditor add-on's configuration (org.vaadin.openesignforms.ckeditor), which
// no registry serves: it holds the editor options; the callers edit with Vaadin's RichTextArea.
package org.vaadin.openesignforms.ckeditor;

import java.io.Serializable;

public class CKEditorConfig implements Serializable {

    public enum RESIZE_DIR {
        HORIZONTAL
    }

    /**
     * Options are only stored here and never read, unlike the add-on, which passes them to the
     * editor.
     */
    private boolean compactTags;
    private boolean elementsPath = true;
    private boolean spellChecker = true;
    private RESIZE_DIR resizeDir;
    private String width;

    public void useCompactTags() {
        compactTags = true;
    }

    public void disableElementsPath() {
        elementsPath = false;
    }

    public void setResizeDir(RESIZE_DIR resizeDir) {
        this.resizeDir = resizeDir;
    }

    public void disableSpellChecker() {
        spellChecker = false;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
