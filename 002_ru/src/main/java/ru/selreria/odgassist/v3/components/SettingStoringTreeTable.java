/*
 * A TreeTable that remembers column widths per user and shares them across instances through
 * static maps. Each instance derives a key from its sole string plus the creating call stack and
 * looks up that key's per-user maps. On attach it resolves the user from the session and reapplies
 * the stored widths, and the resize listener records new widths into the same map.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.ui.Grid;
import com.vaadin.ui.Table;
import com.vaadin.ui.TreeTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;

public class SettingStoringTreeTable extends TreeTable {
    /**
     * Static, so settings survive across instances and sessions: the outer key is the call-site
     * key, and the inner key is a user object.
     */
    private static final Map<String, Map<Object, Map<String, Double>>> columnWidths = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Boolean>> columnVisibilityProperties = new ConcurrentHashMap<>();
    private static final Map<String, Map<Object, List<Object>>> columnPositionProperties = new ConcurrentHashMap<>();
    private final Logger logger = LoggerFactory.getLogger(SettingsStoringGrid.class);
    /**
     * Prefix that separates tables built from the same call path; an empty prefix makes the key
     * depend only on the stack.
     */
    private String sole = "";
    /**
     * Set while applyProperties restores widths so that resize events raised meanwhile are not
     * recorded.
     */
    boolean initialization = false;
    private Map<Object, Map<String, Double>> widthProps;
    private Map<String, Double> currentColumnWidths;
    private Grid.HeaderRow newHeaderRow;
    private Map<String, Boolean> visibilityProps = new ConcurrentHashMap<>();
    private MasterUser masterUser;
    /**
     * Session attribute "SES_UKEY"; used as a second user key beside masterUser.
     */
    private Object printUser;
    private Map<Object, List<Object>> positionPropsForAllUsers;
    private List<Object> positionPropsForCurrentUser;


    public SettingStoringTreeTable(String name) {
        super(name);
        prepareBuilders();
    }

    public SettingStoringTreeTable(String name, String soleForMultipleGridsInOneClass) {
        super(name);
        this.sole = soleForMultipleGridsInOneClass;
        prepareBuilders();
    }

    public SettingStoringTreeTable() {
        prepareBuilders();
    }

    public SettingStoringTreeTable(boolean useSole, String sole) {
        this.sole = sole;
        prepareBuilders();
    }

    /**
     * Builds the key by joining each stack frame whose class name starts with "ru", innermost
     * first and each followed by a dot, then prefixing sole; frames ru.a.Table and ru.a.View with
     * sole "x" give "xru.a.Table.ru.a.View.". Tables constructed from the same call path therefore
     * share maps.
     */
    private void prepareBuilders() {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (StackTraceElement aStackTrace : stackTrace) {
                if (aStackTrace.getClassName().startsWith("ru")) {
                    stringBuilder.append(aStackTrace.getClassName()).append(".");
                }
            }
            String toString = stringBuilder.toString();
            String currentObject = sole + toString;

            if (!columnWidths.containsKey(currentObject)) {
                widthProps = new ConcurrentHashMap<>();
                columnWidths.put(currentObject, widthProps);
            } else {
                widthProps = columnWidths.get(currentObject);
            }

            if (columnVisibilityProperties.containsKey(currentObject)) {
                visibilityProps = columnVisibilityProperties.get(currentObject);
            } else {
                columnVisibilityProperties.put(currentObject, visibilityProps);
            }

            if (columnPositionProperties.containsKey(currentObject)) {
                positionPropsForAllUsers = columnPositionProperties.get(currentObject);
            } else {
                positionPropsForAllUsers = new ConcurrentHashMap<>();
                columnPositionProperties.put(currentObject, positionPropsForAllUsers);
            }
            // The listener is registered once per instance, here rather than in attach.
            addColumnResizeListener((Serializable & Table.ColumnResizeListener) this::columnResized);
        } catch (Exception e) {
            logger.error("Error during prepare builders", e);
        }
    }

    private void saveResizeResult(Table.ColumnResizeEvent columnResizeEvent) {
        Object propertyId = columnResizeEvent.getPropertyId();
        int currentWidth = columnResizeEvent.getCurrentWidth();
        currentColumnWidths.put(propertyId.toString(), (double) currentWidth);
    }

    private void columnResized(Table.ColumnResizeEvent columnResizeEvent) {
        // Only resizes outside restoration are stored, into the current user's map picked in
        // applyProperties.
        if (!initialization) {
            saveResizeResult(columnResizeEvent);
        }
    }

    @Override
    public void attach() {
        super.attach();
        try {
            masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
            printUser = getUI().getSession().getAttribute("SES_UKEY");
            // Exceptions during attach are only logged, so a table without a session user still
            // displays.
            applyProperties();
        } catch (Exception e) {
            logger.debug("Error during attach grid");
        }

    }

    @Override
    public void detach() {
        super.detach();
        try {
            logger.debug("Detach");
            positionPropsForCurrentUser.clear();
            // Replaces the stored position list with the ids of the columns that have recorded
            // widths.
            positionPropsForCurrentUser.addAll(currentColumnWidths.keySet());
        } catch (Exception e) {
            logger.debug("Error during detach grid");
        }
    }

    public void applyProperties() {
        setColumnReorderingAllowed(true);
        // Without any user, widths are neither restored nor prepared for recording.
        if (masterUser == null && printUser == null) return;
        if (masterUser != null) {
            logger.debug("Has master user");
            currentColumnWidths = widthProps.get(masterUser);
            positionPropsForCurrentUser = positionPropsForAllUsers.get(masterUser);
        }
        // When both users exist, the print user's maps override the master user's because they are
        // read second.
        if (printUser != null) {
            logger.debug("Has print user");
            currentColumnWidths = widthProps.get(printUser);
            positionPropsForCurrentUser = positionPropsForAllUsers.get(printUser);
        }
        // A new map is registered under every user key present, so both keys then point at the
        // same map.
        if (currentColumnWidths == null) {
            logger.debug("Create new column width map");
            currentColumnWidths = new ConcurrentHashMap<>();
            if (masterUser != null) widthProps.put(masterUser, currentColumnWidths);
            if (printUser != null) widthProps.put(printUser, currentColumnWidths);
        }
        if (positionPropsForCurrentUser == null) {
            logger.debug("Create position props");
            positionPropsForCurrentUser = new ArrayList<>();
            if (masterUser != null) positionPropsForAllUsers.put(masterUser, positionPropsForCurrentUser);
            if (printUser != null) positionPropsForAllUsers.put(printUser, positionPropsForCurrentUser);
        }
        // The flag is raised around restoring so that columnResized ignores events this may
        // trigger.
        initialization = true;
        currentColumnWidths.forEach(this::setUpColumn);
        initialization = false;
    }

    private void setUpColumn(String col, Double val) {
        setColumnWidth(col, val.intValue());
    }


    @Override
    public void setColumnReorderingAllowed(boolean columnReorderingAllowed) {
        super.setColumnReorderingAllowed(columnReorderingAllowed);
    }
}
