/*
 * Spring Data repository for print users, with one lookup by master user.
 */
package ru.od.print_control.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.print_control.entity.User;
import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * Spring Data repository of print control users.
 */
@Repository
public interface UserRepositoryPrint extends JpaRepository<User, Long> {

    /**
     * Returns a list because several print users may link to one master user; the list is empty
     * when none do.
     */
    List<User> findByMasterUser(MasterUser masterUser);
}
