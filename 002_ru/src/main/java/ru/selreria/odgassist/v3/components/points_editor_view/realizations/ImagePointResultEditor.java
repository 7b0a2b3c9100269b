/*
 * Specialises the file point editor to accept only images: checkMimeType passes any MIME type
 * containing "image".
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;

public class ImagePointResultEditor extends FilePointResultEditor
{
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");

    private static final Logger logger = LoggerFactory.getLogger(ImagePointResultEditor.class);

    public ImagePointResultEditor(Point point, DivisionTask divisionTask, DataSourceExecutorInterface dataSourceExecutorInterface)
    {
        super(point, divisionTask, dataSourceExecutorInterface);
    }

    @Override
    public boolean checkMimeType(String mimeType)
    {
        // A substring test, so "image/png" passes and "application/pdf" fails; a null mimeType
        // throws NullPointerException.
        return mimeType.contains("image");
    }
}
