/*
 * A Vaadin Grid that remembers each user's column widths and column order and replays them onto
 * later grids built from the same call path. Three static concurrent maps share the settings
 * across every instance in the JVM. Each map is keyed first by a string made from the optional
 * prefix plus the construction stack, then by the user object. The constructor binds an instance
 * to its per-key maps, and attach or a new container reads the session user and replays the stored
 * settings through applyProperties. User resizes then update the width map, and detach writes the
 * final column order back.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.data.Container;
import com.vaadin.ui.Grid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;

public class SettingsStoringGrid extends Grid {

    /**
     * Key string, then user object, then header caption, then width in pixels.
     */
    private static final Map<String, Map<Object, Map<String, Double>>> columnWidths = new ConcurrentHashMap<>();
    /**
     * Key string, then header caption, then whether the column is shown.
     */
    private static final Map<String, Map<String, Boolean>> columnVisibilityProperties = new ConcurrentHashMap<>();
    /**
     * Key string, then user object, then ordered column property ids.
     */
    private static final Map<String, Map<Object, List<Object>>> columnPositionProperties = new ConcurrentHashMap<>();
    private final Logger logger = LoggerFactory.getLogger(SettingsStoringGrid.class);
    /**
     * Prefixed to the stack-derived key so that grids created along the same call path can keep
     * separate settings.
     */
    private String sole = "";
    /**
     * Set while applyProperties replays stored widths, so resize events raised during the replay
     * are not saved back.
     */
    boolean initialization = false;
    private Map<Object, Map<String, Double>> widthProps;
    /**
     * The current user's caption-to-width map, taken from widthProps; it is only assigned by
     * applyProperties, so it stays null until that has run with a user.
     */
    private Map<String, Double> currentColumnWidths;

    private Grid.HeaderRow newHeaderRow;
    /**
     * Created eagerly because, when no map exists yet for the key, this instance becomes the
     * shared entry.
     */
    private Map<String, Boolean> visibilityProps = new ConcurrentHashMap<>();
    private MasterUser masterUser;
    /**
     * The "SES_UKEY" session attribute; it is used as a user key alongside or instead of the
     * master user.
     */
    private Object printUser;
    private Map<Object, List<Object>> positionPropsForAllUsers;
    private List<Object> positionPropsForCurrentUser;

    public SettingsStoringGrid(String name) {
        super(name);
        prepareBuilders();
    }

    public SettingsStoringGrid(String name, String soleForMultipleGridsInOneClass) {
        super(name);
        sole = soleForMultipleGridsInOneClass;
        prepareBuilders();
    }

    public SettingsStoringGrid() {
        prepareBuilders();
    }

    public SettingsStoringGrid(boolean useSole, String sole) {
        this.sole = sole;
        prepareBuilders();
    }

    /**
     * Builds the settings key from the class name of every stack frame starting with "ru", each
     * followed by a dot, with the prefix in front. For example, prefix "a" and frames X then Y
     * give "aX.Y.". This grid's own constructor frames are part of the key. The method then gets
     * or creates the width, visibility and position maps for that key.
     */
    private void prepareBuilders() {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                if (stackTraceElement.getClassName().startsWith("ru")) {
                    stringBuilder.append(stackTraceElement.getClassName()).append(".");
                }
            }
            String currentObject = sole + stringBuilder.toString();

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

            // The intersection cast makes the lambda Serializable, so the listener can be
            // serialized with the component.
            this.addColumnResizeListener((ColumnResizeListener & Serializable) columnResizeEvent -> columnResized(columnResizeEvent));


        } catch (Exception e) {
            // Failures are only logged, which can leave the per-key maps unset.
            logger.error("Error during prepare builders", e);
        }
    }


    /**
     * Only resizes outside the replay in applyProperties are recorded.
     */
    private void columnResized(ColumnResizeEvent columnResizeEvent) {
        if (!initialization) {
            saveResizeResult(columnResizeEvent.getColumn());
        }
    }


    private void saveResizeResult(Column column) {
        // Widths are keyed by header caption, so columns with the same caption share one stored
        // width.
        currentColumnWidths.put(column.getHeaderCaption(), column.getWidth());
    }


    /**
     * Reads the user identity from the session available once attached, then replays the settings.
     * Errors are logged at debug level only.
     */
    @Override
    public void attach() {
        super.attach();
        try {
            masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
            printUser = getUI().getSession().getAttribute("SES_UKEY");
            applyProperties();
        } catch (Exception e) {
            logger.debug("Error during attach grid");
        }
    }

    /**
     * Replaces the contents of the current user's order list in place. The same list object stays
     * in the static map, so the saved order is what the next applyProperties uses. This fails, and
     * is logged at debug level, if applyProperties never assigned the list.
     */
    @Override
    public void detach() {
        super.detach();
        try {
            logger.debug("Detach");
            positionPropsForCurrentUser.clear();
            for (Column column : getColumns()) {
                logger.debug(column.getPropertyId().toString());
                positionPropsForCurrentUser.add(column.getPropertyId());
            }
        } catch (Exception e) {
            logger.debug("Error during detach grid");
        }
    }


    /**
     * Reordering is always enabled, even when there is no user. When both users are present, the
     * print user's entries are read last and take effect. A newly created map or list is
     * registered under both keys, so both users share it.
     */
    public void applyProperties() {
        setColumnReorderingAllowed(true);
        if (masterUser == null && printUser == null) {
            return;
        }
        if (masterUser != null) {
            logger.debug("Has master user");
            currentColumnWidths = widthProps.get(masterUser);
            positionPropsForCurrentUser = positionPropsForAllUsers.get(masterUser);
        }

        if (printUser != null) {
            logger.debug("Has print user");
            currentColumnWidths = widthProps.get(printUser);
            positionPropsForCurrentUser = positionPropsForAllUsers.get(printUser);
        }

        if (currentColumnWidths == null) {
            logger.debug("Create new column width map");
            currentColumnWidths = new ConcurrentHashMap<>();

            if (masterUser != null) {
                widthProps.put(masterUser, currentColumnWidths);
            }

            if (printUser != null) {
                widthProps.put(printUser, currentColumnWidths);
            }
        }

        if (positionPropsForCurrentUser == null) {
            logger.debug("Create position props");
            positionPropsForCurrentUser = new ArrayList<>();

            if (masterUser != null) {
                positionPropsForAllUsers.put(masterUser, positionPropsForCurrentUser);
            }

            if (printUser != null) {
                positionPropsForAllUsers.put(printUser, positionPropsForCurrentUser);
            }
        }

            initialization = true;
            currentColumnWidths.forEach((col, val) -> setUpColumn(col, val));
            // Copies the saved property ids into an array for setColumnOrder.
            Object[] orderList = new Object[positionPropsForCurrentUser.size()];
            for (int i = 0; i < positionPropsForCurrentUser.size(); i++) {
                orderList[i] = positionPropsForCurrentUser.get(i);
            }
            setColumnOrder(orderList);
            initialization = false;
    }


    /**
     * Finds the first column whose header caption equals col and hides it when val is false.
     */
    private void setUpShow(String col, Boolean val) {
        Column column = getColumns().stream().filter(
                gridColumn -> gridColumn.getHeaderCaption().equals(col))
                .findFirst().orElse(null);
        if (column != null) {
            column.setHidden(!val);
        }
    }


    /**
     * Finds the first column whose header caption equals col and gives it the stored width;
     * captions with no matching column are skipped.
     */
    private void setUpColumn(String col, Double val) {
        Column column = getColumns().stream().filter(
                gridColumn -> gridColumn.getHeaderCaption().equals(col))
                .findFirst().orElse(null);
        if (column != null) {
            column.setWidth(val);
        }
    }

    @Override
    public void setContainerDataSource(Container.Indexed container) {
        super.setContainerDataSource(container);
        try {
            applyProperties();
        } catch (Exception e) {
            logger.error("Error during apply container based properties ", e);
        }
    }

    @Override
    public void setColumnReorderingAllowed(boolean columnReorderingAllowed) {
        super.setColumnReorderingAllowed(columnReorderingAllowed);
    }
}
