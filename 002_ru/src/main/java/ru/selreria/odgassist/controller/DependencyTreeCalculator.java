/*
 * Builds a tree of DependencyInformationContainer nodes rooted at a division task, and can render
 * it as a Word document. calculate must run first: it stores the root in a field that both getters
 * read, and each new call replaces it. The walk goes from a task to its check delegates and to the
 * resource installations its operations used, then from each installation into the completed tasks
 * of the process that created it, recursing until depth runs out. One visited set shared by the
 * whole walk keeps each task and resource to a single appearance.
 */
package ru.selreria.odgassist.controller;

import java.util.HashSet;
import java.util.Set;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.DependencyInformationContainer;
import ru.selreria.odgassist.model.resource.DependencyType;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;

/**
 * Builds the tree of what a division task depends on: the users who check it, the resources (lots) its
 * operations used and, for each lot made by a process, the completed tasks of that process, and so on
 * down to the given depth.
 */
public class DependencyTreeCalculator {

    private DependencyInformationContainer dependencyInformationContainer;

    public void calculate(DivisionTask divisionTask, int depth) {
        dependencyInformationContainer = new DependencyInformationContainer(DependencyType.TASK_MAKE, divisionTask);
        // Task ids and "resource_"-prefixed installation ids share one set; the prefix keeps a
        // resource and a task with the same numeric id from colliding. The root's id goes in first
        // so the walk never lists it again below itself.
        Set<Object> visited = new HashSet<>();
        visited.add(divisionTask.getId());
        addDependencies(dependencyInformationContainer, divisionTask, depth, visited);
    }

    public DependencyInformationContainer getDependencyInformationContainer() {
        return dependencyInformationContainer;
    }

    /**
     * The tree as a Word document, one indented line per element.
     */
    public XWPFDocument getXwpfDocument() {
        XWPFDocument document = new XWPFDocument();
        // Before calculate is called, the document is returned empty.
        if (dependencyInformationContainer != null) {
            write(document, dependencyInformationContainer, 0);
        }
        return document;
    }

    private void addDependencies(DependencyInformationContainer container, DivisionTask divisionTask, int depth, Set<Object> visited) {
        // Depth counts task levels: depth 0 or less leaves the root alone, while depth 1 adds the
        // root's checkers, its resources and the completed tasks under them, each of those tasks a
        // leaf because it is walked with depth 0.
        if (depth <= 0) {
            return;
        }
        // Checkers are added as leaves and are not tracked in visited, so the same user can appear
        // under several tasks.
        if (divisionTask.getCheckDelegates() != null) {
            for (MasterUser checker : divisionTask.getCheckDelegates()) {
                container.getDependencyInformationContainerList().add(new DependencyInformationContainer(DependencyType.TASK_CHECK, checker));
            }
        }
        if (divisionTask.getConnectedResourceOperations() == null) {
            return;
        }
        for (ResourceOperation operation : divisionTask.getConnectedResourceOperations()) {
            ResourceInstallation installation = operation.getResourceInstallation();
            // Skips missing installations and ones already placed anywhere in the tree, since
            // Set.add returns false for a repeat.
            if (installation == null || !visited.add("resource_" + installation.getId())) {
                continue;
            }
            DependencyInformationContainer resource = new DependencyInformationContainer(DependencyType.RESOURCE, installation);
            container.getDependencyInformationContainerList().add(resource);
            ProcessInstance creation = installation.getStartedCreationProcessInstance();
            if (creation == null || creation.getTasks() == null) {
                continue;
            }
            for (DivisionTask task : creation.getTasks()) {
                // Only completed tasks of the creating process are followed, each once across the
                // whole tree.
                if (!task.isComplete() || !visited.add(task.getId())) {
                    continue;
                }
                DependencyInformationContainer made = new DependencyInformationContainer(DependencyType.TASK_MAKE, task);
                resource.getDependencyInformationContainerList().add(made);
                addDependencies(made, task, depth - 1, visited);
            }
        }
    }

    private void write(XWPFDocument document, DependencyInformationContainer container, int level) {
        XWPFParagraph paragraph = document.createParagraph();
        // Setting is in twentieths of a point, so each level indents by 400 more: level 2 indents
        // 800.
        paragraph.setIndentationLeft(level * 400);
        XWPFRun run = paragraph.createRun();
        // Caption, a colon, then the element's own toString text.
        run.setText(typeCaption(container.getDependencyType()) + ": " + container.getElement());
        for (DependencyInformationContainer child : container.getDependencyInformationContainerList()) {
            write(document, child, level + 1);
        }
    }

    private static String typeCaption(DependencyType dependencyType) {
        if (dependencyType == null) {
            return "";
        }
        switch (dependencyType) {
            case RESOURCE:
                return "Ресурс";
            case TASK_CHECK:
                return "Проверка";
            // Any other type, TASK_MAKE included, gets the task caption.
            default:
                return "Задача";
        }
    }
}
