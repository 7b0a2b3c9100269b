package ru.selreria.odgassist.model.serializator_util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * Экспорт шаблона процесса со стадиями (группы, блоки, параметры) в JSON и импорт из него.
 */
public interface SerializerForProcessTemplateInterface {

    /**
     * Writes the template with the given id as JSON to the stream.
     */
    void writeProcessTemplateToOutputStreamWithId(Long id, OutputStream outputStream);

    /**
     * Reads a template written by writeProcessTemplateToOutputStreamWithId and recreates it, with
     * its groups, blocks and points, under the given group. Returns the new template.
     */
    ProcessTemplate readProcessTemplateFromInputStream(InputStream inputStream, DivGroup parentGroup) throws IOException;
}
