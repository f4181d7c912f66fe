/*
 * Makes JSR-356 WebSocket endpoints reachable in the Spring Boot app by declaring the exporter
 * bean; without it, @ServerEndpoint classes are not registered and their paths are not served.
 */
package com.portal.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
public class WebSocketConfig {
    /**
     * Registers the @ServerEndpoint classes with the embedded Tomcat.
     */
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
