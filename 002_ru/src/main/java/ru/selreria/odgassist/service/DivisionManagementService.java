/*
 * Declares reads and writes for divisions and the data attached to them: metadata, logical and
 * resource properties, references, approval history, and specifications with their versions,
 * mixtures and producers. Its argument types come from the application's model and from the print
 * control and deviation packages. DefaultService supplies one cached
 * SpringDivisionManagementService for the current target and context.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.optimaldrive.odg.deviation.domain.NormativeDocument;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaProperties;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionLogicalProperties;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.DivisionUserAssignment;
import ru.selreria.odgassist.model.MixtureType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ApprovalHistory;
import ru.selreria.odgassist.model.process.CapaToProcessTemplateSettings;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;

public interface DivisionManagementService {

    CapaToProcessTemplateSettings findByDivision(Division division);

    Division getDivisionById(Long id);

    DivisionLogicalProperties findDivisionLogicalPropertiesByDivision(Division division);

    DivisionMetadata findDivisionMetadata(Long id);

    /**
     * Returns one DivisionResourceProperties by id, while both getResourceProperties overloads
     * return lists.
     */
    DivisionResourceProperties getResourceProperty(Long id);

    List<ApprovalHistory> getApprovalHistoryOfDivisionTask(DivisionTask divisionTask);

    List<Division> findAll();

    List<DivisionReferences> findDivisionReferenceByDivision(Division division);

    List<DivisionResourceProperties> getResourceProperties(Division division);

    /**
     * This overload takes two ResourceType values, a type and then a source type; both share one
     * type, so the compiler cannot catch them swapped.
     */
    List<DivisionResourceProperties> getResourceProperties(ResourceType resourceType, ResourceType sourceType);

    List<Mixture> findAllMixtures();

    /**
     * Takes a boxed Boolean, so null can be passed. findMixturesByHiddenFromSearch takes a
     * primitive boolean instead, and unboxing a null Boolean into it throws NullPointerException.
     */
    List<Mixture> findByHiddenFromSearchAndMixtureType(Boolean hiddenFromSearch, MixtureType mixtureType);

    List<Mixture> findMixturesByHiddenFromSearch(boolean hiddenFromSearch);

    List<Producers> findAllProducers();

    /**
     * Despite the singular name, this returns a list like the findSpecifications overloads.
     */
    List<Specification> findSpecification(Mixture mixture);

    List<Specification> findSpecifications();

    /**
     * These two overloads differ only in the second argument, a Producers or a TechProcessStage.
     */
    List<Specification> findSpecifications(Mixture mixture, Producers producers);

    List<Specification> findSpecifications(Mixture mixture, TechProcessStage techProcessStage);

    List<Specification> findSpecifications(ProcessTemplate processTemplate);

    /**
     * Boxed Boolean parameter, so the signature accepts null.
     */
    List<Specification> findSpecificationsByDelete(Boolean deleted);

    Specification findSpecificationById(Long id);

    SpecificationVersion findSpecificationVersionById(Long id);

    SurrogateCapaProperties findSurrogatePropertiesByDivision(Division division);

    void addDivision(Division division);

    void copy(Specification specification, String name, MasterUser masterUser);

    /**
     * Source comes before target; both are SpecificationVersion, so swapping them still compiles.
     */
    void copySpecificationVersion(SpecificationVersion source, SpecificationVersion target, String versionNumber);

    void delete(Producers producers);

    void delete(Specification specification);

    void deleteMetadata(DivisionMetadata divisionMetadata);

    void remove(DivisionResourceProperties divisionResourceProperties);

    void removeDivision(Division division);

    /**
     * The save overloads are chosen by the compile-time type of the argument, so a value held in a
     * variable of a broader type, such as Object, matches none of them.
     */
    void save(CapaToProcessTemplateSettings capaToProcessTemplateSettings);

    void save(DivisionLogicalProperties divisionLogicalProperties);

    void save(DivisionMetadata divisionMetadata);

    void save(DivisionReferences divisionReferences);

    void save(DivisionResourceProperties divisionResourceProperties);

    void save(DivisionUserAssignment divisionUserAssignment);

    void save(Mixture mixture);

    void save(NormativeDocument normativeDocument);

    void save(Producers producers);

    void save(ReferenceValue referenceValue);

    void save(Specification specification);

    void save(SpecificationVersion specificationVersion);

    void save(SurrogateCapaProperties surrogateCapaProperties);

    void save(TechProcessStage techProcessStage);

    /**
     * Approval history has its own saveApprovalHistory rather than another save overload.
     */
    void saveApprovalHistory(ApprovalHistory approvalHistory);

    void setDefaultRoleToDivisionReference(DivisionReferences divisionReferences);

    void updateDivision(Division division);
}
