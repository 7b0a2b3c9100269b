/*
 * On each Spring context refresh, DefaultService is switched to the "spring" target and given the
 * refreshed ApplicationContext. When a different target is active, it is reset first.
 */
package ru.selreria.odgassist.v3;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

import ru.selreria.odgassist.service.DefaultService;

public class ContextRefreshListener implements ApplicationListener<ContextRefreshedEvent> {

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        if (!"spring".equals(DefaultService.getTarget())) {
            DefaultService.resetTarget();
        }
        DefaultService.initByTarget("spring");
        DefaultService.setApplicationContext(contextRefreshedEvent.getApplicationContext());
    }
}
