/*
 * Spring Data JPA repository with the inherited CRUD operations for Dashboard, keyed by Long.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.ui.Dashboard;

public interface DashboardRepository extends JpaRepository<Dashboard, Long> {
}
