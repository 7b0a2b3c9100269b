/*
 * Serves one temporary file as a Vaadin stream resource and removes it when the stream reading it
 * is closed; the MIME type and the download name are set once in the constructor.
 */
package ru.od.tableexport;

import com.vaadin.server.StreamResource;
import com.vaadin.ui.UI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Download of a file made for one export: served under the given name and MIME type, and deleted once it
 * has been read out.
 */
public class TemporaryFileDownloadResource extends StreamResource {

    private static final long serialVersionUID = 1L;

    public TemporaryFileDownloadResource(UI application, String fileName, String mimeType, File tempFile)
            throws FileNotFoundException {
        super(createSource(tempFile), fileName);
        setMIMEType(mimeType);
        // No caching, since the file behind the resource disappears after one read.
        setCacheTime(0);
    }

    private static StreamSource createSource(File tempFile) throws FileNotFoundException {
        // Checked eagerly, so a missing file fails when the resource is built, not at download
        // time.
        if (!tempFile.isFile()) {
            throw new FileNotFoundException(tempFile.getAbsolutePath());
        }
        return () -> {
            try {
                return new DeletingFileInputStream(tempFile);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    private static class DeletingFileInputStream extends FilterInputStream {

        private final File file;

        DeletingFileInputStream(File file) throws FileNotFoundException {
            super(new FileInputStream(file));
            this.file = file;
        }

        @Override
        public void close() throws IOException {
            // The stream is closed before deleting, so the file is no longer held open; a later
            // request for the resource finds no file and fails with UncheckedIOException.
            super.close();
            file.delete();
        }
    }
}
