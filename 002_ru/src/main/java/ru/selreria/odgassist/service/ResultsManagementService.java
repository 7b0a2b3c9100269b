/*
 * Declares reading and storing of results. These are DesktopSweepPointV2 results by point or id
 * with their mixtures, fast float results over a time range with alarm states, plot presets and
 * settings, Excel references and division tasks. Results have separate saveResult and updateResult
 * methods, while the other entities go through the overloaded save.
 */
package ru.selreria.odgassist.service;

import java.util.Date;
import java.util.List;

import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ExcelReference;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.fast_results.FastFloatResult;
import ru.selreria.odgassist.model.fast_results.FastResultAlarmState;
import ru.selreria.odgassist.model.fast_results.LastFastFloatResult;
import ru.selreria.odgassist.model.fast_results.PlotPreset;
import ru.selreria.odgassist.model.fast_results.PlotSettingsBlock;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;

public interface ResultsManagementService {

    List<DesktopSweepPointV2> getResults(Point point);

    DesktopSweepMixture findByDesktopSweepPoint(DesktopSweepPointV2 desktopSweepPointV2);

    DesktopSweepPointV2 getByResultById(Long id);

    /**
     * Takes a primitive long, unlike the lookups taking Long. Passing a null Long therefore
     * unboxes and throws NullPointerException at the call site.
     */
    DivisionTask findDivisionTaskById(long id);

    ExcelReference getExcelReferenceById(Long id);

    LastFastFloatResult getLastFloatResultByPoint(Point point);

    /**
     * Takes a point and the two Dates that bound the requested period.
     */
    List<FastFloatResult> getFastResults(Point point, Date from, Date to);

    List<PlotPreset> getPresets();

    List<DivisionTask> findDivisionTaskByDivision(Division division);

    List<FastResultAlarmState> findAllFastResultAlarmState();

    List<FastResultAlarmState> getAlarmsForPoint(Point point);

    void remove(PlotPreset plotPreset);

    void save(DesktopSweepMixture desktopSweepMixture);

    void save(DivisionTask divisionTask);

    void save(ExcelReference excelReference);

    void save(FastResultAlarmState fastResultAlarmState);

    void save(PlotPreset plotPreset);

    void save(PlotSettingsBlock plotSettingsBlock);

    void saveResult(DesktopSweepPointV2 desktopSweepPointV2);

    /**
     * Takes the new cell value, its row and column, the result it belongs to, and a MasterUser.
     */
    void traceSpreadSheetHistory(String value, int row, int column, DesktopSweepPointV2 desktopSweepPointV2, MasterUser masterUser);

    void updateResult(DesktopSweepPointV2 desktopSweepPointV2);
}
