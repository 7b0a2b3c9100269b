/*
 * Picks and builds the result editor for a point from the point's type, giving it the task and the
 * data source executor. Four short overloads fill the arguments they lack with null and pass on to
 * the six-argument method, which switches on the type. Most branches also hand the optional master
 * user to the new editor; the instruction text, delimiter, user selection, integration, resource
 * and resource sampling editors get none. Only the spreadsheet branch uses the cell selection
 * callback. An unsupported type yields null.
 */
package ru.selreria.odgassist.v3.components.points_editor_view;

import java.util.ResourceBundle;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.DatePointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.DelimiterResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.ExcelSheetPointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.FilePointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.FlagPointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.FloatPointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.ImagePointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.InstructionTextResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.MixtureSelectionEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.Office365Integration;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.OnceNotePointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.PointResourceEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.PointResourceSamplingEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.RtfPointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.SelectionPointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.TextLinePointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.UserSelectionResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.child_components.CellSelectionCallBack;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components.DaysFromDateResultEditor;

/**
 * Фабрика, создающая {@link PointResultEditor} по {@link Point}
 */
public class PointResultEditorFactory {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(PointResultEditorFactory.class);

    private static Function<Object, PointResultEditor> spreadSheetResultEditor;

    private static Function<Object, PointResultEditor> noteResultEditor;

    /**
     * Фабричный метод по созданию {@link PointResultEditor}
     */
    public static PointResultEditor getPointResultEditor(Point point, DivisionTask task, DataSourceExecutorInterface dataSourceExecutor, FillingViewForList view) {
        // Passes a null master user, so an editor built this way has no master user card, while
        // the filling view still reaches the FLOAT, text and selection editors.
        return getPointResultEditor(point, task, dataSourceExecutor, null, view);
    }

    /**
     * Фабричный метод по созданию {@link PointResultEditor}
     */
    public static PointResultEditor getPointResultEditor(Point point, DivisionTask task, DataSourceExecutorInterface dataSourceExecutor) {
        // Passes null for both the master user and the filling view; the FLOAT, text and selection
        // editors are then built without a list view.
        return getPointResultEditor(point, task, dataSourceExecutor, null, null);
    }

    /**
     * Фабричный метод по созданию {@link PointResultEditor}
     */
    public static PointResultEditor getPointResultEditor(Point point, DivisionTask task, DataSourceExecutorInterface dataSourceExecutor, MasterUser masterUser) {
        // Keeps the master user but passes a null filling view.
        return getPointResultEditor(point, task, dataSourceExecutor, masterUser, null);
    }

    /**
     * Фабричный метод по созданию {@link PointResultEditor}
     */
    public static PointResultEditor getPointResultEditor(Point point, DivisionTask task, DataSourceExecutorInterface dataSourceExecutor, MasterUser masterUser,
                                                         FillingViewForList fillingViewForList) {
        // Passes a null cell selection callback, so a spreadsheet or table editor built through
        // this path gets null from setCallback.
        return getPointResultEditor(point, task, dataSourceExecutor, masterUser, fillingViewForList, null);
    }

    /**
     * Фабричный метод по созданию {@link PointResultEditor}
     *
     * @param point   точка, для которой создается форма редактирования
     * @return редактор для типа точки или null, если тип не поддерживается
     */
    public static PointResultEditor getPointResultEditor(Point point, DivisionTask task, DataSourceExecutorInterface dataSourceExecutor, MasterUser masterUser,
                                                         FillingViewForList fillingViewForList, CellSelectionCallBack cellSelectionCallBack) {
        // Both point and its type must be non-null: a switch on a null enum value throws
        // NullPointerException before any branch runs.
        switch (point.getPointType()) {
            case FLAG: {
                FlagPointResultEditor pointResultEditorFlag = new FlagPointResultEditor(point, task, dataSourceExecutor);
                pointResultEditorFlag.setMasterUser(masterUser);
                return pointResultEditorFlag;
            }
            // Unlike FLAG, the FLOAT editor also receives the filling view, which may be null when
            // a shorter overload was used.
            case FLOAT: {
                FloatPointResultEditor pointResultEditorFloat = new FloatPointResultEditor(point, task, dataSourceExecutor, fillingViewForList);
                pointResultEditorFloat.setMasterUser(masterUser);
                return pointResultEditorFloat;
            }
            // Colour, plain text and generated sequence values all share the single-line text
            // editor, so changing that editor affects all three types.
            case COLOR:
            case TEXT:
            case SEQUENCE_GENERATED: {
                TextLinePointResultEditor pointResultEditorText = new TextLinePointResultEditor(point, task, dataSourceExecutor, fillingViewForList);
                pointResultEditorText.setMasterUser(masterUser);
                return pointResultEditorText;
            }
            // Multiple selection, single selection and agreement share one selection editor; the
            // editor itself has to tell these types apart.
            case MULTIPLE_SELECTION:
            case SINGLE_SELECTION:
            case AGREEMENT: {
                SelectionPointResultEditor selectionPointResultEditor = new SelectionPointResultEditor(point, task, dataSourceExecutor, fillingViewForList);
                selectionPointResultEditor.setMasterUser(masterUser);
                return selectionPointResultEditor;
            }
            case FILE: {
                FilePointResultEditor filePointResultEditor = new FilePointResultEditor(point, task, dataSourceExecutor);
                filePointResultEditor.setMasterUser(masterUser);
                return filePointResultEditor;
            }
            case IMAGE: {
                ImagePointResultEditor imagePointResultEditor = new ImagePointResultEditor(point, task, dataSourceExecutor);
                imagePointResultEditor.setMasterUser(masterUser);
                return imagePointResultEditor;
            }
            case DATE_ONLY: {
                // Writes the date pattern into the passed Point before the editor is built, so the
                // editor sees it, and the pattern stays on that Point object after this call
                // returns.
                point.setValidatorRegExp("dd.MM.yyyy");
                DatePointResultEditor datePointResultEditor = new DatePointResultEditor(point, task, dataSourceExecutor);
                datePointResultEditor.setMasterUser(masterUser);
                return datePointResultEditor;
            }
            // Time-only and full date points use the same date editor as DATE_ONLY but keep
            // whatever validator pattern the point already carries.
            case TIME_ONLY:
            case DATE:
                DatePointResultEditor pointResultEditor = new DatePointResultEditor(point, task, dataSourceExecutor);
                pointResultEditor.setMasterUser(masterUser);
                return pointResultEditor;
            case DAYS_FROM_CURRENT_DATE:
                DaysFromDateResultEditor daysFromDateResultEditor = new DaysFromDateResultEditor(point, task, dataSourceExecutor);
                daysFromDateResultEditor.setMasterUser(masterUser);
                return daysFromDateResultEditor;
            // Instruction text is built with a horizontal layout and gets no master user.
            case INSTRUCTION_TEXT:
                return new InstructionTextResultEditor(point, task, dataSourceExecutor, LayoutOrientation.HORIZONTAL);
            case NOTES:
                OnceNotePointResultEditor onceNotePointResultEditor = new OnceNotePointResultEditor(point, task, dataSourceExecutor, LayoutOrientation.HORIZONTAL);
                onceNotePointResultEditor.setMasterUser(masterUser);
                return onceNotePointResultEditor;
            case SPREAD_SHEET:
            case TABLE:
                ExcelSheetPointResultEditor excelSheetPointResultEditor = new ExcelSheetPointResultEditor(point, task, dataSourceExecutor);
                // The callback is set before the master user; with the shorter overloads it is
                // null.
                excelSheetPointResultEditor.setCallback(cellSelectionCallBack);
                excelSheetPointResultEditor.setMasterUser(masterUser);
                return excelSheetPointResultEditor;
            case RTF_TEXT:
                RtfPointResultEditor rtfPointResultEditor = new RtfPointResultEditor(point, task, dataSourceExecutor);
                rtfPointResultEditor.setMasterUser(masterUser);
                return rtfPointResultEditor;
            case MIXTURE_SELECTION:
            case MIXTURE_FOR_SPECIFICATION_SELECTION:
                MixtureSelectionEditor mixtureSelectionEditor = new MixtureSelectionEditor(point, task, dataSourceExecutor);
                mixtureSelectionEditor.setMasterUser(masterUser);
                return mixtureSelectionEditor;
            // The remaining branches return their editors directly, without a master user.
            case DELIMITER:
                return new DelimiterResultEditor(point, task, dataSourceExecutor, LayoutOrientation.HORIZONTAL);
            case USER_SELECTION:
                return new UserSelectionResultEditor(point, task, dataSourceExecutor);
            case OFFICE_365_INTEGRATION:
                return new Office365Integration(point, task, dataSourceExecutor, LayoutOrientation.HORIZONTAL);
            case RESOURCE:
                return new PointResourceEditor(point, task, dataSourceExecutor, LayoutOrientation.HORIZONTAL);
            case RESOURCE_SAMPLING:
                return new PointResourceSamplingEditor(point, task, dataSourceExecutor, LayoutOrientation.HORIZONTAL);
            default:
                // Callers must check for null, since any type not listed above lands here.
                return null;
        }
    }
}
