/*
 * Edits the link between one Jasper report parameter and an anchor, which means the anchor's type
 * and the point it reads from. editAnchor prepares the editor: when no anchor is linked, it
 * creates one with the process-value source and saves it. It then fills the fields and wires
 * listeners that write straight into the anchor. Saving updates the anchor first and then saves
 * the link.
 */
package ru.selreria.odgassist.v3.view.administrator.vj_editor.implementation;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;

import java.io.Serializable;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.report_vj.AnchorToJasperReportParameter;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.view.administrator.vj_editor._VJParameterToAnchorEditor;
import ru.selreria.wordreportgenerator.domain.Anchor;
import ru.selreria.wordreportgenerator.domain.AnchorSource;
import ru.selreria.wordreportgenerator.domain.AnchorType;

public class VJParameterToAnchorEditor extends _VJParameterToAnchorEditor {

    /**
     * Link being edited; the type and point listeners change its anchor in place until save is
     * pressed.
     */
    private AnchorToJasperReportParameter anchor;
    private final GroupedPointSelectorLine groupedPointSelectorLine = new GroupedPointSelectorLine();

    public void editAnchor(AnchorToJasperReportParameter anchorToJasperReportParameter, DivGroup divGroup) {

        this.anchor = anchorToJasperReportParameter;

        // A parameter without an anchor gets a new one that is saved at once, before the user
        // presses save.
        if(this.anchor.getAnchor() == null) {
            Anchor anchor = new Anchor();
            this.anchor.setAnchor(anchor);
            anchor.setSource(AnchorSource.PROCESS_VALUE);
            DefaultService.getAnchorManagementService().saveAnchor(anchor);
        }

        parameterName.setValue(anchorToJasperReportParameter.getParameterName());
        initElements();

        // Type items, listeners and the selector are added on each call, so each instance is meant
        // to be set up by a single editAnchor call.
        type.addItems(AnchorType.values());
        type.setValue(anchorToJasperReportParameter.getAnchor().getAnchorType());
        type.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent ->
                anchor.getAnchor()
                        .setType((AnchorType) valueChangeEvent.getProperty().getValue()));

        final Point point = this.anchor.getAnchor().getPoint();
        if (point != null) {
            groupedPointSelectorLine.setPoint(point);
        }

        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> saveButtonClick());
    }

    private void saveButtonClick() {
        final Anchor basicAnchor = anchor.getAnchor();
        DefaultService.getAnchorManagementService().updateAnchor(basicAnchor);
        DefaultService.getJasperReportManagementService().save(anchor);
    }

    private void initElements() {
        mainRootLayout.addComponentAsFirst(groupedPointSelectorLine);
        groupedPointSelectorLine.setSelectorType(GroupedPointSelectorLine.SelectorType.POINT);
        groupedPointSelectorLine.addPointPickListener(point -> anchor.getAnchor().setPoint(point));
    }
}
