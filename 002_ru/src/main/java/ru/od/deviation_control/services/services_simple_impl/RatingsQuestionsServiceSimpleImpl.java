/*
 * Registers a ratings-questions service bean and injects its repository through the constructor
 * into a final field, where it stays for the bean's lifetime.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.RatingsQuestionsRepository;
import ru.od.deviation_control.services.services_Interface.RatingsQuestionsService;

@SpringComponent
public class RatingsQuestionsServiceSimpleImpl implements RatingsQuestionsService {



    private final RatingsQuestionsRepository repository;

    @Autowired
    public RatingsQuestionsServiceSimpleImpl(RatingsQuestionsRepository repository) {
        this.repository = repository;
    }


}
