/*
 * Spring configuration that turns on an in-memory STOMP broker and opens one WebSocket handshake
 * endpoint. Spring calls both callbacks while building the messaging context at startup.
 */
package com.welrozo.websockets;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over WebSocket: clients connect to /websocket and subscribe to /topic/<topic>, where
 * MessageController publishes events.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

	@Override
	public void configureMessageBroker(MessageBrokerRegistry registry) {
		// The simple broker keeps subscriptions in memory and only routes destinations under this
		// prefix.
		registry.enableSimpleBroker("/topic");
	}

	@Override
	public void registerStompEndpoints(StompEndpointRegistry registry) {
		// The origin pattern "*" accepts handshakes from pages served on any origin.
		registry.addEndpoint("/websocket").setAllowedOriginPatterns("*");
	}
}
