package ru.od.print_control.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.print_control.entity.WorkGroup;

/**
 * Spring Data repository of work groups.
 */
@Repository
public interface WorkGroupRepository extends JpaRepository<WorkGroup, Long> {
}
