package ru.od.print_control.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.print_control.entity.UserRole;

/**
 * Spring Data repository of print control roles.
 */
@Repository
public interface UserRoleRepositoryPrint extends JpaRepository<UserRole, Long> {
}
