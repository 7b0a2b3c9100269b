/*
 * Spring service over TypedDeviationRepository in which each method forwards one call and returns
 * the repository's result unchanged. Typed deviations can be looked up from either end of their
 * link, by parent deviation or by target deviation. Saving uses plain save, not saveAndFlush as
 * the total-deviation service does.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.TypedDeviationRepository;
import ru.od.deviation_control.services.services_Interface.TypedDeviationService;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.TypedDeviation;

@SpringComponent
public class TypedDeviationServiceSimpleImpl implements TypedDeviationService {

    /**
     * Public and created per instance from the runtime class; no method shown here writes to it.
     */
    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final TypedDeviationRepository typedDeviationRepository;

    @Autowired
    public TypedDeviationServiceSimpleImpl(TypedDeviationRepository typedDeviationRepository) {
        this.typedDeviationRepository = typedDeviationRepository;
    }

    @Override
    public List<TypedDeviation> findByParentDeviation(Deviation deviation) {
        return typedDeviationRepository.findByParentDeviation(deviation);
    }

    @Override
    public void saveTypedDeviation(TypedDeviation typedDeviation) {
        typedDeviationRepository.save(typedDeviation);
    }

    @Override
    public void delTypedDeviation(TypedDeviation typedDeviation) {
        typedDeviationRepository.delete(typedDeviation);
    }

    @Override
    public List<TypedDeviation> findByTargetDeviation(Deviation deviation) {
        return typedDeviationRepository.findByTargetDeviation(deviation);
    }
}
