/*
 * Builds the admin form for creating or editing one custom notification and saves it through the
 * custom notification service. The caller passes the bean to the constructor and may pass the
 * hosting window through setWindow. All components, validators and listeners are wired in
 * attach(). When a bean is given, its fields are bound unbuffered, so every edit lands directly in
 * that same object, which the save button then persists before closing the window, if one was set.
 */
package ru.selreria.odgassist.v3.view.administrator.custom_notification;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.data.validator.NullValidator;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import ru.selreria.odgassist.model.notification.CustomNotification;
import ru.selreria.odgassist.model.notification.CustomNotificationStatus;
import ru.selreria.odgassist.model.notification.CustomNotificationType;
import ru.selreria.odgassist.service.DefaultService;

public class CustomNotificationEdit extends VerticalLayout {
    private final Button saveButton = new Button("Сохранить");


    private final TextField name = new TextField("Название");
    private final TextField description = new TextField("Краткое описание");

    /**
     * Filled in attach() with the roles returned by the master user management service. Leaving it
     * unselected fails validation on save.
     */
    private final ComboBox role = new ComboBox("Уведомить пользователей с ролью:");

    private final ComboBox notificationType = new ComboBox("Тип");
    private final ComboBox status = new ComboBox("Статус");

    //Для установки часа и минуты уведомления
    private final TextField notificationHour = new TextField("Час");
    private final TextField notificationMinute =  new TextField("Минута");

    //Тема и сообщение исходящего письма
    private final TextField subject = new TextField("Заголовок сообщения");
    private final TextField messageText = new TextField("Текст сообщения");
    private final TextField days = new TextField("Дни");

    private final TextField cronExpression = new TextField("Cron");

    private final Label notificationEveryDayLabel = new Label("Уведомлять каждый день в ");

    /**
     * Set by the opener through setWindow. It stays null when the form is not shown in a window,
     * and then saving leaves the view open.
     */
    private Window window;

    //Кастомное оповещение
    private CustomNotification customNotification;

    /**
     * The bean may be null, in which case no fields are bound to it.
     */
    public CustomNotificationEdit(CustomNotification customNotification) {
        this.customNotification = customNotification;
    }

    @Override
    public void attach() {
        super.attach();

        this.setSpacing(true);
        this.setMargin(true);

        // The range checks run only when isValid() is called on save. An hour of 24 or a minute of
        // 60 fails and blocks saving.
        notificationHour.addValidator(new IntegerRangeValidator("Значение должно быть в диаапазоне от 0 до 23", 0,23));
        notificationMinute.addValidator(new IntegerRangeValidator("Значение должно быть в диаапазоне от 0 до 59", 0,59));

        // NullValidator with false rejects a null value, so an unselected role or type blocks the
        // save.
        role.addValidator(new NullValidator("Выберите роль", false));
        notificationType.addValidator(new NullValidator("Выберите тип оповещения", false));

        //Горизонтальный контейнер часа/минуты
        HorizontalLayout timeHorizontalLayout = new HorizontalLayout();
        timeHorizontalLayout.setSpacing(true);
        timeHorizontalLayout.setEnabled(true);
        timeHorizontalLayout.addComponents(notificationHour, notificationMinute);
        notificationHour.setWidth("100%");
        notificationMinute.setWidth("100%");

        days.setWidth("100%");
        // Hidden until the notification type is DOCUMENT_OUT_OF_ORDER; see the type listener
        // below.
        days.setVisible(false);

        VerticalLayout dayNotificationVerticalLayout = new VerticalLayout();
        dayNotificationVerticalLayout.addComponents(notificationEveryDayLabel, timeHorizontalLayout);
        dayNotificationVerticalLayout.setWidth("100%");
        dayNotificationVerticalLayout.setSpacing(true);

        // Tooltip shown on the cron field, warning that a filled cron takes priority over the
        // daily time setting.
        cronExpression.setDescription("ВНИМАНИЕ! Если это поле заполнено, то настройка Уведомлять каждый день в " +
                "будет игнорироваться");



        HorizontalLayout cronLayout = new HorizontalLayout();
        cronLayout.setWidth("100%");
        cronLayout.setSpacing(true);
        cronExpression.setWidth("100%");
        cronLayout.addComponent(cronExpression);
        Button cronInfo = new Button("Инфо");
        cronLayout.addComponent(cronInfo);
        cronLayout.setComponentAlignment(cronInfo, Alignment.BOTTOM_LEFT);
        cronLayout.setExpandRatio(cronExpression, 1f);


        cronInfo.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Window window = new Window("Справка по настройке Cron");
            Label infoLabel = new Label("", ContentMode.HTML);
            infoLabel.setValue("0 0 * * * * = the top of every hour of every day.\n" +
                    "<br>*/10 * * * * * = every ten seconds.\n" +
                    "<br>0 0 8-10 * * * = 8, 9 and 10 o'clock of every day.\n" +
                    "<br>0 0 6,19 * * * = 6:00 AM and 7:00 PM every day.\n" +
                    "<br>0 0/30 8-10 * * * = 8:00, 8:30, 9:00, 9:30, 10:00 and 10:30 every day.\n" +
                    "<br>0 0 9-17 * * MON-FRI = on the hour nine-to-five weekdays\n" +
                    "<br>0 0 0 25 12 ? = every Christmas Day at midnight");
            window.center();
            window.setContent(infoLabel);
            getUI().addWindow(window);
        });

        // This order fixes the top-to-bottom layout of the form, and the width loop below walks
        // over these same children.
        this.addComponents(name, description, subject, messageText, role,
                notificationType, days, dayNotificationVerticalLayout, cronLayout, status, saveButton);

        //Заполнить ComboBox'ы
        notificationType.addItems(CustomNotificationType.values());
        status.addItems(CustomNotificationStatus.values());
        role.addItems(DefaultService.getMasterUserManagementService().getMasterUserRoles());



        // Shows the days field only for DOCUMENT_OUT_OF_ORDER. Any other type, or clearing the
        // combo to null, hides it again.
        notificationType.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent ->  {
            CustomNotificationType value = (CustomNotificationType) valueChangeEvent.getProperty().getValue();
            if (CustomNotificationType.DOCUMENT_OUT_OF_ORDER.equals(value)) {
                days.setVisible(true);
            } else {
                days.setVisible(false);
            }
        });


        //Задать ширину компонентам
        for (int i = 0; i < this.getComponentCount(); i++) {
            this.getComponent(i).setWidth("100%");
        }


        // BeanFieldGroup matches this class's field members to bean properties by name. Unbuffered
        // binding writes each change straight into customNotification without a commit step.
        if (customNotification != null) {
            //Привязка полей формы к оповещению
            BeanFieldGroup.bindFieldsUnbuffered(customNotification, this);
        }

        // запись в БД
        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {

            // проверка корректности вводимых данных
            if (!notificationHour.isValid() || !notificationMinute.isValid() ||
                    !role.isValid() || !notificationType.isValid()) {
                // Only hour, minute, role and type are checked here. Name, status, cron and the
                // other fields are saved as entered.
                Notification.show("Проверьте введенные данные");
            } else {
                // Saves the bound bean itself, which already holds the edits because the binding
                // is unbuffered.
                DefaultService.getCustomNotificationService().save(customNotification);
                if (window != null) {
                    window.close();
                }
            }
        });
    }

    @Override
    public void detach() {
        super.detach();
    }


    public void setWindow(Window window) {
        this.window = window;
    }
}
