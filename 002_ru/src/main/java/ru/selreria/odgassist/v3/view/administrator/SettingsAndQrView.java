/*
 * Lets an administrator fill in connection and behaviour settings for a mobile client and turn
 * them into a QR code image. On first entry the view builds the form and prefills it with
 * defaults. Pressing the save button or Enter opens a yes/no confirmation, and confirming passes
 * every field value to generationOfQR. That method joins the values into one marked-up text,
 * encodes it as a 400 by 400 QR code and writes it as a PNG with a random name under /srv/ftp/. It
 * returns that name, and the caller uses it to show the same file in a modal window.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.vaadin.event.ShortcutAction;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FileResource;
import com.vaadin.server.Sizeable;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

@SpringView(name = SettingsAndQrView.NAME)
@UIScope
@SpringComponent
public class SettingsAndQrView extends VerticalLayout implements View {

    /**
     * Имя для вью
     */
    public static final String NAME = "QR_SETTINGS";

    /**
     * TextField список
     */
    private final TextField storPath = new TextField("Storage path");
    /**
     * generationOfQR copies each input here into the QR text under a fixed key. For example,
     * udpPort goes under BROAD_PORT and tcpPort under TCP_PORT, with the value as typed and not
     * checked to be numeric.
     */
    private final TextField udpPort = new TextField("Broadcast port");
    private final TextField tcpPort = new TextField("TCP port");
    private final TextField jabServ = new TextField("Имя jabber сервиса");
    private final TextField jabUser = new TextField("Jabber User name");
    private final TextField jabHost = new TextField("Jabber host");
    private final PasswordField jabPas = new PasswordField("Jabber password");
    private final PasswordField ftpPass = new PasswordField("FTP password");
    private final PasswordField rmqPass = new PasswordField("RabMQ password");
    private final TextField jabPeer = new TextField("Jabber peer");
    private final TextField ftpServ = new TextField("FTP server");
    private final TextField ftpPort = new TextField("FTP port");
    private final TextField ftpUser = new TextField("FTP username");
    private final TextField remDir = new TextField("FTP dir");
    private final TextField curDir = new TextField("local dir");
    private final TextField startCodeText = new TextField("Start code CURRENT_VERSION_NAME");
    private final TextField editTextRealtimePeer = new TextField("Realtime client");
    private final TextField rmqHost = new TextField("RabMQ address");
    private final TextField rmqUser = new TextField("RabMQ username");

    /**
     * Кнопка Генератор QR-кодов
     */
    private final Button saveBttn = new Button("Сгенерировать QR-код");

    /**
     * Checkbox список
     */
    private final CheckBox checkHaveStartCode = new CheckBox("Have start code");
    /**
     * Check box values are written into the QR text as true or false. The default kiosk setting,
     * for example, gives ;IS_KIOSK;boolean;false.
     */
    private final CheckBox checkBoxViewResults = new CheckBox("View results");
    private final CheckBox checkBoxViewRTTasks = new CheckBox("View tasks");
    private final CheckBox checkKiosk = new CheckBox("Kiosk mode");
    private final CheckBox startWifiCheckBox = new CheckBox("startWifi");
    private final CheckBox leftStartButtonCheckBox = new CheckBox("leftStartButton");
    private final CheckBox showCollectedPointsCheckBox = new CheckBox("show get collected points");
    private final CheckBox trackGPSLocation = new CheckBox("track GPS");

    @Override
    public void enter(final ViewChangeListener.ViewChangeEvent event) {
        // init() runs only on the first entry into this view; it is UI-scoped, so later entries
        // reuse the existing settings layout and click listener of the save button.
        if (getComponentCount() == 0) {
            init();
        }
    }

    /**
     * Meant to run once for each view instance. enter() guards it by the component count, since
     * each call adds another click listener to the same save button.
     */
    public void init() {

        // Components appear top to bottom in this order, which matches the key order used in the
        // QR text.
        VerticalLayout settings = new VerticalLayout(storPath, udpPort, tcpPort, jabServ, jabHost, jabUser, jabPas, jabPeer,
                ftpServ, ftpPort, ftpUser, ftpPass, remDir, curDir, checkHaveStartCode, startCodeText, editTextRealtimePeer,
                checkBoxViewResults, checkBoxViewRTTasks, checkKiosk, startWifiCheckBox, leftStartButtonCheckBox,
                showCollectedPointsCheckBox, trackGPSLocation, rmqHost, rmqUser, rmqPass, saveBttn);

        this.addComponent(settings);

        settings.setSizeFull();
        settings.setMargin(true);
        settings.setSpacing(true);
        settings.setVisible(true);

        // Defaults are set only here, so they prefill the form on first entry. Later edits stay
        // across navigation because the view is UI-scoped and init() does not run again.
        udpPort.setValue("4969");
        tcpPort.setValue("3261");
        jabServ.setValue("assist.local");
        jabHost.setValue("192.168.0.238");
        jabUser.setValue("psp");
        jabPas.setValue("JABBER_PASSWORD");
        jabPeer.setValue("server@assist");

        ftpServ.setValue("192.168.0.238");
        ftpPort.setValue("21");
        ftpUser.setValue("ftp");
        // An empty default goes into the QR text as an empty value, e.g. ;FTP_PASS;String;
        // directly followed by the next key.
        ftpPass.setValue("");
        remDir.setValue("/psp_sync/");
        curDir.setValue("ODGFiles");

        checkHaveStartCode.setValue(false);
        startCodeText.setValue("");
        editTextRealtimePeer.setValue("");
        checkBoxViewResults.setValue(false);
        checkBoxViewRTTasks.setValue(false);
        checkKiosk.setValue(false);
        startWifiCheckBox.setValue(false);
        leftStartButtonCheckBox.setValue(false);
        showCollectedPointsCheckBox.setValue(false);
        trackGPSLocation.setValue(true);

        rmqHost.setValue("203.0.113.10");
        rmqUser.setValue("mobile_scanner");
        rmqPass.setValue("RMQ_PASSWORD");

        saveBttn.setStyleName(ValoTheme.BUTTON_PRIMARY);
        // Pressing Enter acts as a click on this button and so opens the confirmation dialog.
        saveBttn.setClickShortcut(ShortcutAction.KeyCode.ENTER);

        // The click only opens a modal confirmation. Nothing is generated unless the user picks
        // "Да", and "Нет" just closes the dialog.
        saveBttn.addClickListener((Button.ClickListener & Serializable) e -> {
            Window messageWindow = new Window("");
            messageWindow.setWidth(300.0f, Sizeable.Unit.PIXELS);
            messageWindow.setModal(true);
            messageWindow.setResizable(false);
            final Button ok = new Button("Да");
            final Button no = new Button("Нет");

            HorizontalLayout buttons = new HorizontalLayout(ok, no);
            buttons.setSpacing(true);
            Label areSure = new Label("Сохранить?");

            FormLayout content = new FormLayout(areSure, buttons);
            messageWindow.setContent(content);
            UI.getCurrent().addWindow(messageWindow);
            ok.addClickListener((Button.ClickListener & Serializable) ok_event -> {
                // The arguments must follow the parameter order of generationOfQR exactly. Most
                // are Strings, so swapping two would still compile and silently put values under
                // the wrong keys.
                String filePath = generationOfQR(storPath.getValue(), udpPort.getValue(), tcpPort.getValue(),
                        jabServ.getValue(), jabHost.getValue(), jabUser.getValue(), jabPas.getValue(),
                        jabPeer.getValue(), ftpServ.getValue(), ftpPort.getValue(), ftpUser.getValue(),
                        ftpPass.getValue(), remDir.getValue(), curDir.getValue(), checkHaveStartCode.getValue(),
                        startCodeText.getValue(), editTextRealtimePeer.getValue(), checkBoxViewResults.getValue(),
                        checkBoxViewRTTasks.getValue(), checkKiosk.getValue(), startWifiCheckBox.getValue(),
                        leftStartButtonCheckBox.getValue(), showCollectedPointsCheckBox.getValue(),
                        trackGPSLocation.getValue(), rmqHost.getValue(), rmqUser.getValue(), rmqPass.getValue());

                Window qrCodeWindow = new Window("");
                qrCodeWindow.setWidth(400.0f, Sizeable.Unit.PIXELS);
                qrCodeWindow.setHeight(430.0f, Sizeable.Unit.PIXELS);
                qrCodeWindow.setModal(true);
                qrCodeWindow.setResizable(false);
                final Button close = new Button("Закрыть");

                HorizontalLayout closeButtons = new HorizontalLayout(close);
                closeButtons.setSpacing(true);

                // Rebuilds the same /srv/ftp/<name>.png path that generationOfQR writes to, so the
                // two path expressions must stay identical for the image to be found.
                FileResource resource = new FileResource(new File("/srv/ftp/" + filePath + ".png"));
                Image image = new Image("", resource);
                FormLayout content2 = new FormLayout(image);
                qrCodeWindow.setContent(content2);
                UI.getCurrent().addWindow(qrCodeWindow);
                messageWindow.close();
                close.addClickListener((Button.ClickListener & Serializable) close_event -> {
                    qrCodeWindow.close();
                });
            });
            no.addClickListener((Button.ClickListener & Serializable) no_event -> {
                messageWindow.close();
            });
        });
    }

    /**
     * Returns the 32-character file name without extension, and the caller derives the full path
     * itself. The file is written as a side effect. On WriterException or IOException the stack
     * trace is printed and the name is still returned.
     */
    public String generationOfQR(String storPath, String udpPort, String tcpPort, String jabServ, String jabHost, String jabUser, String jabPas,
                                 String jabPeer, String ftpServ, String ftpPort, String ftpUser, String ftpPass, String remDir, String curDir,
                                 boolean checkHaveStartCode, String startCodeText, String editTextRealtimePeer, boolean checkBoxViewResults,
                                 boolean checkBoxViewRTTasks, boolean checkKiosk, boolean startWifiCheckBox, boolean leftStartButtonCheckBox,
                                 boolean showCollectedPointsCheckBox, boolean trackGPSLocation, String rmqHost, String rmqUser, String rmqPass) {

            // Hyphens are stripped from the random UUID, so 123e4567-e89b-12d3-a456-426614174000
            // becomes 123e4567e89b12d3a456426614174000. A fresh name per call keeps earlier images
            // from being overwritten.
            UUID id = UUID.randomUUID();
            String filenameOfQR = id.toString().replaceAll("-", "");

            // The text starts with the marker --startodg_assist_settings--, then gives each
            // setting as key;type;value with ';' between settings, and ends with ";
            // --end_odg_assist_settings--". The default ports, for example, yield
            // ;BROAD_PORT;String;4969;TCP_PORT;String;3261 inside it.
            String textInQrCode = "--startodg_assist_settings-- STOR;String;" + storPath +
                    ";BROAD_PORT;String;" + udpPort +
                    ";TCP_PORT;String;" + tcpPort +
                    //jabber settings
                    ";JAB_SERV;String;" + jabServ +
                    ";JAB_HOST;String;" + jabHost +
                    ";JAB_USER;String;" + jabUser +
                    ";JAB_PASS;String;" + jabPas +
                    ";JAB_PEER;String;" + jabPeer +
                    //remote storage, ftp
                    ";FTP_SERVER;String;" + ftpServ +
                    ";FTP_PORT;String;" + ftpPort +
                    ";FTP_USER;String;" + ftpUser +
                    ";FTP_PASS;String;" + ftpPass +
                    ";FTP_DIR;String;" + remDir +
                    ";CUR_DIR;String;" + curDir +
                    //other settings
                    ";havrstcode;boolean;" + checkHaveStartCode +
                    ";dsfadf;String;" + startCodeText +
                    ";realtimeserver;String;" + editTextRealtimePeer +
                    ";canviewresults;boolean;" + checkBoxViewResults +
                    ";canviewrttasts;boolean;" + checkBoxViewRTTasks +
                    ";IS_KIOSK;boolean;" + checkKiosk +
                    ";shouldstartwifi;boolean;" + startWifiCheckBox +
                    ";leftstartbutton;boolean;" + leftStartButtonCheckBox +
                    ";SHOW_COL_POINTS;boolean;" + showCollectedPointsCheckBox +
                    ";TRACK_GPS_LOCATION;boolean;" + trackGPSLocation +
                    //rmq settings
                    ";RMQ_HOST;String;" + rmqHost +
                    ";RMQ_USER;String;" + rmqUser +
                    ";RMQ_PASS;String;" + rmqPass +
                    "; --end_odg_assist_settings--";


            File myFile = new File("/srv/ftp/" + filenameOfQR + ".png");
            // Creates /srv/ftp/ if it does not exist yet, so the PNG write below does not fail for
            // a missing directory.
            myFile.getParentFile().mkdirs();

            try {
                Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(
                        EncodeHintType.class);
                // UTF-8 lets non-ASCII field values, such as Cyrillic text, be encoded. Error
                // correction level L uses the least redundancy and so leaves the most room for
                // this long text.
                hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

                QRCodeWriter qrCodeWriter = new QRCodeWriter();
                // Requests a 400 by 400 matrix. The writer scales the code into that size, and
                // with equal requested sides the result is square, which is why only the width is
                // used below. Text too long for a QR code ends in WriterException.
                BitMatrix byteMatrix = qrCodeWriter.encode(textInQrCode,
                        BarcodeFormat.QR_CODE, 400, 400, hintMap);
                int matrixWidth = byteMatrix.getWidth();
                BufferedImage image = new BufferedImage(byteMatrix.getWidth(),
                        byteMatrix.getHeight(), BufferedImage.TYPE_INT_RGB);
                image.createGraphics();

                // The whole image is first filled white, then every set bit of the matrix is
                // painted as one black pixel at (i, j), with i as x and j as y.
                Graphics2D graphics = (Graphics2D) image.getGraphics();
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, matrixWidth, matrixWidth);
                graphics.setColor(Color.BLACK);

                for (int i = 0; i < matrixWidth; i++) {
                    for (int j = 0; j < matrixWidth; j++) {
                        if (byteMatrix.get(i, j)) {
                            graphics.fillRect(i, j, 1, 1);
                        }
                    }
                }

                // Writes to the file chosen above and replaces any existing file of that name.
                ImageIO.write(image, "png", myFile);
            } catch (WriterException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return filenameOfQR;
    }
}
