/*
 * Spring bean implementing RegisterService over three repositories, one each for Register,
 * AutomateRegister and RegisterElement. save and delete are overloaded on the argument type, so
 * the compile-time type of the value passed picks the repository. Lookups carry distinct names per
 * type because Java cannot overload on return type alone. Each method is a single repository call
 * with no added logic.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.register.AutomateRegister;
import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.model.register.RegisterElement;
import ru.selreria.odgassist.service.RegisterService;
import ru.selreria.odgassist.service.spring_implementation.repository.AutomateRegisterRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.RegisterElementRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.RegisterRepository;

@SpringComponent
public class SpringRegisterService implements RegisterService {
    public final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final RegisterRepository registerRepository;
    private final AutomateRegisterRepository automateRegisterRepository;
    private final RegisterElementRepository registerElementRepository;

    @Autowired
    public SpringRegisterService(RegisterRepository registerRepository, AutomateRegisterRepository automateRegisterRepository, RegisterElementRepository registerElementRepository) {
        this.registerRepository = registerRepository;
        this.automateRegisterRepository = automateRegisterRepository;
        this.registerElementRepository = registerElementRepository;
    }

    @Override
    public void save(Register register) {
        registerRepository.save(register);
    }

    @Override
    public void delete(Register register) {
        registerRepository.delete(register);
    }

    @Override
    public Register findById(Long id) {
        // CrudRepository.findOne returns null when no row has this id, so callers must check the
        // result.
        return registerRepository.findOne(id);
    }

    @Override
    public List<Register> findAll() {
        return registerRepository.findAll();
    }

    @Override
    public void save(AutomateRegister register) {
        automateRegisterRepository.save(register);
    }

    @Override
    public void delete(AutomateRegister register) {
        automateRegisterRepository.delete(register);

    }

    @Override
    public AutomateRegister findByIdAutomateRegister(Long id) {
        // Same null-on-missing result as findById, applied to automate registers.
        return automateRegisterRepository.findOne(id);
    }

    @Override
    public List<AutomateRegister> findAllAutomateRegisters() {
        return automateRegisterRepository.findAll();
    }

    @Override
    public void save(RegisterElement register) {
        registerElementRepository.save(register);
    }

    @Override
    public void delete(RegisterElement register) {
        registerElementRepository.delete(register);
    }

    public RegisterElement findByIdRegisterElement(Long id) {
        // Returns null for an unknown id, like the other findOne lookups.
        return registerElementRepository.findOne(id);
    }

    public List<RegisterElement> findAllRegisterElements() {
        return registerElementRepository.findAll();
    }

}
