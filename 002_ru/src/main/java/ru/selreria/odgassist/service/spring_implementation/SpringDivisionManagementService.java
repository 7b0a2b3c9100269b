/*
 * Serves divisions, their specifications and related settings through the shared JPA helpers and a
 * few repositories. Reads use short JPQL clauses on the entity alias e, or repository finders.
 * Writes go through store, a repository's save, or a transaction where several steps must commit
 * together. Specifications are flagged as deleted, never removed. The specification list lookups
 * filter flagged rows out, except findSpecificationsByDelete(true), which returns only flagged
 * rows. A new division numbered 0 takes its id as its number, and copy builds a new specification
 * that holds a copy of the current version.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.List;

import org.springframework.context.ApplicationContext;

import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.optimaldrive.odg.deviation.domain.NormativeDocument;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaProperties;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;
import ru.selreria.odgassist.model.DivGroup;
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
import ru.selreria.odgassist.service.DivisionManagementService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionReferenceRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ReferenceValueRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.SpecificationVersionRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.TechProcessStageRepository;

public class SpringDivisionManagementService extends JpaServiceSupport implements DivisionManagementService {

    public SpringDivisionManagementService(ApplicationContext applicationContext) {
        super(applicationContext);
    }


    @Override
    public CapaToProcessTemplateSettings findByDivision(Division division) {
        // The clause names the entity e, as in every where and first call below.
        return first(CapaToProcessTemplateSettings.class, "where e.capaDivision = ?1", division);
    }

    @Override
    public Division getDivisionById(Long id) {
        // A null id returns null before findOne is reached.
        return id == null ? null : repository(DivisionRepository.class).findOne(id);
    }

    @Override
    public DivisionLogicalProperties findDivisionLogicalPropertiesByDivision(Division division) {
        return first(DivisionLogicalProperties.class, "where e.division = ?1", division);
    }

    @Override
    public DivisionMetadata findDivisionMetadata(Long id) {
        return byId(DivisionMetadata.class, id);
    }

    @Override
    public DivisionResourceProperties getResourceProperty(Long id) {
        return byId(DivisionResourceProperties.class, id);
    }

    @Override
    public List<ApprovalHistory> getApprovalHistoryOfDivisionTask(DivisionTask divisionTask) {
        // Ordered by date ascending, so the oldest approval step comes first.
        return where(ApprovalHistory.class, "where e.divisionTask = ?1 order by e.date", divisionTask);
    }

    @Override
    public List<Division> findAll() {
        return repository(DivisionRepository.class).findAll();
    }

    @Override
    public List<DivisionReferences> findDivisionReferenceByDivision(Division division) {
        return repository(DivisionReferenceRepository.class).findByDivision(division);
    }

    @Override
    public List<DivisionResourceProperties> getResourceProperties(Division division) {
        return where(DivisionResourceProperties.class, "where e.division = ?1", division);
    }

    /**
     * The resource properties of the resource type (its dependencies) that accept the source type.
     */
    @Override
    public List<DivisionResourceProperties> getResourceProperties(ResourceType resourceType, ResourceType sourceType) {
        // distinct keeps each properties row once, even if the join over possibleTypes matches it
        // more than once.
        return query(DivisionResourceProperties.class, "select distinct p from " + entity(DivisionResourceProperties.class)
                + " p join p.possibleTypes t where p.resourceType = ?1 and t = ?2", resourceType, sourceType);
    }

    @Override
    public List<Mixture> findAllMixtures() {
        return all(Mixture.class);
    }

    @Override
    public List<Mixture> findByHiddenFromSearchAndMixtureType(Boolean hiddenFromSearch, MixtureType mixtureType) {
        // A null hiddenFromSearch matches no rows, since an equality with a null parameter is
        // never true.
        return where(Mixture.class, "where e.hiddenFromSearch = ?1 and e.mixtureType = ?2", hiddenFromSearch, mixtureType);
    }

    @Override
    public List<Mixture> findMixturesByHiddenFromSearch(boolean hiddenFromSearch) {
        // The flag is a primitive, so this lookup always filters on true or false.
        return where(Mixture.class, "where e.hiddenFromSearch = ?1", hiddenFromSearch);
    }

    @Override
    public List<Producers> findAllProducers() {
        return all(Producers.class);
    }

    @Override
    public List<Specification> findSpecification(Mixture mixture) {
        // Rows whose delete flag was never set hold null, so null counts as not deleted.
        return where(Specification.class, "where e.mixture = ?1 and (e.internalDeleteFlag is null or e.internalDeleteFlag = false)", mixture);
    }

    @Override
    public List<Specification> findSpecifications() {
        return where(Specification.class, "where e.internalDeleteFlag is null or e.internalDeleteFlag = false");
    }

    @Override
    public List<Specification> findSpecifications(Mixture mixture, Producers producers) {
        return where(Specification.class, "where e.mixture = ?1 and e.producers = ?2 and (e.internalDeleteFlag is null or e.internalDeleteFlag = false)", mixture, producers);
    }

    @Override
    public List<Specification> findSpecifications(Mixture mixture, TechProcessStage techProcessStage) {
        return where(Specification.class, "where e.mixture = ?1 and e.techProcessStage = ?2 and (e.internalDeleteFlag is null or e.internalDeleteFlag = false)", mixture, techProcessStage);
    }

    @Override
    public List<Specification> findSpecifications(ProcessTemplate processTemplate) {
        return where(Specification.class, "where e.processTemplate = ?1 and (e.internalDeleteFlag is null or e.internalDeleteFlag = false)", processTemplate);
    }

    @Override
    public List<Specification> findSpecificationsByDelete(Boolean deleted) {
        // true returns only flagged specifications; false and null both return the unflagged ones,
        // so no call returns both sets together.
        if (Boolean.TRUE.equals(deleted)) {
            return where(Specification.class, "where e.internalDeleteFlag = true");
        }
        return findSpecifications();
    }

    @Override
    public Specification findSpecificationById(Long id) {
        // No delete-flag clause is applied here, unlike in the list lookups.
        return byId(Specification.class, id);
    }

    @Override
    public SpecificationVersion findSpecificationVersionById(Long id) {
        // Same null guard as in getDivisionById.
        return id == null ? null : repository(SpecificationVersionRepository.class).findOne(id);
    }

    @Override
    public SurrogateCapaProperties findSurrogatePropertiesByDivision(Division division) {
        return first(SurrogateCapaProperties.class, "where e.parentDivision = ?1", division);
    }

    @Override
    public void addDivision(Division division) {
        // The first save gives the division the id that the number below is taken from. The id is
        // read from the instance passed in, which SavedInstanceKeeper updates when a save merges
        // into a separate copy.
        repository(DivisionRepository.class).save(division);
        // 0 means no number was given. A new division saved with id 57 gets number 57 and is saved
        // a second time, while one given number 12 keeps it and is saved only once.
        if (division.getDivisionNumber() == 0) {
            // a new block is numbered by its id, as the block editor numbers its blocks: points are looked up by block number
            division.setDivisionNumber(division.getId().intValue());
            repository(DivisionRepository.class).save(division);
        }
    }

    /**
     * A new specification named as given, with the source's mixture, producers, stage and process
     * template, and a copy of its current version.
     */
    @Override
    public void copy(Specification specification, String name, MasterUser masterUser) {
        // Every step runs in one transaction, so a failure leaves neither the new specification
        // nor its version.
        tx().execute(status -> {
            Specification copy = new Specification();
            copy.setNameOfSpecification(name);
            copy.setMixture(specification.getMixture());
            copy.setProducers(specification.getProducers());
            copy.setTechProcessStage(specification.getTechProcessStage());
            copy.setProcessTemplate(specification.getProcessTemplate());
            copy.setPointToSelectSpecification(specification.getPointToSelectSpecification());
            // The copy is persisted first, so it is managed before the new version refers to it.
            em().persist(copy);
            SpecificationVersion current = specification.getCurrentSpecification();
            // A source without a current version gives a copy without one.
            if (current != null) {
                SpecificationVersion version = new SpecificationVersion();
                version.setCreator(masterUser);
                version.setSpecification(copy);
                // Keeps the current version's number and the same division references; this call
                // also stores the version.
                copySpecificationVersion(current, version, current.getVersionNumber());
                // Needed again because copySpecificationVersion sets the source version's own
                // specification, which is the original; without this step the new version would
                // belong to the original specification.
                version.setSpecification(copy);
                em().merge(version);
                // The copy is managed after persist, so this link is written when the transaction
                // commits.
                copy.setCurrentSpecification(version);
            }
            return null;
        });
    }

    /**
     * Fills the target version from the source: same specification and division references, the
     * new version number.
     */
    @Override
    public void copySpecificationVersion(SpecificationVersion source, SpecificationVersion target, String versionNumber) {
        target.setSpecification(source.getSpecification());
        target.setVersionNumber(versionNumber);
        // The same reference objects are shared, not duplicated, and are added to whatever the
        // target already holds.
        target.getDivisionReferences().addAll(source.getDivisionReferences());
        // The target is stored here, so callers need not save it themselves.
        store(target);
    }

    @Override
    public void delete(Producers producers) {
        // Producers go through the helper's remove rather than a delete flag.
        remove(producers);
    }

    /**
     * Specifications are only flagged as deleted, so the results that refer to them stay readable.
     */
    @Override
    public void delete(Specification specification) {
        // The flag is set before store, so the stored state includes it.
        specification.setInternalDeleteFlag(true);
        store(specification);
    }

    @Override
    public void deleteMetadata(DivisionMetadata divisionMetadata) {
        remove(divisionMetadata);
    }

    @Override
    public void remove(DivisionResourceProperties divisionResourceProperties) {
        super.remove(divisionResourceProperties);
    }

    @Override
    /**
     * Takes the block out of the groups that list it. Its row stays (stashed by the caller): tasks,
     * templates, its history and the audit entry written after the removal refer to it.
     */
    public void removeDivision(Division division) {
        tx().execute(status -> {
            // The groups come from a query inside the transaction, so removing the division from
            // their collections is written at commit without any save call.
            for (DivGroup group : query(DivGroup.class, "select g from " + entity(DivGroup.class) + " g join g.divisions d where d = ?1", division)) {
                group.getDivisions().remove(division);
            }
            return null;
        });
    }

    @Override
    public void save(CapaToProcessTemplateSettings settings) {
        store(settings);
    }

    @Override
    public void save(DivisionLogicalProperties divisionLogicalProperties) {
        store(divisionLogicalProperties);
    }

    @Override
    public void save(DivisionMetadata divisionMetadata) {
        store(divisionMetadata);
    }

    @Override
    public void save(DivisionReferences divisionReferences) {
        // DivisionReferences, ReferenceValue, SpecificationVersion and TechProcessStage are saved
        // through their repositories; the other types go through store.
        repository(DivisionReferenceRepository.class).save(divisionReferences);
    }

    @Override
    public void save(DivisionResourceProperties divisionResourceProperties) {
        store(divisionResourceProperties);
    }

    @Override
    public void save(DivisionUserAssignment divisionUserAssignment) {
        store(divisionUserAssignment);
    }

    @Override
    public void save(Mixture mixture) {
        store(mixture);
    }

    @Override
    public void save(NormativeDocument normativeDocument) {
        store(normativeDocument);
    }

    @Override
    public void save(Producers producers) {
        store(producers);
    }

    @Override
    public void save(ReferenceValue referenceValue) {
        repository(ReferenceValueRepository.class).save(referenceValue);
    }

    @Override
    public void save(Specification specification) {
        store(specification);
    }

    @Override
    public void save(SpecificationVersion specificationVersion) {
        repository(SpecificationVersionRepository.class).save(specificationVersion);
    }

    @Override
    public void save(SurrogateCapaProperties surrogateCapaProperties) {
        store(surrogateCapaProperties);
    }

    @Override
    public void save(TechProcessStage techProcessStage) {
        repository(TechProcessStageRepository.class).save(techProcessStage);
    }

    @Override
    public void saveApprovalHistory(ApprovalHistory approvalHistory) {
        store(approvalHistory);
    }

    /**
     * A reference whose use flag was never set is used by default.
     */
    @Override
    public void setDefaultRoleToDivisionReference(DivisionReferences divisionReferences) {
        // Only null is replaced, so an explicit false stays false. Nothing is saved here; the
        // caller stores the reference.
        if (divisionReferences.getUsed() == null) {
            divisionReferences.setUsed(true);
        }
    }

    @Override
    public void updateDivision(Division division) {
        // Unlike addDivision, no number is assigned here, so a division numbered 0 keeps 0.
        repository(DivisionRepository.class).save(division);
    }
}
