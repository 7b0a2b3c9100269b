/*
 * Writes a zip to the system temp folder from the files referenced by each task result of a
 * process instance, then returns its path. Tasks go in id order; each result adds its photo files
 * and its spreadsheet under a folder per task and per parameter, with names passed through clean.
 * Paths that are not existing files and repeated entry names are skipped, and an archive that
 * would be empty gets a single note file instead.
 */
package ru.selreria.odgassist.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * Packs the files attached to the results of a process instance into one zip archive, in folders by
 * block and parameter: "&lt;block&gt;_&lt;task id&gt;/&lt;parameter&gt;/&lt;file&gt;".
 */
public class ProcessInstanceZipController {

    private static final Logger logger = LoggerFactory.getLogger(ProcessInstanceZipController.class);

    private final ProcessInstance processInstance;

    public ProcessInstanceZipController(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    /**
     * Writes the archive of the instance's attachments to the temporary folder.
     *
     * @return the path of the archive
     */
    public String createHierarchy(ProcessInstance instance) {
        // A null argument falls back to the instance given to the constructor.
        ProcessInstance target = instance != null ? instance : processInstance;
        // Instance id plus the current millisecond in the name keeps repeated exports of one
        // instance from overwriting each other.
        File archive = new File(System.getProperty("java.io.tmpdir"),
                "process_" + target.getId() + "_" + System.currentTimeMillis() + ".zip");
        Set<String> entryNames = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            List<DivisionTask> tasks = new ArrayList<>(target.getTasks());
            // Sorts a copy, so the instance's own task collection keeps its order; ascending by
            // id.
            tasks.sort((first, second) -> Long.compare(first.getId(), second.getId()));
            for (DivisionTask task : tasks) {
                if (task.getTaskResults() == null) {
                    continue;
                }
                // Appending the task id keeps two tasks of the same block apart, e.g. block
                // "Mixing" with task 7 gives "Mixing_7".
                String blockFolder = clean(task.getDivision() == null ? "block" : task.getDivision().getName()) + "_" + task.getId();
                for (DesktopSweepPointV2 result : task.getTaskResults()) {
                    String pointFolder = clean(result.getParentPoint() == null ? "parameter" : result.getParentPoint().getName());
                    List<String> files = new ArrayList<>();
                    if (result.getPhotoFileNames() != null) {
                        files.addAll(result.getPhotoFileNames());
                    }
                    if (result.getSpreadSheetPath() != null) {
                        files.add(result.getSpreadSheetPath());
                    }
                    for (String path : files) {
                        File file = path == null ? null : new File(path);
                        // Null paths, missing files and directories are skipped silently.
                        if (file == null || !file.isFile()) {
                            continue;
                        }
                        String entryName = blockFolder + "/" + pointFolder + "/" + file.getName();
                        // ZipOutputStream rejects a repeated entry name, so a second file with the
                        // same name under the same block and parameter is dropped, not renamed.
                        if (!entryNames.add(entryName)) {
                            continue;
                        }
                        zip.putNextEntry(new ZipEntry(entryName));
                        Files.copy(file.toPath(), zip);
                        zip.closeEntry();
                    }
                }
            }
            // Ensures the archive always holds at least one entry.
            if (entryNames.isEmpty()) {
                zip.putNextEntry(new ZipEntry("no_attachments.txt"));
                zip.write(("Process instance " + target.getId() + " has no attached files").getBytes("UTF-8"));
                zip.closeEntry();
            }
        } catch (IOException e) {
            // An I/O failure is only logged; the path is still returned, so the file there may be
            // partial.
            logger.error("Unable to pack attachments of process instance {}", target.getId(), e);
        }
        return archive.getAbsolutePath();
    }

    private static String clean(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "_";
        }
        // Replaces each of \ / : * ? " < > | with an underscore after trimming, e.g. "A/B: C"
        // becomes "A_B_ C"; null or blank names become "_".
        return name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
