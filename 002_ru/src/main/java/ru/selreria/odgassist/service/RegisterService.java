/*
 * Declares lookups, deletion and saving for two kinds of register, AutomateRegister and Register,
 * plus deletion and saving of RegisterElement. The delete and save methods are overloaded by
 * parameter type, so the declared type of the argument picks which one runs.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import ru.selreria.odgassist.model.register.AutomateRegister;
import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.model.register.RegisterElement;

public interface RegisterService {

    AutomateRegister findByIdAutomateRegister(Long id);

    List<AutomateRegister> findAllAutomateRegisters();

    List<Register> findAll();

    Register findById(Long id);

    void delete(AutomateRegister automateRegister);

    void delete(Register register);

    void delete(RegisterElement registerElement);

    void save(AutomateRegister automateRegister);

    void save(Register register);

    void save(RegisterElement registerElement);
}
