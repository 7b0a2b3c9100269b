/*
 * Builds a Vaadin editor panel for one ResourceSticker with two tabs. The first tab holds the
 * name, a live preview frame, a grid of code and size settings, the text source and the group
 * selector. The second tab holds the sticker line settings that apply to the installation's
 * resource type. The constructors only store the sticker and the installation, and attach() builds
 * the whole UI and then binds the fields unbuffered, so every edit goes straight into the sticker
 * object. Refresh validates, saves and reloads the preview; Save checks that the name is unique
 * before it persists the sticker.
 */
package ru.selreria.odgassist.v3.view.sticker;

import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.validator.DoubleRangeValidator;
import com.vaadin.server.BrowserWindowOpener;
import com.vaadin.server.Extension;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Page;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.odg_assist.resource_type_process_ui.util.CodeType;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.sticker.ResourceSticker;
import ru.selreria.odgassist.model.sticker.StickerLinesSettings;
import ru.selreria.odgassist.model.sticker.StickerSize;
import ru.selreria.odgassist.model.sticker.TextSource;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationOdgAssist;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.servlets_and_controllers.ResourceInstallationCodeServlet;
import ru.selreria.odgassist.v3.servlets_and_controllers.resources_servlets.ResourceStickerServlet;
import ru.selreria.odgassist.v3.view.resource_view.CodeGenerator;
import ru.selreria.odgassist.v3.view.sticker.sticker_line.StickerLineBrowse;

/**
 * Editor component for a sticker. A caller can place it in a Window through setWindow so that Save
 * and Cancel close that window; without a window the buttons work in place.
 */
@SuppressWarnings({"FieldCanBeLocal", "SpellCheckingInspection", "JpaQueryApiInspection", "serial"})
public class ResourceStickerEdit extends VerticalLayout {

    private final Logger logger = LoggerFactory.getLogger(ResourceStickerEdit.class);

    // Field names matter here: BeanFieldGroup.bindFieldsUnbuffered in attach() matches these
    // member names to ResourceSticker property names, so renaming a field silently unbinds it.
    private final TextField name = new TextField("Название");
    private final ComboBox codeType = new ComboBox("Тип кода");
    private final ComboBox stickerSize = new ComboBox("Размер этикетки");
    private final TextField fontSize = new TextField("Размер шрифта");
    private final TextField barHeight = new TextField("Высота штрих-кода");
    private final TextField barWidth = new TextField("Ширина штрих-кода");
    private final CheckBox printAsHtml = new CheckBox("Печать как html");
    private final ComboBox textSource = new ComboBox("Источник текста");
    private final CheckBox showBorder = new CheckBox("Отображать границу");
    private final CheckBox hidden = new CheckBox("Скрыт");
    private final CheckBox codeByLeftSide = new CheckBox("Код слева");

    private final Button refresh = new Button("Обновить изображение");
    private final Button save = new Button("Сохранить");
    private final Button cancel = new Button("Отмена");

    // The draft resource type and the draft installation built by createDraftInstallation both
    // carry this id.
    private static final Long fakeResourceId = -1L;

    // Optional host window. When it is null, Save still persists and Cancel does nothing.
    private Window window;

    // Bean that the fields are bound to. Because the binding is unbuffered, it already holds the
    // user's edits before save() runs.
    private ResourceSticker resourceSticker;
    private ResourceInstallation resourceInstallation;

    // Holds the single BrowserFrame of the current preview; updateBrowserFrame empties it and adds
    // a new frame each time.
    private final VerticalLayout previewLayout = new VerticalLayout();

    // Group selector whose value is copied into the sticker by saveResourceSticker before each
    // save, and preset from the sticker in attach().
    private final GroupedPointSelectorLine divGroup = new GroupedPointSelectorLine("Группа",
            GroupedPointSelectorLine.SelectorType.DIV_GROUP);

    // Gets a BrowserWindowOpener for the current preview URL each time the preview is rebuilt.
    private final Button printButton = new Button("Печать");
    private final Button linkToResourceType = new Button("Привязать настройку к типу ресурса");
    private final Button linkToDivGroup = new Button("Привязать установку ресурса к этой настройке");


    private final TabSheet tabSheet = new TabSheet();
    private final VerticalLayout firstTabVerticalLayout = new VerticalLayout();
    private final VerticalLayout secondTabVerticalLayout = new VerticalLayout();


    // Only stores the references. All components are created and filled in attach(), so nothing is
    // visible or bound until this layout is attached to a UI.
    public ResourceStickerEdit(ResourceSticker resourceSticker, ResourceInstallation resourceInstallation) {
        this.resourceSticker = resourceSticker;
        this.resourceInstallation = resourceInstallation;
    }

    public ResourceStickerEdit(ResourceSticker resourceSticker) {
        // With no installation given, a draft one is used so that preview URLs and sticker line
        // lookups still have a resource type to work with.
        this(resourceSticker, createDraftInstallation());
    }

    // Returns an unsaved installation of an unsaved EQUIPMENT resource type, both with the id -1,
    // dated now and named "fake". No group is set on the type, so group lookups in
    // prepareSecondTab run with whatever getDivGroup returns for a fresh type.
    public static ResourceInstallation createDraftInstallation(){
        ResourceType resourceType = new ResourceType();
        resourceType.setId(fakeResourceId);
        resourceType.setResourceSupertype(ResourceSupertype.EQUIPMENT);
        ResourceInstallation resourceInstallation = new ResourceInstallation();
        resourceInstallation.setId(fakeResourceId);
        resourceInstallation.setResourceType(resourceType);
        resourceInstallation.setInstallationDate(new Date());
        resourceInstallation.setNameOfResource("fake");
        return resourceInstallation;
    }

    // Stores the host window, which may be null, and sizes a non-null window to 60% of the page
    // width.
    public void setWindow(Window window) {

        this.window = window;
        if (window != null) {
            window.setWidth("60%");
        }
    }

    // Lays out a 2-column by 4-row grid: the buttons in row 0, code type and size in row 1, font
    // size and bar height in row 2, and the four check boxes next to bar width in row 3. It also
    // attaches range validators: font size and bar height from 1 to 40, bar width from 1 to 1000.
    // validationEvent checks these through isValid.
    private GridLayout prepareGridLayout() {
        GridLayout gridLayout = new GridLayout();
        gridLayout.setSpacing(true);
        gridLayout.setWidth("100%");
        gridLayout.setColumns(2);
        gridLayout.setRows(4);

        gridLayout.addComponent(refresh, 0, 0);
        gridLayout.addComponent(printButton, 1, 0);

        gridLayout.addComponent(codeType, 0, 1);
        gridLayout.addComponent(stickerSize, 1, 1);

        DoubleRangeValidator validator =
                new DoubleRangeValidator(
                        "Размер должен быть числом в диапазоне от 1 до 40", 1.0, 40.0);
        fontSize.addValidator(validator);
        gridLayout.addComponent(fontSize, 0, 2);
        fontSize.setWidth("100%");

        gridLayout.addComponent(barHeight, 1, 2);
        DoubleRangeValidator barHeightDoubleRangeValidator =
                new DoubleRangeValidator(
                        "Высота должна быть числом в диапазоне от 1 до 40", 1.0, 40.0);
        barHeight.addValidator(barHeightDoubleRangeValidator);
        barHeight.setWidth("100%");


        gridLayout.addComponent(new VerticalLayout(hidden,
                showBorder,
                codeByLeftSide,
                printAsHtml), 0, 3);
        gridLayout.addComponent(barWidth, 1, 3);
        DoubleRangeValidator barWidthDoubleRangeValidator =
                new DoubleRangeValidator(
                        "Ширина должна быть числом в диапазоне от 1 до 1000", 1.0, 1000.0);
        barWidth.addValidator(barWidthDoubleRangeValidator);
        barWidth.setWidth("100%");

        for (int row = 0; row < gridLayout.getRows(); row++) {
            for (int col = 0; col < gridLayout.getColumns(); col++) {
                Component component = gridLayout.getComponent(row, col);
                if (component != null) {
                    component.setWidth("100%");
                }
            }
        }
        return gridLayout;
    }

    // Builds the UI in order: the tab sheet, name, preview, listeners, the settings grid, text
    // source, group selector, second tab and the Save/Cancel row. The field binding comes last, so
    // the combo boxes already have their enum items when the bean values are pushed into them.
    @Override
    public void attach() {
        super.attach();
        setMargin(true);
        setSpacing(true);
        addComponent(tabSheet);
        // основные настройки этикетки и предпросмотр
        firstTabVerticalLayout.setWidth("100%");
        firstTabVerticalLayout.setSpacing(true);
        tabSheet.addTab(firstTabVerticalLayout, "Основные настройки этикетки");
        name.setWidth("100%");
        firstTabVerticalLayout.addComponent(name);
        firstTabVerticalLayout.addComponent(new Label("Предпросмотр"));
        // The first preview is built from the sticker's values as they were passed in, before any
        // field is bound.
        String defaultURL = getSourceURL(resourceSticker, resourceInstallation);
        updateBrowserFrame(defaultURL);
        firstTabVerticalLayout.addComponent(previewLayout);
        setMaxWithToChildComponents(previewLayout);

        // If validationEvent finds an invalid field it throws, and the catch below skips both save
        // and preview. The boolean from save() is ignored, so the preview is rebuilt even when the
        // name check rejects the save.
        refresh.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            try {
                validationEvent();
                save();
                refreshSticker(resourceSticker, resourceInstallation);
            }catch (RuntimeException exception){
                logger.error("");
            }
        });

        // The items are the enum constants themselves, so a selected value has the same type as
        // the bound bean property.
        codeType.addItems((Object[]) CodeType.values());
        stickerSize.addItems((Object[]) StickerSize.values());

        GridLayout c = prepareGridLayout();
        firstTabVerticalLayout.addComponent(c);
        textSource.addItems((Object[]) TextSource.values());
        c.setWidth("100%");
        firstTabVerticalLayout.addComponent(textSource);
        textSource.setWidth("100%");

        HorizontalLayout saveAndCancel = new HorizontalLayout(save, cancel);
        // Closes the window only when save() returns true; on a duplicate name the window stays
        // open with the notification shown.
        save.addClickListener((Button.ClickListener & Serializable) saveEvent -> {
            if (window != null) {
                if (save()) {
                    window.close();
                }
            } else {
                save();
            }
        });

        // Only closes the window. Because the binding is unbuffered, edits made before Cancel
        // remain in the in-memory resourceSticker, although nothing is persisted here.
        cancel.addClickListener((Button.ClickListener & Serializable) cancelEvent -> {
            if (window != null) {
                window.close();
            }
        });

        setMaxWithToChildComponents(saveAndCancel);
        firstTabVerticalLayout.addComponent(divGroup);
        prepareSecondTab();
        addComponent(saveAndCancel);

        // Widens the direct children of this layout: the tab sheet and the Save/Cancel row.
        setMaxWithToChildComponents(this);

        // Presets the selector only when the sticker already has a group, leaving the selector's
        // own default otherwise.
        if (resourceSticker.getDivGroup() != null) {
            divGroup.setDivGroup(resourceSticker.getDivGroup());
        }

        BeanFieldGroup.bindFieldsUnbuffered(resourceSticker, this);
    }

    // Collects every invalid numeric field, shows their errors together through ErrorUtils, and
    // then throws a RuntimeException. Throwing is how callers abort: the refresh listener relies
    // on it to skip saving and re-rendering.
    private void validationEvent() {
        List<Component> components = new ArrayList<>();

        if (!fontSize.isValid()) {
            components.add(fontSize);
        }
        if (!barWidth.isValid()) {
            components.add(barWidth);
        }
        if (!barHeight.isValid()) {
            components.add(barHeight);
        }
        if (!components.isEmpty()) {
            ErrorUtils errorUtils = new ErrorUtils();
            errorUtils.showComponentsError(components);
            throw new RuntimeException();
        }

    }

    // Resolves which StickerLinesSettings the second tab edits. It prefers a setting bound to the
    // installation's resource type, then one bound to that type's group. If neither exists, it
    // creates and saves a group-level setting tied to this sticker. Any exception along the way is
    // logged, and the tab keeps whatever was added before the failure.
    private void prepareSecondTab() {
        tabSheet.addTab(secondTabVerticalLayout, "Настройка текста этикетки");

        try {

            secondTabVerticalLayout.addComponent(linkToResourceType);
            // After confirmation, linking requires an existing group-level setting; without one
            // the button is disabled. If the resource type has no setting of its own, a new one
            // named "<type name> из группы <group>" is created for this sticker, type and group.
            // Otherwise a notification reports that one exists.
            linkToResourceType.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                ConfirmWindow window = new ConfirmWindow(
                        "Выполнение этой операции приведет к тому, что для этого типа ресурса " +
                                "будет создана отдельная настройка текста в этикетке. Продолжить?",
                        (Button.ClickListener & Serializable) confirm -> {


                            StickerLinesSettings stickerLinesSettings = DefaultService.getResourceStickerService()
                                    .findAllByDivGroup(resourceInstallation.getResourceType().getDivGroup())
                                    .stream().findFirst().orElse(null);

                            if (stickerLinesSettings == null) {
                                linkToResourceType.setEnabled(false);
                                return;
                            }

                            if (DefaultService.getResourceStickerService()
                                    .findAllByResourceType(resourceInstallation.getResourceType()).isEmpty()) {
                                StickerLinesSettings created = new StickerLinesSettings();
                                created.setName(resourceInstallation.getResourceType().getName() + " из группы " +
                                        resourceInstallation.getResourceType().getDivGroup());
                                created.setResourceSticker(resourceSticker);
                                created.setResourceType(resourceInstallation.getResourceType());
                                created.setDivGroup(resourceInstallation.getResourceType().getDivGroup());
                                DefaultService.getResourceStickerService().save(created);

                            } else {
                                Notification notification = new Notification("Для типа ресурса "
                                        + resourceInstallation.getResourceType()
                                        + " уже есть настройка, повторная привязка не требуется",
                                        Notification.Type.HUMANIZED_MESSAGE);
                                // A negative delay keeps the notification on screen until the user
                                // clicks it.
                                notification.setDelayMsec(-1);
                                notification.setHtmlContentAllowed(true);
                                notification.show(Page.getCurrent());
                            }


                        }, (Button.ClickListener & Serializable) cancel -> {

                });
                // getUI() is non-null here because the click can only happen while this component
                // is attached.
                getUI().addWindow(window);

            });

            // A type-specific setting takes priority over any group-level one.
            StickerLinesSettings settings = DefaultService.getResourceStickerService()
                    .findAllByResourceType(resourceInstallation.getResourceType())
                    .stream().findFirst().orElse(null);
            //если уникальная привязка отсутствует
            if (settings == null) {
                StickerLinesSettings byDivGroup = DefaultService.getResourceStickerService()
                        .findAllByDivGroup(resourceInstallation.getResourceType().getDivGroup())
                        .stream().findFirst().orElse(null);
                //если настройки для группы нет, создаю и сохраняю новую
                if (byDivGroup == null) {
                    StickerLinesSettings created = new StickerLinesSettings();
                    created.setName(resourceInstallation.getResourceType().getName() + " из группы " +
                            resourceInstallation.getResourceType().getDivGroup());
                    created.setResourceSticker(resourceSticker);
                    created.setDivGroup(resourceInstallation.getResourceType().getDivGroup());
                    DefaultService.getResourceStickerService().save(created);
                    settings = created;
                } else {
                    settings = byDivGroup;
                }
            }

            // The browse component edits the resolved setting in the context of this installation.
            StickerLineBrowse stickerLineBrowse = new StickerLineBrowse(
                    settings, resourceInstallation);
            secondTabVerticalLayout.addComponent(stickerLineBrowse);

        } catch (Exception exception) {
            logger.error("", exception);
        }
    }

    // Returns true only when the sticker was persisted. For a new sticker (null id), any existing
    // sticker with the same name blocks the save. For an existing one, matches equal to this
    // sticker are removed first. For example, renaming nothing on sticker "A" finds only itself,
    // the filtered list is empty, and the save goes ahead.
    private Boolean save() {
        // Если этикетка новая, то ID нет и для проверки на уникальность
        // проверяем только совпадение имен; если старая, то из найденных по имени исключаем её саму.
        // Если список не пуст, то возвращаем ошибку, а если пуст, то сохраняем
        if (resourceSticker.getId() == null) {
            List<ResourceSticker> stickerByName =
                    DefaultService.getResourceStickerService().findStickerByName(name.getValue());
            if (stickerByName.isEmpty()) {

                saveResourceSticker();
                return true;
            } else {
                Notification.show("Введите другое имя");
                return false;
            }

        }
        List<ResourceSticker> stickerByName =
                DefaultService.getResourceStickerService().findStickerByName(name.getValue())
                        .stream().filter(resourceSticker1
                        -> !resourceSticker1.equals(resourceSticker)).collect(Collectors.toList());
        if (stickerByName.isEmpty()) {

            saveResourceSticker();
            return true;
        } else {
            Notification.show("Введите другое имя");
            return false;
        }

    }

    // Copies the selector's group into the bean before saving.
    private void saveResourceSticker() {
        resourceSticker.setDivGroup(divGroup.getDivGroup());

        DefaultService.getResourceStickerService().save(resourceSticker);
    }

    // Rebuilds the preview from the given sticker and installation, which are the bound bean and
    // the current installation when called from the refresh listener.
    private void refreshSticker(ResourceSticker resourceSticker, ResourceInstallation resourceInstallation) {
        String sourceURL = getSourceURL(resourceSticker, resourceInstallation);
        updateBrowserFrame(sourceURL);
    }

    // Replaces the preview with a new 300px-high frame and points the print button at the same
    // URL, so Print opens exactly what the preview shows.
    private void updateBrowserFrame(String sourceURL) {
        previewLayout.removeAllComponents();
        BrowserFrame browserFrame = new BrowserFrame();
        browserFrame.setHeight("300px");
        browserFrame.setSource(new ExternalResource(sourceURL));
        previewLayout.addComponent(browserFrame);
        setMaxWithToChildComponents(previewLayout);

        updatePrintButton(sourceURL);
    }

    // Removes the print button's existing openers so that only the one for the latest URL is
    // attached. It then opens a resizable 400 by 200 popup.
    private void updatePrintButton(String sourceURL) {
        try{
            for (Extension ex: printButton.getExtensions()) {
                printButton.removeExtension(ex);
            }
        }catch (ConcurrentModificationException exception){
            logger.info("no extensions to remove in print button");
        }

        BrowserWindowOpener opener = new BrowserWindowOpener(sourceURL);
        opener.setFeatures(String.format("height=%s,width=%s,resizable", 200, 400));
        opener.extend(printButton);
    }

    // In HTML mode the URL comes from ResourceStickerServlet. Otherwise it concatenates the
    // trimmed static host, the installation code servlet path, the code type, a fixed size segment
    // and the font size.
    @NotNull
    private String getSourceURL(ResourceSticker resourceSticker, ResourceInstallation resourceInstallation) {
        if (resourceSticker.getPrintAsHtml()){
            return ResourceStickerServlet.getPath(resourceSticker, resourceInstallation);
        }else {
            String staticHost = CodeGenerator.cutStaticHost(ApplicationOdgAssist.getStaticHost());
            String sizePart = "{480|329}" + resourceSticker.getFontSize();
            String navigationState = staticHost + ResourceInstallationCodeServlet.getPath(resourceInstallation)
                    + resourceSticker.getCodeType() + sizePart;
            return navigationState;
        }
    }

    // Sets every direct child of the layout, not grandchildren, to full width and turns on spacing
    // for the layout itself.
    private void setMaxWithToChildComponents(AbstractOrderedLayout parent){
        for (int i = 0; i < parent.getComponentCount(); i++) {
            parent.getComponent(i).setWidth("100%");
        }
        parent.setSpacing(true);
    }
}
