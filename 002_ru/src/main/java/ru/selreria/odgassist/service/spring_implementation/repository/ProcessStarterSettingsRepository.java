/*
 * Spring Data JPA repository that SpringViewService uses to list, fetch by id and save
 * ProcessStarterSettings.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;

public interface ProcessStarterSettingsRepository extends JpaRepository<ProcessStarterSettings, Long> {
}
