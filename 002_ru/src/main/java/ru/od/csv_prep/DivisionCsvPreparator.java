/*
 * Parses CSV lines into an ordered map from block name to its parameter rows. It then creates, for
 * each block, a Division in the given group and one Point per row, saves them through the
 * management services and finally updates the group. The map is reset on every call and kept
 * afterwards for getDivisionMap. Blocks are created in the order of their first line, since
 * LinkedHashMap keeps insertion order.
 */
package ru.od.csv_prep;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.DivisionManagementService;

/**
 * Imports blocks with their parameters from CSV lines into a group. Each line is
 * {@code block name;parameter name[;parameter type[;dimensions]]} (";" or tab separated, fields may be
 * quoted); the lines of one block name make one block, its parameters in line order. The type is a
 * {@link PointType} name; an unknown or empty type leaves the parameter's type unset.
 */
public class DivisionCsvPreparator {

    private final Map<String, List<String[]>> divisionMap = new LinkedHashMap<>();

    public void fillDivisionMap(DivGroup parentGroup, ArrayList<String> lines) {
        divisionMap.clear();
        for (String line : lines) {
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            // The limit -1 keeps trailing empty fields, so "Pump;Flow;" gives three fields with an
            // empty type, not two. Splitting happens before unquoting, so a quoted field cannot
            // hold ";" or a tab.
            String[] fields = line.split("[;\t]", -1);
            for (int i = 0; i < fields.length; i++) {
                fields[i] = unquote(fields[i]);
            }
            // A line with an empty block name is skipped. A line with a name but no parameter
            // still creates the block, with no parameters.
            if (fields[0].isEmpty()) {
                continue;
            }
            List<String[]> points = divisionMap.computeIfAbsent(fields[0], name -> new ArrayList<>());
            if (fields.length > 1 && !fields[1].isEmpty()) {
                points.add(fields);
            }
        }

        DivisionManagementService divisionManagementService = DefaultService.getDivisionManagementService();
        for (Map.Entry<String, List<String[]>> entry : divisionMap.entrySet()) {
            Division division = new Division();
            division.setName(entry.getKey());
            division.setDivGroup(parentGroup);
            divisionManagementService.addDivision(division);
            // The block number is the id that addDivision assigned, or 0 when no id was assigned.
            division.setDivisionNumber(division.getId() != null ? division.getId().intValue() : 0);
            parentGroup.addAsChild(division);

            int number = 0;
            for (String[] fields : entry.getValue()) {
                number++;
                // Points are numbered from 1 within each block, so the third row of a block gets
                // number 3.
                Point point = new Point(number, 0, fields[1]);
                point.setDivision(division);
                // The order is twice the count of points already in the block. The point is added
                // to the list only after saving, so a new block's parameters get 0, 2, 4 and so
                // on.
                point.setOrderInDivision(division.getPoints().size() * 2);
                if (fields.length > 2) {
                    PointType pointType = parsePointType(fields[2]);
                    if (pointType != null) {
                        point.setPointType(pointType);
                    }
                }
                if (fields.length > 3 && !fields[3].isEmpty()) {
                    point.setDimensions(fields[3]);
                }
                DefaultService.getPointManagementService().savePoint(point);
                division.getPoints().add(point);
            }
            divisionManagementService.updateDivision(division);
        }
        DefaultService.getDivisionGroupManagementService().updateDivGroup(parentGroup);
    }

    /**
     * The blocks read by the last {@link #fillDivisionMap(DivGroup, ArrayList)}: block name to its parameter lines.
     */
    public Map<String, List<String[]>> getDivisionMap() {
        return divisionMap;
    }

    private static PointType parsePointType(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // Upper-casing with Locale.ROOT makes the match ignore case and the default locale, so
            // "abc" is looked up as "ABC". An unknown name gives null instead of an exception.
            return PointType.valueOf(text.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String unquote(String field) {
        String value = field.trim();
        // Only a field wrapped in double quotes is unquoted, and doubled quotes inside become
        // single ones: "a ""b""" gives a "b".
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).replace("\"\"", "\"").trim();
        }
        return value;
    }
}
