/*
 * Builds a modal window in which the user picks one storage position and one resource type of a
 * division group, using two side-by-side selectors. On accept, both choices are read from the
 * selectors. If either is missing, a notification names what is missing. Otherwise both are passed
 * to the board given through setMainResourceBoard and the window closes. The selectors are created
 * only inside getLayoutForWindow, so the two getters work only after getWindow or
 * getLayoutForWindow has run.
 */
package ru.selreria.odgassist.v3.view.resource_view.selectors;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.v3.view.resource_view.MainResourceBoard;

public class ResourceSelector {
    private DivGroup divGroup;
    /**
     * Starts with the constructor's value and is overwritten with the selectors' choices on each
     * accept click.
     */
    private ResourceStoragePosition resourceStoragePosition;
    private ResourceType resourceType;
    private ResourceTypeSelector typeSelector;
    private StoragePositionSelector positionSelector;
    private MainResourceBoard mainResourceBoard;
    public ResourceSelector(
            DivGroup divGroup,
            ResourceType resourceType,
            ResourceStoragePosition resourceStoragePosition){
        this.divGroup = divGroup;
        this.resourceType = resourceType;
        this.resourceStoragePosition = resourceStoragePosition;

    }
    /**
     * Creates new selectors on every call, replacing any held in the fields. The window passed in
     * is the one closed after a valid accept.
     */
    public VerticalLayout getLayoutForWindow(Window window){
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);
        positionSelector = new StoragePositionSelector(divGroup);
        positionSelector.setWidth("100%");
        horizontalLayout.addComponent(positionSelector);
        typeSelector = new ResourceTypeSelector(divGroup);
        typeSelector.setWidth("100%");
        horizontalLayout.addComponent(typeSelector);
        horizontalLayout.setWidth("100%");
        Button acceptButton = new Button("Принять");
        acceptButton.setId("resourceSelectorAcceptButtonId");
        acceptButton.setWidth("100%");

        // Choices are read at click time, so the last row clicked in each grid is what counts.
        acceptButton.addClickListener((Button.ClickListener & Serializable) (event)->{
            resourceType = typeSelector.getResourceType();
            resourceStoragePosition = positionSelector.getResourceStoragePosition();

            // Three rejecting cases (position missing, type missing, both missing). The final
            // branch runs only when both are set.
            if(resourceStoragePosition == null && resourceType != null ){
                Notification.show("Не выбрано место хранения");
            }else if(resourceType == null && resourceStoragePosition != null){
                Notification.show("Не выбран тип ресурса");
            }else if(resourceStoragePosition == null && resourceType == null){
                Notification.show("Не выбраны место хранения и тип ресурса ");
            }else {
                // mainResourceBoard must have been set beforehand, because it is dereferenced
                // here.
                mainResourceBoard.setResourceType(resourceType);
                mainResourceBoard.setResourceStoragePosition(resourceStoragePosition);
                window.close();
            }
        });

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.addComponent(horizontalLayout);
        mainLayout.addComponent(acceptButton);
        mainLayout.setSpacing(true);
        return mainLayout;
    }

    public Window getWindow() {
        Window window = new Window("Выберите место хранения и тип ресурса");
        window.setModal(true);
        window.center();
        Panel panel = new Panel();
        // The window takes 70 percent of the browser width, and the panel holds the selector
        // layout.
        window.setWidth(70,Sizeable.Unit.PERCENTAGE);
        panel.setContent(
                getLayoutForWindow(window)
        );

        window.setContent(panel);
        return window;
    }

    /**
     * Reads the selector's current value, not the field updated on accept, so it can differ from
     * what was last accepted.
     */
    public ResourceStoragePosition getResourceStoragePosition() {
        return positionSelector.getResourceStoragePosition();
    }

    public ResourceType getResourceType(){
        return typeSelector.getResourceType();
    }

    public void setMainResourceBoard(MainResourceBoard mainResourceBoard) {
        this.mainResourceBoard = mainResourceBoard;
    }
}
