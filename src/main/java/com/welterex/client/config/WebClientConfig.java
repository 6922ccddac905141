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
        // The channels' media (files, voice notes) are held in memory whole: up to 16 MB.
        return webClient.clone().codecs(codecs -> codecs.defaultCodecs().maxInMemorySize(16 * 1024 * 1024)).build();
    }
}
