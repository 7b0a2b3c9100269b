/*
 * A panel that lists saved generated codes newest first and lets the user create a new code or
 * bind a selected code to a resource installation or a division task. Each action opens a modal
 * window whose button listener builds or updates a GeneratedCode and saves it through the process
 * management service. The grid is rebuilt from the service on attach and after each creation, so
 * it shows a fresh snapshot rather than a live view. Both dialogs call getUI(), so they need the
 * panel to be attached to a UI.
 */
package ru.selreria.odgassist.v3.view.codes_and_track;

import com.vaadin.data.Item;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.server.BrowserWindowOpener;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.List;

import ru.od.odg_assist.resource_type_process_ui.util.CodeType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.trace.GeneratedCode;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationOdgAssist;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;

public class CodeGeneratorComponent extends Panel {

    private final Grid mainGrid = new Grid("Созданные коды");
    private final Button generateButton = new Button("Создать");
    private final Button joinCode = new Button("Привязать");
    private final HorizontalLayout horizontalLayout = new HorizontalLayout(generateButton, joinCode);
    /**
     * Stacks the row holding both action buttons above the grid; this layout becomes the panel
     * content in the constructor.
     */
    private final VerticalLayout mainLayout = new VerticalLayout(horizontalLayout, mainGrid);

    /**
     * Listeners are cast to Serializable intersection types so the lambdas can be serialized with
     * the session. The column ids name GeneratedCode bean properties plus the generated "value"
     * property that fillMainGrid adds; the id column keeps its default caption.
     */
    public CodeGeneratorComponent() {
        generateButton.addClickListener(((Button.ClickListener & Serializable) clickEvent -> generateCode()));
        joinCode.addClickListener(((Button.ClickListener & Serializable) clickEvent -> joinCode()));
        mainGrid.setColumns("id", "generationDate", "generatedBy", "value");
        mainGrid.getColumn("generationDate").setHeaderCaption("Дата создания");
        mainGrid.getColumn("generatedBy").setHeaderCaption("Создал");
        mainGrid.getColumn("value").setHeaderCaption("Значение");
        setContent(mainLayout);
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        mainGrid.setSizeFull();
        // An expand ratio of 1 gives the grid all the height left below the button row once the
        // layout is full size.
        mainLayout.setExpandRatio(mainGrid, 1f);
        mainLayout.setSizeFull();
    }

    /**
     * Binds the selected code to whatever the typed full label converts to, trying a resource
     * installation first and a division task second. Before saving it clears the other link, so a
     * saved code holds at most one of the two.
     */
    private void joinCode() {
        // The cast relies on the grid's item ids being GeneratedCode beans, as fillMainGrid sets
        // up; null means no row is selected.
        GeneratedCode generatedCode = (GeneratedCode) mainGrid.getSelectedRow();
        if (generatedCode == null) {
            Notification.show("Выберите элемент из таблицы");
            return;
        }
        if (generatedCode.getResourceInstallation() != null || generatedCode.getDivisionTask() != null) {
            Notification.show("Данный код уже привязан к другому ресурсу");
        }
        VerticalLayout content = new VerticalLayout();
        Window window = new Window("Информация для создания", content);
        content.setSpacing(true);
        content.setMargin(true);
        TextField fullCode = new TextField("Код полной метки");
        content.addComponent(fullCode);
        Button join = new Button("Привязать");
        // If the text converts to a resource installation, the division task conversion is never
        // tried. Only when both conversions return null does the window stay open with a message,
        // so the user can correct the text and press again.
        join.addClickListener(((Button.ClickListener & Serializable) clickEvent -> {
            ResourceInstallation resourceInstallation = ResourceInstallation.convertFromString(fullCode.getValue());
            if (resourceInstallation != null) {
                generatedCode.setResourceInstallation(resourceInstallation);
                generatedCode.setDivisionTask(null);
                DefaultService.getProcessManagementService().save(generatedCode);
                window.close();
            } else {
                DivisionTask divisionTask = DivisionTask.convertFromString(fullCode.getValue());
                if (divisionTask != null) {
                    generatedCode.setDivisionTask(divisionTask);
                    generatedCode.setResourceInstallation(null);
                    DefaultService.getProcessManagementService().save(generatedCode);
                    window.close();
                } else {
                    Notification.show("Невозможно привязать данный код");
                }
            }
        }));
        content.addComponent(join);
        // The window is added to the panel's UI and made modal, so the grid cannot be used until
        // the window closes.
        getUI().addWindow(window);
        window.setModal(true);
    }

    /**
     * Opens a form for the code type and three text lines. On Create the code is saved with the
     * session's master user as author, the grid is refreshed, and the form is frozen, with a Print
     * button added below it.
     */
    private void generateCode() {
        VerticalLayout content = new VerticalLayout();
        Window window = new Window("Информация для создания", content);
        ComboBox codeType = new ComboBox("Тип кода");
        codeType.addItems(CodeType.AZTEC);
        codeType.addItems(CodeType.BAR);
        codeType.addItems(CodeType.DATA_MATRIX);
        content.addComponent(codeType);
        TextField lineOne = new TextField("Первая строка");
        content.addComponent(lineOne);
        TextField lineTwo = new TextField("Вторая строка");
        content.addComponent(lineTwo);
        TextField lineThree = new TextField("Третья строка");
        content.addComponent(lineThree);
        Button create = new Button("Создать");
        content.addComponent(create);
        content.setSpacing(true);
        content.setMargin(true);
        create.addClickListener(((Button.ClickListener & Serializable) clickEvent -> {
            GeneratedCode generatedCode = new GeneratedCode();
            generatedCode.setGeneratedBy(GroupedPointPickUpTree.getMasterUser(getSession()));
            generatedCode.setLineOne(lineOne.getValue());
            generatedCode.setLineTwo(lineTwo.getValue());
            generatedCode.setLineThree(lineThree.getValue());
            // getValue returns one of the three CodeType items, or null if the user picked none.
            generatedCode.setBarcodeFormat((CodeType) codeType.getValue());
            DefaultService.getProcessManagementService().save(generatedCode);

            String staticHost = ApplicationOdgAssist.getStaticHost();
            fillMainGrid();
            // Hiding Create and making the inputs read-only stops a second click from saving
            // another code from the same form.
            create.setVisible(false);
            lineOne.setReadOnly(true);
            codeType.setReadOnly(true);
            lineTwo.setReadOnly(true);
            lineThree.setReadOnly(true);
            Button printButton = new Button("Печать");
            content.addComponent(printButton);
            // The id is read only after save. For example, with id 42 the template gives
            // "/dynamic/generated_code/code42.", which is appended to the static host.
            String pathTemplate = "/dynamic/generated_code/code%d.";
            String path = String.format(pathTemplate, generatedCode.getId());
            String navigationState = staticHost + path;
            BrowserWindowOpener opener = new BrowserWindowOpener(navigationState);
            // The opener opens that address in a new resizable browser window, 400 by 200 pixels,
            // when Print is clicked.
            opener.setFeatures("height=200,width=400,resizable");
            opener.extend(printButton);
        }));
        getUI().addWindow(window);
        window.setModal(true);
    }

    /**
     * Reloads the grid each time the panel is attached, so it reflects codes saved elsewhere since
     * the last view.
     */
    @Override
    public void attach() {
        super.attach();
        fillMainGrid();
    }

    private void fillMainGrid() {
        List<GeneratedCode> allGeneratedCodes = DefaultService.getProcessManagementService().findAllGeneratedCodes();
        // Sorts newest first by comparing the second code's generation date to the first's.
        allGeneratedCodes.sort((generatedCodeOne, generatedCodeTwo) -> generatedCodeTwo.getGenerationDate().compareTo(generatedCodeOne.getGenerationDate()));
        HibernateBeanItemContainer<GeneratedCode> hibernateBeanItemContainer = new HibernateBeanItemContainer<>(GeneratedCode.class, allGeneratedCodes);
        GeneratedPropertyContainer generatedPropertyContainer = new GeneratedPropertyContainer(hibernateBeanItemContainer);
        // The "value" column shows the bound target. The resource installation and division task
        // strings are joined, and every "null" substring is removed. For example, installation
        // null and a task printing "T1" gives "nullT1", then "T1", and an unbound code shows an
        // empty cell.
        generatedPropertyContainer.addGeneratedProperty("value", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                // In this container the item id is the GeneratedCode bean itself.
                GeneratedCode generatedCode = (GeneratedCode) itemId;
                String text = "" + generatedCode.getResourceInstallation() + generatedCode.getDivisionTask();
                text = text.replaceAll("null", "");
                return text;
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        mainGrid.setContainerDataSource(generatedPropertyContainer);
    }
}
