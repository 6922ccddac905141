package com.welterex.tsa.service;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Downloads an audio attachment into the temporary directory as fileId.oga.
 */
@Service
@Slf4j
public class FileDownloadService {

    private final WebClient webClient;

    public FileDownloadService(@Qualifier("whatsappWebClient") WebClient webClient) {
        this.webClient = webClient;
    }

    /**
     * Emits the path of the written file.
     */
    public Mono<String> downloadFile(String url, String fileId, String directory) {
        Path target = Path.of(directory, fileId + ".oga");
        log.info("Downloading {} to {}", url, target);
        return webClient.get()
                .uri(url)
                .retrieve()
                .bodyToMono(byte[].class)
                .publishOn(Schedulers.boundedElastic())
                .map(bytes -> {
                    try {
                        Files.createDirectories(target.getParent());
                        return Files.write(target, bytes).toString();
                    } catch (Exception e) {
                        throw new IllegalStateException("No se pudo guardar el audio " + target, e);
                    }
                });
    }
}
