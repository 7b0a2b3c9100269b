/*
 * Declares the process operations: templates and the instances started from them, division tasks
 * and their assignation history, users per division of an instance, and the deviation module's
 * Capa records, along with trace and generated-code entities. DefaultService supplies one cached
 * SpringProcessManagementService built on the current application context. Many methods are
 * overloads, so the compile-time types of the arguments decide which one runs.
 */
package ru.selreria.odgassist.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.IsikawaDataElementJson;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.fast_results.PlotPreset;
import ru.selreria.odgassist.model.investigations.FiveWhyElement;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionDefaultRole;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.DivisionTaskAssignationHistory;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessSourceInformationInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.process.ProcessTemplateReportProperties;
import ru.selreria.odgassist.model.process.ProcessTemplateSourceInformationProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.model.trace.GeneratedCode;
import ru.selreria.odgassist.model.trace.TraceInformation;

public interface ProcessManagementService {

    /**
     * Takes users as a Set, the type getUsersRelatedToProcessPart returns for an instance and
     * division pair, while getPotentialUsersForProcess returns a List for that pair.
     */
    void saveUsersForProcess(ProcessInstance processInstance, Division division, Set<FieldUser> users);

    void stopProcessInstance(ProcessInstance processInstance);

    Capa findCapaById(Long id);

    Collection<ProcessTemplate> getProcessTemplates();

    DivGroup getProcessTemplateDivGroup(ProcessTemplate processTemplate);

    DivisionTask getDivisionTask(Long id);

    DivisionTask getPlaceHolderForPointUsers(DesktopSweepPointV2 desktopSweepPointV2, DivisionTask divisionTask);

    GeneratedCode findByString(String code);

    IsikawaDataElementJson findByProcessInstance(ProcessInstance processInstance);

    List<FiveWhyElement> findRootFiveWhyElements(DivisionTask divisionTask);

    List<ProcessTemplate> getAllProcessTemplates();

    List<FieldUser> getPotentialUsersForProcess(ProcessInstance processInstance, Division division);

    List<ProcessInstance> getUserCreatedInstances(MasterUser masterUser);

    /**
     * findCapaByProcessInstance and findCapaByResposibleUserForDev both return lists of Capa,
     * while findCapaById returns one.
     */
    List<Capa> findCapaByProcessInstance(ProcessInstance processInstance);

    List<Capa> findCapaByResposibleUserForDev(UserForDev userForDev);

    List<DivisionResourceInstallations> findInformationByInstallation(ResourceInstallation resourceInstallation);

    List<DivisionResourceInstallations> getProcessInstanceResourceInstallations(ProcessInstance processInstance, Division division);

    List<DivisionTask> findActiveAndNotActiveTasksByFieldUser(FieldUser fieldUser);

    List<DivisionTask> findAllDivisionTaskByFieldUser(FieldUser fieldUser);

    List<DivisionTask> findByFieldUserAndCompleteAndProcess(FieldUser fieldUser, ProcessInstance processInstance);

    /**
     * The date-range finders take separate from and to Date arguments of the same type, so
     * swapping them compiles unnoticed.
     */
    List<DivisionTask> findDivisionTaskByDateAndDivision(Date from, Date to, Division division);

    List<DivisionTask> findDivisionTaskByDivisionAndProcessInstance(Division division, ProcessInstance processInstance);

    List<DivisionTask> findForMultipleResetter();

    List<DivisionTask> findTaskWaitingForCheck(MasterUser masterUser);

    List<DivisionTask> getFieldUserActiveFilteredDivisionTasks(FieldUser fieldUser);

    List<DivisionTask> getUserOpenedDivisionTasks(FieldUser fieldUser);

    List<DivisionTaskAssignationHistory> findAssignationHistoryForDivision(DivisionTask divisionTask);

    List<GeneratedCode> findAllGeneratedCodes();

    List<ProcessInstance> findByProcessTemplateAndSerialNumber(ProcessTemplate processTemplate, String serialNumber);

    /**
     * Takes only a ProcessState; getAllAccessibleProcessInstances combines a state with a
     * MasterUser and a date range.
     */
    List<ProcessInstance> findProcessInstanceByState(ProcessState processState);

    List<ProcessInstance> findProcessInstancesBySpecification(Specification specification, Date from, Date to);

    List<ProcessInstance> getAllAccessibleProcessInstances(MasterUser masterUser, Date from, Date to, ProcessState processState);

    List<ProcessInstance> getCreatedProcessInstances(ProcessTemplate processTemplate);

    List<ProcessInstance> getProcessInstanceByDivGroupAndCreationDateBetween(DivGroup divGroup, Date from, Date to);

    List<ProcessInstance> getProcessInstanceByOwnerAndCreationDateBetween(MasterUser masterUser, Date from, Date to);

    List<ProcessInstance> getProcessInstanceByProcessTemplateAndCreationDateBetween(ProcessTemplate processTemplate, Date from, Date to);

    List<ProcessSourceInformationInstance> getSourceDocuments(ProcessInstance processInstance);

    List<ProcessTemplateSourceInformationProperties> getProcessTemplateSourceInformationProperties(ProcessTemplate processTemplate);

    List<ProcessTemplate> getProcessTemplatesByName(String name);

    List<TraceInformation> findAllTraceInformation();

    PlotPreset getPlotPresetById(Long id);

    /**
     * getById exists for int and long. An int argument, or an Integer, which unboxes to int,
     * selects the int version; a long or Long argument selects the long version.
     */
    ProcessInstance getById(int id);

    ProcessInstance getById(long id);

    /**
     * There are four startNewProcess overloads: template and user; template, name and user; that
     * plus a ResourceInstallation; or that plus a boolean named sandbox. With four arguments, a
     * null fourth argument picks the ResourceInstallation version, since a boolean cannot be null.
     */
    ProcessInstance startNewProcess(ProcessTemplate processTemplate, MasterUser masterUser);

    ProcessInstance startNewProcess(ProcessTemplate processTemplate, String name, MasterUser masterUser);

    ProcessInstance startNewProcess(ProcessTemplate processTemplate, String name, MasterUser masterUser, ResourceInstallation resourceInstallation);

    ProcessInstance startNewProcess(ProcessTemplate processTemplate, String name, MasterUser masterUser, boolean sandbox);

    ProcessTemplate getProcessTemplateById(Long id);

    ProcessTemplateReportProperties findProcessTemplateReportPropertiesByProcessTemplate(ProcessTemplate processTemplate);

    /**
     * Has the same parameter and return types as findInformationByInstallation, so only the name
     * separates the two at a call site.
     */
    List<DivisionResourceInstallations> findInformationByResourceInstallation(ResourceInstallation resourceInstallation);

    Set<FieldUser> getUsersRelatedToProcessPart(ProcessInstance processInstance, Division division);

    /**
     * Overloaded for a FieldUser and a MasterUser, both returning a Set of instances.
     */
    Set<ProcessInstance> getUserRelatedOpenInstances(FieldUser fieldUser);

    Set<ProcessInstance> getUserRelatedOpenInstances(MasterUser masterUser);

    /**
     * Returns a single adapter per instance, unlike findCapaByProcessInstance, which returns a
     * list.
     */
    SurrogateCapaPlanAdapter findSurrogateCapaPlanByProcessInstance(ProcessInstance processInstance);

    /**
     * Returns a primitive boolean for a division and instance pair.
     */
    boolean checkDivisionExecutability(Division division, ProcessInstance processInstance);

    void addAssignationHistory(DivisionTaskAssignationHistory divisionTaskAssignationHistory);

    void completeDivisionTaskWithOutPersist(DivisionTask divisionTask, MasterUser masterUser);

    void delete(ProcessTemplate processTemplate);

    void dublicate(DivisionTask divisionTask, MasterUser masterUser);

    void notifyBpmnAboutNewInstance(ProcessInstance processInstance);

    /**
     * The save overloads are chosen by the argument's compile-time type, and each one takes a
     * different entity, from Capa to TraceInformation.
     */
    void save(Capa capa);

    void save(DivisionDefaultRole divisionDefaultRole);

    void save(DivisionResourceInstallations divisionResourceInstallations);

    void save(FiveWhyElement fiveWhyElement);

    void save(GeneratedCode generatedCode);

    void save(IsikawaDataElementJson isikawaDataElementJson);

    void save(ProcessSourceInformationInstance processSourceInformationInstance);

    void save(ProcessTemplateReportProperties processTemplateReportProperties);

    void save(SurrogateCapaPlanAdapter surrogateCapaPlanAdapter);

    void save(TraceInformation traceInformation);

    void saveDivisionTask(DivisionTask divisionTask);

    void saveProcessInstance(ProcessInstance processInstance, MasterUser masterUser);

    void saveProcessTemplate(ProcessTemplate processTemplate);

    /**
     * testDivision and testSpecificationVersion each take the object and a MasterUser and return
     * nothing.
     */
    void testDivision(Division division, MasterUser masterUser);

    void testSpecificationVersion(SpecificationVersion specificationVersion, MasterUser masterUser);

    /**
     * update takes only the instance, while saveProcessInstance also requires a MasterUser.
     */
    void update(ProcessInstance processInstance);
}
