/*
 * A Vaadin panel that lists specifications in a tree and opens a clicked specification or version
 * in a SpecificationEditor. Filter controls at the top (mixture, then producer or tech stage, plus
 * a show-deleted checkbox) update shared selection fields and pick a DivisionManagementService
 * query. Each query result goes through drawProcessTree, which rebuilds the tree and records the
 * process templates of the listed specifications. The add button opens a wizard with the current
 * filters and those templates, and newSpecificationAdded redraws with the same filters, closes the
 * wizard window and opens the new specification.
 */
package ru.selreria.odgassist.v3.components.specification_components;

import com.vaadin.data.Property;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.od.I18nSupport;
import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.selreria.odgassist.model.MixtureType;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.DivisionManagementService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.components.specification_components.wizard.BasicParametersView;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;

public class SpecificationControlPanel extends Panel {

    private final Tree specificationTree = new Tree();
    /**
     * The editor receives this panel, and the save button below delegates to its save method.
     */
    private final SpecificationEditor specificationEditor = new SpecificationEditor(this);

    private final Panel treePanel = new Panel(new VerticalLayout(specificationTree));
    /**
     * Stays disabled until a tree item is clicked or a new specification is added, so save is not
     * offered before the editor has something loaded.
     */
    private final Button saveButton = new Button(I18nSupport.i18n_str("сохранить"), (Serializable & Button.ClickListener) clickEvent -> specificationEditor.save());
    /**
     * The save button sits in the top pane, which the constructor locks at 50 pixels so the editor
     * takes the rest.
     */
    private final VerticalSplitPanel verticalSplitPanel = new VerticalSplitPanel(saveButton, specificationEditor);
    private final HorizontalSplitPanel horizontalLayout = new HorizontalSplitPanel(treePanel, verticalSplitPanel);
    private final GroupedPointSelectorLine groupedPointSelectorLine = new GroupedPointSelectorLine(I18nSupport.i18n_str("выберите.шаблон"), GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);

    private final Button addButton = new Button(I18nSupport.i18n_str("добавить"));
    private final Button copyButton = new Button(I18nSupport.i18n_str("копировать"));
    private final Button deleteButton = new Button(I18nSupport.i18n_str("удалить"));
    private final CheckBox showDeleted = new CheckBox(I18nSupport.i18n_str("отобразить.удаленные"));
    private final ComboBox selectMixture = new ComboBox(I18nSupport.i18n_str("выбор.препарата.или.субстанции"));
    private final ComboBox techStage = new ComboBox(I18nSupport.i18n_str("технологическая.стадия"));
    private final ComboBox producer = new ComboBox(I18nSupport.i18n_str("производитель"));

    private final HorizontalLayout buttons = new HorizontalLayout(selectMixture, techStage, producer, addButton, copyButton, deleteButton, showDeleted);
    private final VerticalLayout verticalLayout = new VerticalLayout(buttons, horizontalLayout);

    private final DivisionManagementService divisionManagementService = DefaultService.getDivisionManagementService();

    /**
     * Selection state shared by the listeners. The producer and tech stage fields only matter
     * while mixtureSelected is not null, and the mixture listener resets both whenever the mixture
     * changes.
     */
    private SpecificationVersion specificationVersion;
    private Specification specification;
    private TechProcessStage techStageSelected;
    private Producers producerSelected;
    /**
     * When not null, drawProcessTemplateTree lists specifications by this template instead of by
     * the deleted flag; it is also handed to the add wizard.
     */
    private ProcessTemplate template;
    private Mixture mixtureSelected;

    /**
     * The list most recently passed to drawProcessTree.
     */
    private List<Specification> lastSpecifications;

    /**
     * Kept so that newSpecificationAdded can close the wizard window opened by the add button.
     */
    private Window createSpecificationWindow;

    /**
     * Distinct non-null process templates of the specifications last drawn. The constructor's
     * final drawProcessTree call sets it, so the add button never copies a null set.
     */
    private Set<ProcessTemplate> currentProcessTemplateSet;

    public SpecificationControlPanel() {
        specificationTree.setId("specificationTree");
        this.setContent(verticalLayout);
        this.verticalLayout.setMargin(true);
        this.verticalLayout.setSpacing(true);
        this.buttons.setSpacing(true);

        this.buttons.setComponentAlignment(addButton, Alignment.BOTTOM_CENTER);
        this.buttons.setComponentAlignment(copyButton, Alignment.BOTTOM_CENTER);
        this.buttons.setComponentAlignment(deleteButton, Alignment.BOTTOM_CENTER);
        this.buttons.setComponentAlignment(showDeleted, Alignment.BOTTOM_CENTER);
        // Only mixtures not hidden from search are offered, and with new items disallowed the
        // value is always one of them or null.
        this.selectMixture.addItems(DefaultService.getDivisionManagementService().findMixturesByHiddenFromSearch(false));
        this.selectMixture.setNewItemsAllowed(false);

        verticalSplitPanel.setSplitPosition(50, Sizeable.Unit.PIXELS);
        verticalSplitPanel.setLocked(true);

        // A new mixture clears both sub-filters, empties and hides their combo boxes, then refills
        // and shows just one of them, so the tree is narrowed by at most the visible sub-filter.
        selectMixture.addValueChangeListener((Serializable & Property.ValueChangeListener) valueChangeEvent -> {
                    mixtureSelected = (Mixture) valueChangeEvent.getProperty().getValue();
                    producerSelected = null;
                    techStageSelected = null;
                    techStage.removeAllItems();
                    producer.removeAllItems();
                    techStage.setVisible(false);
                    producer.setVisible(false);

                    // Clearing the mixture falls back to every specification, ignoring the
                    // show-deleted checkbox.
                    if (mixtureSelected == null) {
                        //смесь не выбрана - выводим полный список спецификаций
                        drawProcessTree(divisionManagementService.findSpecifications());
                    } else {
                        techStage.addItems(mixtureSelected.getTechProcessStageList());
                        producer.addItems(mixtureSelected.getProducersList());
                        //определяем какой комбо-бокс показать
                        if (mixtureSelected.getMixtureType() == MixtureType.RAW_MATERIAL)
                            {
                            producer.setVisible(true);
                            producer.addItems(mixtureSelected.getProducersList());
                        } else {
                            techStage.setVisible(true);
                            techStage.addItems(mixtureSelected.getTechProcessStageList());
                        }
                        // The first draw for a mixture lists all of its specifications, because
                        // neither sub-filter has been chosen yet.
                        drawProcessTree(divisionManagementService.findSpecification(mixtureSelected));
                    }
                }
        );

        // Changes with no mixture selected are ignored. Clearing the producer sets
        // producerSelected to null, so redrawProcessTemplateTree goes back to the whole-mixture
        // query.
        producer.addValueChangeListener((Serializable & Property.ValueChangeListener) valueChangeEvent -> {
            if (mixtureSelected == null) {
                return;
            }
            Producers producers = (Producers) valueChangeEvent.getProperty().getValue();
            producerSelected = producers;
            redrawProcessTemplateTree();
                });

        // Mirrors the producer listener for the tech stage filter: ignored without a mixture, and
        // a null value widens the tree back to the whole mixture.
        techStage.addValueChangeListener((Serializable & Property.ValueChangeListener) valueChangeEvent -> {
            if (mixtureSelected == null) {
                return;
            }
            TechProcessStage techProcessStage = (TechProcessStage) valueChangeEvent.getProperty().getValue();
            techStageSelected = techProcessStage;
            redrawProcessTemplateTree();
        });
        //кнопка "сохранить"
        saveButton.setWidth("100%");
        enableSaveButton(false);
        // A specification node opens its current version, which may be null. A version node opens
        // that version under its parent specification. Either click updates the specification
        // field used by copy and delete. Save is enabled after any click, even one on neither kind
        // of item.
        specificationTree.addItemClickListener((Serializable & ItemClickEvent.ItemClickListener) itemClickEvent -> {
            Object itemId = itemClickEvent.getItemId();
            if (itemId instanceof Specification) {
                //кликнули на спецификацию
                specification = (Specification) itemId;
                SpecificationVersion currentSpecification = specification.getCurrentSpecification();
                specificationEditor.edit(specification, currentSpecification);
            } else if (itemId instanceof SpecificationVersion) {
                //кликнули на версию спецификации
                specificationVersion = (SpecificationVersion) itemId;
                specification = specificationVersion.getSpecification();
                specificationEditor.edit(specificationVersion.getSpecification(), specificationVersion);
            }
            enableSaveButton(true);
        });
        // The wizard gets the current filter values and a copy of the template set. The window is
        // kept in a field so it can be closed after a successful add.
        addButton.addClickListener((Serializable & Button.ClickListener) clickEvent -> {
            BasicParametersView content = new BasicParametersView(
                    this,
                    template,
                    mixtureSelected,
                    techStageSelected,
                    producerSelected,
                    new ArrayList<>(currentProcessTemplateSet));

            Panel contentPanel = new Panel(content);
            contentPanel.setSizeFull();
            content.setWidth("100%");
            content.setSpacing(true);
            content.setMargin(true);
            createSpecificationWindow = new Window(I18nSupport.i18n_str("мастер.добавления.спецификации"),
                    contentPanel);
            createSpecificationWindow.setWidth("80%");
            createSpecificationWindow.setHeight("80%");

            // getUI needs this panel to be attached, which holds because the listener only runs on
            // a click inside it.
            this.getUI().addWindow(createSpecificationWindow);
            createSpecificationWindow.setModal(true);
        });
        // Copy acts on the last specification chosen in the tree and needs a current version.
        // Otherwise a notification explains why and stays for 3000 ms.
        copyButton.addClickListener((Serializable & Button.ClickListener) clickEvent -> {
            if (specification == null) {
                return;
            }

            if (specification.getCurrentSpecification() != null) {
                addWindowForCopy();
            } else {
                Notification notification = new Notification("Невозможно выполнить копирование.",
                        "У выбранной спецификации не установлена текущая версия.",
                        Notification.Type.HUMANIZED_MESSAGE);
                notification.setDelayMsec(3000);
                notification.setHtmlContentAllowed(true);
                notification.show(Page.getCurrent());
            }
        });

        //Удаление спецификации
        deleteButton.addClickListener((Serializable & Button.ClickListener) clickEvent -> {
            // The confirm handler reads the specification field when the user confirms, not when
            // delete is clicked. After deleting it redraws the full list, which ignores the
            // mixture, sub-filter and show-deleted settings.
            if (specification == null) {
                return;
            }
            Window confirmWindow = new ConfirmWindow(I18nSupport.i18n_str("вы.точно.хотите.удалить.специфкацию") + specification.toString(), (Serializable & Button.ClickListener) confirm -> {
                DefaultService.getDivisionManagementService().delete(specification);
                drawProcessTree(divisionManagementService.findSpecifications());
            }, (Serializable & Button.ClickListener) cancel -> {
            });

                    this.getUI().addWindow(confirmWindow);
                    confirmWindow.setModal(true);
                });
        // Passes the checkbox value straight to the deleted-flag query. The mixture and sub-filter
        // combo boxes keep their values even though the tree no longer reflects them.
        showDeleted.addValueChangeListener((Serializable & Property.ValueChangeListener) valueChangeEvent -> {
            Boolean b = (Boolean) valueChangeEvent.getProperty().getValue();
            drawProcessTree(divisionManagementService.findSpecificationsByDelete(b));
        });

        this.setWidth("100%");
        this.setSizeFull();

        treePanel.setSizeFull();
        specificationTree.setWidth("100%");
        specificationEditor.setSizeFull();
        verticalLayout.setWidth("100%");
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);

        horizontalLayout.setSizeFull();
        horizontalLayout.setSplitPosition(50, Sizeable.Unit.PERCENTAGE);
        horizontalLayout.setStyleName("mytheme");
        verticalLayout.setSizeFull();
        // Gives the split panel all height left under the filter row.
        verticalLayout.setExpandRatio(horizontalLayout, 1.0f);
        // The initial draw also fills currentProcessTemplateSet, which the add button relies on.
        drawProcessTree(divisionManagementService.findSpecifications());
    }

    /**
     * Copies the selected specification under its own name for the session's master user. The copy
     * is made at once, then the full unfiltered list is redrawn.
     */
    private void addWindowForCopy() {
        //копия получает имя исходной спецификации
        DefaultService.getDivisionManagementService().copy(specification,
                specification.getNameOfSpecification(),
                GroupedPointPickUpTree.getMasterUser(this.getSession()));
        this.drawProcessTree(divisionManagementService.findSpecifications());
    }

    private void enableSaveButton(Boolean v) {
        saveButton.setEnabled(v);
    }

    /**
     * Перерисовка дерева шаблонов со спецификациями
     */
    protected void drawProcessTemplateTree() {
        // The template takes priority over the checkbox. For example, with no template and the
        // checkbox ticked, only specifications matched by findSpecificationsByDelete(true) are
        // drawn. Otherwise findSpecifications() lists them all. The checkbox value is unboxed
        // here, so it must not be null.
        if (template != null) {
            List<Specification> list = divisionManagementService.findSpecifications(template);
            drawProcessTree(list);
        } else {
            Boolean v = showDeleted.getValue();
            if (v) {
                List<Specification> list = divisionManagementService.findSpecificationsByDelete(true);
                drawProcessTree(list);
            } else {
                List<Specification> list = divisionManagementService.findSpecifications();
                drawProcessTree(list);
            }
        }
    }

    /**
     * Picks the query from the current filters. With no mixture it defers to
     * drawProcessTemplateTree. With a mixture, the producer is checked before the tech stage, so
     * if both were set the producer query would win.
     */
    protected void redrawProcessTemplateTree() {
        //смесь не выбрана - отрисовываем как обычно
        if (mixtureSelected == null) {
            drawProcessTemplateTree();
        } else {

            //смесь выбрана но ничего не выбрано - выбираем спецификации под смесь
            if (producerSelected == null && techStageSelected == null) {
                drawProcessTree(divisionManagementService.findSpecification(mixtureSelected));
            } else if (producerSelected != null) {
                //выбрана смесь и производитель - выбираем по ним
                drawProcessTree(divisionManagementService.findSpecifications(mixtureSelected, producerSelected));
            } else {
                //выбрана смесь и тех-стадия
                drawProcessTree(divisionManagementService.findSpecifications(mixtureSelected, techStageSelected));
            }
        }
    }

    /**
     * Replaces the whole tree with the given list. Specifications are sorted by toString, and
     * their versions by version number become leaf children. A specification whose version list is
     * null appears alone, and an empty list leaves an empty tree and an empty template set. The
     * lambda parameter named specification shadows the field, so drawing never changes the copy
     * and delete target.
     */
    private void drawProcessTree(List<Specification> listOfSpecifications) {

        // Templates are collected before the tree is rebuilt, and null templates are skipped, so
        // the wizard only receives real templates.
        this.currentProcessTemplateSet = listOfSpecifications.stream()
                .map(specification -> {
                    return specification.getProcessTemplate();
                })
                .filter(processTemplate -> processTemplate != null)
                .collect(Collectors.toSet());

        lastSpecifications = listOfSpecifications;

        // Clearing first keeps nodes from an earlier list out of the new tree.
        specificationTree.removeAllItems();

        listOfSpecifications.stream()
                .sorted(
                        Comparator.comparing(Specification::toString)
                )
                .forEach(
                        specification -> {
                            specificationTree.addItem(specification);
                            List<SpecificationVersion> listOfSpecificationVersions = specification.getListOfSpecifications();
                            if (listOfSpecificationVersions != null) {
                                List<SpecificationVersion> listOfSpecificationVersions1 = listOfSpecificationVersions.stream()
                                        .sorted(Comparator.comparing(SpecificationVersion::getVersionNumber))
                                        .collect(Collectors.toList());
                                for (SpecificationVersion specificationVersion : listOfSpecificationVersions1) {
                                    specificationTree.addItem(specificationVersion);
                                    specificationTree.setParent(specificationVersion, specification);
                                    // Marks versions as leaves so the tree shows no expand control
                                    // for them.
                                    specificationTree.setChildrenAllowed(specificationVersion, false);
                                }
                            }
                        }
                );
    }

    /**
     * Redraws first so the new specification appears under the current filters, then closes the
     * wizard window if one was opened, and finally opens the new specification's current version
     * in the editor. The specification field used by copy and delete is not changed here.
     */
    public void newSpecificationAdded(Specification newSpecification) {
        enableSaveButton(true);

        //сначала перерисовываем дерево спецификаций
        redrawProcessTemplateTree();

        if (createSpecificationWindow != null) {
            createSpecificationWindow.close();
        }

        SpecificationVersion currentSpecification = newSpecification.getCurrentSpecification();
        specificationEditor.edit(newSpecification, currentSpecification);
    }
}
