/*
 * Builds a card for one resource installation on a tab sheet that comes from the base class. The
 * card holds a grid of process parameters, a write-off tab that is always hidden, a barcode tab
 * with label options, and a sticker print tab when the installation's division group has a
 * sticker. The constructor reloads the installation and then calls init, which must fill the
 * parameter list before it decides whether the parameters tab is shown. Every change to a label
 * control re-reads all the controls and calls updateImage, which swaps the preview image in the
 * barcode layout and hands the options to the code generator. QrSize holds the label sizes offered
 * in the size box.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.BrowserWindowOpener;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.odg_assist.resource_type_process_ui.util.CodeType;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.sticker.ResourceSticker;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationOdgAssist;
import ru.selreria.odgassist.v3.components.AutoTranslateGrid;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditorFactory;
import ru.selreria.odgassist.v3.util_domains.PointResultView;
import ru.selreria.odgassist.v3.view.AuditTrailComponent;
import ru.selreria.odgassist.v3.view.division_tasks_components.DivisionTaskReportComponent;
import ru.selreria.odgassist.v3.view.sticker.ResourceStickerEdit;

public class InstallationCard extends _InstallationCard {

    private final Logger logger = LoggerFactory.getLogger(InstallationCard.class);

    /**
     * Installation shown by the card. It is taken fresh from the resource service when that works,
     * otherwise it is the object passed to the constructor.
     */
    private ResourceInstallation resourceInstallation;
    private List<ResourceOperation> operationsForInstallation;
    /**
     * Parameter rows for the grid. initResourceParametersGrid fills this list, and init then reads
     * it to hide the parameters tab when it is empty.
     */
    private List<DesktopSweepPointV2> installationProperties;
    private String navigationState;
    /**
     * Current barcode preview. updateImage removes this exact component from the print layout
     * before replacing it, so the field must always hold the image that is shown there.
     */
    private Image image;

    /**
     * Any exception from the reload by id falls back silently to the given instance, so the card
     * still opens, possibly with stale data.
     */
    public InstallationCard(ResourceInstallation resourceInstallation) {
        try {
            this.resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());
        } catch (Exception ex) {
            this.resourceInstallation = resourceInstallation;
        }
        init();
    }

    @Override
    public void attach() {
        super.attach();

    }

    /**
     * Returns 10 for every size because the argument is ignored, so both the field's starting text
     * and the fallback in updateImage are 10.
     */
    private int getFontSize(QrSize qrSize) {
        return 10;
    }

    /**
     * Builds the whole card. The parameter grid is filled first because the visibility check
     * further down reads installationProperties. Tabs 0 and 1 come from the base layout, and the
     * barcode tab is inserted at index 2 and selected at the end.
     */
    public void init() {
        initResourceParametersGrid();

        TabSheet.Tab parameters = rootTabSheet.getTab(0);
        parameters.setCaption("Параметры процесса");

        TabSheet.Tab operation = rootTabSheet.getTab(1);
        operation.setCaption("Списание ресурсов");

        CodeGenerator codeGenerator = new CodeGenerator(resourceInstallation);
        Button print = new Button("Печать");
        print.setWidth("100%");
        String staticHost = ApplicationOdgAssist.getStaticHost();

        // The first preview uses the generator's default image in a fixed 100 by 300 pixel box.
        // Later choices go through updateImage, which sizes the image by code type.
        image = codeGenerator.getImage();
        image.setHeight("100px");
        image.setWidth("300px");

        ComboBox qrType = new ComboBox("Выбор типа этикетки");
        qrType.setNullSelectionAllowed(false);
        // Only three code types are offered, with BAR preselected. Setting these defaults happens
        // before any listener is added, so updateImage does not build the first preview.
        qrType.addItems(CodeType.BAR, CodeType.AZTEC, CodeType.DATA_MATRIX);
        qrType.setValue(CodeType.BAR);

        ComboBox qrSize = new ComboBox("Выбор размера этикетки");
        qrSize.addItems(QrSize.values());
        qrSize.setNullSelectionAllowed(false);
        qrSize.setValue(QrSize.A);

        CheckBox htmlPrint = new CheckBox("Как html");
        htmlPrint.setDescription("Если этот параметр не выбран размер шрифта не будет учитываться");

        CheckBox leftSide = new CheckBox("Печать кода слева");
        CheckBox withoutScale = new CheckBox("Без масштабирования");
        TextField fontSize = new TextField("Размер шрифта");
        QrSize qrSizeValue = (QrSize) qrSize.getValue();
        // The starting text is 10 because getFontSize ignores the size.
        fontSize.setValue(String.valueOf(getFontSize(qrSizeValue)));

        GridLayout gridLayout = new GridLayout();
        gridLayout.setSpacing(true);
        gridLayout.setWidth("100%");
        gridLayout.setRows(2);
        gridLayout.setColumns(2);
        gridLayout.addComponent(qrType, 0, 0);
        gridLayout.addComponent(qrSize, 0, 1);
        gridLayout.addComponent(fontSize, 1, 0);
        gridLayout.addComponent(new VerticalLayout(htmlPrint, leftSide, withoutScale), 1, 1);

        // All four cells are filled above, so getComponent finds a component in every cell the
        // loop visits.
        for (int i = 0; i < gridLayout.getRows(); i++) {
            for (int j = 0; j < gridLayout.getColumns(); j++) {
                gridLayout.getComponent(i, j).setWidth("100%");
            }
        }

        VerticalLayout printLayout = new VerticalLayout(gridLayout, print, image);
        printLayout.setSpacing(true);

        // Inserted at index 2 so it follows the two base tabs; the setSelectedTab(2) call at the
        // end opens the card on this tab.
        rootTabSheet.addTab(printLayout, 2).setCaption("Штрих код");

        // Only the first sticker found for the division group is used. When there is none, no
        // sticker tab is added.
        ResourceSticker resourceSticker = DefaultService.getResourceStickerService().findStickersByDivGroup(resourceInstallation.getDivGroup())
                .stream().findFirst().orElse(null);

        if (resourceSticker != null) {
            ResourceStickerEdit resourceStickerEdit = new ResourceStickerEdit(resourceSticker, resourceInstallation);
            rootTabSheet.addTab(resourceStickerEdit).setCaption("Печать этикетки");
        }

        // Each listener takes the changed value from its event and the other five values from
        // their controls, so the preview reflects all current settings. The intersection cast with
        // Serializable makes the lambda serializable along with the UI state.
        qrType.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            updateImage(codeGenerator, print, printLayout, (CodeType) valueChangeEvent.getProperty().getValue(), (QrSize) qrSize.getValue(), htmlPrint.getValue(), fontSize.getValue(), leftSide.getValue(), withoutScale.getValue());
        });

        qrSize.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            QrSize value = (QrSize) valueChangeEvent.getProperty().getValue();
            updateImage(codeGenerator, print, printLayout, (CodeType) qrType.getValue(), value, htmlPrint.getValue(), fontSize.getValue(), leftSide.getValue(), withoutScale.getValue());
        });
        htmlPrint.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            updateImage(codeGenerator, print, printLayout, (CodeType) qrType.getValue(), (QrSize) qrSize.getValue(), (Boolean) valueChangeEvent.getProperty().getValue(), fontSize.getValue(), leftSide.getValue(), withoutScale.getValue());
        });

        leftSide.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            updateImage(codeGenerator, print, printLayout, (CodeType) qrType.getValue(), (QrSize) qrSize.getValue(), htmlPrint.getValue(), fontSize.getValue(), (Boolean) valueChangeEvent.getProperty().getValue(), withoutScale.getValue());
        });

        withoutScale.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            updateImage(codeGenerator, print, printLayout, (CodeType) qrType.getValue(), (QrSize) qrSize.getValue(), htmlPrint.getValue(), fontSize.getValue(), leftSide.getValue(), withoutScale.getValue());
        });

        // Fires on each committed text change. Text that is not a number falls back to size 10,
        // with a notification shown inside updateImage.
        fontSize.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            updateImage(codeGenerator, print, printLayout, (CodeType) qrType.getValue(), (QrSize) qrSize.getValue(), htmlPrint.getValue(), (String) valueChangeEvent.getProperty().getValue(), leftSide.getValue(), withoutScale.getValue());
        });

        // The parameters tab is hidden only when neither the installation nor its creation process
        // supplied any rows. The write-off tab is hidden in every case.
        if (this.installationProperties.isEmpty()) {
            parameters.setVisible(false);
        }
        operation.setVisible(false);
        // A double-click on a parameter opens one of three views: the correction history if there
        // is one, the attachments if its parent point is a FILE point, or else a notice. A
        // parameter with no history and a parent point of another type gets no response.
        parametersGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            if (itemClickEvent.isDoubleClick()) {

                // Item ids are PointResultView objects because the container built in
                // initResourceParametersGrid wraps each parameter in one.
                PointResultView pointResultView = (PointResultView) itemClickEvent.getItemId();

                DesktopSweepPointV2 parameter = pointResultView.getDesktopSweepPointV2();

                if (!parameter.getCorrectionsHistory().isEmpty()) {
                    VerticalLayout elements = new VerticalLayout();
                    Window window = new Window("История изменений", new Panel(elements));
                    elements.setSpacing(true);
                    elements.setMargin(true);
                    AutoTranslateGrid grid = new AutoTranslateGrid();
                    elements.addComponent(grid);
                    grid.setSizeFull();

                    List<PointResultView> pointResultViews = new ArrayList<>();


                    // History rows are shown in ascending id order.
                    parameter.getCorrectionsHistory().stream().sorted((a, b) -> (int) (a.getId() - b.getId())).forEach(par -> pointResultViews.add(new PointResultView(par)));

                    grid.setContainerDataSource(new HibernateBeanItemContainer<PointResultView>(PointResultView.class, pointResultViews));

                    window.setModal(true);
                    window.setWidth("50%");
                    getUI().addWindow(window);

                } else if (parameter.getParentPoint() != null) {
                    if (parameter.getParentPoint().getPointType() == PointType.FILE) {

                        Window downloadWindow = new Window("Скачать вложения");
                        downloadWindow.center();
                        downloadWindow.setModal(true);
                        downloadWindow.setWidth("50%");
                        downloadWindow.setHeight("50%");

                        // The editor factory takes a task, so a throwaway task carrying only the
                        // parent point's division is built here. The editor is disabled, so it
                        // only shows the files for download.
                        DivisionTask divisionTask = new DivisionTask();
                        divisionTask.setDivision(parameter.getParentPoint().getDivision());

                        PointResultEditor pointResultEditor = PointResultEditorFactory.getPointResultEditor(parameter.getParentPoint(), divisionTask, new DatabaseExecutorInterface(null));
                        pointResultEditor.setValue(parameter);
                        pointResultEditor.setEnabled(false);
                        setSizeFull();
                        downloadWindow.setContent(pointResultEditor);
                        getUI().addWindow(downloadWindow);
                    }
                } else {
                    Notification.show("Данный элемент не содержит историю изменений");
                }
            }
        });

        // This local variable hides the field of the same name. With id 42 the URL is the static
        // host followed by /resource_parameters_table?res_inst_id=42. The %d conversion needs an
        // integral id, or String.format throws.
        String navigationState = staticHost + (String.format("/resource_parameters_table?res_inst_id=%d", resourceInstallation.getId()));
        // The opener makes the downloadParameters button open that URL in a new resizable browser
        // window, 600 wide and 800 high.
        BrowserWindowOpener opener = new BrowserWindowOpener(navigationState);
        opener.setFeatures("height=800,width=600,resizable");
        opener.extend(downloadParameters);

        downloadResources.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // Exports the operations grid's current container. The grid's parent must be an
            // AbstractOrderedLayout, or the cast throws on click.
            AuditTrailComponent.generateConvertWindow(resourceOperationsGrid.getContainerDataSource(), (AbstractOrderedLayout) resourceOperationsGrid.getParent(), ResourceOperation.class);
        });

        // The extra print button goes beside downloadParameters, so that button's parent must be a
        // HorizontalLayout.
        HorizontalLayout parent = (HorizontalLayout) downloadParameters.getParent();
        Button printCard = new Button("Печать из процесса", (Button.ClickListener & Serializable) clickEvent -> {
            Window window = new Window("Печать");
            window.center();
            window.setWidth("50%");
            window.setHeight("50%");
            window.setModal(true);
            // A new report component is built on each click from the installation the card holds.
            window.setContent(new DivisionTaskReportComponent(resourceInstallation));
            getUI().addWindow(window);
        });
        parent.addComponent(printCard);
        rootTabSheet.setSelectedTab(2);
    }

    /**
     * Rebuilds the preview for the chosen options. Height and width are the QrSize millimetres
     * times density, so A gives width 95, height 60 and bar width 1200. The font size is parsed
     * from the text field and falls back to 10 on any parse error.
     */
    private void updateImage(CodeGenerator codeGenerator, Button print, VerticalLayout printLayout, CodeType codeType, QrSize qrSize, Boolean htmlPrint, String fontSize, Boolean leftSide, Boolean withoutScale) {

        int height = qrSize.getHeight();
        int width = qrSize.getWidth();
        int barWidth = qrSize.getBarWidth();

        int size = getFontSize(qrSize);
        try {
            size = Integer.parseInt(fontSize);
        } catch (Exception ex) {
            Notification.show("Размер должен быть числом. Установлен размер по умолчанию.");
        }

        // The old image is removed before the field is reassigned, because after that the layout
        // could no longer be told which component to drop.
        printLayout.removeComponent(image);
        image = codeGenerator.getImage(codeType);
        // The print button is passed with every option, so the generator gets the same settings
        // that drove this preview.
        codeGenerator.invokeExternalWithImageResource(htmlPrint, print, codeType, height, width, size, leftSide, barWidth, qrSize, withoutScale);
        // QR and BAR previews scale the millimetre size by 10, so A becomes 950 by 600 pixels.
        // DATA_MATRIX is fixed at 100 by 100, and AZTEC gets no explicit size here.
        if (codeType == CodeType.QR || codeType == CodeType.BAR) {
            image.setHeight(height * 10 + "px");
            image.setWidth(width * 10 + "px");
        } else if (codeType == CodeType.DATA_MATRIX) {
            image.setHeight("100px");
            image.setWidth("100px");
        }
        // Added last, so the preview stays below the option grid and the print button.
        printLayout.addComponent(image);
    }


    /**
     * Registers the installation with the transaction service. Only a null installation is
     * rejected, and it gets an error notification.
     */
    private void attachResourceOperation() {
        if (resourceInstallation == null) {
            Notification.show("Внутренняя ошибка. Операция не присвоена ресурсу", Notification.Type.ERROR_MESSAGE);
        } else {
            DefaultService.getTransactionService().attachObject(resourceInstallation);
        }
    }

    /**
     * Uses the installation's own properties, and only when that list is empty does it gather
     * results from every task of the process that created the installation. Each task's results
     * are sorted separately and appended in task order, so the ordering holds within a task but
     * not across tasks.
     */
    private void initResourceParametersGrid() {

        installationProperties = resourceInstallation.getInstallationProperties();
        if (installationProperties.isEmpty()) {
            ProcessInstance startedCreationProcessInstance = resourceInstallation.getStartedCreationProcessInstance();

            if (startedCreationProcessInstance != null) {
                startedCreationProcessInstance.getTasks().forEach(divisionTask -> {
                    List<DesktopSweepPointV2> taskResults = divisionTask.getTaskResults();
                    // Sorts by division name, then by the point's place in its division, then by
                    // fix date. A missing parent point, division, name or date raises
                    // NullPointerException, which is caught so that the pair compares as equal and
                    // the sort does not abort.
                    taskResults.sort((a, b) -> {
                        try {
                            //сначала сортируем по подразделению
                            int divisionSort = a.getParentPoint().getDivision().getName().compareTo(b.getParentPoint().getDivision().getName());
                            if (divisionSort != 0) {
                                return divisionSort;
                            }
                            int pointSort = a.getParentPoint().getOrderInDivision() - b.getParentPoint().getOrderInDivision();
                            if (pointSort != 0) {
                                return pointSort;
                            }
                            return a.getFixDate().compareTo(b.getFixDate());
                        } catch (NullPointerException e) {
                            return 0;
                        }
                    });
                    // Appended to installationProperties, which init reads afterwards to decide
                    // whether the parameters tab is visible.
                    installationProperties.addAll(taskResults);
                });


            }
        }
        List<PointResultView> pointResultViewList = installationProperties.stream().map(property -> new PointResultView(property)).collect(Collectors.toList());

        // The BeanItemContainer uses each PointResultView as its item id, which is what the
        // double-click handler in init casts to.
        parametersGrid.setContainerDataSource(new BeanItemContainer<>(PointResultView.class, pointResultViewList));
    }

    private void initResourceOperationGrid() {
        operationsForInstallation = resourceInstallation.getOperationsForInstallation();
        //Операции ассоциированные с этим ресурсом.


        HibernateBeanItemContainer<ResourceOperation> container = new HibernateBeanItemContainer<>(ResourceOperation.class, operationsForInstallation);
        GeneratedPropertyContainer generatedPropertyContainer = new GeneratedPropertyContainer(container);

        // Adds a resourceType column that each row computes from its operation's installation type
        // name. The cast requires the item id to be the ResourceOperation itself.
        generatedPropertyContainer.addGeneratedProperty("resourceType", new PropertyValueGenerator<String>() {

            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                return ((ResourceOperation) itemId).getResourceInstallation().getResourceType().getName();
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        resourceOperationsGrid.setContainerDataSource(container);
    }

    /**
     * Label sizes in millimetres, each with a bar width passed to the code generator. The
     * constructor order is width, height, bar width, so A is 95 mm wide and 60 mm high and prints
     * as "95 x 60 мм".
     */
    public enum QrSize {

        A(95, 60, 1200),
        B(60, 40, 1200),
        C(30, 20, 6000),
        D(60, 25, 1000),
        E(90, 60, 1200);

        public final int height;
        public final int width;
        /**
         * Multiplier used by getHeight and getWidth. Each constant is a single instance for the
         * whole JVM, so changing density or barWidth on it affects every later use of that size.
         */
        public int density = 1;
        /**
         * Every constant passes its own bar width, so this default is always overwritten.
         */
        public int barWidth = 1200;

        QrSize(int width, int height, int barWidth) {
            this.width = width;
            this.height = height;
            this.barWidth = barWidth;
        }

        /**
         * With density 1, size A returns 60 and size C returns 20.
         */
        public int getHeight() {
            return height * density;
        }

        public int getWidth() {
            return width * density;
        }

        public int getBarWidth() {
            return barWidth;
        }

        @Override
        public String toString() {
            return width + " x " + height + " мм";
        }
    }
}
