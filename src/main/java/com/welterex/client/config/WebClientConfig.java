package com.welterex.client.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientConfig {

    @Bean
    WebClient.Builder webClient() {
        return WebClient.builder();
    }

    @Bean
    WebClient whatsappWebClient(WebClient.Builder webClient) {
        return webClient.build();
    }
}
