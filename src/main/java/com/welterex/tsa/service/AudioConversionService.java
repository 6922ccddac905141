package com.welterex.tsa.service;

import java.io.File;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Converts audio to MP3 with the ffmpeg program of the machine.
 */
@Service
@Slf4j
public class AudioConversionService {

    /**
     * Writes fileId.mp3 into the directory and emits it; a non-zero ffmpeg exit or a missing MP3 is
     * an error.
     */
    public Mono<File> convertOgaToMp3(String ogaPath, String fileId, String directory) {
        return Mono.fromCallable(() -> {
            File mp3 = new File(directory, fileId + ".mp3");
            Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", ogaPath,
                    "-codec:a", "libmp3lame", "-q:a", "4", mp3.getAbsolutePath())
                    .redirectErrorStream(true)
                    .start();
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0 || !mp3.exists()) {
                throw new IllegalStateException("ffmpeg no pudo convertir " + ogaPath + ": " + output);
            }
            log.info("Audio converted: {}", mp3);
            return mp3;
        }).subscribeOn(Schedulers.boundedElastic());
    }
}
