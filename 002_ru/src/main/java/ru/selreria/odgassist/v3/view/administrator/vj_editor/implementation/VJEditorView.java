/*
 * Lets an administrator browse report templates of a chosen division group and the versions of
 * each template. Picking a group stores it and reloads the templates grid from the report
 * management service. Clicking a template stores it and fills the versions grid with that
 * template's versions. The add buttons and version clicks open a modal window that holds a
 * template or version editor, and this view is passed to the editor so it can refresh the grids
 * after saving. A group must be picked before adding a template, and a template must be picked
 * before adding a version.
 */
package ru.selreria.odgassist.v3.view.administrator.vj_editor.implementation;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.List;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.model.report_vj.JasperReportVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.view.administrator.vj_editor._VJEditorView;

public class VJEditorView extends _VJEditorView {

    /**
     * Group last picked in the selector line; it stays null until the first pick, and while it is
     * null adding a template is refused.
     */
    private DivGroup divGroup;
    /**
     * Template last clicked in the templates grid; it is given as the owner to every version
     * editor opened from this view.
     */
    private JasperReportContainer jasperReportContainer;

    public VJEditorView() {
        initView();
    }

    private void initView() {
        GroupedPointSelectorLine groupedPointSelectorLine = new GroupedPointSelectorLine();
        groupedPointSelectorLine.setSelectorType(GroupedPointSelectorLine.SelectorType.DIV_GROUP);
        groupedPointSelectorLine.addGroupPickListener(this::selectDivGroup);
        rootLayout.addComponent(groupedPointSelectorLine);

        // The listener casts are intersected with Serializable so the lambdas can be stored with
        // the serializable component. Because the grids are fed by BeanItemContainers, a row's
        // item id is the bean itself.
        templatesGrid.addItemClickListener((ItemClickEvent.ItemClickListener  & Serializable) itemClickEvent -> this.clickOnTemplate((JasperReportContainer) itemClickEvent.getItemId()));
        templatesGrid.setColumns();
        versionsGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent ->  this.clickOnVersion((JasperReportVersion)itemClickEvent.getItemId()));
        // The templates grid shows only the name column and the versions grid only the version
        // number, each with a Russian header.
        templatesGrid.setColumns("name");
        templatesGrid.getColumn("name").setHeaderCaption("Имя");
        versionsGrid.setColumns("reportVersion");
        versionsGrid.getColumn("reportVersion").setHeaderCaption("Версия");

        addVersion.addClickListener((Button.ClickListener & Serializable) clickEvent -> this.clickOnAddVersionButton());
        addReportTemplate.addClickListener((Button.ClickListener & Serializable) clickEvent -> this.clickOnAddReportTemplate());
    }

    private void clickOnAddReportTemplate() {
        if (divGroup == null) {
            Notification.show("Необходимо выбрать группу для добавления шаблона");
            return;
        }

        // getUI() is used to show the window, so this view must be attached to a UI when the
        // button is clicked.
        final Window window = createWindowAndShow();

        VjReportTemplateEditor content = new VjReportTemplateEditor();
        // A new, unsaved container is handed over with the current group, and the editor sets that
        // group as the container's parent.
        content.editElement(new JasperReportContainer(), divGroup);
        content.setCallbackElement(this);
        window.setContent(content);
    }

    private void clickOnAddVersionButton() {
        if (jasperReportContainer == null) {
            Notification.show("Необходимо выбрать шаблон");
            return;
        }
        VJReportVersionEditor vjReportVersionEditor = createWindowWithReportVersionEditing();
        vjReportVersionEditor.editReportVersion(new JasperReportVersion(), jasperReportContainer);
    }

    private void clickOnVersion(JasperReportVersion jasperReportVersion) {
        VJReportVersionEditor vjReportVersionEditor = createWindowWithReportVersionEditing();
        vjReportVersionEditor.editReportVersion(jasperReportVersion, jasperReportContainer);
    }

    /**
     * Builds the window and editor pair used for both new and existing versions. The editor gets
     * this view to refresh and the window that holds it.
     */
    private VJReportVersionEditor createWindowWithReportVersionEditing() {
        Window window = createWindowAndShow();
        VJReportVersionEditor vjReportVersionEditor = new VJReportVersionEditor();
        window.setContent(vjReportVersionEditor);
        vjReportVersionEditor.setCallbackElement(this);
        vjReportVersionEditor.setWindowToClose(window);
        return vjReportVersionEditor;
    }

    private Window createWindowAndShow() {
        Window window = new Window("Редактирование версии отчета");
        window.setModal(true);
        window.setWidth("80%");
        window.setHeight("80%");
        getUI().addWindow(window);
        return window;
    }

    /**
     * Package-private so the version editor can call it after saving, which reloads the versions
     * grid from the container's current list.
     */
    void clickOnTemplate(JasperReportContainer jasperReportContainer) {
        this.jasperReportContainer = jasperReportContainer;
        BeanItemContainer container = new BeanItemContainer(JasperReportVersion.class, jasperReportContainer.getReportVersions());
        // the collection property is not shown in the grid
        container.removeContainerProperty("anchorToJasperReportParameters");
        versionsGrid.setContainerDataSource(container);
    }

    private void selectDivGroup(DivGroup divGroup){
        this.divGroup = divGroup;
        redrawGrid();
    }

    /**
     * Attaches the group to the current transaction before querying for its templates. The
     * reportVersions collection is removed from the container so it is not offered as a column.
     * The template editor also calls this after a save.
     */
    protected void redrawGrid() {
        DefaultService.getTransactionService().attachObject(divGroup);
        List<JasperReportContainer> reports = DefaultService.getJasperReportManagementService().getReportContainers(divGroup);
        BeanItemContainer container = new BeanItemContainer(JasperReportContainer.class, reports);
        container.removeContainerProperty("reportVersions");
        templatesGrid.setContainerDataSource(container);
    }
}
