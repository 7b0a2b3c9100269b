/*
 * Exports a process template as JSON and imports such JSON as a new template with new groups,
 * blocks and points. Export loads the template by id and builds a TemplateContainer through
 * fromTemplate, which groups the template's divisions by their DivGroup and converts each one with
 * JsonDivisionSerializationContainer.fromDivision. The result is written pretty-printed. Import
 * parses the same structure with read and calls TemplateContainer.persist, which saves each group
 * before the blocks that need its id and saves the template last. Both directions go through
 * JsonDivisionSerializationContainer.mapper().
 */
package ru.selreria.odgassist.model.serializator_util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.NotificationLevel;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

/**
 * JSON-экспорт и импорт шаблона процесса: свойства шаблона, группы его стадий и в каждой группе -
 * блоки с параметрами (JsonDivisionSerializationContainer). BPMN-схема не переносится: она
 * ссылается на id стадий и создаётся заново для импортированного шаблона.
 */
@Component
public class SerializerForProcessTemplate implements SerializerForProcessTemplateInterface {

    @Override
    public void writeProcessTemplateToOutputStreamWithId(Long id, OutputStream outputStream) {
        ProcessTemplate processTemplate = DefaultService.getProcessManagementService().getProcessTemplateById(id);
        // The interface method declares no checked exception, so an IOException from writing is
        // rethrown as UncheckedIOException.
        try {
            write(processTemplate, outputStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public ProcessTemplate readProcessTemplateFromInputStream(InputStream inputStream, DivGroup parentGroup) throws IOException {
        // Parsing completes before persist runs, so malformed JSON throws IOException before any
        // entity is created.
        return read(inputStream).persist(parentGroup);
    }

    /**
     * Writes the template, its stage groups and their blocks with points as JSON.
     */
    public static void write(ProcessTemplate processTemplate, OutputStream outputStream) throws IOException {
        // Writes through the default pretty printer. Under Jackson's default settings, writeValue
        // closes outputStream when it finishes.
        JsonDivisionSerializationContainer.mapper().writerWithDefaultPrettyPrinter().writeValue(outputStream, TemplateContainer.fromTemplate(processTemplate));
    }

    /**
     * Reads the JSON written by write without persisting anything.
     */
    public static TemplateContainer read(InputStream inputStream) throws IOException {
        // Unknown keys are ignored. Under Jackson's default settings, readValue closes inputStream
        // when it finishes.
        return JsonDivisionSerializationContainer.mapper().readValue(inputStream, TemplateContainer.class);
    }

    /**
     * JSON-описание шаблона процесса.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TemplateContainer implements Serializable {

        private static final long serialVersionUID = 0L;

        private String name;
        private String importantNotes;
        private String tags;
        private NotificationLevel notificationLevel;
        /**
         * These are primitive flags, so a key missing from the JSON reads as false.
         */
        private boolean hasActionPriority;
        private boolean hasControlPoint;
        private boolean uniqueSerialNumber;
        private List<GroupContainer> groups = new ArrayList<>();

        static TemplateContainer fromTemplate(ProcessTemplate processTemplate) {
            TemplateContainer container = new TemplateContainer();
            container.name = processTemplate.getName();
            container.importantNotes = processTemplate.getImportantNotes();
            container.tags = processTemplate.getTags();
            container.notificationLevel = processTemplate.getNotificationLevel();
            container.hasActionPriority = processTemplate.getHasActionPriority();
            container.hasControlPoint = processTemplate.getHasControlPoint();
            container.uniqueSerialNumber = processTemplate.getUniqueSerialNumber();
            // The divisions are copied before sorting, so the template's own collection is not
            // reordered. Sorting by id, with null ids last, gives a repeatable export order.
            List<Division> divisions = new ArrayList<>(processTemplate.getDivisions());
            divisions.sort(Comparator.comparing(Division::getId, Comparator.nullsLast(Comparator.naturalOrder())));
            // LinkedHashMap keeps groups in the order their first division appears after sorting.
            // The map is keyed by the DivGroup object itself.
            Map<DivGroup, GroupContainer> byGroup = new LinkedHashMap<>();
            GroupContainer withoutGroup = null;
            for (Division division : divisions) {
                GroupContainer groupContainer;
                // Divisions without a group share one container named after the template, which is
                // added after all real groups. Example: ids 1 (no group), 2 (group B) and 3 (group
                // A) give groups B, A, then the template-named one holding division 1.
                if (division.getDivGroup() == null) {
                    if (withoutGroup == null) {
                        withoutGroup = new GroupContainer();
                        withoutGroup.name = processTemplate.getName();
                    }
                    groupContainer = withoutGroup;
                } else {
                    groupContainer = byGroup.computeIfAbsent(division.getDivGroup(), GroupContainer::fromGroup);
                }
                groupContainer.blocks.add(JsonDivisionSerializationContainer.fromDivision(division));
            }
            container.groups.addAll(byGroup.values());
            if (withoutGroup != null) {
                container.groups.add(withoutGroup);
            }
            return container;
        }

        /**
         * Creates the template under parentGroup: one new group per stored group (child of
         * parentGroup) holding the recreated blocks, which become the template's stages.
         */
        public ProcessTemplate persist(DivGroup parentGroup) {
            ProcessTemplate processTemplate = new ProcessTemplate();
            processTemplate.setName(name);
            processTemplate.setImportantNotes(importantNotes);
            processTemplate.setTags(tags);
            processTemplate.setNotificationLevel(notificationLevel);
            processTemplate.setHasActionPriority(hasActionPriority);
            processTemplate.setHasControlPoint(hasControlPoint);
            processTemplate.setUniqueSerialNumber(uniqueSerialNumber);
            // Each stored group, including the template-named container for ungrouped blocks,
            // becomes a new DivGroup under parentGroup. After import, every block therefore has a
            // group.
            for (GroupContainer groupContainer : groups) {
                DivGroup divGroup = new DivGroup(groupContainer.name, groupContainer.description, parentGroup);
                divGroup.setTags(groupContainer.tags);
                // The group is saved before its blocks because block.persist reloads the group by
                // id.
                DefaultService.getDivisionGroupManagementService().save(divGroup);
                for (JsonDivisionSerializationContainer block : groupContainer.blocks) {
                    // Blocks are persisted in JSON order and become the template's divisions in
                    // that same order.
                    processTemplate.getDivisions().add(block.persist(divGroup));
                }
            }
            // The template is saved only after all its divisions exist. It is then linked to
            // parentGroup, which must not be null and is updated as passed rather than reloaded.
            DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
            parentGroup.getProcessTemplates().add(processTemplate);
            DefaultService.getDivisionGroupManagementService().updateDivGroup(parentGroup);
            return processTemplate;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImportantNotes() {
            return importantNotes;
        }

        public void setImportantNotes(String importantNotes) {
            this.importantNotes = importantNotes;
        }

        public String getTags() {
            return tags;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public NotificationLevel getNotificationLevel() {
            return notificationLevel;
        }

        public void setNotificationLevel(NotificationLevel notificationLevel) {
            this.notificationLevel = notificationLevel;
        }

        public boolean getHasActionPriority() {
            return hasActionPriority;
        }

        public void setHasActionPriority(boolean hasActionPriority) {
            this.hasActionPriority = hasActionPriority;
        }

        public boolean getHasControlPoint() {
            return hasControlPoint;
        }

        public void setHasControlPoint(boolean hasControlPoint) {
            this.hasControlPoint = hasControlPoint;
        }

        public boolean getUniqueSerialNumber() {
            return uniqueSerialNumber;
        }

        public void setUniqueSerialNumber(boolean uniqueSerialNumber) {
            this.uniqueSerialNumber = uniqueSerialNumber;
        }

        public List<GroupContainer> getGroups() {
            return groups;
        }

        public void setGroups(List<GroupContainer> groups) {
            this.groups = groups;
        }
    }

    /**
     * JSON-описание группы стадий шаблона.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GroupContainer implements Serializable {

        private static final long serialVersionUID = 0L;

        private String name;
        private String description;
        private String tags;
        private List<JsonDivisionSerializationContainer> blocks = new ArrayList<>();

        /**
         * Copies only the group's label fields. fromTemplate fills in the blocks afterwards.
         */
        static GroupContainer fromGroup(DivGroup divGroup) {
            GroupContainer container = new GroupContainer();
            container.name = divGroup.getName();
            container.description = divGroup.getDescription();
            container.tags = divGroup.getTags();
            return container;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getTags() {
            return tags;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public List<JsonDivisionSerializationContainer> getBlocks() {
            return blocks;
        }

        public void setBlocks(List<JsonDivisionSerializationContainer> blocks) {
            this.blocks = blocks;
        }
    }
}
