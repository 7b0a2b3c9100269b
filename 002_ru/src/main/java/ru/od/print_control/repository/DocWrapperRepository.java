package ru.od.print_control.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.print_control.entity.DocumentWrapper;

/**
 * Spring Data repository of controlled documents.
 */
@Repository
public interface DocWrapperRepository extends JpaRepository<DocumentWrapper, Long> {
}
