package ru.selreria.odgassist.v3.components.utils;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractComponent;

/**
 * Keeps a single FileDownloader on a button: a new file is set on the one already there, so a
 * click downloads only the newest file.
 */
public final class SingleFileDownloader {

    private SingleFileDownloader() {
    }

    public static void setDownloadResource(AbstractComponent button, Resource resource) {
        // Takes the first FileDownloader already on the button, if any.
        FileDownloader fileDownloader = button.getExtensions().stream().filter(FileDownloader.class::isInstance).map(FileDownloader.class::cast).findFirst().orElse(null);
        if (fileDownloader == null) {
            // Only the first call extends the button; later calls just swap the resource on the
            // same downloader.
            new FileDownloader(resource).extend(button);
        } else {
            fileDownloader.setFileDownloadResource(resource);
        }
    }
}
