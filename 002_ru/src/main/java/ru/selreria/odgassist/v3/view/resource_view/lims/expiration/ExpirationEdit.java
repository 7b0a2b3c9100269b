/*
 * Edits an Expiration bean, the rule that turns into a shelf-life date, inside a Vaadin layout. On
 * attach the form binds its fields unbuffered to the bean by field name, so each edit lands in the
 * bean at once. Choosing a calculation type in the combo box rebuilds the lower layout with only
 * that type's fields and validators. Saving validates, stores the bean through the resource
 * management service and, when an installation was given, attaches the expiration to it and sets
 * its actuality date from the rule. The installation also supplies the start date for counting
 * from opening or from the resource type's shelf life.
 */
package ru.selreria.odgassist.v3.view.resource_view.lims.expiration;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.data.validator.NullValidator;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.expiration.Expiration;
import ru.selreria.odgassist.model.resource.expiration.ExpirationTypeEnum;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;
import ru.selreria.odgassist.v3.view.resource_view.lims.ResourceInstallationEditorUtils;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue", "Duplicates"})
public class ExpirationEdit extends VerticalLayout {

    private static final Logger logger = LoggerFactory.getLogger(ExpirationEdit.class);

    // Field names must match the Expiration property names, because bindFieldsUnbuffered in attach
    // pairs fields with properties by name; a renamed field is no longer bound.
    private final ComboBox expirationType = new ComboBox("Тип расчета");
    private final TextField daysFromFromOpening = new TextField("Количество дней со вскрытия");
    private final DateField fixedDate = new DateField("Фиксированная дата");
    private final TextField url = new TextField("Адрес сайта производителя");
    private final CheckBox hasMaxDate = new CheckBox("Ограничить максимальный срок хранений");
    private final DateField maxDate = new DateField("Максимальный срок");
    private final Button saveButton = new Button("Применить настройки сроков");

    // Holds only the fields for the current calculation type; prepareLayout empties and refills it
    // on each type change.
    private VerticalLayout rootLayout = new VerticalLayout();
    private Expiration expiration;
    // Optional; when null, saving only stores the expiration, and attach skips the
    // installation-based defaults.
    private ResourceInstallation resourceInstallation;
    private Boolean showSaveButton;


    // Editor with no installation and a visible save button.
    public ExpirationEdit(Expiration expiration) {
        this(expiration, null);
    }

    public ExpirationEdit(Expiration expiration, ResourceInstallation resourceInstallation, Boolean showSaveButton) {
        this.expiration = expiration;
        this.resourceInstallation = resourceInstallation;
        this.showSaveButton = showSaveButton;
    }

    public ExpirationEdit(Expiration expiration, ResourceInstallation resourceInstallation) {
        this(expiration, resourceInstallation, true);
    }

    @Override
    public void attach() {
        super.attach();
        this.setSpacing(true);
        this.setMargin(true);
        setComponentIds();

        addComponent(expirationType);
        addComponent(rootLayout);
        addComponent(saveButton);

        saveButton.setVisible(showSaveButton);
        expirationType.addItems((Object[])ExpirationTypeEnum.values());
        expirationType.setNullSelectionAllowed(false);
        // The intersection cast makes the lambda serializable, so it can be kept with the
        // component tree when the session is serialized.
        expirationType.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            ExpirationTypeEnum value = (ExpirationTypeEnum)valueChangeEvent.getProperty().getValue();
            prepareLayout(value);
        });

        hasMaxDate.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            Boolean value = (Boolean) valueChangeEvent.getProperty().getValue();
            maxDate.setVisible(value);
        });

        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> saveEvent(true));

        // From here on, field values read and write the bean directly; setting the combo box below
        // changes the expiration itself.
        BeanFieldGroup.bindFieldsUnbuffered(expiration, this);

        //При создании нового ресурса задаем тип расчета по-умолчанию - UNDEFINED
        if (expiration.getExpirationType() == null){
            // UNDEFINED shows no extra fields in prepareLayout, and saveEvent refuses to store it.
            expirationType.setValue(ExpirationTypeEnum.UNDEFINED);
        }

        if (resourceInstallation == null) {
            return;
        }

        //При редактировании существующего - при фиксированной дате вытаскиваем значение из ресурса
        if (resourceInstallation.getId() != null && resourceInstallation.getExpiration() == null && resourceInstallation.getActualityDate() != null) {
            // The bean is set first and the combo box after, so the combo's value change rebuilds
            // the layout for FIXED with the date already in the bean.
            expiration.setFixedDate(resourceInstallation.getActualityDate());
            expiration.setExpirationType(ExpirationTypeEnum.FIXED);
            expirationType.setValue(expiration.getExpirationType());
        }

        // Installations of the PREPARED_MATERIAL or FEED_MEDIA supertype pick a fixed date down to
        // the minute; the MINUTE resolution set second is the one that stays.
        switch (resourceInstallation.getResourceType().getResourceSupertype()) {
            case PREPARED_MATERIAL:
            case FEED_MEDIA:
                fixedDate.setResolution(Resolution.HOUR);
                fixedDate.setResolution(Resolution.MINUTE);
                fixedDate.setDateFormat("dd.MM.yyyy HH:mm");
        }
    }

    // showMessage only controls the success notice; validation errors and the failure notice
    // appear either way.
    public void saveEvent(boolean showMessage) {
        try {
            // validationEvent throws when any field is invalid. The catch below ends the save, so
            // nothing is stored; the field errors are shown on the form, and any failure is also
            // reported as not saved.
            validationEvent();

            // Ends the save with a hint only: nothing is stored and the installation is left
            // unchanged.
            if (expiration.getExpirationType() == ExpirationTypeEnum.UNDEFINED) {
                Notification.show("Укажите тип расчета");
                return;
            }
            // A manufacturer rule with no date gets one ten years ahead at the same time of day,
            // e.g. a save on 01.02 yields 01.02 ten years later.
            if (expiration.getExpirationType() == ExpirationTypeEnum.DETERMINED_BY_THE_MANUFACTURER && expiration.getFixedDate() == null){
                Calendar c=Calendar.getInstance();
                c.add(Calendar.YEAR,10);
                Date fixedDate = c.getTime();
                expiration.setFixedDate(fixedDate);
            }
            DefaultService.getResourceManagementService().save(expiration);
            // The actuality date is worked out after the bean is stored, from its final values,
            // including the default date set above.
            if (resourceInstallation != null) {
                resourceInstallation.setExpiration(expiration);
                resourceInstallation.setActualityDate(calculateExpireTime(expiration));
            }
            if (showMessage) Notification.show("Настройки применены и сохранены");
        }
        catch (Exception e) {
            // Catches validation aborts as well as service failures.
            logger.info("Expiration was not saved", e);
            Notification.show("Сроки годности не сохранены", Notification.Type.ERROR_MESSAGE);
        }
    }

    // Maps the saved rule to a concrete date. Types with no case here keep the current time set as
    // the start value.
    private Date calculateExpireTime(Expiration expiration) {
        ExpirationTypeEnum expirationType = expiration.getExpirationType();
        Date expireTime = new Date();
        Calendar c = Calendar.getInstance();
        switch (expirationType) {
            // For FIXED_BY_RESOURCE_TYPE the fixed date is the one prepareLayout computed from the
            // shelf life.
            case FIXED_BY_RESOURCE_TYPE:
            case FIXED:
                expireTime = expiration.getFixedDate();
                break;
            case FROM_OPENING_DATE:
                c = Calendar.getInstance();
                c.setTime(resourceInstallation.getInstallationDate());
                // Example: an installation date of 10.03 and 30 days gives 09.04, with the time of
                // day unchanged. With the maximum date on, a later date is cut to it.
                c.add(Calendar.DATE, expiration.getDaysFromFromOpening());
                expireTime = c.getTime();
                if (expiration.getHasMaxDate() && expireTime.after(expiration.getMaxDate())) {
                    expireTime = expiration.getMaxDate();
                }
                break;
            case DETERMINED_BY_THE_MANUFACTURER:
                expireTime = expiration.getFixedDate();
                break;
            // An unlimited rule becomes ten years from now, the same span saveEvent uses for a
            // missing manufacturer date.
            case UNLIMITED:
                c = Calendar.getInstance();
                c.add(Calendar.YEAR, 10);
                expireTime = c.getTime();
        }
        return expireTime;
    }
    @NotNull
    private Date calculateExpireTimeForFixedByResourceType() {
        Calendar c = Calendar.getInstance();
        c.setTime(resourceInstallation.getInstallationDate());
        ResourceType resourceType = resourceInstallation.getResourceType();
        long shelfLiveDays = resourceType.getShelfLife() / 86400000;
        long shelfLiveHours = resourceType.getShelfLife() % 86400000 / 60 / 60 /1000;
        c.add(Calendar.DATE, (int) shelfLiveDays);
        c.add(Calendar.HOUR, (int) shelfLiveHours);
        Date expireTime = c.getTime();
        return expireTime;
    }

    // Fields of other types have had their validators removed by prepareLayout, so they pass. The
    // maximum date counts only while its box is ticked, since it keeps a null validator even when
    // hidden.
    private void validationEvent() {
        // список неверных полей
        List<Component> validationErrorList = new ArrayList<>();
        if (!fixedDate.isValid()) {
            validationErrorList.add(fixedDate);
        }
        if (!daysFromFromOpening.isValid()) {
            validationErrorList.add(daysFromFromOpening);
        }

        if (hasMaxDate.getValue() == true && !maxDate.isValid()) {
            validationErrorList.add(maxDate);
        }

        // показываем ошибки на полях
        if (!validationErrorList.isEmpty()) {
            ErrorUtils u = new ErrorUtils();
            u.showComponentsError(validationErrorList);
            throw new RuntimeException();
        }
    }

    // Clears the layout and all three validator sets first, so rules from a previous type never
    // block a save under the new one.
    private void prepareLayout(ExpirationTypeEnum value) {
        rootLayout.removeAllComponents();
        fixedDate.removeAllValidators();
        maxDate.removeAllValidators();
        daysFromFromOpening.removeAllValidators();

        // false rejects null; one instance serves every field that needs a value.
        NullValidator nullValidator =  new NullValidator("Укажите значение", false);

        // UNDEFINED, UNLIMITED and any other type without a case leave the layout empty.
        switch (value) {
            case FIXED:
                rootLayout.addComponent(fixedDate);
                fixedDate.addValidator(nullValidator);
                break;
            case DETERMINED_BY_THE_MANUFACTURER:
                rootLayout.addComponent(url);
                rootLayout.addComponent(fixedDate);
                fixedDate.setCaption("Срок годности с сайта производителя");
                // The manufacturer's date stays optional; saveEvent fills a missing one.
                fixedDate.removeAllValidators();
                break;
            case FIXED_BY_RESOURCE_TYPE:
                rootLayout.addComponent(fixedDate);
                // The computed date goes through the unbuffered binding straight into the
                // Expiration, replacing any fixed date it held. It counts from the installation,
                // so an editor without one leaves the date as it is.
                if (resourceInstallation != null) {
                    fixedDate.setValue(calculateExpireTimeForFixedByResourceType());
                }
                fixedDate.addValidator(nullValidator);
                break;
            case FROM_OPENING_DATE:
                rootLayout.addComponent(daysFromFromOpening);

                rootLayout.addComponent(hasMaxDate);

                daysFromFromOpening.addValidator(nullValidator);
                // Accepts 1 to 100000 days inclusive, so zero is rejected along with negatives.
                daysFromFromOpening.addValidator(new IntegerRangeValidator("Значение не может быть отрицательным и превышать 100000 дней", 1 ,100000));
                maxDate.addValidator(nullValidator);
                maxDate.setDateFormat("dd.MM.yyyy");
                // Visibility starts from the bean's flag; the hasMaxDate listener in attach
                // toggles it afterwards.
                maxDate.setVisible(expiration.getHasMaxDate());
                rootLayout.addComponent(maxDate);
                break;
        }
        ResourceInstallationEditorUtils.setMaxWidth(rootLayout);
        ResourceInstallationEditorUtils.setMaxWidth(this);
    }

    // Gives each field a fixed id equal to its field name.
    private void setComponentIds() {
        expirationType.setId("expirationType");
        daysFromFromOpening.setId("daysFromFromOpening");
        fixedDate.setId("fixedDate");
        url.setId("url");
        hasMaxDate.setId("hasMaxDate");
        maxDate.setId("maxDate");
        saveButton.setId("saveButton");
    }

    // Locks or unlocks only the type choice; the type-specific fields stay editable.
    public void setExpirationTypeEnabled(boolean enabled) {
        expirationType.setEnabled(enabled);
    }
}
