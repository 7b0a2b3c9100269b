/*
 * Spring Data JPA repository for DesktopSweepPointV2. findByFixDateBetween returns rows whose
 * fixDate lies from from to to, with both ends included, and findByParentPoint returns those under
 * one Point.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;

public interface DesktopSweepPointV2Repository extends JpaRepository<DesktopSweepPointV2, Long> {

    List<DesktopSweepPointV2> findByFixDateBetween(Date from, Date to);

    List<DesktopSweepPointV2> findByParentPoint(Point parentPoint);
}
