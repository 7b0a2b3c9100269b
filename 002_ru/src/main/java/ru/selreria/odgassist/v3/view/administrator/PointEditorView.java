/*
 * Displays one Point as a row: a button whose icon marks the point's value type, then the point's
 * name filling the remaining width. showPoint stores the point, passes it to the transaction
 * service's attachObject, and then refreshes the name label and type icon.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.server.Resource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.service.DefaultService;

public class PointEditorView extends VerticalLayout {
    private Label pointName = new Label();
    private Button pointType = new Button();
    private Button editButton = new Button();
    private HorizontalLayout horizontalLayout = new HorizontalLayout();
    private Point point;

    public PointEditorView() {
        addComponent(horizontalLayout);
        horizontalLayout.setWidth("100%");
        setSpacing(true);
        horizontalLayout.addComponents(pointType,pointName);
        horizontalLayout.setSpacing(true);
        horizontalLayout.forEach(component -> component.setWidth("100%"));
        editButton.setWidth("40px");
        pointType.setWidth("40px");
        editButton.setIcon(VaadinIcons.EDIT);
        // The name label expands into whatever width the 40px type button leaves.
        horizontalLayout.setExpandRatio(pointName, 1f);
        forEach(component -> component.setWidth("100%"));
        setSpacing(true);
    }

    /**
     * The checks run in the order flag, float, text list, image, date and the first true one picks
     * the icon, so a point that is both flag and date shows the flag. If none is true, the button
     * keeps the icon from the previous call.
     */
    public void showPoint(Point point) {
        this.point = point;
        DefaultService.getTransactionService().attachObject(point);
        pointName.setValue(point.getName());
        if (point.isFlag()){
            pointType.setIcon(VaadinIcons.FLAG);
        } else if (point.isFloatValue()){
            pointType.setIcon(VaadinIcons.CLOCK);
        } else if (point.isTextList()){
            pointType.setIcon(VaadinIcons.FILE_TEXT);
        } else if (point.getImageValue()){
            pointType.setIcon(VaadinIcons.PICTURE);
        } else if (point.getDateValue()){
            pointType.setIcon(VaadinIcons.DATE_INPUT);
        }
    }
}
