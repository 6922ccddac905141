package com.welterex.tsa.service;

import com.welterex.tsa.data.FileDownloadMeta;
import com.welterex.tsa.entity.TFile;

import reactor.core.publisher.Mono;

/**
 * Download and persistence are separate calls; saveNewFileAndGetId returns the saved entity, not a
 * bare id.
 */
public interface FileService {

    // DESCARGA ARCHIVOS DE MESSAGE
    Mono<FileDownloadMeta> downloadFilesFromMeta(String url, String fileName, String apiToken);
    // GUARDA LA INFORMACION DE LOS ARCHIVOS
    Mono<TFile> saveNewFileAndGetId(TFile file);

    Mono<String> convertAudioFromUrl(String url);
    Mono<TFile> getImage(String imagePath);
}
