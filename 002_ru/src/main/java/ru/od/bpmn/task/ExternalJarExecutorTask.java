/*
 * Hands a BPMN service task to a plug-in task class found in the jars of the plug-in folder.
 * loadBpmnPlugins must run first: it builds a class loader over the jars, finds OdgExternalTask
 * providers with ServiceLoader and publishes them in a static map shared by all instances.
 * odgExecutionRoutine looks up the injected pluginTask value in that map, creates a fresh
 * instance, gives it the current process instance and runs it with the same execution.
 */
package ru.od.bpmn.task;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs, as a BPMN service task, a task of a plug-in jar. Plug-in jars lie in {@link #PLUGIN_DIRECTORY};
 * each declares its {@link OdgExternalTask} classes as a service (META-INF/services/ru.od.bpmn.task.OdgExternalTask).
 * The service task names the plug-in task with the field "pluginTask" (its class name or its name), e.g.
 * {@code <camunda:field name="pluginTask" stringValue="org.example.MyTask"/>}.
 */
public class ExternalJarExecutorTask extends OdgExternalTask {

    public static final String PLUGIN_DIRECTORY = "/srv/assist/bpmn_plugins";

    private static final Logger logger = LoggerFactory.getLogger(ExternalJarExecutorTask.class);

    /**
     * Holds each plug-in class under its class name and, when set, also under its getName(). The
     * whole map is replaced on every reload, and the concurrent map lets lookups run without the
     * loader's lock.
     */
    private static final Map<String, Class<? extends OdgExternalTask>> pluginTasks = new ConcurrentHashMap<>();
    /**
     * Volatile, so a loader published by one thread's reload is seen by the others.
     */
    private static volatile URLClassLoader pluginClassLoader;

    /**
     * Injected by Camunda from the service task's "pluginTask" field, and null when the field is
     * absent.
     */
    private Expression pluginTask;

    /**
     * Loads the task classes of the plug-in jars in {@link #PLUGIN_DIRECTORY} (the folder is made when
     * missing), replacing those loaded before.
     */
    public static synchronized void loadBpmnPlugins(ClassLoader parentClassLoader) {
        File directory = new File(PLUGIN_DIRECTORY);
        // If the folder is missing and cannot be created, the reload stops and the tasks loaded
        // before stay in effect.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            logger.error("Unable to create the BPMN plug-in folder {}", PLUGIN_DIRECTORY);
            return;
        }
        // listFiles returns null on an I/O error. That case, like an empty folder, gives a loader
        // with no URLs and so empties the task map.
        File[] jars = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        List<URL> urls = new ArrayList<>();
        if (jars != null) {
            for (File jar : jars) {
                try {
                    urls.add(jar.toURI().toURL());
                } catch (MalformedURLException e) {
                    logger.error("Bad plug-in jar {}", jar, e);
                }
            }
        }
        URLClassLoader previous = pluginClassLoader;
        // Parent-first delegation makes OdgExternalTask resolve to the application's own class, so
        // plug-in classes are assignable to it.
        URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[0]), parentClassLoader);
        // A later provider with the same key replaces an earlier one. The TreeMap keeps the keys
        // sorted for the log line.
        Map<String, Class<? extends OdgExternalTask>> found = new TreeMap<>();
        for (OdgExternalTask task : ServiceLoader.load(OdgExternalTask.class, classLoader)) {
            // ServiceLoader also sees providers visible through the parent loader. Only classes
            // defined by the new loader count as plug-ins.
            if (task.getClass().getClassLoader() != classLoader) {
                continue;
            }
            found.put(task.getClass().getName(), task.getClass());
            if (task.getName() != null) {
                found.put(task.getName(), task.getClass());
            }
        }
        pluginTasks.clear();
        pluginTasks.putAll(found);
        pluginClassLoader = classLoader;
        // The former loader is closed only after the new map and loader are published.
        if (previous != null) {
            try {
                previous.close();
            } catch (IOException e) {
                logger.warn("Unable to close the former plug-in class loader", e);
            }
        }
        logger.info("{} BPMN plug-in jars loaded from {}, tasks: {}", urls.size(), PLUGIN_DIRECTORY, found.keySet());
    }

    @Override
    public String getName() {
        return "Задача внешнего модуля";
    }

    public void setPluginTask(Expression pluginTask) {
        this.pluginTask = pluginTask;
    }

    @Override
    public void odgExecutionRoutine(DelegateExecution execution) throws Exception {
        if (pluginTask == null) {
            throw new IllegalStateException("The service task names no plug-in task (field \"pluginTask\")");
        }
        // String.valueOf turns a null value into "null", which then fails the lookup below with a
        // message that names it.
        String taskName = String.valueOf(pluginTask.getValue(execution));
        Class<? extends OdgExternalTask> taskClass = pluginTasks.get(taskName);
        if (taskClass == null) {
            throw new IllegalStateException("No plug-in task " + taskName + " in " + PLUGIN_DIRECTORY);
        }
        // Each execution gets a new instance, so no state carries over between runs. The process
        // instance is passed on because the plug-in's own execute, which would load it, is not
        // called.
        OdgExternalTask task = taskClass.newInstance();
        task.setProcessInstance(getProcessInstance());
        task.odgExecutionRoutine(execution);
    }
}
