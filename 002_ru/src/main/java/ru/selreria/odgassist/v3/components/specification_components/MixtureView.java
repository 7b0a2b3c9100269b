/*
 * Lists mixtures in a grid beside an editor, with Add and Delete buttons and two filters: a type
 * combo box and a checkbox for hidden entries. Every reload asks the division management service
 * for mixtures matching the checkbox value and the selected type, wraps the result in a Hibernate
 * bean container and makes it the grid's data source. Clicking a row or Add hands a mixture to the
 * editor and enables it. Delete only marks the selected mixture as hidden from search, saves it,
 * writes a DELETE audit record and reloads. selectedMixture is the state shared between the grid
 * click handler and the Delete button.
 */
package ru.selreria.odgassist.v3.components.specification_components;

import static ru.od.I18nSupport.i18n_str;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Resource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.vaadin.teemu.VaadinIcons;

import ru.od.print_control.entity.Mixture;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.MixtureType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

public class MixtureView extends HorizontalLayout implements View {
    private final MixtureEditor editor;
    private final Button addMixture = new Button(i18n_str("добавить"));
    private final Button deleteMixture = new Button(i18n_str("удалить"));
    private final Grid mixturesGrid = new Grid(i18n_str("список.препаратов"));
    private final CheckBox showDeleted = new CheckBox("Отобразить скрытые", false);
    private final ComboBox mixtureType = new ComboBox("Тип");
    /**
     * Set by the last grid row click and read by the Delete handler; it stays null until a row is
     * clicked, so Delete shows a notification instead.
     */
    private Mixture selectedMixture;

    public MixtureView() {
        setId("mixture_view_id");
        editor = new MixtureEditor();
        // The editor starts blocked and is enabled only when a row click or Add gives it a
        // mixture.
        editor.blockView();
        VerticalLayout root = new VerticalLayout();
        this.addComponents(root, editor);
        this.setSizeFull();
        root.setHeight("100%");
        editor.setSizeFull();

        addMixture.setWidth("100%");
        deleteMixture.setWidth("100%");

        HorizontalLayout searchLayout = new HorizontalLayout();
        searchLayout.setSpacing(true);
        searchLayout.setWidth("100%");
        searchLayout.addComponents(mixtureType, showDeleted);
        searchLayout.setExpandRatio(showDeleted, 1);
        searchLayout.setComponentAlignment(showDeleted, Alignment.MIDDLE_LEFT);

        // The combo box offers every MixtureType value but starts with no selection, so the first
        // load passes a null type together with false from the unticked checkbox.
        mixtureType.addItems((Object[]) MixtureType.values());

        root.addComponents(addMixture, deleteMixture, searchLayout, mixturesGrid);

        updateGridContainer(DefaultService.getDivisionManagementService()
                .findByHiddenFromSearchAndMixtureType(showDeleted.getValue(), (MixtureType) mixtureType.getValue()));
        // The intersection cast makes the lambda Serializable, because Vaadin serializes
        // components with the session and their listeners go with them.
        mixturesGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable)
                                                  itemClickEvent -> clickOnRegistersGrid(itemClickEvent));

        // Hands the editor this view, whose public updateRegisterGrid reloads the grid with the
        // current filters.
        editor.setCallBackView(this);
        mixturesGrid.setSizeFull();
        root.setMargin(true);
        root.setSpacing(true);

        // Each filter listener reads the other filter's current value, so both filters always
        // apply together; ticking the box while type X is selected queries with (true, X).
        showDeleted.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            Boolean val = (Boolean) valueChangeEvent.getProperty().getValue();
            mixturesGrid.setContainerDataSource(new HibernateBeanItemContainer<>(Mixture.class,
                                                                                 DefaultService
                                                                                         .getDivisionManagementService()
                                                                                         .findByHiddenFromSearchAndMixtureType(
                                                                                                 val,
                                                                                                 (MixtureType) mixtureType
                                                                                                         .getValue())));
        });
        mixtureType.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            MixtureType mixtureTypeValue = (MixtureType) valueChangeEvent.getProperty().getValue();
            mixturesGrid.setContainerDataSource(new HibernateBeanItemContainer<>(Mixture.class,
                                                                                 DefaultService
                                                                                         .getDivisionManagementService()
                                                                                         .findByHiddenFromSearchAndMixtureType(
                                                                                                 showDeleted
                                                                                                         .getValue(),
                                                                                                 mixtureTypeValue)));
        });

        // initTable must run after a container is set, since the grid's columns come from the
        // Mixture bean properties of its data source.
        initTable();
        root.setExpandRatio(mixturesGrid, 1f);
        setClickListenresForBtn();
    }

    private void setClickListenresForBtn() {
        deleteMixture.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // The selection is only the last clicked row, so Delete acts on whatever row was
            // clicked last.
            if (selectedMixture != null) {
                List<Specification> specifications = DefaultService.getDivisionManagementService()
                        .findSpecification(selectedMixture);
                Window confirmationWindow;
                VerticalLayout verticalLayout = new VerticalLayout();
                // If any specification uses the mixture, their names are joined with commas, e.g.
                // "A,B", and shown in the confirmation body; with none, the body stays empty.
                if (!specifications.isEmpty()) {
                    String collect = specifications.stream().map(Specification::getNameOfSpecification)
                            .collect(Collectors.joining(","));
                    Label label = new Label(String.format(
                            "Препарат используется в следующих спецификациях: %s", collect));
                    verticalLayout.addComponent(label);
                }
                // The accept listener reads the selectedMixture field when it runs, and the cancel
                // listener does nothing.
                confirmationWindow = new ConfirmWindow(
                        i18n_str("вы.уверены.что.хотите.подтвердить.выполнение"),
                        verticalLayout,
                        (Button.ClickListener & Serializable) acceptEvent -> {
                            // Deleting only hides the mixture from search
                            selectedMixture.setHiddenFromSearch(true);
                            // The hidden flag is saved before the audit entry and the reload, so
                            // the reloaded list already reflects it; with the checkbox unticked,
                            // the mixture drops out of the grid.
                            DefaultService.getDivisionManagementService().save(selectedMixture);
                            createDeleteAuditTrail(selectedMixture);
                            updateRegisterGrid();
                        },
                        (Button.ClickListener & Serializable) cancelEvent -> {

                        }
                );
                // The dialog is attached through getUI(), so Delete works only while this view is
                // attached to a UI.
                getUI().addWindow(confirmationWindow);
            } else {
                Notification.show(i18n_str("выберите.препарат.из.таблицы"));
            }
        });

        // Casting through Object lets the icon be passed where a Resource is expected.
        addMixture.setIcon((Resource) (Object) VaadinIcons.PLUS);
        addMixture.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // A new mixture with an empty name goes to the editor; the grid and selectedMixture
            // are left unchanged.
            editor.editMixture(new Mixture(""));
            editor.enableView();
        });
    }

    private void createDeleteAuditTrail(Mixture selectedElement) {
        // The user comes from the current session, and its toString form is what the audit record
        // stores.
        MasterUser masterUser = MainView.getMasterUser(getSession());
        AuditTrail auditTrail = new AuditTrail();
        auditTrail.setOperationType(AuditTrailOperationType.DELETE);
        auditTrail.setMasterUser(masterUser.toString());
        auditTrail.setOperation(String.format("Удаление препарата %s", selectedElement.toString()));
        DefaultService.getAuditTrailService().save(auditTrail);
    }

    private void updateGridContainer(Collection<? extends Mixture> collection) {
        BeanItemContainer container = new HibernateBeanItemContainer<Mixture>(Mixture.class,
                                                                              collection);
        mixturesGrid.setContainerDataSource(container);
    }

    private void clickOnRegistersGrid(ItemClickEvent itemClickEvent) {
        // The item id of a BeanItemContainer row is the bean itself, so the cast yields the
        // clicked Mixture.
        selectedMixture = (Mixture) itemClickEvent.getItemId();
        if (selectedMixture != null) {
            editor.editMixture(selectedMixture);
            editor.enableView();
        }
    }

    public void initTable() {
        updateRegisterGrid();
        Map<String, String> translate = new HashMap<>();
        // Captions are set before setColumns, which reorders the visible columns to id, name,
        // mixtureType and drops every other bean property.
        mixturesGrid.getColumn("name").setHeaderCaption(i18n_str("str_name"));
        mixturesGrid.getColumn("mixtureType").setHeaderCaption(i18n_str("тип"));
        mixturesGrid.setColumns("id", "name", "mixtureType");

        translate.put("name", i18n_str("str_name"));
        translate.put("mixtureType", i18n_str("тип"));
        translate.put("id", i18n_str("ид"));
        // Each remaining column becomes hidable by the user and takes its caption from the map; a
        // property missing from the map would start hidden.
        mixturesGrid.getColumns().stream().forEach(column -> {
            String colHeader = column.getPropertyId().toString();
            column.setHidable(true);
            if (translate.keySet().contains(colHeader)) {
                column.setHeaderCaption(translate.get(colHeader));
            } else {
                column.setHidden(true);
            }
        });
        // id only helps set the column order and captions; removing it leaves name and mixtureType
        // as the visible columns.
        mixturesGrid.removeColumn("id");
    }

    /**
     * Replaces the data source with a fresh query using both current filter values. Column
     * settings made in initTable are kept only as long as the new container has the same
     * properties.
     */
    public void updateRegisterGrid() {
        List<Mixture> mixturesByHiddenFromSearch = DefaultService.getDivisionManagementService()
                .findByHiddenFromSearchAndMixtureType(showDeleted.getValue(),
                                                      (MixtureType) mixtureType.getValue());
        HibernateBeanItemContainer container = new HibernateBeanItemContainer<Mixture>(Mixture.class,
                                                                                       mixturesByHiddenFromSearch);
        mixturesGrid.setContainerDataSource(container);
    }

    /**
     * Navigating to this view does not reload anything; the grid keeps whatever was last loaded at
     * construction, by a filter change or after a deletion.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }
}
