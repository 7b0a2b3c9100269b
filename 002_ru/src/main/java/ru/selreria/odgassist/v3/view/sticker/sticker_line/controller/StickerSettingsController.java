/*
 * Builds a list of sticker lines from the fields of a model object by reflection, then later fills
 * in their values from the same kind of object. createLines adds one hidden line per declared
 * field, saving each through the resource sticker service before appending it to the settings. For
 * a ResourceInstallation it also adds lines for the fields of its ResourceType. updateLines then
 * matches each line's prefix back to a field name, reads that field and passes the value to
 * updateLine, which turns it into display text.
 */
package ru.selreria.odgassist.v3.view.sticker.sticker_line.controller;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.sticker.StickerLine;
import ru.selreria.odgassist.model.sticker.StickerLinesSettings;
import ru.selreria.odgassist.service.DefaultService;

public class StickerSettingsController implements StickerSettingsInterface {

    /**
     * installation_id and installation_dimensions replace the raw names "id" and "dimensions" as
     * prefixes of the object's own lines. updateLines checks for exactly these strings to read the
     * installation's id and dimensions fields.
     */
    private final String installation_id = "installation_id";
    private final String resourceType_id = "resourceType_id";
    private final String installation_dimensions = "installation_dimensions";
    private final String resourceType_dimensions = "resourceType_dimensions";

    @Override
    public void createLines(StickerLinesSettings stickerLinesSettings, Object object) throws IllegalAccessException {
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Устанавливаем доступ к приватным полям
            field.setAccessible(true);
            StickerLine stickerLine = new StickerLine();

            // The object's "id" and "dimensions" fields get the fixed prefixes above. Any other
            // field uses its own name, which updateLines later uses to look the field up again.
            if (field.getName().equals("id")) {
                stickerLine.setPrefix(installation_id);
            }
            else {
                if (field.getName().equals("dimensions")) {
                    stickerLine.setPrefix(installation_dimensions);
                } else {
                    stickerLine.setPrefix(field.getName());
                }
            }

            stickerLine.setShowPrefix(true);
            stickerLine.setHidden(true);

            // Each line goes through save before it joins the settings list. If save throws, the
            // loop stops, and neither that line nor the remaining fields are added.
            DefaultService.getResourceStickerService().save(stickerLine);
            stickerLinesSettings.getLines().add(stickerLine);
        }

        // When the installation has a resource type, the type's declared fields are added as
        // further lines after the installation's own. With no type, only the installation's lines
        // exist.
        if (object instanceof ResourceInstallation){
            ResourceInstallation resourceInstallation = (ResourceInstallation) object;
            ResourceType resourceType_variable = resourceInstallation.getResourceType();
            if (resourceType_variable != null) {
                Field[] fields_resourceType = resourceType_variable.getClass().getDeclaredFields();
                for (Field field_resourceType : fields_resourceType) {
                    field_resourceType.setAccessible(true);
                    StickerLine stickerLine = new StickerLine();

                    if (field_resourceType.getName().equals("id")) {
                        stickerLine.setPrefix(resourceType_id);
                    } else {
                        if (field_resourceType.getName().equals("dimensions")) {
                            stickerLine.setPrefix(resourceType_dimensions);
                        } else {
                            stickerLine.setPrefix(field_resourceType.getName());
                        }
                    }
                    stickerLine.setPrefix(field_resourceType.getName());
                    stickerLine.setShowPrefix(true);
                    stickerLine.setHidden(true);

                    DefaultService.getResourceStickerService().save(stickerLine);
                    stickerLinesSettings.getLines().add(stickerLine);
                }
            }
        }
    }

    @Override
    public void updateLines(StickerLinesSettings stickerLinesSettings, Object object) throws IllegalAccessException {
        // Only a ResourceInstallation is handled; for any other object the call changes nothing.
        // Lines whose prefix matches no field keep their previous value.
        if (object instanceof ResourceInstallation) {
            ResourceInstallation resourceInstallation = (ResourceInstallation) object;

            // Получаем список всех полей класса ResourceInstallation
            Field[] fields_installation = resourceInstallation.getClass().getDeclaredFields();

            // First pass: each line's prefix is matched against the installation's declared
            // fields, with the two fixed prefixes mapped back to "id" and "dimensions".
            for (StickerLine stickerLine : stickerLinesSettings.getLines()) {
                if (stickerLine.getPrefix().equals(installation_id)) {
                    Field field = Arrays.stream(fields_installation).filter(field_ -> field_.getName().equals("id")).findFirst().orElse(null);
                    if (field != null) {
                        // Устанавливаем доступ к приватным полям
                        field.setAccessible(true);

                        Object value = field.get(resourceInstallation);
                        updateLine(stickerLine, value);
                    }
                }
                else if (stickerLine.getPrefix().equals(installation_dimensions)){
                    Field field = Arrays.stream(fields_installation).filter(field_ -> field_.getName().equals("dimensions")).findFirst().orElse(null);
                    if (field != null) {
                        // Устанавливаем доступ к приватным полям
                        field.setAccessible(true);

                        Object value = field.get(resourceInstallation);
                        updateLine(stickerLine, value);
                    }
                }
                else {
                    Field field = Arrays.stream(fields_installation).filter(field_ -> field_.getName().equals(stickerLine.getPrefix())).findFirst().orElse(null);

                    if (field != null) {
                        // Устанавливаем доступ к приватным полям
                        field.setAccessible(true);

                        Object value = field.get(resourceInstallation);
                        updateLine(stickerLine, value);
                    }
                }
            }

            ResourceType resourceType = resourceInstallation.getResourceType();
            if (resourceType != null) {
                Field[] fields_type = resourceType.getClass().getDeclaredFields();

                // Second pass over all lines, matching the resource type's fields by plain name. A
                // line whose prefix also names an installation field is written again here, so the
                // type's value is the one that stays.
                for (StickerLine stickerLine : stickerLinesSettings.getLines()) {
                    Field field = Arrays.stream(fields_type).filter(field_ -> field_.getName().equals(stickerLine.getPrefix())).findFirst().orElse(null);

                    if (field != null) {
                        // Устанавливаем доступ к приватным полям
                        field.setAccessible(true);

                        Object value = field.get(resourceType);
                        updateLine(stickerLine, value);
                    }
                }
            }
        }
    }

    /**
     * Null becomes a fixed placeholder text, and a Date is formatted with the shared date-time
     * format from DefaultService. Anything else uses toString; for example, a Long 42 becomes
     * "42".
     */
    public void updateLine(StickerLine stickerLine, Object value) {
        if (value == null){
            stickerLine.setValue("Не указано");
        }
        else {
            if (value instanceof Date) {
                stickerLine.setValue(DefaultService.getDateTimeFormatClass().format(value));
            } else {
                stickerLine.setValue(value.toString());
            }
        }
    }
}
