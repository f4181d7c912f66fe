/*
 * Publishes a TradingOnStrategy as JSON to exchange.pending.order with routing key
 * pending.order.key. A post-processor sets a per-message expiration of delayTime on each message,
 * which AMQP reads as milliseconds in string form.
 */
package com.portal.rabbitMQ;

import com.common.utils.JsonUtils;
import com.core.pojo.TradingOnStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PendingOrderSender {

	private Logger log = LoggerFactory.getLogger(PendingOrderSender.class);
	
    @Autowired
	private RabbitTemplate rabbitTemplate;

	public void pendingOrderSend(TradingOnStrategy tradingOn,String delayTime) {

		System.out.println("msg=,delayTime"+delayTime);

		rabbitTemplate.convertAndSend("exchange.pending.order", "pending.order.key",JsonUtils.objectToJson(tradingOn),message -> {
			// delayTime is passed through unchanged, so it must already be a non-negative whole
			// number written as a string.
			message.getMessageProperties().setExpiration(delayTime);
			log.info("发送挂单消息：{}",message);
			return message;
		});
	}
	
}
