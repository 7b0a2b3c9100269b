package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import java.io.File;

/**
 * Grid row for a file attached to a parameter result.
 */
public class FileTypeContainer {
    private String path;

    public FileTypeContainer(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        // Shows only the file name: /a/b/report.pdf shows report.pdf; a null path shows an empty
        // string.
        return path == null ? "" : new File(path).getName();
    }
}
