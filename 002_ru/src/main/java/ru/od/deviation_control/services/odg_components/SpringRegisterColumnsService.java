/*
 * Spring bean implementing RegisterColumnsService by passing each RegisterColumns straight to
 * RegisterColumnsRepository, with no checks before save or delete.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.spring.annotation.SpringComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.register.RegisterColumns;
import ru.selreria.odgassist.service.RegisterColumnsService;
import ru.selreria.odgassist.service.spring_implementation.repository.RegisterColumnsRepository;

@SpringComponent
public class SpringRegisterColumnsService implements RegisterColumnsService {
    public final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final RegisterColumnsRepository registerColumnsRepository;

    @Autowired
    public SpringRegisterColumnsService(RegisterColumnsRepository registerColumnsRepository) {
        this.registerColumnsRepository = registerColumnsRepository;
    }

    @Override
    public void save(RegisterColumns registerColumns) {
        // Whether this inserts or updates is left to the repository and the entity's id.
        registerColumnsRepository.save(registerColumns);
    }

    @Override
    public void delete(RegisterColumns registerColumns) {
        // The entity itself is handed over here, whereas the role cleaner service deletes by id.
        registerColumnsRepository.delete(registerColumns);
    }

}
