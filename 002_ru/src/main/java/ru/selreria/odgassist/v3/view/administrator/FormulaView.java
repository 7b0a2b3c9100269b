/*
 * Lets a user pick or create a formula and one of its versions, edit the version's element list,
 * and turn an entered amount into a per-element plan of resource installations to draw from.
 * Choosing a version binds it to a single shared FormulaResult. The calculate button splits the
 * amount across the elements by proportion. runThroughElement then assigns an installation to each
 * element and may pause on a selection dialog, resuming later from the shared currentElement
 * index. fillResourceInstallation adds a concentration-adjusted result element, and edit locks the
 * controls and shows the result grid. Take saves the result; selecting a saved result row opens a
 * weighing window that records weighings and creates GETTING resource operations.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.SelectionEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observer;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.Formula;
import ru.selreria.odgassist.model.resource.FormulaElement;
import ru.selreria.odgassist.model.resource.FormulaResult;
import ru.selreria.odgassist.model.resource.FormulaResultElement;
import ru.selreria.odgassist.model.resource.FormulaResultElementHardwareControl;
import ru.selreria.odgassist.model.resource.FormulaVersion;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResourceManagementService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;

/**
 * The fields formula, formulaVersion, receiptElements, ammount, mainLayout and the buttons used
 * below come from FormulaViewDesign, not from this class.
 */
@Deprecated
public class FormulaView extends FormulaViewDesign{

    /**
     * Loaded once for all instances; ResourceBundle.getBundle throws MissingResourceException
     * during class initialisation if the bundle cannot be found.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(FormulaView.class);

    /**
     * Used by the constructor listeners and redrawGrid; most other methods fetch the service again
     * through DefaultService.getResourceManagementService().
     */
    private final ResourceManagementService resourceManagementService;
    /**
     * Formula last selected or created in the formula combo; the new-version handler refuses to
     * run while it is null.
     */
    private Formula formulaNew;
    /**
     * Element editor window; replaced each time the add or edit button opens a new one.
     */
    private Window window;
    /**
     * Index into formulaElements where runThroughElement resumes after the installation selection
     * dialog; reset to 0 by each calculation.
     */
    private int currentElement;
    /**
     * Share of the entered amount per element before concentration correction;
     * fillResourceInstallation looks entries up with an element reloaded by id, so FormulaElement
     * equality decides the match.
     */
    private Map<FormulaElement, Double> formulaElementDoubleMap;
    /**
     * Result elements built during the current calculation, in the same order as they are added to
     * formulaResult.
     */
    private ArrayList<FormulaResultElement> formulaElementResult;
    /**
     * Elements of the version last passed to saveFormulaResult; calculateClick and
     * runThroughElement iterate this list.
     */
    private List<FormulaElement> formulaElements;
    /**
     * Installation clicked in the selection dialog; runThroughElement uses it for exactly one
     * element and then sets it back to null.
     */
    private ResourceInstallation selectedForTakeResourceInstallation;
    /**
     * Set through setDivisionTask; copied into a new formulaResult, checked for completion in
     * weighingLayout and used for process data in createResourceOperation.
     */
    private DivisionTask divisionTask;
    /**
     * Created lazily by saveFormulaResult and then reused for every later version change and
     * calculation of this view.
     */
    private FormulaResult formulaResult;
    /**
     * Created by the first call to edit and added to mainLayout at that point.
     */
    private Grid resultElementsGrid;
    /**
     * Handed to FormulaExportView when the CSV import dialog opens a conversion window.
     */
    private Observer resourceBoardObserver;

    /**
     * Uses the service supplied by DefaultService.
     */
    public FormulaView(){
        this(DefaultService.getResourceManagementService());
    }

    /**
     * Only wires components and loads the formula list; nothing is calculated until a version is
     * chosen and calculate is clicked.
     */
    public FormulaView(final ResourceManagementService resourceManagementService){

        this.resourceManagementService = resourceManagementService;
        // Limits the element grid to these two properties; each name must be a property of the
        // FormulaElement beans put into it later.
        receiptElements.setColumns("pseudoname", "proportion");
        receiptElements.getColumn("pseudoname").setHeaderCaption("Псевдоним");
        receiptElements.getColumn("proportion").setHeaderCaption("Пропорция");
        // The formula list is read once here; formulas created later are added to the combo by the
        // new-item handler.
        formula.addItems(resourceManagementService.findAllFormula());
        formula.addValueChangeListener(
                (Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                    Object selectedValue = formula.getValue();
                    // The value becomes null when the selection is cleared; versions are left as
                    // they were in that case.
                    if (selectedValue == null) return;
                    // The formula is reloaded by id so its versions are read from the service
                    // rather than from the combo item.
                    Formula value = resourceManagementService.findFormulaById(((Formula) selectedValue).getId());
                    // Old versions are cleared first so the combo holds only versions of the
                    // selected formula.
                    formulaVersion.removeAllItems();
                    formulaVersion.addItems(value.getFormulaVersions());
                    formulaNew = value;
                }
        );
        formula.setNewItemsAllowed(true);
        // Text typed into the combo that matches no item creates and saves a Formula at once;
        // select then fires the value listener above, which reloads it and fills the (empty)
        // version list.
        formula.setNewItemHandler(
                (AbstractSelect.NewItemHandler & Serializable) name -> {
                    formulaNew = new Formula();
                    formulaNew.setName(name);
                    resourceManagementService.save(formulaNew);
                    formula.addItem(formulaNew);
                    formula.select(formulaNew);
                }
        );
        // A null value is tolerated: saveFormulaResult ignores it and redrawGrid returns early.
        formulaVersion.addValueChangeListener(
                (Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                    saveFormulaResult((FormulaVersion) valueChangeEvent.getProperty().getValue());
                    redrawGrid();
                }
        );
        formulaVersion.setNewItemsAllowed(true);
        formulaVersion.setNewItemHandler(
                (AbstractSelect.NewItemHandler & Serializable) name -> {
                    // A version can only be created under a formula that was chosen or created in
                    // this view.
                    if (formulaNew == null) {
                        Notification.show("Выберите рецепт");
                        return;
                    }
                    final FormulaVersion newFormulaVersion = new FormulaVersion();
                    newFormulaVersion.setVersionName(name);
                    // The formula is reloaded by id before linking so the saved version refers to
                    // the stored formula.
                    newFormulaVersion.setFormula(resourceManagementService.findFormulaById(formulaNew.getId()));
                    resourceManagementService.save(newFormulaVersion);
                    formulaVersion.addItem(newFormulaVersion);
                    // Selecting the new version fires the version listener, which binds it to
                    // formulaResult and redraws the element grid.
                    formulaVersion.select(newFormulaVersion);
                }
        );
        removeElement.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> clickOnRemoveElement()
        );
        // The empty element is saved and attached to a freshly loaded version before the editor
        // opens, so it already belongs to the version even if the window is closed without edits.
        addFormulaElement.addClickListener((Button.ClickListener & Serializable) clickEvent ->{
            FormulaVersion value = (FormulaVersion) formulaVersion.getValue();
            if(value == null) {
                Notification.show("Выберите версию");
                return;
            }
            FormulaElement formulaElement = new FormulaElement();
            DefaultService.getResourceManagementService().save(formulaElement);
            value = DefaultService.getResourceManagementService().findFormulaVersionById(value.getId());
            value.getFormulaElements().add(formulaElement);
            DefaultService.getResourceManagementService().save(value);
            FormulaElementView content = new FormulaElementView(formulaElement);
            // Gives the editor a reference back to this view.
            content.setFormulaView(this);
            window = new Window("Добавление элемента", content);
            window.setWidth("50%");
            window.setHeight("50%");
            window.center();
            window.setModal(true);
            getUI().addWindow(window);
        }
        );
        edit.addClickListener((Button.ClickListener & Serializable) clickEvent ->{
            // The grid's item ids are the FormulaElement beans themselves, so the selected row
            // casts straight to the element.
            FormulaElement dFormulaElement = (FormulaElement) receiptElements.getSelectedRow();
            if(dFormulaElement == null) {
                Notification.show("Выберите элемент рецепта");
                return;
            }
            // Reloaded by id so the editor works on the stored element rather than the grid's
            // copy.
            FormulaElement formulaElement = DefaultService.getResourceManagementService().findFormulaElementById(dFormulaElement.getId());
            FormulaElementView content = new FormulaElementView(formulaElement);
            content.setFormulaView(this);
            window = new Window("Добавление элемента", content);
            window.setWidth("50%");
            window.setHeight("50%");
            window.center();
            window.setModal(true);
            getUI().addWindow(window);
        });
        calculate.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> calculateClick()
        );
        take.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> clickAndTake()
        );
        exportFromCSV.addClickListener((Button.ClickListener & Serializable) clickEvent ->
            clickOnExportFromCSV()
        );

    }

    /**
     * Hides the take button so a calculated result cannot be saved from this view.
     */
    public void unableToTakeMode() {
        take.setVisible(false);
    }

    /**
     * Opens a window where lines of the form name,proportion are pasted and converted into formula
     * elements.
     */
    private void clickOnExportFromCSV() {
        VerticalLayout mainVerticalLayout = new VerticalLayout();
        mainVerticalLayout.setWidth("100%");
        Panel content = new Panel(mainVerticalLayout);
        content.setSizeFull();
        Window window = new Window("Экспорт",content);
        window.setWidth("80%");
        window.setHeight("80%");
        window.center();

        Button convertButton = new Button("Запустить преобразование");
        final TextArea textArea = new TextArea();
        textArea.setSizeFull();
        mainVerticalLayout.addComponents(textArea, convertButton);
        mainVerticalLayout.setSizeFull();
        mainVerticalLayout.setSpacing(true);
        mainVerticalLayout.setMargin(true);
        mainVerticalLayout.setExpandRatio(textArea,1);

        convertButton.setWidth("100%");
        convertButton.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> {

                    if(textArea.isEmpty()) {
                        Notification.show("Вставьте текст в поле");
                        return;
                    }
                    List<FormulaExportView.ExportElement> listOfElements = new ArrayList<>();
                    // Each line is split on commas: "Salt, 2.5" gives the name "Salt" and the
                    // proportion 2.5. A line without a comma, or whose second field is not a
                    // number, throws and no conversion window opens.
                    for (String s : textArea.getValue().split("\\n")) {
                        String[] split = s.split(",");
                        listOfElements.add(new FormulaExportView.ExportElement(split[0], Float.parseFloat(split[1].trim())));
                    }

                    // The conversion window receives a no-op observer and the parsed list; the
                    // close listener below reads each entry's resource type after that window is
                    // closed.
                    Window formulaExportWindow = new Window("Экспорт",new FormulaExportView((i, o) -> {}, resourceBoardObserver, listOfElements));
                    formulaExportWindow.setWidth("80%");
                    formulaExportWindow.setHeight("80%");
                    formulaExportWindow.setModal(true);
                    getUI().addWindow(formulaExportWindow);
                    formulaExportWindow.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                        // Only entries that now carry a resource type become new elements of the
                        // version reloaded by id.
                        FormulaVersion formulaVersionNow = (FormulaVersion) formulaVersion.getValue();
                        FormulaVersion storedVersion = formulaVersionNow == null ? null
                                : DefaultService.getResourceManagementService().findFormulaVersionById(formulaVersionNow.getId());
                        for (FormulaExportView.ExportElement listOfElement : listOfElements) {
                            if (listOfElement.getResourceType() != null) {
                                final FormulaElement e = new FormulaElement();
                                e.setPseudoname(listOfElement.elementString);
                                e.getDivisionResourceProperties().add(listOfElement.resourceType);
                                e.setProportion(listOfElement.proportion);
                                DefaultService.getResourceManagementService().save(e);
                                storedVersion.getFormulaElements().add(e);
                            }
                        }
                        // The version is saved once, after all new elements have been added to it.
                        if (storedVersion != null) {
                            DefaultService.getResourceManagementService().save(storedVersion);
                        }
                        // Closes the outer import window together with the conversion window.
                        window.close();
                        // redrawGrid is called explicitly because setting the same value again may
                        // not fire the version listener.
                        formulaVersion.setValue(formulaVersionNow);
                        redrawGrid();
                    });

                }
        );
        window.setModal(true);
        getUI().addWindow(window);
    }

    private void clickOnRemoveElement() {
        FormulaVersion value = (FormulaVersion) formulaVersion.getValue();
        if(value == null){
            Notification.show("Выберите версию");
            return;
        }
        // Reloaded by id so the removal applies to the stored element list.
        value = DefaultService.getResourceManagementService().findFormulaVersionById(value.getId());
        FormulaElement formulaElement = (FormulaElement) receiptElements.getSelectedRow();
        if(formulaElement == null) {
            Notification.show("Выберите элемент");
            return;
        }
        formulaElement = DefaultService.getResourceManagementService().findFormulaElementById(formulaElement.getId());
        // The element is taken out of a freshly loaded version, which is then saved.
        value.getFormulaElements().remove(formulaElement);
        // Saving the version persists the shortened list; no delete call is made for the element
        // itself.
        DefaultService.getResourceManagementService().save(value);
        redrawGrid();
    }

    /**
     * Adds nothing beyond the inherited attach.
     */
    @Override
    public void attach(){
        super.attach();
    }
    
    

    /**
     * Requires a calculated result; saving it persists the result with the result elements built
     * by the last calculation.
     */
    private void clickAndTake() {
        if (formulaResult == null) {
            Notification.show("Рассчитайте списание. После этого можете списать");
            return;
        }
        DefaultService.getResourceManagementService().save(formulaResult);
        Notification.show("Успешно сохранено");
        // Enabling the result grid lets rows be selected, which opens the weighing window for
        // saved rows.
        resultElementsGrid.setEnabled(true);
    }

    private void calculateClick() {
        FormulaVersion formulaVersionG = (FormulaVersion) formulaVersion.getValue();
        if (formulaVersionG == null) {
            Notification.show("Выберите версию");
            return;
        }
        // Rebinds formulaResult and formulaElements to the version selected at this moment.
        saveFormulaResult(formulaVersionG);
        String value = ammount.getValue();
        Double doubleValue;
        try {
            // A comma is accepted as decimal separator: "12,5" becomes 12.5; any parse failure
            // shows a message and leaves the previous result untouched.
            doubleValue = Double.parseDouble(value.replace(",","."));
        } catch (Exception e){
            Notification.show("Неверный формат объема");
            return;

        }
        // The map, the result list, the cursor and the elements held by formulaResult are reset
        // on every calculation.
        formulaResult.getFormulaResultElementList().clear();
        formulaElementDoubleMap = new HashMap<>();
        formulaElementResult = new ArrayList<>();
        currentElement = 0;
        Double total = 0.0;
        // formulaElements is filled by saveFormulaResult from the version selected now.
        for (FormulaElement formulaElement: formulaElements){
            total += formulaElement.getProportion();
        }
        // Guards against division by zero; when every proportion is 0 each share becomes 0.
        if(total == 0.0) total = 1.0;
        for (FormulaElement formulaElement: formulaElements) {
            // Each share is proportion × amount ÷ total: proportions 1 and 3 with amount 8 give
            // total 4 and shares 2 and 6.
            formulaElementDoubleMap.put(formulaElement, (formulaElement.getProportion()*doubleValue)/total);
        }
        // Starts at index 0 because currentElement was just reset.
        runThroughElement(formulaVersionG);
    }

    private void saveFormulaResult(FormulaVersion formulaVersionG) {
        // Builds the result only once per view instance. Later version changes and later
        // calculations reuse the same formulaResult but take the given version and its elements.
        if(formulaResult == null) {
            formulaResult = new FormulaResult();
            formulaResult.setDivisionTask(divisionTask);
            formulaResult.setFixDate(new Date());
        }
        // The version is reloaded by id so its element list comes from the service.
        if(formulaVersionG != null) {
            FormulaVersion formulaVersion = DefaultService.getResourceManagementService().findFormulaVersionById(formulaVersionG.getId());
            formulaElements = formulaVersion.getFormulaElements();
            formulaResult.setFormulaVersion(formulaVersion);
        }
    }

    /**
     * Runs from currentElement onward. It may return early to show a selection dialog; the
     * dialog's click handler calls it again, and the same index then uses the chosen installation.
     */
    private void runThroughElement(FormulaVersion formulaVersionG) {
        for (int i = currentElement; i < formulaElements.size(); i++) {
            FormulaElement formulaElement = DefaultService.getResourceManagementService().findFormulaElementById(formulaElements.get(i).getId());
            //TODO check all (how to select resources correctly)
            List<ResourceInstallation> possibleInstallations = new ArrayList<>();
            // Installations for every resource type linked to the element are pooled into one
            // candidate list.
            formulaElement.getDivisionResourceProperties().forEach(resourceType -> {
                possibleInstallations.addAll(DefaultService.getResourceManagementService().getResourceInstallations(resourceType));
            });
            // With no candidates the run stops at this element; currentElement keeps its value and
            // elements already filled stay in formulaResult.
            if(possibleInstallations.size() == 0) {
                Notification.show(String.format("Для \"%s\" нет ресурсов", formulaElement.getPseudoname()));
                return;
            }
            // A single candidate is used without asking the user.
            if(possibleInstallations.size() == 1) {
                final ResourceInstallation resourceInstallation = possibleInstallations.get(0);
                fillResourceInstallation(formulaElement, resourceInstallation);
                } else {
                // With several candidates and no choice yet, a dialog lists them and the run
                // returns; it resumes only when a row is clicked.
                if(selectedForTakeResourceInstallation == null) {
                    Grid content = new Grid();
                    Window window = new Window("Выбор установки", content);
                    window.setWidth("95%");
                    window.setHeight("95%");
                    content.setSizeFull();
                    content.setColumns("installationDate", "resourceStoragePosition", "resourceType", "currentValue", "serialNumber",
                            "activeMaterial", "waterComponent");
                    content.getColumn("installationDate").setHeaderCaption("Дата установки");
                    content.getColumn("resourceStoragePosition").setHeaderCaption("Место установки");
                    content.getColumn("resourceType").setHeaderCaption("Тип ресурса");
                    content.getColumn("serialNumber").setHeaderCaption("Серийный номер");
                    content.getColumn("currentValue").setHeaderCaption("Текущий объем");
                    content.getColumn("activeMaterial").setHeaderCaption("Активное вещество");
                    content.getColumn("waterComponent").setHeaderCaption("Вода");
                    final HibernateBeanItemContainer container = new HibernateBeanItemContainer<>(ResourceInstallation.class, possibleInstallations);
                    content.setContainerDataSource(container);
                    content.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
                        // The container's item ids are the ResourceInstallation beans, so the
                        // clicked id is the installation.
                        selectedForTakeResourceInstallation = (ResourceInstallation) itemClickEvent.getItemId();
                        // Re-entering here processes the current element with this choice and
                        // continues with the remaining ones.
                        runThroughElement(formulaVersionG);
                        window.close();
                    });
                    window.setModal(true);
                    getUI().addWindow(window);
                    return;
                } else {
                    // The choice is consumed so the next element with several candidates opens the
                    // dialog again.
                    fillResourceInstallation(formulaElement, selectedForTakeResourceInstallation);
                    selectedForTakeResourceInstallation = null;
                }
            }
            // Advanced only after a result element was added, so a resumed run starts at the first
            // unfilled element.
            currentElement++;
        }
        // Reached only when every element received an installation.
        showCalculatedWindow();

    }

    private void showCalculatedWindow() {
        // edit locks the selection controls and shows the result elements in the result grid.
        edit(formulaResult);
        Notification.show("Все элементы успешно выбраны. Нажмите списать для завершения операции");
    }

    /**
     * Builds one result element for the given element and installation and attaches it to
     * formulaResult.
     */
    private void fillResourceInstallation(FormulaElement formulaElement, ResourceInstallation resourceInstallation) {
        FormulaResultElement formulaResultElement = new FormulaResultElement();
        formulaResultElement.setFormulaElement(formulaElement);
        Double formulaAmmount = formulaElementDoubleMap.get(formulaElement);
        //корректировка концентрации
        formulaAmmount = formulaAmmount * (1.0/resourceInstallation.getActiveMaterial().floatValue()) * (1.0/(1.0f-resourceInstallation.getWaterComponent()));
        formulaResultElement.setFormulaAmmount(formulaAmmount);
        formulaResultElement.setResourceInstallation(resourceInstallation);
        formulaElementResult.add(formulaResultElement);
        // Links both ways so the result element points at its result and the result lists it.
        formulaResultElement.setFormulaResult(formulaResult);
        formulaResult.getFormulaResultElementList().add(formulaResultElement);
    }

    /**
     * Reloads the selected version by id and rebinds the element grid; does nothing when no
     * version is selected.
     */
    public void redrawGrid() {
        if (formulaVersion.getValue() == null) return;
        FormulaVersion formulaVer = resourceManagementService.findFormulaVersionById(((FormulaVersion)formulaVersion.getValue()).getId());
        receiptElements.setContainerDataSource(new HibernateBeanItemContainer<>(FormulaElement.class, formulaVer.getFormulaElements()));
    }
    /**
     * Shows a result read-only: selection and editing controls are disabled and its elements are
     * listed in resultElementsGrid.
     */
    public void edit(FormulaResult formulaResult) {
        final FormulaVersion formulaVersion = formulaResult.getFormulaVersion();
        // When the combo holds no formulas, the result's formula is added first so it can be
        // selected.
        if (formula.getItemIds().size() == 0) {
            formula.addItem(formulaVersion.getFormula());
        }
        formula.select(formulaVersion.getFormula());
        formula.setEnabled(false);
        this.formulaVersion.select(formulaVersion);
        this.formulaVersion.setEnabled(false);
        edit.setEnabled(false);
        // A result that already has an id is stored, so it cannot be taken a second time.
        if (formulaResult.getId() != null) {
            take.setEnabled(false);
        }
        calculate.setEnabled(false);
        addFormulaElement.setEnabled(false);
        // The grid and its columns are built once; later calls only replace its data source.
        if(resultElementsGrid == null) {
            resultElementsGrid = new Grid();

            resultElementsGrid.setWidth("100%");
            // "Установка" is the generated property added below, not a FormulaResultElement
            // property.
            resultElementsGrid.setColumns("formulaElement", "formulaAmmount", "Установка");
            resultElementsGrid.getColumn("formulaElement").setHeaderCaption("Элемент");
            resultElementsGrid.getColumn("formulaAmmount").setHeaderCaption("Количество");
            mainLayout.addComponent(resultElementsGrid);
        }
        List<FormulaResultElement> formulaResultElementList;
        // A stored result is reloaded by id to show its persisted elements; an unsaved one shows
        // the in-memory list.
        if (formulaResult.getId() != null) {
            formulaResultElementList = DefaultService.getResourceManagementService().findFormulaResultById(formulaResult.getId()).getFormulaResultElementList();
        } else {
            formulaResultElementList = formulaResult.getFormulaResultElementList();
        }
        HibernateBeanItemContainer container = new HibernateBeanItemContainer<>(FormulaResultElement.class, formulaResultElementList);
        GeneratedPropertyContainer generatedPropertyContainer = new GeneratedPropertyContainer(container);
        // Shows the installation of the element's resource operation, or an empty string while
        // none is attached.
        generatedPropertyContainer.addGeneratedProperty("Установка", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                FormulaResultElement formulaResultElement = (FormulaResultElement) itemId;
                ResourceOperation resourceOperation = formulaResultElement.getResourceOperation();
                if (resourceOperation != null) {
                    return resourceOperation.getResourceInstallation().toString();
                }
                return "";
            }
            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        resultElementsGrid.setContainerDataSource(generatedPropertyContainer);
        resultElementsGrid.addSelectionListener(
                (SelectionEvent.SelectionListener & Serializable) selectionEvent -> {
                    FormulaResultElement selectedFormulaResultElement = (FormulaResultElement) resultElementsGrid
                            .getSelectedRow();
                    if (selectedFormulaResultElement  == null) {
                        Notification.show("Ничего невыбрано. Произведите выбор.");
                        return;
                    }
                    // Unsaved rows have no id; weighings can only be recorded against saved result
                    // elements.
                    if (selectedFormulaResultElement.getId() == null) {
                        Notification.show("Нажмите кнопку \"Принять\" для учета навесок");
                        return;
                    }
                    // Kept in a field so the doWeight handler can recenter the window after it
                    // grows.
                    weighingWindow = new Window("Взвешивание");
                    Panel panel = new Panel();
                    panel.setContent(weighingLayout(selectedFormulaResultElement));
                    panel.setWidth("100%");
                    weighingWindow.setContent(panel);
                    weighingWindow.setModal(true);
                    weighingWindow.setResizable(false);
                    getUI().addWindow(weighingWindow);
                    weighingWindow.center();
                }
        );
    }

    /**
     * These three fields are replaced each time weighingLayout builds a window.
     */
    private TextField remains;
    private TextField necessary;
    private TextField total;
    private Grid gridForFormulaResultElementHardWareControl;
    private Grid installationsGrid;
    /**
     * Scale chosen in the installations grid; read by readAuto, save and
     * checkResourceInstallationSelection.
     */
    private ResourceInstallation selectedResourceInstallation;
    /**
     * Set by unblockWeightButtons; allows weighing even when the division task is complete.
     */
    private boolean weightUnblock;
    private Window weighingWindow;
    
    /**
     * Builds the weighing window content for one result element: recorded weighings with their
     * total on the left, and a scale picker with manual or automatic reading on the right.
     */
    public VerticalLayout weighingLayout(final FormulaResultElement selectedFormulaResultElement) {

        HorizontalLayout resultLayout = new HorizontalLayout();

        VerticalLayout leftSideResultLayout = new VerticalLayout();

        VerticalLayout mainLayout = new VerticalLayout();
        //поля: всего, осталось, нужно
        this.total = new TextField("Всего");
        total.setEnabled(false);
        this.remains = new TextField("Осталось");
        remains.setEnabled(false);
        this.necessary = new TextField("Нужно");
        // The required amount is the concentration-corrected amount computed for this element.
        necessary.setValue(String.valueOf(selectedFormulaResultElement.getFormulaAmmount()));
        necessary.setEnabled(false);
        HorizontalLayout textFields = new HorizontalLayout(total, remains, necessary);
        textFields.setSpacing(true);
        //левая сторона результат: таблица+кнопка добавить и удалить
        setUpGridFormulaResult(selectedFormulaResultElement);
        Button doWeight = new Button("Взвесить");
        Button delete = new Button("Удалить");
        //если задача завершена и взвешивание не разблокировано, отключаем кнопки
        if (divisionTask.isComplete() && !weightUnblock) {
            doWeight.setEnabled(false);
            delete.setEnabled(false);
        }
        else {
            doWeight.setEnabled(true);
            delete.setEnabled(true);
        }
        HorizontalLayout leftSideButtonsLayout = new HorizontalLayout(doWeight, delete);
        
        // Delete marks the weighing as stashed and saves it instead of removing it; the refresh
        // below leaves it out of the total.
        delete.addClickListener((Button.ClickListener & Serializable) clickEvent ->{
            FormulaResultElementHardwareControl formulaResultElementHardwareControl = (FormulaResultElementHardwareControl) gridForFormulaResultElementHardWareControl
                    .getSelectedRow();
            if (formulaResultElementHardwareControl != null){
                formulaResultElementHardwareControl.setStash(true);
                DefaultService.getResourceManagementService().save(formulaResultElementHardwareControl);
                setUpGridFormulaResultElementHardwareControl(gridForFormulaResultElementHardWareControl, selectedFormulaResultElement);
            } else {
                Notification.show("Выберите элемент из списка");
            }
        });

        leftSideButtonsLayout.setSpacing(true);
        VerticalLayout leftSide = new VerticalLayout(gridForFormulaResultElementHardWareControl, leftSideButtonsLayout);
        leftSide.setSpacing(true);

        //правая сторона таблица с выбором весов, выбор весов,
        setUpInstallationsGrid();
        TextField massValueTextField = new TextField();
        Button readAuto = new Button("Считать автоматически");
        Button save = new Button("Сохранить");
        HorizontalLayout textFieldAndButtonsRightSide = new HorizontalLayout(massValueTextField, readAuto, save);
        textFieldAndButtonsRightSide.setSpacing(true);
        VerticalLayout rightSide = new VerticalLayout(installationsGrid, textFieldAndButtonsRightSide);
        rightSide.setSpacing(true);

        //настраиваем компоновку, по умолчанию правый блок не отображается.
        //добавляем в левую сторону левый блок
        leftSideResultLayout.addComponent(leftSide);
        //в результирующий лэйаут добавляем
        resultLayout.addComponent(leftSideResultLayout);

        resultLayout.setSpacing(true);
        resultLayout.setSizeFull();

        //добавляем все в главный лэйаут
        mainLayout.addComponent(textFields);
        mainLayout.addComponent(resultLayout);
        mainLayout.setMargin(true);

        //обработчики
        //добавляем правый лейаут
        doWeight.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> {
                    // The right-hand block is only added when weighing starts; recentering keeps
                    // the enlarged window in view.
                    resultLayout.addComponent(rightSide);
                    weighingWindow.center();
                }
        );
        // Tracks the chosen scale; it stays null until a row is selected.
        installationsGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) e -> selectedResourceInstallation = (ResourceInstallation) installationsGrid.getSelectedRow());
        readAuto.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> {
                    // Returns true when no scale is selected, after showing a message.
                    if (checkResourceInstallationSelection()) {
                        return;
                    }
                    // A null reading means the scale has no transfer set up; the field stays
                    // editable for manual entry.
                    if (DefaultService.getHardwareManagementService().getSingleResult(selectedResourceInstallation) == null) {
                        Notification.show("Передача не настроена - возможен ручной ввод");
                        return;

                    }
                    massValueTextField.setValue(DefaultService.getHardwareManagementService().getSingleResult(selectedResourceInstallation));
                    // Disabling the field marks the value as read automatically; save uses this to
                    // set manual mode.
                    massValueTextField.setEnabled(false);
                    setUpGridFormulaResultElementHardwareControl(gridForFormulaResultElementHardWareControl, selectedFormulaResultElement);
                }
        );
        total.addValueChangeListener(
                (Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                    //пока здесь считается, что передача отлажена и значения не глючат
                    double remainsValue = Double.valueOf(necessary.getValue())-Double.valueOf(total.getValue());
                    remains.setValue(String.valueOf(remainsValue));
                }
        );
        save.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> {
                    try {
                        FormulaResultElementHardwareControl formulaResultElementHardwareControl = new FormulaResultElementHardwareControl(selectedFormulaResultElement);
                        if (checkResourceInstallationSelection()) {
                            return;
                        }
                        // An empty field means nothing was weighed, so nothing is saved.
                        if (Objects.equals(massValueTextField.getValue(), "")) {
                            Notification.show("Не взвешено");
                            return;
                        }
                        // A disabled field holds an automatic reading, so manual mode is false; an
                        // editable one was typed in.
                        if (!massValueTextField.isEnabled()) {
                            formulaResultElementHardwareControl.setManualMode(false);
                        } else formulaResultElementHardwareControl.setManualMode(true);
                        // The text is parsed with Double.parseDouble, so a decimal comma fails;
                        // the failure is caught below and shown as a message.
                        formulaResultElementHardwareControl.setAmmount(Double.parseDouble(massValueTextField.getValue()));
                        formulaResultElementHardwareControl.setResourceInstallation(selectedResourceInstallation);
                        formulaResultElementHardwareControl.setMasterUser(GroupedPointPickUpTree.getMasterUser(getSession()));
                        DefaultService.getResourceManagementService().save(formulaResultElementHardwareControl);
                        // Each saved weighing also records a resource operation for the weighed
                        // amount.
                        createResourceOperation(selectedFormulaResultElement, formulaResultElementHardwareControl);
                        setUpGridFormulaResultElementHardwareControl(gridForFormulaResultElementHardWareControl, selectedFormulaResultElement);
                    } catch (Exception ex) {
                        Notification.show("Передача не настроена");
                        ex.printStackTrace();
                    }
                }
        );
        return mainLayout;
    }

    /**
     * Records a GETTING operation on the result element's installation (not on the scale) for the
     * weighed amount, performed by the session's master user.
     */
    private void createResourceOperation(FormulaResultElement selectedFormulaResultElement, FormulaResultElementHardwareControl formulaResultElementHardwareControl) {
        final MasterUser masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
        ResourceOperation resourceOperation = new ResourceOperation();
        resourceOperation.setFieldUser(masterUser.getAccessedUser());
        // Process and batch number are filled only when a division task and its process are
        // present.
        if (divisionTask != null) {
            resourceOperation.setProcessInstance(divisionTask.getProcess());
            final ProcessInstance process = divisionTask.getProcess();
            if (process != null) {
                resourceOperation.setSeriesNumber(process.getBatchNumber());
            }
        }
        resourceOperation.setResourceInstallation(selectedFormulaResultElement.getResourceInstallation());
        resourceOperation.setResourceOperationType(ResourceOperationType.GETTING);
        resourceOperation.setAmount(formulaResultElementHardwareControl.getAmmount());
        DefaultService.getResourceManagementService().addResourceOperation(resourceOperation.getResourceInstallation(), resourceOperation);
    }

    /**
     * Callers stop when this returns true.
     */
    private boolean checkResourceInstallationSelection() {
        if (selectedResourceInstallation == null) {
            Notification.show("Не выбрана установка");
            return true;
        }
        return false;
    }
    //grid для весов в правом лэйаут
    private void setUpInstallationsGrid(){
        // Created anew on every weighingLayout call.
        installationsGrid = new Grid("Весы");
        installationsGrid.setHeight(200, Sizeable.Unit.PIXELS);
        installationsGrid.setContainerDataSource(new BeanItemContainer<ResourceInstallation>(
                ResourceInstallation.class,
                DefaultService.getResourceManagementService().getResourceInstallations(ResourceSupertype.EQUIPMENT)
        ));
        installationsGrid.setColumns("resourceStoragePosition", "resourceType");
        installationsGrid.getColumn("resourceStoragePosition").setHeaderCaption("Позиция");
        installationsGrid.getColumn("resourceType").setHeaderCaption("Тип");
    }
    //grid для навесок в левом лейаут
    private void setUpGridFormulaResult(FormulaResultElement selectedFormulaResultElement){
        // A new grid is made on each weighingLayout call and stored in the field the delete
        // handler reads.
        gridForFormulaResultElementHardWareControl = new Grid("Навески");
        gridForFormulaResultElementHardWareControl.setHeight(200, Sizeable.Unit.PIXELS);
        // The data source is set before setColumns, since the listed columns must be properties of
        // the bound container.
        setUpGridFormulaResultElementHardwareControl(gridForFormulaResultElementHardWareControl, selectedFormulaResultElement);
        gridForFormulaResultElementHardWareControl.setColumns("ammount", "makeDate", "stash");
        gridForFormulaResultElementHardWareControl.getColumn("makeDate").setHeaderCaption("Дата");
        gridForFormulaResultElementHardWareControl.getColumn("ammount").setHeaderCaption("Всего");
        gridForFormulaResultElementHardWareControl.getColumn("stash").setHeaderCaption("Удалено");
    }
    //тоже grid для навесок, но нужен еще как общий метод внутри weightingLAyout'a
    private void setUpGridFormulaResultElementHardwareControl(final Grid gridForFormulaResultElementHardWareControl,
                                                              final FormulaResultElement formulaResultElement){
        // Sums only weighings not stashed: amounts 5, 3 (stashed) and 2 give 7.
        double count = 0;
        gridForFormulaResultElementHardWareControl.setContainerDataSource(new BeanItemContainer<FormulaResultElementHardwareControl>(
                FormulaResultElementHardwareControl.class,
                DefaultService.getResourceManagementService().findAllFormulaResultElementHardwareControlByFormulaResult(formulaResultElement)
        ));
        //проверяем все навески, суммируем и выводим полученые значения, учитывая удалено или нет
        for(FormulaResultElementHardwareControl ff : DefaultService.getResourceManagementService().findAllFormulaResultElementHardwareControlByFormulaResult(formulaResultElement)) {
            if (ff.getStash() == true) {
                continue;
            }
            count += ff.getAmmount();
        }
        // Setting total fires its change listener once attached, which recomputes remains.
        total.setValue(String.valueOf(count));
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    /**
     * Freezes formula and version choice but keeps calculation and amount entry available.
     */
    public void blockReceiptSelection() {
        formula.setEnabled(false);
        formulaVersion.setEnabled(false);
        calculate.setEnabled(true);
        ammount.setEnabled(true);
    }
    
    /**
     * Expects edit to have run first, since resultElementsGrid is only created there.
     */
    public void blockResourceSelection() {
        blockReceiptSelection();
        calculate.setEnabled(false);
        addFormulaElement.setEnabled(false);
        removeElement.setEnabled(false);
        ammount.setEnabled(false);
        resultElementsGrid.setEnabled(true);
        exportFromCSV.setEnabled(false);
    }
    /**
     * Lets weighingLayout enable the weigh and delete buttons even for a completed division task;
     * affects windows built after this call.
     */
    public void unblockWeightButtons() {
        this.weightUnblock = true;
    }
}
