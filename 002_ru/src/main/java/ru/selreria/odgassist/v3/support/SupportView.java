/*
 * Builds a support request form inside a panel, with name, request type, rich-text description, an
 * optional file upload and a send button. The panel itself is the upload receiver and listener: it
 * writes each uploaded file into its own directory and keeps that path in uploadFilename. Pressing
 * send checks the user's email, the chosen type and the description. It then hands subject, plain
 * text and file path to SupportNotifier and closes the window given through setWindow, if there is
 * one.
 */
package ru.selreria.odgassist.v3.support;

import com.vaadin.data.Property;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.UUID;

import org.jsoup.Jsoup;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.master_user.MasterUser;

public class SupportView
		extends Panel
		implements Upload.SucceededListener, Upload.FailedListener, Upload.Receiver, Upload.FinishedListener, Upload.StartedListener {

	private final TextField masterUserNameTextField = new TextField("Ваше имя");
	private final ComboBox supportTypes = new ComboBox("Тип обращения");
	private final RichTextArea richTextArea = new RichTextArea("Описание обращения");

	private final Button send = new Button("Отправить");
	private final VerticalLayout verticalLayout = new VerticalLayout();

	private final Upload upload = new Upload();
	private Label fileUploadStateLabel = new Label("", ContentMode.HTML);

	/**
	 * HTML snippets put into fileUploadStateLabel, which is in HTML content mode, to show a green
	 * or red upload status.
	 */
	private String fileAttached = "<p style=\"color: #00FF00;\">Файл приложен</p>";
	private String noFile = "<p style=\"color: #FF0000;\">Файл не приложен</p>";

	/**
	 * Set only by the combo box listener; it stays null until the user picks a type, and while it
	 * is null sending is blocked.
	 */
	private SupportType selectedSupportType;
	private final String mailAttachmentsPath = "/srv/assist/mailAttachments/";

	private Window window;

	/**
	 * Full path of the last received upload; empty until one arrives, and set back to empty if
	 * opening the file fails.
	 */
	private String uploadFilename = "";
	private SupportNotifier supportNotifier;

	public SupportView(MasterUser masterUser) {
		verticalLayout.addComponent(masterUserNameTextField);
		verticalLayout.addComponent(supportTypes);
		verticalLayout.addComponent(richTextArea);

		Label uploadInfoLabel = new Label("Если вы прикладываете файл, не забудьте нажать на кнопку "
				+ I18nSupport.i18n_str("приложить.файл.к.запросу"),
				ContentMode.HTML);
		verticalLayout.addComponent(uploadInfoLabel);
		fileUploadStateLabel.setValue(noFile);

		verticalLayout.addComponent(fileUploadStateLabel);
		verticalLayout.addComponent(upload);

		verticalLayout.addComponent(send);
		verticalLayout.setSpacing(true);
		verticalLayout.setMargin(true);
		// Runs after all form components are added, so every one of them, the send button
		// included, is stretched to full width.
		for(int i = 0; i<verticalLayout.getComponentCount(); i++){
			Component component = verticalLayout.getComponent(i);
			component.setWidth("100%");
		}
		setContent(verticalLayout);

		masterUserNameTextField.setValue(masterUser.getSurname() + " " + masterUser.getFirstName() + " " + masterUser.getSecondName());
		supportTypes.addItems(SupportType.values());
		supportTypes.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
			this.selectedSupportType = (SupportType) valueChangeEvent.getProperty().getValue();
		});

		send.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
			// The checks run in order: missing email first, then no type, then an empty
			// description; the request is sent only when all three pass.
			if (!masterUser.getEmail().isEmpty()) {
				if (selectedSupportType == null) {
					Notification.show("Пожалуйста выберите тип обращения");
				} else if (richTextArea.getValue().isEmpty()) {
					Notification.show("Опишите, пожалуйста, проблему");
				} else {
					sendMessageToSupport(masterUser);
				}
			} else {
				Notification.show("У пользователя нет электронной почты.");
			}
		});
	}

	private void sendMessageToSupport(MasterUser masterUser) {
		// Both arguments go through toString, so the type appears as its Russian caption, e.g. a
		// question request ends with "тип Вопрос".
		String subject = String.format("Запрос от: %s тип %s", masterUser, selectedSupportType);
		// remove tags from text
		String message = Jsoup.parse(richTextArea.getValue()).text();
		supportNotifier = new SupportNotifier(masterUser, subject, message);
		// An empty string is passed when nothing was uploaded.
		supportNotifier.setPathToFile(uploadFilename);
		supportNotifier.notifySupportV2();
		if(window != null){
			window.close();
		}
	}

	public void setWindow(Window window) {
		this.window = window;
	}

	@Override
	public void attach() {
		super.attach();
		upload.addStartedListener(this);
		upload.addSucceededListener(this);
		upload.setReceiver(this);
		upload.setButtonCaption(I18nSupport.i18n_str("приложить.файл.к.запросу"));
		File path = new File(mailAttachmentsPath);
		// mkdir creates only the last directory, so the parent path must already exist.
		if(!path.exists()) path.mkdir();
	}
	@Override
	public void uploadFailed(Upload.FailedEvent failedEvent) {

	}

	@Override
	public void uploadFinished(Upload.FinishedEvent finishedEvent) {

	}

	@Override
	public OutputStream receiveUpload(String filename, String mimeType) {
		try {
			// keep only the last path element so the client cannot leave the attachments directory
			String safeName = filename == null ? null : new File(filename).getName();
			// A directory per upload keeps the user's file name and stops uploads overwriting each other.
			String uploadDir = mailAttachmentsPath + UUID.randomUUID() + "/";
			// If this mkdir fails, the FileOutputStream below throws and the catch clears the
			// stored path.
			new File(uploadDir).mkdir();
			// For example, an upload named "../a/report.pdf" is stored as mailAttachments/<random
			// uuid>/report.pdf.
			uploadFilename = uploadDir + safeName;
			return new FileOutputStream(uploadFilename);
		} catch (Exception e) {
			uploadFilename = "";
			fileUploadStateLabel.setValue(noFile);
			return null;
		}
	}

	@Override
	public void uploadSucceeded(Upload.SucceededEvent event) {
		// A zero-byte upload is treated as no file chosen, so the red status is shown again.
		if (event.getLength() == 0L) {
			fileUploadStateLabel.setValue(noFile);
			Notification.show("Выберите файл");
		} else {
			fileUploadStateLabel.setValue(fileAttached);
		}
	}

	@Override
	public void uploadStarted(Upload.StartedEvent startedEvent) {

	}
}
