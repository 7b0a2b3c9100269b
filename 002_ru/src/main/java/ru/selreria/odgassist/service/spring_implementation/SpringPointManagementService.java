/*
 * Stores and finds points, their string parameters, sequence counters and the joint records that
 * bind a counter to a point. Tags are one free-text field per point, so tag search first narrows
 * rows with a LIKE query and then checks whole tokens with tagsContain. Deleting a point and
 * rebinding its counter each run inside a single tx() callback, covering the joints, the audit row
 * and the point.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.SequenceCounter;
import ru.selreria.odgassist.model.SequenceCounterPointJoint;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.PointManagementService;
import ru.selreria.odgassist.service.spring_implementation.repository.ParameterStringParametersRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.SequenceCounterPointJointRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.SequenceCounterRepository;

public class SpringPointManagementService extends JpaServiceSupport implements PointManagementService {

    public SpringPointManagementService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public ParameterStringParameters findParameterStringParametersById(Long id) {
        return id == null ? null : repository(ParameterStringParametersRepository.class).findOne(id);
    }

    @Override
    public Point savePoint(Point point) {
        // options added to the point unsaved (as the test creator adds answers) are stored with it
        point.getParameters().stream().filter(parameter -> parameter.getId() == null).forEach(this::store);
        return store(point);
    }

    /**
     * Tags are kept as one text, separated by commas, semicolons or spaces.
     */
    static boolean tagsContain(String tags, String tag) {
        // Null or blank tags never match. Tokens are compared whole and case-sensitively: "a, b;c
        // d" gives a, b, c and d, so "b" matches while "ab" and "B" do not.
        return tags != null && !tags.trim().isEmpty()
                && Arrays.stream(tags.split("[,;\\s]+")).anyMatch(t -> t.equals(tag));
    }

    @Override
    public Boolean pointTagsNotEmptyAndContains(Point point, String tag) {
        return tagsContain(point.getTags(), tag);
    }

    @Override
    public List<Point> findPointByTag(String tag) {
        // The LIKE pattern only preselects rows that contain the text anywhere, such as "label"
        // for tag "lab", and tagsContain then keeps only exact tokens. A % or _ in the tag acts as
        // a wildcard in the query, but the filter still requires an exact token.
        return where(Point.class, "where e.tags like ?1", "%" + tag + "%").stream()
                .filter(point -> tagsContain(point.getTags(), tag))
                .collect(Collectors.toList());
    }

    @Override
    public Point getPointById(Long id) {
        return byId(Point.class, id);
    }

    @Override
    public SequenceCounter findSequenceCounter(Point point) {
        List<SequenceCounterPointJoint> joints = repository(SequenceCounterPointJointRepository.class).findByPoint(point);
        // Only the first joint's counter is returned; save(SequenceCounter, Point) leaves one
        // joint per point.
        return joints.isEmpty() ? null : joints.get(0).getSequenceCounter();
    }

    @Override
    public Set<Point> getPointByDivisionNumber(int divisionNumber) {
        // The LinkedHashSet drops repeated points and keeps the query's row order.
        return new LinkedHashSet<>(where(Point.class, "where e.division.divisionNumber = ?1", divisionNumber));
    }

    /**
     * Removes the point and writes an audit-trail row with the reason.
     */
    @Override
    public void deletePoint(Point point, MasterUser masterUser, String reason) {
        tx().execute(status -> {
            // Joints are removed before the point so that none refers to it when it is deleted;
            // each is merged first because remove needs a managed instance.
            for (SequenceCounterPointJoint joint : repository(SequenceCounterPointJointRepository.class).findByPoint(point)) {
                em().remove(em().merge(joint));
            }
            AuditTrail auditTrail = new AuditTrail();
            auditTrail.setEventDate(new java.util.Date());
            auditTrail.setOperationType(AuditTrailOperationType.DELETE);
            auditTrail.setClassName(Point.class.getName());
            auditTrail.setEntityId(point.getId());
            auditTrail.setMasterUser(masterUser == null ? null : masterUser.getNickName());
            auditTrail.setMasterUserLink(masterUser);
            auditTrail.setOperation(String.format("Удаление параметра %s (id %s): %s", point.getName(), point.getId(), reason));
            em().persist(auditTrail);
            // A point that is already managed is removed directly, and a detached one is merged
            // first.
            em().remove(em().contains(point) ? point : em().merge(point));
            return null;
        });
    }

    @Override
    public void save(ParameterStringParameters parameterStringParameters) {
        repository(ParameterStringParametersRepository.class).save(parameterStringParameters);
    }

    @Override
    public void save(SequenceCounter sequenceCounter) {
        repository(SequenceCounterRepository.class).save(sequenceCounter);
    }

    /**
     * Saves the counter and binds it to the point, replacing the counter the point had.
     */
    @Override
    public void save(SequenceCounter sequenceCounter, Point point) {
        tx().execute(status -> {
            SequenceCounterPointJointRepository joints = repository(SequenceCounterPointJointRepository.class);
            // The counter is saved first so that the joint refers to the instance the repository
            // returns; every existing joint of the point is then deleted, leaving exactly one new
            // joint.
            SequenceCounter stored = repository(SequenceCounterRepository.class).save(sequenceCounter);
            for (SequenceCounterPointJoint joint : joints.findByPoint(point)) {
                joints.delete(joint);
            }
            SequenceCounterPointJoint joint = new SequenceCounterPointJoint();
            joint.setPoint(point);
            joint.setSequenceCounter(stored);
            joints.save(joint);
            return null;
        });
    }
}
