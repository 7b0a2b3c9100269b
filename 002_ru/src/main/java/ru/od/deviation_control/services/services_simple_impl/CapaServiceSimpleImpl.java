/*
 * Service over Capa records, their history snapshots, CapaActivator entries and CapaPlans, built
 * on four Spring Data repositories. Most methods delegate directly. The update methods copy a Capa
 * into a new row, flush it, and then link it into the original's history list. The listing methods
 * keep only records that pass the isChanged/isFirstSave/isNotInList flags. The overdue report
 * sorts approved Capa into OVERDUE, CLOSE_TO_DEAD_LINE or VALID in three passes, and later passes
 * do not replace entries written by earlier ones.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import ru.od.deviation_control.services.repositories.CapaActivatorRepository;
import ru.od.deviation_control.services.repositories.CapaPlanRepository;
import ru.od.deviation_control.services.repositories.CapaRepository;
import ru.od.deviation_control.services.repositories.FileForEvaluationRepository;
import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.od.odg_assist.resource_type_process_ui.util.XDivisionTaskOverdue.TaskStateEnum;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaActivator;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.DeviationBucket;
import ru.optimaldrive.odg.deviation.domain.FileForStaff;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

@SpringComponent
public class CapaServiceSimpleImpl implements CapaService {

    /**
     * capaRepository stores both the live Capa and the snapshots that the update methods create.
     */
    private final CapaRepository capaRepository;
    private final FileForEvaluationRepository fileForEvaluationRepository;
    private final CapaActivatorRepository capaActivatorRepository;
    private final CapaPlanRepository capaPlanRepository;

    @Autowired
    public CapaServiceSimpleImpl(CapaRepository capaRepository,
            FileForEvaluationRepository fileForEvaluationRepository,
            CapaActivatorRepository capaActivatorRepository,
            CapaPlanRepository capaPlanRepository) {
        this.capaRepository = capaRepository;
        this.fileForEvaluationRepository = fileForEvaluationRepository;
        this.capaActivatorRepository = capaActivatorRepository;
        this.capaPlanRepository = capaPlanRepository;
    }

    @Override
    public Capa findCapaById(Long id) {
        return capaRepository.findOne(id);
    }

    @Override
    public void addCapa(Capa capa) {
        // saveAndFlush sends the SQL at this call, so constraint violations surface here rather
        // than at commit.
        capaRepository.saveAndFlush(capa);
    }

    @Override
    public List<Capa> findByDeviation(Deviation selectedDeviation) {
        // Keeps a row when (isChanged or isFirstSave) and isNotInList hold. The non-short-circuit
        // | and & evaluate all three flags for every row. For example, changed=false,
        // firstSave=true, notInList=true is kept, and any row with notInList=false is dropped.
        return capaRepository.findByDeviation(selectedDeviation)
                .stream().filter(s -> (s.isChanged() | s.isFirstSave()) & s.isNotInList())
                .collect(Collectors.toList());
    }

    @Override
    public void editFileInList(FileForStaff fileForStaff, Capa capa) {
        // The contains check, which relies on FileForStaff.equals, stops repeated edits of the
        // same file from adding it twice.
        if (!capa.getFileForStaff().contains(fileForStaff)) {
            capa.getFileForStaff().add(fileForStaff);
        }
        // The file is saved before the Capa that references it, and then the Capa is flushed so
        // the link is written at once.
        this.fileForEvaluationRepository.save(fileForStaff);
        this.capaRepository.saveAndFlush(capa);
    }

    @Override
    public void addCapaToHistory(Capa capa, Capa capaForHistory) {
        // The snapshot is built with the copy constructor. Both of its dates are stamped with the
        // current time, so the entry records when it was taken.
        Capa capaToHistory = new Capa(capa);
        capaToHistory.setCreationDate(new Date());
        capaToHistory.setDate(new Date());
        // The copy is flushed first so that it exists in the database before capa's history list
        // points to it.
        capaRepository.saveAndFlush(capaToHistory);
        // capa is saved again only when the snapshot is actually appended; a snapshot equal to an
        // existing entry is not added.
        if (!capa.getCapasHistory().contains(capaToHistory)) {
            capa.getCapasHistory().add(capaToHistory);
            capaRepository.saveAndFlush(capa);
        }
    }

    @Override
    @Transactional
    public Capa updateCapa(Capa capa) {
        // Follows the same copy, flush and link sequence as addCapaToHistory, under
        // @Transactional. It returns the same capa instance that was passed in, with the snapshot
        // appended.
        Capa capaToHistory = new Capa(capa);
        capaToHistory.setCreationDate(new Date());
        capaToHistory.setDate(new Date());
        capaRepository.saveAndFlush(capaToHistory);
        if (!capa.getCapasHistory().contains(capaToHistory)) {
            capa.getCapasHistory().add(capaToHistory);
            capaRepository.saveAndFlush(capa);
        }
        return capa;
    }

    @Override
    @Transactional
    public Capa updateCapa(Capa capa, Boolean change) {
        // Performs the same snapshot steps as the one-argument updateCapa and returns the
        // passed-in capa.
        Capa capaToHistory = new Capa(capa);
        capaToHistory.setCreationDate(new Date());
        capaToHistory.setDate(new Date());
        capaRepository.saveAndFlush(capaToHistory);
        if (!capa.getCapasHistory().contains(capaToHistory)) {
            capa.getCapasHistory().add(capaToHistory);
            capaRepository.saveAndFlush(capa);
        }
        return capa;
    }

    @Override
    public Boolean capaHasChanges(Capa firstCapa, Capa savedCapa) {
        // A null firstCapa counts as unchanged and returns false without reading savedCapa.
        // Otherwise the first differing field among comments, reason, description, duration,
        // nested capas, responsible user and files yields true. The getters on firstCapa and
        // savedCapa itself must be non-null.
        if (firstCapa != null) {
            return !firstCapa.getComments().equals(savedCapa.getComments())
                    || !firstCapa.getReasonNonCompliance().equals(savedCapa.getReasonNonCompliance())
                    || !firstCapa.getDescription().equals(savedCapa.getDescription())
                    || !firstCapa.getTaskDurationInDays().equals(savedCapa.getTaskDurationInDays())
                    || !firstCapa.getCapas().equals(savedCapa.getCapas())
                    || !firstCapa.getResponsibleUserForDev().equals(savedCapa.getResponsibleUserForDev())
                    || !firstCapa.getFileForStaff().equals(savedCapa.getFileForStaff())
                    || (firstCapa.getFileForStaff().isEmpty() != savedCapa.getFileForStaff().isEmpty());
        }
        return false;
    }

    @Override
    public boolean capaListChanged(List<Capa> oldCapaList, List<Capa> newCapaList) {
        // A size difference counts as a change before any element is compared.
        if (oldCapaList.size() != newCapaList.size()) {
            return true;
        }
        // Each old Capa is compared with every new Capa that has the same id, and the first state
        // mismatch returns true. Null elements are skipped, and a non-null new element must have a
        // non-null id. With equal sizes, old [id 1] against new [id 2] returns false.
        for (Capa capaFromOldList : oldCapaList) {
            if (capaFromOldList != null) {
                for (Capa capaFromNewList : newCapaList) {
                    if (capaFromNewList != null) {
                        boolean sameId = capaFromNewList.getId().equals(capaFromOldList.getId());
                        if (sameId) {
                            boolean sameState = capaFromOldList.getCapaState().equals(capaFromNewList.getCapaState());
                            if (!sameState) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Collection findAll() {
        return capaRepository.findAll();
    }

    @Override
    public List<CapaPlan> findBetweenDates(Date from, Date to) {
        // This is a derived Between query on creationDate, which includes both bounds.
        return capaPlanRepository.findByCreationDateBetween(from, to);
    }

    @Override
    public Collection<Capa> findByUserNotClose(UserForDev userForDev) {
        Collection<Capa> capaFromUser = capaRepository.findByCreationUserForDev(userForDev);
        ArrayList<Capa> capaNotClose = new ArrayList<>();
        // Keeps the user's Capa whose isClosed() is false in repository order. An empty source
        // gives an empty list.
        for (Iterator<Capa> bucketsItr = capaFromUser.iterator(); bucketsItr.hasNext();) {
            Capa capa = bucketsItr.next();
            if (!capa.isClosed()) {
                capaNotClose.add(capa);
            }
        }
        return capaNotClose;
    }

    @Override
    public Collection<Capa> findByDeviationBucket(DeviationBucket deviationBucket) {
        return capaRepository.findByDeviationBucket(deviationBucket);
    }

    @Override
    public List<Capa> findAllCapaNoCopies() {
        // Applies the same flag filter as findByDeviation, but in memory over every Capa, so its
        // cost grows with the whole table.
        List listCapa = (List) capaRepository.findAll()
                .stream().filter(s -> (s.isChanged() | s.isFirstSave()) & s.isNotInList())
                .collect(Collectors.toList());
        return listCapa;
    }

    @Override
    public List<CapaActivator> getActiveCapaActivators() {
        return this.capaActivatorRepository.findByActive(true);
    }

    @Override
    public List<CapaActivator> getActiveCapaActivators(Capa capa) {
        return this.capaActivatorRepository.findByActivatedCapaAndActive(capa, true);
    }

    @Override
    public void saveCapaActivator(CapaActivator capaActivator) {
        this.capaActivatorRepository.save(capaActivator);
    }

    @Override
    public List<Capa> findByDeviationAndTakenFromAnotherDev(Deviation selectedDeviation,
            Boolean takenFromAnotherDev) {
        return capaRepository.findByDeviationAndTakenFromAnotherDev(selectedDeviation, takenFromAnotherDev);
    }

    @Override
    public List<Capa> findByResponsibleManager(UserForDev userForDev) {
        return capaRepository.findByResponsibleManager(userForDev);
    }

    @Override
    public List<Capa> findByResponsibleUserForDev(UserForDev userForDev) {
        return capaRepository.findByResponsibleUserForDev(userForDev);
    }

    @Override
    public List<Capa> findByProcessInstance(ProcessInstance processInstance) {
        return capaRepository.findByProcessInstance(processInstance);
    }

    @Override
    public CapaPlan findCapaPlanByProcessInstance(ProcessInstance processInstance) {
        // When several plans share the process instance, only the first one returned is used. When
        // none match, the result is null, so callers must check for it.
        return capaPlanRepository.findByCapaProcessInstance(processInstance)
                .stream()
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<CapaPlan> findCapaPlanByCapaPlanState(CapaPlanState capaPlanState) {
        return capaPlanRepository.findByCapaPlanState(capaPlanState);
    }

    @Override
    public void saveCapaPlan(CapaPlan capaPlan) {
        capaPlanRepository.save(capaPlan);
    }

    @Override
    public List<CapaPlan> findAllCapaPlan() {
        return capaPlanRepository.findAll();
    }

    @Override
    public HashMap<Capa, TaskStateEnum> findAllActiveCapaWithOverdueByResponsibleUser(UserForDev responsibleUserForDev) {
        // Maps each matching Capa to its deadline status; each Capa appears at most once as a key.
        HashMap<Capa, TaskStateEnum> capas = new HashMap<>();
        // Reads getProcessInstance().getState() without a null check. In the plan loop below,
        // notEmptyCapaProcess is applied before it.
        Predicate<Capa> capaPredicate = capa -> capa.getProcessInstance().getState() != ProcessState.STOP;
        Predicate<Capa> notEmptyCapaProcess = capa -> capa.getProcessInstance() != null;
        List<Capa> overdueCapas = capaRepository.findByResponsibleUserForDevAndCapaStateAndProcessInstanceState(
                responsibleUserForDev,
                CapaState.APPROVED,
                ProcessState.RUN)
                .stream()
                .filter(capaPredicate)
                .filter(notEmptyCapaProcess)
                .filter(capa -> capa.getDateOfEnding().before(new Date()))
                .collect(Collectors.toList());
        for (Capa capa : overdueCapas) {
            capas.put(capa, TaskStateEnum.OVERDUE);
        }
        // Only Capa elements of IN_PROGRESS plans are checked, so a Capa outside such a plan
        // cannot be marked close to deadline.
        List<CapaPlan> capaPlanByCapaPlanState = findCapaPlanByCapaPlanState(CapaPlanState.IN_PROGRESS);
        for (CapaPlan capaPlan : capaPlanByCapaPlanState) {
            for (Capa capa : capaPlan.getCapaElements()
                    .stream()
                    .filter(notEmptyCapaProcess)
                    .filter(capaPredicate)
                    .collect(Collectors.toList())) {
                {
                    // Only approved Capa of this user that are not already overdue are tested, so
                    // an OVERDUE entry is not downgraded.
                    if (!overdueCapas.contains(capa)
                            && capa.getCapaState() == CapaState.APPROVED
                            && capa.getResponsibleUserForDev().equals(responsibleUserForDev)) {
                        processCapaCloseToDeadline(capa, capas);
                    }
                }
            }
        }

        // Reruns the first query without the date and STOP filters and marks as VALID every Capa
        // that has no status yet.
        List<Capa> activeCapas = capaRepository.findByResponsibleUserForDevAndCapaStateAndProcessInstanceState(
                responsibleUserForDev,
                CapaState.APPROVED,
                ProcessState.RUN);
        for (Capa capa : activeCapas) {
            if (!capas.containsKey(capa)) {
                capas.put(capa, TaskStateEnum.VALID);
            }
        }
        return capas;
    }

    /**
     * Builds a warning window in hours from the notify settings, treating null as 0. It marks the
     * Capa CLOSE_TO_DEAD_LINE once dateOfEnding minus that window has passed. For example, 1 day
     * and 6 hours gives 30 hours, so an ending at 18:00 tomorrow starts warning at 12:00 today.
     */
    private void processCapaCloseToDeadline(Capa capa, HashMap<Capa, TaskStateEnum> capas) {
        Short notifyBeforeHours;
        if (capa.getNotifyBeforeHours() != null) {
            notifyBeforeHours = capa.getNotifyBeforeHours();
        } else {
            notifyBeforeHours = 0;
        }
        Short notifyBeforeDays;
        if (capa.getNotiryBeforeDays() != null) {
            notifyBeforeDays = capa.getNotiryBeforeDays();
        } else {
            notifyBeforeDays = 0;
        }

        // without any notification setting, warn one day before the deadline
        int hourOffset;
        if (notifyBeforeDays == 0 && notifyBeforeHours == 0) {
            hourOffset = 24;
        } else {
            // The Short values widen to int, and even the largest Short inputs give 819175 hours,
            // so the sum cannot overflow.
            hourOffset = notifyBeforeDays * 24 + notifyBeforeHours;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(capa.getDateOfEnding());
        // Adding a negative HOUR_OF_DAY amount moves the instant back by that many hours and rolls
        // over days and months as needed.
        calendar.add(Calendar.HOUR_OF_DAY, -hourOffset);
        if (calendar.getTime().before(new Date())) {
            capas.put(capa, TaskStateEnum.CLOSE_TO_DEAD_LINE);
        }
    }

    @Override
    public List<Capa> findAllActiveCapaWithOverdue() {
        // Collecting into a Set removes duplicate Capa by equality, so the list order is the set's
        // iteration order, not the query's. No filter by user is applied here.
        return new ArrayList<>(capaRepository.findByCapaState(CapaState.APPROVED)
                .stream()
                .filter(capa -> capa.getDateOfEnding().before(new Date()))
                .filter(capa -> capa.getProcessInstance() != null && capa.getProcessInstance().getState() == ProcessState.RUN)
                .collect(Collectors.toSet()));
    }

}
