/*
 * Declares two durable direct exchange and queue pairs, chained through dead-lettering. A message
 * sent to exchange.pending.order with key pending.order.key waits in queue.pending.order. When
 * RabbitMQ dead-letters it there, for instance when its message TTL expires, it is republished to
 * letter.exchange with key letter.routing.key and lands in letter.queue.
 */
package com.portal.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RabbitMQConfig {
    //交换器
    @Bean
    public DirectExchange delayExchange() {
        return new DirectExchange("exchange.pending.order");
    }

    //队列
    @Bean
    public Queue delayQueue() {
        Map<String, Object> arguments = new HashMap<>(16);
        arguments.put("x-dead-letter-exchange", "letter.exchange");
        arguments.put("x-dead-letter-routing-key", "letter.routing.key");
        return new Queue("queue.pending.order", true, false, false, arguments);
    }

    @Bean
    public Binding delayBinding() {
        // Calling delayQueue() and delayExchange() here returns the container's singleton beans
        // because @Configuration classes are proxied, so the binding refers to the declared
        // objects.
        return BindingBuilder.bind(delayQueue()).to(delayExchange()).with("pending.order.key");
    }


    //交换器
    @Bean
    public DirectExchange pendingOrderReceiveExchange() {
        return new DirectExchange("letter.exchange", true, false);
    }

    //队列
    @Bean
    public Queue pendingOrderReceiveQueue() {
        return new Queue("letter.queue", true, false, false);
    }

    @Bean
    public Binding pendingOrderReceiveBinding() {
        return BindingBuilder.bind(pendingOrderReceiveQueue()).to(pendingOrderReceiveExchange()).with("letter.routing.key");
    }




}
