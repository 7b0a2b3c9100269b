/*
 * Shows one DivisionMetadata parameter inside a Panel and saves changes through the division
 * management service. It switches between a read view (name label, HTML value and a row of action
 * buttons) and an edit form. One saveButton drives both states: the edit flag decides whether a
 * click opens the form or saves it. setDivisionMetadata must run before any mode switch or save,
 * because view mode reads the metadata and saving reloads its division. A save notifies the
 * observers added through setObserver, while a delete disables and hides the panel. The header row
 * also uploads images into the value text and opens the attachments window.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;

public class DivisionMetadataEditor extends Observable {

    private final TextField parameterName = new TextField();
    private final TextArea parameterValue = new TextArea();
    private final TextField parameterShortCode = new TextField();
    private final TextField parameterPosition = new TextField();
    private final CheckBox showInReport = new CheckBox("Отображать в отчете:");
    private final Button saveButton = new Button("Изменить");
    private final VerticalLayout rootLayout;
    private DivisionMetadata divisionMetadata;
    private Division division;
    /**
     * True while the edit form is shown; clickOnSaveOrEditButton reads it to choose between
     * opening the form and saving.
     */
    private boolean edit = false;
    private final Label parameterNameLabel = new Label();
    private final Label parameterValueLabel = new Label();
    private final Button deleteBtn = new Button();
    /**
     * Not final, because setEditMode replaces this button on every switch to view mode.
     */
    private Button addImageBtn = new Button();
    private Button attachmentsBtn = new Button("Приложения");
    private final HorizontalLayout headerHorizontalLayout = new HorizontalLayout();
    private DivisionReferences divisionReferences;
    /**
     * Set by the image upload receiver: uploadFilename is where the file is written on disk, and
     * serverFIlename is the path put into the img tag.
     */
    private String uploadFilename;
    private String serverFIlename;
    private Panel panel = new Panel();
    private Boolean readOnly = false;

    /**
     * Builds the form and wires save and delete, but shows no metadata until setDivisionMetadata
     * fills it and switches to view mode. readOnly only affects the attachments window and the
     * attachments button's visibility.
     */
    public DivisionMetadataEditor(Boolean readOnly) {
        rootLayout = new VerticalLayout();
        panel.setContent(rootLayout);
        parameterName.setCaption("Имя параметра:");
        parameterValue.setCaption("Значение параметра:");
        parameterShortCode.setCaption("Краткое обозначение:");
        parameterShortCode.setInputPrompt("(можно оставить пустым)");
        parameterPosition.setCaption("Порядковый номер");
        rootLayout.addComponents(
                parameterName,
                showInReport,
                parameterValue,
                parameterPosition,
                parameterShortCode,
                saveButton
        );
        // The panel's only child is rootLayout, so this widens the layout; the next line widens
        // each form component.
        panel.forEach(component -> component.setWidth("100%"));
        rootLayout.forEach(component -> component.setWidth("100%"));
        rootLayout.setSpacing(true);
        rootLayout.setMargin(true);
        saveButton.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> clickOnSaveOrEditButton()
        );
        deleteBtn.setIcon(VaadinIcons.TRASH);
        addImageBtn.setIcon(FontAwesome.IMAGE);
        deleteBtn.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> {
                    // Deletion waits for confirmation. With divisionReferences set, the metadata
                    // is unlinked from them and the references are saved. Otherwise, with a
                    // division, it is unlinked, deleted through deleteMetadata and the field is
                    // cleared. The panel is hidden in every case, even if neither owner was set.
                    ConfirmWindow window = new ConfirmWindow("Подтвердите удаление",
                            (Button.ClickListener & Serializable) (Button.ClickEvent d) -> {
                                if (divisionReferences != null) {
                                    divisionReferences.getDivisionMetadatas().remove(divisionMetadata);
                                    DefaultService.getDivisionManagementService().save(divisionReferences);
                                    setEnabled(false);
                                } else if (division != null) {
                                    division.getDivisionMetadatas().remove(divisionMetadata);
                                    DefaultService.getDivisionManagementService().deleteMetadata(divisionMetadata);
                                    divisionMetadata = null;
                                    setEnabled(false);
                                }
                                panel.setVisible(false);
                            });
                    panel.getUI().addWindow(window);
                }
        );
        parameterValueLabel.setContentMode(ContentMode.HTML);
        this.readOnly = readOnly;
    }

    /**
     * Defaults to an editable editor.
     */
    public DivisionMetadataEditor() {
        this(false);
    }

    /**
     * Switches to view mode and hides the save, delete and image buttons. After setEditMode they
     * sit in headerHorizontalLayout, so setting them invisible is what hides them. Needs a bound
     * metadata, as setEditMode reads it.
     */
    public void setViewOnly() {
        setEditMode(false, "Изменить");
        saveButton.setVisible(false);
        deleteBtn.setVisible(false);
        addImageBtn.setVisible(false);
        rootLayout.removeComponent(saveButton);
        rootLayout.removeComponent(deleteBtn);
        rootLayout.removeComponent(addImageBtn);
    }

    /**
     * Returns to view mode and clears the flag, so the next click on the edit button opens the
     * form.
     */
    public void setEditableMode() {
        edit = false;
        setEditMode(false, "Изменить");
    }

    public void setObserver(Observer observer) {
        addObserver(observer);
    }

    private void clickOnSaveOrEditButton() {
        if (edit) {
            saveData();
        } else {
            editData();
        }
    }

    private void editData() {
        edit();
    }

    public Panel getPanel() {
        return panel;
    }

    /**
     * Reloads the division first, so the order check below compares against stored siblings. Null
     * field values are saved as empty strings.
     */
    private void saveData() {
        edit = false;
        division = DefaultService.getDivisionManagementService().getDivisionById(division.getId());
        String buffString = parameterShortCode.getValue();
        if (buffString == null) {
            buffString = "";
        }
        divisionMetadata.setFastName(buffString);
        buffString = parameterName.getValue();
        if (buffString == null) {
            buffString = "";
        }
        divisionMetadata.setParameterName(buffString);
        buffString = parameterValue.getValue();
        if (buffString == null) {
            buffString = "";
        }
        // buff keeps the order held before editing, so a sibling that already owns the new order
        // can be moved into the freed slot.
        int buff = divisionMetadata.getOrder();
        divisionMetadata.setValue(buffString);
        // The order is first set to the id, then replaced by the trimmed position field. Example:
        // with id 42 and position " 3" the order becomes 3; with "abc" parsing fails and 42 stays.
        // A null id throws before either call, so a new item keeps its old order. Every exception
        // here is swallowed.
        try {
            divisionMetadata.setOrder(divisionMetadata.getId().intValue());
            divisionMetadata.setOrder(Integer.parseInt(parameterPosition.getValue().trim()));
        } catch (Exception e) {
        }
        // Every other metadata of the division whose order equals the new one gets the old order
        // and is saved. Example: moving an item from 5 to 2 gives the sibling at 2 the order 5, a
        // swap. buff is set to the value just assigned, so any further clash also gets the old
        // order.
        for (final DivisionMetadata metadata : division.getDivisionMetadatas()) {
            if (!metadata.getId().equals(divisionMetadata.getId())) {
                if (metadata.getOrder().equals(divisionMetadata.getOrder())) {
                    metadata.setOrder(buff);
                    DefaultService.getDivisionManagementService().save(metadata);
                    buff = metadata.getOrder();
                }
            }
        }
        divisionMetadata.setShowInReport(showInReport.getValue());
        // An item without an id is new: the division is updated, the item saved, then added to the
        // division's list and the division updated again. An existing item is only saved.
        if (divisionMetadata.getId() == null) {
            DefaultService.getDivisionManagementService().updateDivision(division);
            DefaultService.getDivisionManagementService().save(divisionMetadata);
            division.getDivisionMetadatas().add(divisionMetadata);
            DefaultService.getDivisionManagementService().updateDivision(division);
        } else {
            DefaultService.getDivisionManagementService().save(divisionMetadata);
        }
        // Observable delivers notifications only after setChanged, so both calls are needed.
        setChanged();
        notifyObservers();
        Notification.show("Успешно сохранено");
        setEditMode(false, "Изменить");
    }

    /**
     * Binds the editor to a metadata and its division and shows it in view mode. Null text values
     * become empty strings in the fields. The value label gets the raw value with newlines turned
     * into br tags, since it renders HTML. In read-only mode the attachments button is shown only
     * when attachments exist. The click listener below is added on each call, bound to that call's
     * metadata.
     */
    public void setDivisionMetadata(DivisionMetadata divisionMetadata, Division division) {
        this.divisionMetadata = divisionMetadata;
        this.division = division;
        parameterName.setValue(divisionMetadata.getParameterName());
        parameterPosition.setValue("" + divisionMetadata.getOrder());
        if (parameterName.getValue() == null) parameterName.setValue("");
        parameterNameLabel.setValue(divisionMetadata.getParameterName());
        parameterNameLabel.setStyleName("h4");

        parameterValue.setValue(divisionMetadata.getValue());
        showInReport.setValue(divisionMetadata.getShowInReport());
        if (parameterValue.getValue() == null) parameterValue.setValue("");

        String metadata = divisionMetadata.getValue();
        if (metadata != null) {
            metadata = metadata.replace("\n", "<br>");
        }
        parameterValueLabel.setValue(metadata);
        parameterShortCode.setValue(divisionMetadata.getFastName());
        if (parameterShortCode.getValue() == null) parameterShortCode.setValue("");
        setEditMode(false, "Изменить");
        edit = false;
        if (readOnly) {
            attachmentsBtn.setVisible(!divisionMetadata.getAttachments().isEmpty());
        }

        // The attachments view changes the metadata's attachment list in memory; closing the
        // window saves the whole metadata, which stores uploads and removals made there. The list
        // size is printed to standard output on close.
        attachmentsBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            DivisionMetadataAttachmentsView divisionMetadataAttachmentsView = new DivisionMetadataAttachmentsView(divisionMetadata, readOnly);
            Window window = new Window("Приложения");
            window.center();
            window.setModal(true);
            window.setWidth(50, Sizeable.Unit.PERCENTAGE);
            window.setHeight(50, Sizeable.Unit.PERCENTAGE);
            window.setContent(divisionMetadataAttachmentsView);
            UI.getCurrent().addWindow(window);
            window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                System.out.println(divisionMetadata.getAttachments().size());
                DefaultService.getDivisionManagementService().save(divisionMetadata);
            });
        });
    }

    /**
     * Shows the edit form and sets the flag, so the next click on saveButton saves.
     */
    public void edit() {
        edit = true;
        setEditMode(true, "Сохранить");
    }

    /**
     * mode true lays out the form and gives saveButton the caption; mode false builds the header
     * row and the value label and does not use caption. In both cases rootLayout is emptied first
     * and every child is widened at the end.
     */
    private void setEditMode(boolean mode, String caption) {
        if (mode) {
            rootLayout.removeAllComponents();
            rootLayout.addComponents(
                    parameterName,
                    showInReport,
                    parameterValue,
                    parameterShortCode,
                    parameterPosition,
                    saveButton
            );
            saveButton.setWidth("100%");
            saveButton.setIcon(VaadinIcons.AIRPLANE);
            saveButton.setCaption(caption);
        } else {
            rootLayout.removeAllComponents();
            // The image button is detached and recreated on every switch to view mode, so the
            // click listener added below is the only one on the current button.
            HasComponents parent = addImageBtn.getParent();
            if (parent instanceof AbstractOrderedLayout) {
                ((AbstractOrderedLayout) parent).removeComponent(addImageBtn);
            }
            addImageBtn = new Button();
            addImageBtn.setIcon(FontAwesome.IMAGE);
            headerHorizontalLayout.addComponents(
                    saveButton,
                    parameterNameLabel,
                    deleteBtn,
                    addImageBtn,
                    attachmentsBtn
            );
            headerHorizontalLayout.setSpacing(true);
            saveButton.setSizeUndefined();
            parameterNameLabel.setWidth("100%");
            headerHorizontalLayout.setWidth("100%");
            headerHorizontalLayout.setExpandRatio(parameterNameLabel, 1);
            // The label texts are refreshed from the metadata, so after a save the view shows the
            // new name and value.
            parameterNameLabel.setValue(divisionMetadata.getParameterName());
            String metadata = divisionMetadata.getValue();
            if (metadata != null) {
                metadata = metadata.replaceAll("\n", "<br>");
            }
            this.parameterValueLabel.setValue(metadata);
            headerHorizontalLayout.setComponentAlignment(parameterNameLabel, Alignment.MIDDLE_CENTER);
            headerHorizontalLayout.setComponentAlignment(saveButton, Alignment.MIDDLE_CENTER);
            headerHorizontalLayout.setComponentAlignment(deleteBtn, Alignment.MIDDLE_CENTER);
            headerHorizontalLayout.setComponentAlignment(addImageBtn, Alignment.MIDDLE_CENTER);
            headerHorizontalLayout.setComponentAlignment(attachmentsBtn, Alignment.MIDDLE_CENTER);

            // Opens a modal window with an Upload. The receiver accepts only names ending in .png,
            // .jpg, .jpeg, .gif or .bmp, compared in lower case; any other name gets a null
            // stream.
            addImageBtn.addClickListener(
                    (Button.ClickListener & Serializable) clickEvent -> {
                        Upload upload = new Upload();
                        VerticalLayout verticalLayout = new VerticalLayout(upload);
                        verticalLayout.setSpacing(true);
                        verticalLayout.setMargin(true);
                        Window window = new Window("Добавить изображение", new Panel(verticalLayout));
                        window.setModal(true);
                        panel.getUI().addWindow(window);
                        upload.addSucceededListener(
                                (Upload.SucceededListener & Serializable) (Upload.SucceededEvent r) -> {
                                    window.close();
                                    // Appends an img tag for the uploaded file to the value text.
                                    // The new text is stored, shown and saved only while it is
                                    // shorter than 8000 characters; otherwise the user is told and
                                    // the value is left unchanged.
                                    String newValue = parameterValue.getValue() + "\n<br/><img src=\"" + serverFIlename + "\" align=\"left\" style=\"max-height: 1000px; max-width: 1000px;\" />\n";
                                    if (newValue.length() < 8000) {
                                        parameterValue.setValue(newValue);
                                        divisionMetadata.setValue(newValue);
                                        parameterValueLabel.setValue(newValue);
                                        DefaultService.getDivisionManagementService().save(divisionMetadata);
                                    } else {
                                        Notification.show("Невозможно добавить изображение. Превышен лимит в 8000 символов");
                                    }
                                });
                        upload.setReceiver(new Upload.Receiver() {
                            @Override
                            public OutputStream receiveUpload(String filename, String mimeType) {
                                if (!baseName(filename).toLowerCase(Locale.ROOT).matches(".+\\.(png|jpe?g|gif|bmp)")) {
                                    return null;
                                }
                                try {
                                    // The web path is /html/ followed by the epoch milliseconds
                                    // and the client file's base name, e.g. /html/ then the
                                    // millisecond count then photo.png. The disk path puts a fixed
                                    // directory in front of that. Both go into fields that the
                                    // success listener reads.
                                    serverFIlename = "/html/" + (new Date().getTime()) + baseName(filename);
                                    uploadFilename = "/srv/assist/html/bpm_2" + serverFIlename;
                                    return new FileOutputStream(uploadFilename);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }
                        });
                    }
            );
            // In view mode saveButton is an icon-only edit button at the start of the header.
            saveButton.setCaption("");
            saveButton.setIcon(VaadinIcons.EDIT);
            rootLayout.addComponents(headerHorizontalLayout, this.parameterValueLabel);
        }
        rootLayout.forEach(component -> component.setWidth("100%"));
    }

    /**
     * Labels among the panel's direct children stay enabled; every other direct child takes the
     * given state.
     */
    public void setEnabled(boolean state) {
        panel.forEach(component -> {
            if(component instanceof Label) {
                component.setEnabled(true);
            } else {
                component.setEnabled(state);
            }
        });
    }

    /**
     * Strips any client directory, e.g. C:\pics\a.png gives a.png; with no slash the whole name is
     * kept.
     */
    private static String baseName(String fileName) {
        return fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    }

    /**
     * When set, deletion unlinks the metadata from these references instead of from the division.
     */
    public void setDivisionReferences(DivisionReferences divisionReferences) {
        this.divisionReferences = divisionReferences;
    }

    public DivisionMetadata getDivisionMetadata() {
        return divisionMetadata;
    }
}
