/*
 * Declares the Spring Data repository for document versions, with one derived query.
 */
package ru.od.print_control.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;

/**
 * Spring Data repository of document versions.
 */
@Repository
public interface DocRepository extends JpaRepository<Document, Long> {

    /**
     * Spring Data derives the query from the method name and returns every version whose
     * documentWrapper matches, or an empty list when none do.
     */
    List<Document> findByDocumentWrapper(DocumentWrapper documentWrapper);
}
