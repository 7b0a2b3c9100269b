package ru.od.print_control.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.print_control.entity.PrintCount;

/**
 * Spring Data repository of print counts.
 */
@Repository
public interface PrintCountRepository extends JpaRepository<PrintCount, Long> {
}
