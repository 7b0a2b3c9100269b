/*
 * Ties a spreadsheet tag to one resource demand of a block and an ordered list of points.
 * generateTag writes their ids into the tag, and parceAnchor loads them back through the services.
 * obtainValue fetches the installations the task's process used in the task's block and keeps
 * those recorded against this demand. It renders each one by name, or by the latest result of each
 * chosen point, found in the installation's own properties and in the process that created it.
 */
package ru.selreria.wordreportgenerator.domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;

/**
 * A spreadsheet tag standing for the resource installations a task used for one resource
 * demand of its block, shown through the values of chosen points of those installations.
 * Tag form: {@code rxsxource___<resource demand id>___<point id>,<point id>...}.
 */
public class ResourceAnchor {

    public static final String TAG_PREFIX = "rxsxource___";

    private static final String PART_SEPARATOR = "___";

    private final DivisionResourceProperties divisionResourceProperties;

    /**
     * Its order sets both the id order in the tag and the order of the values within each
     * installation.
     */
    private final List<Point> possibleValuesOfPointToShow = new ArrayList<>();

    public ResourceAnchor(DivisionResourceProperties divisionResourceProperties) {
        this.divisionResourceProperties = divisionResourceProperties;
    }

    /**
     * Reads a tag made by {@link #generateTag()}, loading the resource demand and the points.
     */
    public static ResourceAnchor parceAnchor(String tag) {
        // Expects the trimmed tag to begin with TAG_PREFIX; the prefix is cut off by its length.
        String body = tag.trim().substring(TAG_PREFIX.length());
        // Limit -1 keeps a trailing empty part, so "rxsxource___12___" gives ["12", ""] and no
        // points are added.
        String[] parts = body.split(PART_SEPARATOR, -1);
        DivisionResourceProperties properties = DefaultService.getDivisionManagementService()
                .getResourceProperty(Long.valueOf(parts[0].trim()));
        ResourceAnchor resourceAnchor = new ResourceAnchor(properties);
        if (parts.length > 1) {
            // Blank entries are skipped, so "5,,7" loads points 5 and 7; a non-numeric id throws
            // NumberFormatException.
            for (String pointId : parts[1].split(",")) {
                if (!pointId.trim().isEmpty()) {
                    resourceAnchor.possibleValuesOfPointToShow.add(
                            DefaultService.getPointManagementService().getPointById(Long.valueOf(pointId.trim())));
                }
            }
        }
        return resourceAnchor;
    }

    /**
     * Demand 12 with points 5 and 7 gives "rxsxource___12___5,7"; with no points the tag ends in
     * the separator, which parceAnchor accepts.
     */
    public String generateTag() {
        String pointIds = possibleValuesOfPointToShow.stream()
                .map(point -> String.valueOf(point.getId()))
                .collect(Collectors.joining(","));
        return TAG_PREFIX + divisionResourceProperties.getId() + PART_SEPARATOR + pointIds;
    }

    /**
     * The installations the task took for this resource demand, each as the values of the chosen
     * points ("; " between values, ", " between installations); without chosen points, each
     * installation as its name. Null when the task took none.
     */
    public String obtainValue(DivisionTask divisionTask) {
        List<DivisionResourceInstallations> used = DefaultService.getProcessManagementService()
                .getProcessInstanceResourceInstallations(divisionTask.getProcess(), divisionTask.getDivision());
        List<String> texts = new ArrayList<>();
        for (DivisionResourceInstallations joint : used) {
            ResourceInstallation installation = joint.getResourceInstallation();
            DivisionResourceProperties properties = joint.getDivisionResourceProperties();
            // Compares demand ids rather than objects, and skips links that lack an installation
            // or a demand.
            if (installation == null || properties == null || !properties.getId().equals(divisionResourceProperties.getId())) {
                continue;
            }
            if (possibleValuesOfPointToShow.isEmpty()) {
                texts.add(installation.toString());
            } else {
                texts.add(possibleValuesOfPointToShow.stream()
                        .map(point -> valueOf(installation, point))
                        .collect(Collectors.joining("; ")));
            }
        }
        // Null, not "", when nothing matched. An installation whose two chosen points both have no
        // value still yields "; ".
        return texts.isEmpty() ? null : String.join(", ", texts);
    }

    /**
     * The installation's results are copied, so adding the creating process's results leaves its
     * own list unchanged. The latest result for the point by fix date wins, with undated ones
     * counted as the epoch, and "" is returned when none refer to the point.
     */
    private static String valueOf(ResourceInstallation installation, Point point) {
        List<DesktopSweepPointV2> results = new ArrayList<>(installation.getInstallationProperties());
        ProcessInstance creationProcess = installation.getStartedCreationProcessInstance();
        if (creationProcess != null && creationProcess.getPoints() != null) {
            results.addAll(creationProcess.getPoints());
        }
        return results.stream()
                .filter(result -> point.equals(result.getParentPoint()))
                .max(Comparator.comparing(result -> result.getFixDate() == null ? new Date(0) : result.getFixDate()))
                .map(DesktopSweepPointV2::getStringValueRepresentation)
                .orElse("");
    }

    public DivisionResourceProperties getDivisionResourceProperties() {
        return divisionResourceProperties;
    }

    public List<Point> getPossibleValuesOfPointToShow() {
        // Returns the live list, so changing it changes both the tag and the output.
        return possibleValuesOfPointToShow;
    }
}
