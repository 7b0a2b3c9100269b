/*
 * Edits the name of a report template. editElement binds a container, sets its parent group and
 * shows its name. Save writes the typed name back, saves the container and makes the parent view
 * reload its templates grid.
 */
package ru.selreria.odgassist.v3.view.administrator.vj_editor.implementation;

import com.vaadin.ui.Button;

import java.io.Serializable;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.administrator.vj_editor._VJReportTemplateEditor;

public class VjReportTemplateEditor extends _VJReportTemplateEditor {

    private JasperReportContainer jasperReportContainer;
    private VJEditorView callbackElement;

    public VjReportTemplateEditor() {
        save.addClickListener((Button.ClickListener & Serializable) clickEvent -> this.clickOnSave());
    }

    private void clickOnSave() {
        jasperReportContainer.setName(name.getValue());
        DefaultService.getJasperReportManagementService().save(jasperReportContainer);
        callbackElement.redrawGrid();
    }

    public void editElement(JasperReportContainer jasperReportContainer, DivGroup divGroup) {
        this.jasperReportContainer = jasperReportContainer;
        // The group is set before any save, so the saved container belongs to the group that was
        // picked in the view.
        jasperReportContainer.setParentGroup(divGroup);
        name.setValue(jasperReportContainer.getName());
    }

    public void setCallbackElement(VJEditorView callbackElement) {
        this.callbackElement = callbackElement;
    }
}
