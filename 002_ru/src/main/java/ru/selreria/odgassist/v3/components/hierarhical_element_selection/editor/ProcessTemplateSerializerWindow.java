/*
 * Offers one process template as a downloadable file in a centered modal window. The constructor
 * takes the serializer bean from the Spring context, builds a label and a download button, and
 * attaches a FileDownloader to that button. The stream resource behind the downloader serializes
 * the template by its id into memory each time the download is requested, so the file reflects the
 * stored template at click time.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.serializator_util.SerializerForProcessTemplateInterface;

public class ProcessTemplateSerializerWindow extends Window
{
	private final ProcessTemplate template;
	private final SerializerForProcessTemplateInterface serializerForProcessTemplate;

	public ProcessTemplateSerializerWindow(ProcessTemplate template,ApplicationContext applicationContext)
	{
		super("Экспорт шаблона процесса");
		this.template =template;
		center();
		setModal(true);
		serializerForProcessTemplate = applicationContext.getBean(SerializerForProcessTemplateInterface.class);

		Label label = new Label("Процесс подготовлен для скачивания, нажмите скачать");
		Button button = new Button("Скачать");

		VerticalLayout content = new VerticalLayout(label, button);
		content.setSpacing(true);
		content.setMargin(true);

		setContent(new Panel(content));
		// The resource and its file name are built once here, so the name holds the template id
		// and the window's creation time in milliseconds, e.g. id 42 gives
		// process_template_42_<millis>.ser.
		FileDownloader fileDownloader = new FileDownloader(createResource());
		fileDownloader.extend(button);
	}

	private Resource createResource()
	{
		return new StreamResource((StreamResource.StreamSource & Serializable) () ->
		{
			// The whole serialized template is buffered in memory before it is handed to the
			// client as a byte stream.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			serializerForProcessTemplate.writeProcessTemplateToOutputStreamWithId(template.getId(), bos);
			return new ByteArrayInputStream(bos.toByteArray());

		}, "process_template_" + template.getId() + "_" + new Date().getTime() + ".ser");
	}
}
