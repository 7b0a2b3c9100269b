/*
 * Stores and reads measurement results: sweep points of a control point with their mixtures,
 * division tasks, fast machine readings with alarm states and plot presets, and audit-trail rows
 * for spreadsheet edits. Sweep points and division tasks go through Spring Data repositories, the
 * other entities through the JpaServiceSupport helpers. saveResult gives a new sweep point its
 * fixing date while updateResult writes it as given, and save(DivisionTask) swaps in a fresh
 * results list before the repository save.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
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
import ru.selreria.odgassist.service.ResultsManagementService;
import ru.selreria.odgassist.service.spring_implementation.repository.DesktopSweepPointV2Repository;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskRepository;

public class SpringResultsManagementService extends JpaServiceSupport implements ResultsManagementService {

    public SpringResultsManagementService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /**
     * Looked up on each call rather than held in a field.
     */
    private DesktopSweepPointV2Repository resultRepository() {
        return repository(DesktopSweepPointV2Repository.class);
    }

    @Override
    public List<DesktopSweepPointV2> getResults(Point point) {
        return resultRepository().findByParentPoint(point);
    }

    @Override
    public DesktopSweepMixture findByDesktopSweepPoint(DesktopSweepPointV2 desktopSweepPointV2) {
        // The mixture is found by the id kept on the point rather than through a mapped
        // association.
        return byId(DesktopSweepMixture.class, desktopSweepPointV2.getMixtureDataId());
    }

    @Override
    public DesktopSweepPointV2 getByResultById(Long id) {
        // A null id yields null without calling the repository.
        return id == null ? null : resultRepository().findOne(id);
    }

    @Override
    public DivisionTask findDivisionTaskById(long id) {
        // The id is a primitive long, so unlike getByResultById there is no null case to guard.
        return repository(DivisionTaskRepository.class).findOne(id);
    }

    @Override
    public ExcelReference getExcelReferenceById(Long id) {
        return byId(ExcelReference.class, id);
    }

    @Override
    public LastFastFloatResult getLastFloatResultByPoint(Point point) {
        // first() returns a single row even if several match the point.
        return first(LastFastFloatResult.class, "where e.parentPoint = ?1", point);
    }

    /**
     * Machine values of the point from (inclusive) to (exclusive), oldest first.
     */
    @Override
    public List<FastFloatResult> getFastResults(Point point, Date from, Date to) {
        // The half-open range lets consecutive windows share a bound without counting a reading
        // twice: with windows 00:00 to 01:00 and 01:00 to 02:00, a reading stamped 01:00 falls
        // only in the second.
        return where(FastFloatResult.class, "where e.point = ?1 and e.date >= ?2 and e.date < ?3 order by e.date", point, from, to);
    }

    @Override
    public List<PlotPreset> getPresets() {
        return all(PlotPreset.class);
    }

    @Override
    public List<DivisionTask> findDivisionTaskByDivision(Division division) {
        return repository(DivisionTaskRepository.class).findByDivision(division);
    }

    @Override
    public List<FastResultAlarmState> findAllFastResultAlarmState() {
        return all(FastResultAlarmState.class);
    }

    @Override
    public List<FastResultAlarmState> getAlarmsForPoint(Point point) {
        return where(FastResultAlarmState.class, "where e.point = ?1", point);
    }

    @Override
    public void remove(PlotPreset plotPreset) {
        // Forwards to the base-class remove helper under the interface's signature.
        super.remove(plotPreset);
    }

    @Override
    public void save(DesktopSweepMixture desktopSweepMixture) {
        store(desktopSweepMixture);
    }

    /**
     * Saves the task with its results as they are now: the list of a copy saved before is passed on as
     * a plain list, so that merging it does not replay the additions since its load.
     */
    @Override
    public void save(DivisionTask divisionTask) {
        // The copy is shallow: the same result objects in a new ArrayList; a null results list
        // would throw NullPointerException here.
        divisionTask.setTaskResults(new ArrayList<>(divisionTask.getTaskResults()));
        repository(DivisionTaskRepository.class).save(divisionTask);
    }

    @Override
    public void save(ExcelReference excelReference) {
        store(excelReference);
    }

    @Override
    public void save(FastResultAlarmState fastResultAlarmState) {
        store(fastResultAlarmState);
    }

    @Override
    public void save(PlotPreset plotPreset) {
        store(plotPreset);
    }

    @Override
    public void save(PlotSettingsBlock plotSettingsBlock) {
        store(plotSettingsBlock);
    }

    /**
     * Stores a new result; a result without a fixing date gets the current time.
     */
    @Override
    public void saveResult(DesktopSweepPointV2 desktopSweepPointV2) {
        if (desktopSweepPointV2.getFixDate() == null) {
            desktopSweepPointV2.setFixDate(new Date());
        }
        resultRepository().save(desktopSweepPointV2);
    }

    @Override
    public void updateResult(DesktopSweepPointV2 desktopSweepPointV2) {
        // No date stamp here: a result passed with a null fixing date keeps it null.
        resultRepository().save(desktopSweepPointV2);
    }

    /**
     * Writes one audit-trail row for a changed spreadsheet cell of a result.
     */
    @Override
    public void traceSpreadSheetHistory(String value, int row, int column, DesktopSweepPointV2 desktopSweepPointV2, MasterUser masterUser) {
        AuditTrail auditTrail = new AuditTrail();
        auditTrail.setEventDate(new Date());
        auditTrail.setOperationType(AuditTrailOperationType.EDIT);
        auditTrail.setClassName(DesktopSweepPointV2.class.getName());
        // Class name plus id identify the edited result in the trail, and its parent point is
        // linked as well.
        auditTrail.setEntityId(desktopSweepPointV2.getId());
        auditTrail.setConnectedPoint(desktopSweepPointV2.getParentPoint());
        // Both the nickname text and the user link are recorded; with no user both stay null.
        auditTrail.setMasterUser(masterUser == null ? null : masterUser.getNickName());
        auditTrail.setMasterUserLink(masterUser);
        // Cell coordinates are printed with %d as given, so row 3, column 5 reads (3, 5), followed
        // by the sheet path and the new value.
        auditTrail.setOperation(String.format("Ячейка (%d, %d) таблицы %s: %s", row, column, desktopSweepPointV2.getSpreadSheetPath(), value));
        store(auditTrail);
    }
}
