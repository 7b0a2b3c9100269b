/*
 * Builds a read-only view of one division: an accordion whose first tab shows the division's
 * metadata editor and whose second tab stacks one point editor per point of the division. The
 * division is passed to the transaction service's attachObject before the editor and the point
 * views read it.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.ui.Accordion;
import com.vaadin.ui.VerticalLayout;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.service.DefaultService;

public class DivisionVisualization extends VerticalLayout {
    private Division division;
    private DivisionEditorView divisionMetadataEditor = new DivisionEditorView();;

    private final Accordion dataAccordion=new Accordion();
    private VerticalLayout verticalLayoutForPoints=new VerticalLayout();

    public void showDivision(Division division) {
        setSpacing(true);
        divisionMetadataEditor.turnViewMode();
        this.division=division;
        // This runs before the metadata editor and the point views read the division, so its data
        // is loaded through the attached object.
        DefaultService.getTransactionService().attachObject(division);
        divisionMetadataEditor.setDivision(division);

        dataAccordion.setSizeFull();
        addComponent(dataAccordion);
        dataAccordion.addTab(divisionMetadataEditor,"Метаданные");
        divisionMetadataEditor.setSizeFull();
        divisionMetadataEditor.setMargin(true);
        dataAccordion.addTab(verticalLayoutForPoints, "Параметры");
        dataAccordion.setSizeFull();
        verticalLayoutForPoints.setSpacing(true);
        verticalLayoutForPoints.setMargin(true);

        // Points are added in the order getPoints yields them; an empty point list leaves the
        // "Параметры" tab with no editors.
        division.getPoints().forEach(this::addPointViewCompenent);
    }

    //создаем для каждой точки вью-компонент
    private void addPointViewCompenent(Point point)
    {
        // Each point gets its own PointEditorView instance.
        PointEditorView editorView=new PointEditorView();
        editorView.showPoint(point);
        verticalLayoutForPoints.addComponent(editorView);
    }
}
