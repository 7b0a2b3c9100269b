/*
 * Declares nine Spring beans, one per internal event channel, each a PublishSubscribeChannel, so
 * every subscriber to a channel receives each message sent to it. Other beans get a channel by
 * injecting it under its bean name, which is the name of the method that creates it.
 */
package ru.selreria.odgassist.v3.configurations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.messaging.MessageChannel;

@Configuration
public class MessagingConfiguration {

    private final ApplicationContext applicationContext;

    @Autowired
    public MessagingConfiguration(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Настройка каналов для диспатчинга внутренних сообщений
     */
    @Bean
    public MessageChannel taskCompleteChannel(){
        return new PublishSubscribeChannel();
    }

    @Bean
    public MessageChannel taskNotCompleteChannel(){
        return new PublishSubscribeChannel();
    }

    @Bean
    public MessageChannel taskActivatedChannel(){
        return new PublishSubscribeChannel();
    }

    @Bean
    public MessageChannel taskNeedYourConfirmationChannel(){
        return new PublishSubscribeChannel();
    }

    @Bean
    public MessageChannel bpmnTaskChangeChannel(){
        return new PublishSubscribeChannel();
    }

    @Bean
    public MessageChannel odgtaskCompleteChannel(){
        return new PublishSubscribeChannel();
    }

    @Bean
    public MessageChannel newProcessInstanceChannel(){
        return new PublishSubscribeChannel();
    }

    @Bean
    public MessageChannel stopProcessInstanceChannel(){
        return new PublishSubscribeChannel();
    }

    @Bean
    public MessageChannel newInventoryTaskChannel(){
        return new PublishSubscribeChannel();
    }

}
