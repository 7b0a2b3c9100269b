/*
 * Edits one report version of a template: its XML text, its version number and the anchors for the
 * report's parameters. editReportVersion must be called first to set the version and its owning
 * container. For a version that has an id, it shows the existing anchors, the stored report path
 * and the number. Saving a version without an id writes the text to a new file, saves the version,
 * links it to the container and reads the parameter names from the XML. It creates one
 * parameter-to-anchor link per name and draws an editor for each, then tells the parent view to
 * reload its versions grid.
 */
package ru.selreria.odgassist.v3.view.administrator.vj_editor.implementation;

import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.Window;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.JRException;

import ru.selreria.odgassist.model.report_vj.AnchorToJasperReportParameter;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.model.report_vj.JasperReportVersion;
import ru.selreria.odgassist.report_utilities.ReportBlock;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.JasperReportManagementService;
import ru.selreria.odgassist.v3.view.administrator.vj_editor._VJReportVersionEditor;

public class VJReportVersionEditor extends _VJReportVersionEditor {

    private JasperReportVersion jasperReportVersion;
    /**
     * View notified after a new version is saved; it is set by the opener and must be present
     * before saving.
     */
    private VJEditorView callbackElement;
    private JasperReportContainer jasperReportContainer;
    private Window windowToClose;
    private JasperReportManagementService jasperReportManagementService;

    public VJReportVersionEditor() {
        save.addClickListener((Button.ClickListener & Serializable) clickEvent -> saveReport());
    }

    private void saveReport() {
        // Only a version without an id is written and saved; for an existing version only the
        // success message is shown.
        if(jasperReportVersion.getId() == null) {
            // the template XML is stored in a file named by the current time
            String path = "/srv/assist/templates/jasper_rep" + new Date().getTime() + ".xml";
            try (PrintWriter printWriter = new PrintWriter(path, "utf8")) {
                printWriter.print(textArea.getValue());
                // The path is set only if the file was written. If writing fails, an error is
                // shown and nothing is saved.
                jasperReportVersion.setReportPath(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Notification.show("Не удалось сохранить файл шаблона", Notification.Type.ERROR_MESSAGE);
                return;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Notification.show("Не удалось сохранить файл шаблона", Notification.Type.ERROR_MESSAGE);
                return;
            }

            // The version is saved once here, before it is linked and gets its parameters, and
            // again at the end, after the container is saved.
            jasperReportManagementService = DefaultService.getJasperReportManagementService();
            jasperReportManagementService.save(jasperReportVersion);
            jasperReportVersion.setJasperReportContainer(jasperReportContainer);
            jasperReportContainer.getReportVersions().add(jasperReportVersion);

            try {
                // A version field that is not a number leaves the version number unchanged; the
                // exception is only printed.
                jasperReportVersion.setReportVersion(Integer.parseInt(versionField.getValue()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            createAnchorsFromXml(textArea);
            drawAnchors(jasperReportVersion);

            jasperReportManagementService.save(jasperReportContainer);
            jasperReportManagementService.save(jasperReportVersion);

            callbackElement.clickOnTemplate(jasperReportContainer);
        }
        Notification.show("Успешно");
    }

    private void createAnchorsFromXml(TextArea textArea) {
        DefaultService.getTransactionService().attachObject(jasperReportVersion);

        ReportBlock reportBlock = new ReportBlock(textArea.getValue());
        try {
            // If the XML cannot be prepared, a message is shown, but parameter names are still
            // read from the block.
            reportBlock.prepareBlock();
        } catch (JRException e) {
            Notification.show("Невозможно использовать данный xml");
            e.printStackTrace();
        }
        List<String> parametersList = reportBlock.obtainParametersList();
        // Each parameter name gives a new link, which is saved on its own before it is added to
        // the version, and the version is saved after each addition. A report with no parameters
        // adds nothing.
        parametersList.forEach(parameter -> {
            AnchorToJasperReportParameter anchorToJasperReportParameter = new AnchorToJasperReportParameter();
            anchorToJasperReportParameter.setParameterName(parameter);
            JasperReportManagementService jasperReportManagementService = DefaultService.getJasperReportManagementService();
            jasperReportManagementService.save(anchorToJasperReportParameter);
            jasperReportVersion.getAnchorToJasperReportParameters().add(anchorToJasperReportParameter);
            jasperReportManagementService.save(jasperReportVersion);
        });
    }

    public void editReportVersion(JasperReportVersion jasperReportVersion, JasperReportContainer jasperReportContainer) {
        this.jasperReportVersion = jasperReportVersion;
        this.jasperReportContainer = jasperReportContainer;
        if(jasperReportVersion.getId() != null) {
            drawAnchors(jasperReportVersion);
            // For an existing version, the text area shows the stored file path, not the file's
            // contents.
            textArea.setValue(jasperReportVersion.getReportPath());
            versionField.setValue(""+jasperReportVersion.getReportVersion());
        }
    }

    private void drawAnchors(JasperReportVersion jasperReportVersion) {

        DefaultService.getTransactionService().attachObject(jasperReportVersion);

        jasperReportVersion.getAnchorToJasperReportParameters().forEach(
                anchorToJasperReportParameter ->
                        addAnchor(anchorToJasperReportParameter)
        );
    }

    private void addAnchor(AnchorToJasperReportParameter anchorToJasperReportParameter) {
        VJParameterToAnchorEditor c = new VJParameterToAnchorEditor();
        // The container's parent group is passed along with the link, so the container must be set
        // before anchors are drawn.
        c.editAnchor(anchorToJasperReportParameter, jasperReportContainer.getParentGroup());
        rootLayout.addComponent(c);
    }

    public void setCallbackElement(VJEditorView callbackElement) {
        this.callbackElement = callbackElement;
    }

    public void setWindowToClose(Window windowToClose) {
        this.windowToClose = windowToClose;
    }
}
