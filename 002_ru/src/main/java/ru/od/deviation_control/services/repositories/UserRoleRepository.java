/*
 * Spring Data JPA repository for UserForDev roles (UserRoleForDev) keyed by Integer, with queries
 * built from the method names.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.UserRoleForDev;

@Repository
public interface UserRoleRepository extends JpaRepository<UserRoleForDev, Integer>{

    /**
     * Matches only roles whose three flags all equal the given values, since the conditions are
     * joined with AND.
     */
    List<UserRoleForDev> findByViewAndAddAndConfirm(boolean view, boolean add, boolean confirm);
    List<UserRoleForDev> findByAdmin(boolean admin);
}
