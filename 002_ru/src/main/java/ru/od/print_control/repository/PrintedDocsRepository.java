package ru.od.print_control.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.print_control.entity.PrintedDoc;

/**
 * Spring Data repository of printed copies.
 */
@Repository
public interface PrintedDocsRepository extends JpaRepository<PrintedDoc, Long> {
}
