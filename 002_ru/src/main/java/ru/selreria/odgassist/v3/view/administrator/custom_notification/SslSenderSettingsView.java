/*
 * Builds an administrator screen with two tabs: basic mail sender settings and in-app broadcast.
 * The first tab switches the SslSender bean on and off, sends a test message and embeds an
 * SslPropBrowse for the "ssl" settings record. The second tab hosts a BroadCastView. Everything is
 * built in the constructor inside one try block, so any failure, such as a missing bean or
 * settings record, is logged and leaves the view empty.
 */
package ru.selreria.odgassist.v3.view.administrator.custom_notification;

import com.vaadin.data.Property;
import com.vaadin.data.validator.EmailValidator;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.ssl.SslSettings;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.SslSender;
import ru.selreria.odgassist.v3.view.administrator.broadcast.BroadCastView;

public class SslSenderSettingsView extends VerticalLayout {

    private final Logger logger= LoggerFactory.getLogger(SslSenderSettingsView.class);

    private TabSheet tabSheet = new TabSheet();

    /**
     * Values are limited to SslStatus and null selection is disabled, so after construction the
     * combo always holds RUN or STOP.
     */
    private final ComboBox status = new ComboBox("Статус");

    private final VerticalLayout fistTabVerticalLayout = new VerticalLayout();
    private final VerticalLayout secondTabVerticalLayout = new VerticalLayout();

    public SslSenderSettingsView() {
        status.setId("status");
        status.addItems(SslStatus.values());
        status.setNullSelectionAllowed(false);

        try {
            SslSender sslSender = DefaultService.getApplicationContext().getBean(SslSender.class);

            HorizontalLayout statusLayout = new HorizontalLayout();
            statusLayout.setMargin(new MarginInfo(false,false,false,true));
            // The initial value mirrors the sender's disabled flag at construction time. It does
            // not follow later changes made elsewhere.
            if (!sslSender.getDisabled().get()) {
                status.setValue(SslStatus.RUN);
            } else {
                status.setValue(SslStatus.STOP);
            }

            // Registered after the initial setValue, so setting the starting value does not call
            // enable() or disable().
            status.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                if (status.getValue() == SslStatus.RUN) {
                    sslSender.enable();
                } else {
                    sslSender.disable();
                }

            });
            statusLayout.addComponent(status);


            // задаем отступы между компонентами
            statusLayout.setSpacing(true);

            HorizontalLayout testMessageHorizontalLayout = new HorizontalLayout();
            testMessageHorizontalLayout.setMargin(new MarginInfo(false, false, false, true));
            testMessageHorizontalLayout.setSpacing(true);

            TextField emailToSend = new TextField("Введите адрес");
            emailToSend.addValidator(new EmailValidator("Некорректный адрес"));

            Button sendTestMessageButton = new Button("Отправить тестовое сообщение");
            testMessageHorizontalLayout.addComponents(emailToSend, sendTestMessageButton);
            testMessageHorizontalLayout.setComponentAlignment(sendTestMessageButton, Alignment.BOTTOM_CENTER);


            sendTestMessageButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                // The disabled flag is read again at click time, so switching the status combo
                // takes effect immediately.
                if (!sslSender.getDisabled().get()) {
                    // The isEmpty check is needed because a validator does not fail an empty,
                    // non-required field. An invalid or empty address does nothing and shows no
                    // message.
                    if (emailToSend.isValid() && !emailToSend.isEmpty()) {
                        MasterUser masterUser = new MasterUser();
                        masterUser.setEmail(emailToSend.getValue());
                        // Sends through the notification service to a temporary MasterUser that
                        // holds only the address, with "test" for both text arguments and null for
                        // the file.
                        DefaultService.getNotificationService().sendMessageWithFile(masterUser, "test", "test", null);
                    }
                } else {
                    Notification.show("Отправка почты отключена");
                }
            });

            fistTabVerticalLayout.addComponent(statusLayout);
            fistTabVerticalLayout.addComponent(testMessageHorizontalLayout);
            tabSheet.addTab(fistTabVerticalLayout, "Базовые настройки");


            // Вкладка массовой расссылки
            secondTabVerticalLayout.addComponent(new BroadCastView());
            // Takes the first settings record named "ssl". An empty list makes get(0) throw, which
            // the catch below logs, and the tab sheet is then never added.
            List<SslSettings> ssl = DefaultService.getSslService().getSettingsListByName("ssl");
            SslPropBrowse sslPropBrowse = new SslPropBrowse(sslSender, ssl.get(0));
            // The property browser goes into the first tab, below the test message controls, even
            // though it is created in the broadcast section.
            fistTabVerticalLayout.addComponent(sslPropBrowse);
            tabSheet.addTab(secondTabVerticalLayout, "Массовая рассылка внутри приложения");



            addComponent(tabSheet);
            setMargin(true);

        } catch (Exception ex) {
            logger.error("Ошибка отображения настроек sslSender", ex);
        }

    }

    private VerticalLayout sslPropGrid() {
        return null;
    }

    @Override
    public void attach() {
        super.attach();
    }

    @Override
    public void detach() {
        super.detach();
    }
}
