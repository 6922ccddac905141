/*
 * Fetches a file's bytes from TsaFileServer and writes them to directory/fileId.oga on a bounded
 * elastic thread. It creates the directory first and emits the written path.
 */
package com.welterex.tsa.service;

import com.welterex.client.tsa.files.TsaFileServer;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Downloads an audio attachment into the temporary directory as fileId.oga.
 */
@Service
@Slf4j
public class FileDownloadService {

    private final TsaFileServer tsaFileServer;

    public FileDownloadService(TsaFileServer tsaFileServer) {
        this.tsaFileServer = tsaFileServer;
    }

    /**
     * Emits the path of the written file. The bytes come from TsaFileServer, which follows redirects.
     */
    public Mono<String> downloadFile(String url, String fileId, String directory) {
        // For directory /tmp/a and fileId x, the target is /tmp/a/x.oga, whatever the audio format
        // really is.
        Path target = Path.of(directory, fileId + ".oga");
        log.info("Downloading {} to {}", url, target);
        // publishOn moves the blocking file writes off the thread that delivered the bytes.
        return tsaFileServer.getFileBytesWithRedirectHandling(url)
                .publishOn(Schedulers.boundedElastic())
                .map(bytes -> {
                    try {
                        Files.createDirectories(target.getParent());
                        return Files.write(target, bytes).toString();
                    } catch (Exception e) {
                        // A write failure becomes an error signal that carries the target path and
                        // the cause.
                        throw new IllegalStateException("No se pudo guardar el audio " + target, e);
                    }
                });
    }
}
