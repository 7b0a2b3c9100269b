package ru.od.print_control.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.print_control.entity.Request;

/**
 * Spring Data repository of reprint requests.
 */
@Repository
public interface RequestRepository extends JpaRepository<Request, Long> {
}
