/*
 * Turns each application event into one saved audit row: the public event methods format a Russian
 * message and hand it to record, with an operation type, the user name and an optional consumer.
 * record stamps the current date, resolves the user link, lets the consumer attach the entity,
 * then saves through the audit repository. Divisions, points, resource types, resource
 * installations and division tasks are attached through their own link properties. Specifications,
 * their versions and storage positions are attached by class name and id through entity(). The
 * find methods only pass their query on to the repository.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.AuditTrailService;
import ru.selreria.odgassist.service.spring_implementation.repository.AuditTrailRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRepository;

/**
 * Writes one audit-trail row per event: who (the user's name and, when a user has that nick name,
 * a link to it), when, what kind of operation, a readable description and the entity concerned.
 */
public class SpringAuditTrailService implements AuditTrailService {

    /**
     * Every recorded event ends in exactly one save here; the finder, save and delete methods also
     * go through it.
     */
    private final AuditTrailRepository auditTrailRepository;
    /**
     * Used only to turn a user name into a link to the user with that nick name.
     */
    private final MasterUserRepository masterUserRepository;

    public SpringAuditTrailService(AuditTrailRepository auditTrailRepository, MasterUserRepository masterUserRepository) {
        this.auditTrailRepository = auditTrailRepository;
        this.masterUserRepository = masterUserRepository;
    }

    /**
     * The operation type may be null (login, logout, failed login, task opened), and so may
     * details (menu clicks). The user name is kept as text whether or not a matching user exists.
     */
    private void record(AuditTrailOperationType operationType, String operation, String userName, Consumer<AuditTrail> details) {
        AuditTrail auditTrail = new AuditTrail();
        auditTrail.setEventDate(new Date());
        auditTrail.setOperationType(operationType);
        auditTrail.setOperation(operation);
        auditTrail.setMasterUser(userName);
        // A null name, as for a failed login, skips the lookup and leaves both the name and the
        // link empty.
        if (userName != null) {
            List<MasterUser> users = masterUserRepository.findByNickName(userName);
            // When several users share the nick name, the first one returned is linked; when none
            // does, only the text name is kept.
            if (!users.isEmpty()) {
                auditTrail.setMasterUserLink(users.get(0));
            }
        }
        // The consumer runs after the common fields are set, so anything it sets takes precedence
        // over them.
        if (details != null) {
            details.accept(auditTrail);
        }
        // Each call saves exactly one new row.
        auditTrailRepository.save(auditTrail);
    }

    /**
     * Used for entities without a dedicated link property. It stores the runtime class name and
     * the id as a long: a specification with id 42 gives its class name and 42. A null id, as for
     * an instance not yet stored, leaves the entity id empty.
     */
    private static Consumer<AuditTrail> entity(Object entity, Number id) {
        return auditTrail -> {
            auditTrail.setClassName(entity.getClass().getName());
            auditTrail.setEntityId(id == null ? null : id.longValue());
        };
    }

    @Override
    public List<AuditTrail> findByConnectedPoint(Point point) {
        return auditTrailRepository.findByConnectedPoint(point);
    }

    @Override
    public List<AuditTrail> findByDivisionTask(DivisionTask divisionTask) {
        return auditTrailRepository.findByDivisionTask(divisionTask);
    }

    @Override
    public List<AuditTrail> findByResourceStoragePosition(ResourceStoragePosition resourceStoragePosition) {
        // Storage positions have no link property, so their rows are found by the class name and
        // id that entity() wrote in the storage-position events below.
        return auditTrailRepository.findByClassNameAndEntityId(ResourceStoragePosition.class.getName(), resourceStoragePosition.getId());
    }

    @Override
    public List<AuditTrail> findByResourceType(ResourceType resourceType) {
        // Matches rows linked through the resource type property, including the source-type
        // additions and removals recorded for the prepared type.
        return auditTrailRepository.findByResourceType(resourceType);
    }

    @Override
    public void addNewPreparationResourceTypeSource(ResourceType resourceType, ResourceType source, String userName) {
        // The row is linked only to the type being prepared; the source type appears in the
        // message text alone.
        record(AuditTrailOperationType.EDIT, String.format("Добавлен исходный тип ресурса %s (id %s) для приготовления типа %s (id %s)",
                source, source.getId(), resourceType, resourceType.getId()), userName, a -> a.setResourceType(resourceType));
    }

    @Override
    public void removeDependentResourceType(ResourceType resourceType, ResourceType dependent, String userName) {
        // Linked the same way as an added source: the removed type is named only in the text.
        record(AuditTrailOperationType.DELETE, String.format("Удален исходный тип ресурса %s (id %s) для приготовления типа %s (id %s)",
                dependent, dependent.getId(), resourceType, resourceType.getId()), userName, a -> a.setResourceType(resourceType));
    }

    @Override
    public void addReferenceToSpecificationVersion(DivisionReferences divisionReferences, SpecificationVersion specificationVersion, String userName) {
        // Linked to the specification version by class name and id; the division reference appears
        // only as an id in the text.
        record(AuditTrailOperationType.EDIT, String.format("В версию %s спецификации (id %s) добавлена ссылка на методику (id %s)",
                specificationVersion.getVersionNumber(), specificationVersion.getId(), divisionReferences.getId()),
                userName, entity(specificationVersion, specificationVersion.getId()));
    }

    @Override
    public void badCredentials(String message, String remoteAddress) {
        // No user name is recorded; the remote address goes into the message, and the class name
        // "login" groups the row with successful logins.
        record(null, String.format("Неудачная попытка входа с адреса %s: %s", remoteAddress, message), null,
                a -> a.setClassName("login"));
    }

    @Override
    public void login(String login, String userName) {
        // No operation type is set; the class name "login" marks the row as a session event rather
        // than an entity change.
        record(null, String.format("Вход в систему: %s", login), userName, a -> a.setClassName("login"));
    }

    @Override
    public void logout(String login, String userName) {
        // Apart from the text, only the class name "logout" tells this row apart from a login row.
        record(null, String.format("Выход из системы: %s", login), userName, a -> a.setClassName("logout"));
    }

    /**
     * With no details consumer, the row carries neither an entity class name nor an entity id.
     */
    public void menuClick(String menuItem, String userName) {
        record(AuditTrailOperationType.MENU_CLICK, String.format("Переход в меню %s", menuItem), userName, null);
    }

    @Override
    public void changeDivisionProperties(Division division, String userName) {
        // Linked through the connected division property; the message uses the division's string
        // form and its id.
        record(AuditTrailOperationType.EDIT, String.format("Изменены свойства методики %s (id %s)", division, division.getId()),
                userName, a -> a.setConnectedDivision(division));
    }

    @Override
    public void createDivision(Division division, String userName) {
        record(AuditTrailOperationType.CREATE, String.format("Создана методика %s (id %s)", division, division.getId()),
                userName, a -> a.setConnectedDivision(division));
    }

    @Override
    public void changePointProperties(Point point, String userName) {
        // Points are named by getName rather than by their string form, and the row links through
        // the connected point property.
        record(AuditTrailOperationType.EDIT, String.format("Изменены свойства параметра %s (id %s)", point.getName(), point.getId()),
                userName, a -> a.setConnectedPoint(point));
    }

    @Override
    public void createPoint(Point point, String userName) {
        record(AuditTrailOperationType.CREATE, String.format("Создан параметр %s (id %s)", point.getName(), point.getId()),
                userName, a -> a.setConnectedPoint(point));
    }

    @Override
    public void changeResourceInstallation(ResourceInstallation resourceInstallation, String userName) {
        // The change, create and delete events for resource installations differ only in operation
        // type and wording; each one links through the resource installation property.
        record(AuditTrailOperationType.EDIT, String.format("Изменен ресурс %s (id %s)", resourceInstallation, resourceInstallation.getId()),
                userName, a -> a.setResourceInstallation(resourceInstallation));
    }

    @Override
    public void createResourceInstallation(ResourceInstallation resourceInstallation, String userName) {
        record(AuditTrailOperationType.CREATE, String.format("Создан ресурс %s (id %s)", resourceInstallation, resourceInstallation.getId()),
                userName, a -> a.setResourceInstallation(resourceInstallation));
    }

    @Override
    public void deleteResourceInstallation(ResourceInstallation resourceInstallation, String userName) {
        record(AuditTrailOperationType.DELETE, String.format("Удален ресурс %s (id %s)", resourceInstallation, resourceInstallation.getId()),
                userName, a -> a.setResourceInstallation(resourceInstallation));
    }

    @Override
    public void reclaimResourceInstallation(ResourceInstallation resourceInstallation, String userName) {
        // Has its own operation type instead of EDIT, so a return to work can be told apart from
        // an ordinary change.
        record(AuditTrailOperationType.RESOURCE_REINSTALLATION, String.format("Ресурс %s (id %s) возвращен в работу", resourceInstallation, resourceInstallation.getId()),
                userName, a -> a.setResourceInstallation(resourceInstallation));
    }

    @Override
    public void changeResourceType(ResourceType resourceType, String userName) {
        record(AuditTrailOperationType.EDIT, String.format("Изменен тип ресурса %s (id %s)", resourceType, resourceType.getId()),
                userName, a -> a.setResourceType(resourceType));
    }

    @Override
    public void createResourceType(ResourceType resourceType, String userName) {
        record(AuditTrailOperationType.CREATE, String.format("Создан тип ресурса %s (id %s)", resourceType, resourceType.getId()),
                userName, a -> a.setResourceType(resourceType));
    }

    @Override
    public void changeSpecification(Specification specification, String userName) {
        // Specifications are attached by class name and id through entity().
        record(AuditTrailOperationType.EDIT, String.format("Изменена спецификация %s (id %s)", specification, specification.getId()),
                userName, entity(specification, specification.getId()));
    }

    @Override
    public void createSpecification(Specification specification, String userName) {
        record(AuditTrailOperationType.CREATE, String.format("Создана спецификация %s (id %s)", specification, specification.getId()),
                userName, entity(specification, specification.getId()));
    }

    @Override
    public void createNewVersionOfSpecification(Specification specification, SpecificationVersion specificationVersion, String userName) {
        // The row is attached to the new version by its class name and id, while the message names
        // the specification.
        record(AuditTrailOperationType.CREATE, String.format("Создана версия %s спецификации %s (id %s)",
                specificationVersion.getVersionNumber(), specification, specification.getId()),
                userName, entity(specificationVersion, specificationVersion.getId()));
    }

    @Override
    public void changeStoragePosition(ResourceStoragePosition position, String userName) {
        // Attached by class name and id, the same keys that findByResourceStoragePosition looks
        // up.
        record(AuditTrailOperationType.EDIT, String.format("Изменено место хранения %s (id %s)", position, position.getId()),
                userName, entity(position, position.getId()));
    }

    @Override
    public void createStoragePosition(ResourceStoragePosition position, String userName) {
        record(AuditTrailOperationType.CREATE, String.format("Создано место хранения %s (id %s)", position, position.getId()),
                userName, entity(position, position.getId()));
    }

    @Override
    public void deleteStoragePosition(ResourceStoragePosition position, String userName) {
        // The id is kept as a plain number, so the row still names the position after it is
        // removed.
        record(AuditTrailOperationType.DELETE, String.format("Удалено место хранения %s (id %s)", position, position.getId()),
                userName, entity(position, position.getId()));
    }

    @Override
    public void stashStoragePosition(ResourceStoragePosition position, String userName) {
        // Archiving is recorded as an EDIT, not as a DELETE.
        record(AuditTrailOperationType.EDIT, String.format("Место хранения %s (id %s) убрано в архив", position, position.getId()),
                userName, entity(position, position.getId()));
    }

    @Override
    public void taskChecked(DivisionTask divisionTask, String userName) {
        // The row carries both the task and the process it belongs to.
        record(AuditTrailOperationType.EDIT, String.format("Задача %s (id %s) проверена", divisionTask.getPseudoname(), divisionTask.getId()),
                userName, a -> {
                    a.setDivisionTask(divisionTask);
                    a.setProcessInstance(divisionTask.getProcess());
                });
    }

    @Override
    public void taskOpen(DivisionTask divisionTask, String userName) {
        // Opening a task has no operation type, unlike checking it, which is recorded as an EDIT.
        record(null, String.format("Открыта задача %s (id %s)", divisionTask.getPseudoname(), divisionTask.getId()),
                userName, a -> {
                    a.setDivisionTask(divisionTask);
                    a.setProcessInstance(divisionTask.getProcess());
                });
    }

    @Override
    public void save(AuditTrail auditTrail) {
        // Saves the row as given: no date, user or link is filled in, unlike in record.
        auditTrailRepository.save(auditTrail);
    }

    @Override
    public void delete(AuditTrail auditTrail) {
        auditTrailRepository.delete(auditTrail);
    }
}
