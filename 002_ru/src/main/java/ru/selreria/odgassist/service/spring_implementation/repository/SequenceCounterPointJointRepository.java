/*
 * Spring Data JPA repository for SequenceCounterPointJoint; findByPoint returns all joint rows
 * that refer to the given Point, or an empty list.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.SequenceCounterPointJoint;

public interface SequenceCounterPointJointRepository extends JpaRepository<SequenceCounterPointJoint, Long> {

    List<SequenceCounterPointJoint> findByPoint(Point point);
}
