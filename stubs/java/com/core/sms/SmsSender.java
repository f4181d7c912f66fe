// Stand-in for the SMS / e-mail gateway: writes each message to the log instead of sending it.
package com.core.sms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsSender {

    private static final Logger log = LoggerFactory.getLogger(SmsSender.class);

    public static void send(String phoneOrEmail, String message) {
        log.info("短信/邮件 发送至 {}: {}", phoneOrEmail, message);
    }
}
