/*
 * Holds a master user's id and nickname plus a process instance id, and turns them into an
 * embedded editor page. setMasterUser copies the user fields and makes sure an empty body file for
 * the process exists under the documents directory in path. generateSharedDocLayout then builds a
 * BrowserFrame that points at a relative tiny.html URL and adds it to browserLayout. Call
 * setProcessInstanceId and setEnabled before these two methods, because the file name and the URL
 * query read those fields at the moment of the call.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.server.ExternalResource;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.HorizontalLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.master_user.MasterUser;

public class ConverterMasterUsersToken {
    private static final Logger logger = LoggerFactory.getLogger(ConverterMasterUsersToken.class);

    private MasterUser masterUser;
    private String id;
    private String surname;
    private String token;
    private HorizontalLayout browserLayout = new HorizontalLayout();
    private String processInstanceId;
    private String domain;
    private String jsServer;
    /**
     * Base directory for the per-process body files; addFiles creates it along with any missing
     * parents.
     */
    private String path = "/srv/assist/docs";
    private String body = "";
    private String title = "";
    /**
     * Defaults to false, so a frame generated before setEnabled(true) is read-only.
     */
    private boolean enabled;

    public void setMasterUser(MasterUser masterUser, String domain) {
        this.domain = domain;
        this.masterUser = masterUser;
        this.id = Long.toString(masterUser.getId());
        this.surname = masterUser.getNickName();
        // The file name is the process id followed by body.txt, so id 42 gives 42body.txt; set the
        // process id first, or string concatenation writes null in its place.
        addFiles(path, processInstanceId + "body.txt");
    }

    public String getToken() {
        return token;
    }

    public HorizontalLayout getBrowserLayout() {
        return browserLayout;
    }

    public void setProcessInstanceId(String id) {
        this.processInstanceId = id;
    }

    public void generateSharedDocLayout() {
        BrowserFrame browserFrame = new BrowserFrame();

        browserFrame.setSizeFull();
        logger.debug("Set ExternalResource");
        // read_only is 1 when the editor is disabled
        String format = String.format("/html/tiny.html?id=%s&surname=%s&docId=%s&read_only=%d", id, surname, processInstanceId, enabled ? 0 : 1);
        // Collapses a double slash in the built URL, such as one carried in from a field value,
        // into a single slash; // has no special meaning as a regex.
        format = format.replaceAll("//", "/");
        ExternalResource resource = new ExternalResource(format);
        browserFrame.setSource(resource);
        logger.debug("Add ExternalResource to Layout");
        // Each call appends a new frame, so calling this twice leaves two frames in the layout.
        browserLayout.addComponent(browserFrame);
    }

    private void addFiles(String path, String filesName) {
        Path dir = null;
        try {
            // createDirectories does nothing when the directory already exists and returns its
            // path either way.
            dir = Files.createDirectories(Paths.get(path));
            Path fileToCreatePath = dir.resolve(filesName);
            // An existing file is left untouched, so earlier body text survives a repeated
            // setMasterUser call; I/O errors are caught, logged at debug level, and the method
            // returns normally.
            if (!Files.exists(fileToCreatePath)) {
                Files.createFile(fileToCreatePath);
            }
        }catch (IOException e) {
            logger.debug("some troubles with creating files",e);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
