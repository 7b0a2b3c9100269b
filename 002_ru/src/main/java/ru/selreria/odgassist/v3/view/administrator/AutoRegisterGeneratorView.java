/*
 * Administrator panel that picks a division and then accepts an uploaded file for automatic
 * register generation. The upload control stays disabled until the button copies a non-null
 * division from the selector line. Vaadin then asks receiveUpload for a stream and the file is
 * written under /tmp. On success the listener hands the stored division and path to
 * AutoRegisterGenerator, closes the surrounding window and shows a notification.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.v3.AutoRegisterGenerator;
import ru.selreria.odgassist.v3.CapaCheckRoutine;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class AutoRegisterGeneratorView extends VerticalLayout implements Upload.Receiver {

    private final Logger logger = LoggerFactory.getLogger(CapaCheckRoutine.class);
    private GroupedPointSelectorLine groupedPointSelectorLine;
    private AutoRegisterGenerator generator;
    private String pathToFile;

    private Division selectedDivision;

    private Label infoLabel = new Label();
    private Button setUpDivisionButton = new Button("Установить выбранный элемент");

    private Window window;

    public AutoRegisterGeneratorView(Window window) {
        // The window is kept so the success listener can close it after generation.
        this.window = window;
        prepare();
    }

    private void prepare() {
        Upload upload = new Upload("Загрузка", this);
        upload.setButtonCaption("Загрузить");
        upload.setEnabled(false);
        // Casting the lambda to an intersection with Serializable makes it serializable, since
        // Vaadin components can be serialized with the session.
        upload.addSucceededListener((Upload.SucceededListener & Serializable) succeededEvent -> {
            generator = new AutoRegisterGenerator();
            generator.setDivision(selectedDivision);
            generator.setPath(pathToFile);
            // pathToFile was set by receiveUpload for this upload, and selectedDivision by the
            // last button click.
            generator.proceed();
            window.close();
            Notification.show("Загрузка прошла успешно");
        });

        prepareSelectorLine();
        selectDivision(upload);

        addComponent(groupedPointSelectorLine);
        setUpDivisionButton.setSizeFull();
        addComponent(setUpDivisionButton);
        addComponent(upload);
    }

    private void selectDivision(Upload upload) {
        setUpDivisionButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // The division is read only on click, so changing the selector without clicking again
            // does not affect the upload.
            selectedDivision = groupedPointSelectorLine.getDivision();
            checkDivision(upload);
        });
    }

    private void checkDivision(Upload upload) {
        // Upload is enabled only for a chosen division; otherwise it is disabled and the hint text
        // is set.
        if (selectedDivision != null) {
            upload.setEnabled(true);
            infoLabel.setValue("");
        } else {
            upload.setEnabled(false);
            infoLabel.setValue("Перед загрузкой требуется выбрать Division");
        }
    }

    private void prepareSelectorLine() {
        groupedPointSelectorLine = new GroupedPointSelectorLine();
        groupedPointSelectorLine.setSelectorType(GroupedPointSelectorLine.SelectorType.DIVISION);
    }

    @Override
    public OutputStream receiveUpload(String fileName, String mimeType) {
        FileOutputStream fileOutputStream = null;
        try {
            // File.getName keeps only the last path part of the client-supplied name, e.g.
            // "a/b/reg.xlsx" becomes "reg.xlsx"; String.valueOf turns a null name into "null".
            pathToFile = "/tmp/" + new File(String.valueOf(fileName)).getName();
            fileOutputStream = new FileOutputStream(pathToFile);
        } catch (Exception ex) {
            // If the file cannot be opened, the error is logged and null is returned to the
            // upload.
            logger.error(ex.getMessage());
        }
        return fileOutputStream;
    }
}
