/*
 * Spring Data repository for shared Word 365 files, looked up by process instance.
 */
package ru.od.print_control.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.print_control.entity.Word365Hotseat;
import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * Spring Data repository of Word 365 shared documents.
 */
@Repository
public interface Word365HotseatRepository extends JpaRepository<Word365Hotseat, Long> {

    /**
     * Yields all records tied to the given process instance, or an empty list if there are none.
     */
    List<Word365Hotseat> findByProcessInstance(ProcessInstance processInstance);
}
