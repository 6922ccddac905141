/*
 * Fetches remote files into in-memory metadata, stores and reads file rows, and converts remote
 * audio to MP3. The audio path downloads into a configured temporary directory under a random
 * UUID, converts the download, and reads the MP3 into a row whose id is that UUID. After the
 * insert it deletes both temporary files and emits the stored name. Downloads go through the
 * WebClient bean qualified "whatsappWebClient" and send a bearer token when one is given.
 */
package com.welterex.tsa.service.impl;

import com.welterex.exceptions.CustomException;
import com.welterex.tsa.data.FileDownloadMeta;
import com.welterex.tsa.entity.TFile;
import com.welterex.tsa.repository.FileDAO;
import com.welterex.tsa.service.AudioConversionService;
import com.welterex.tsa.service.FileDownloadService;
import com.welterex.tsa.service.FileService;
import com.welterex.utils.FileUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@Slf4j
public class FileServiceImpl implements FileService {

    private final FileDAO fileDAO;

    private final FileDownloadService fileDownloadService;

    private final AudioConversionService audioConversionService;

    private final WebClient webClient;

    private final Environment env;

    public FileServiceImpl(FileDAO fileDAO,
                           FileDownloadService fileDownloadService,
                           AudioConversionService audioConversionService,
                           @Qualifier("whatsappWebClient") WebClient webClient,
                           Environment env,
                           ObjectMapper objectMapper
    ) {
        this.fileDAO = fileDAO;
        this.fileDownloadService = fileDownloadService;
        this.audioConversionService = audioConversionService;
        this.webClient = webClient;
        this.env = env;
    }


    @Override
    public Mono<FileDownloadMeta> downloadFilesFromMeta(String imageUrl, String fileName, String apiToken) {

        log.info("Downloading file from {}", imageUrl);

        HttpHeaders headers = new HttpHeaders();

        // A null token means the request is sent without an Authorization header.
        if (apiToken != null) {
            headers.set("Authorization", "Bearer " + apiToken);
        }
        // retrieve turns a non-2xx response into an error signal. doOnError only logs, so the
        // error still reaches the caller.
        return webClient.get()
                .uri(imageUrl)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .retrieve()
                .toEntity(byte[].class)
                .flatMap(response -> {
                    log.warn("headers: {}", response);
                    // Objects.toString with a null default keeps a missing Content-Type as null
                    // rather than the text "null".
                    String contentType = Objects.toString(response.getHeaders().getContentType(), null);
                    // Without a Content-Disposition header Spring returns an empty disposition
                    // whose filename is null, which leads to a generated name.
                    String defaultFileName = response.getHeaders().getContentDisposition().getFilename();

                    String filename = extractFilename(contentType, defaultFileName);

                    log.info("File downloaded successfully with content type {}", contentType);

                    FileDownloadMeta fileContent = new FileDownloadMeta();

                    fileContent.setName(filename);

                    fileContent.setContentType(contentType);
                    fileContent.setData(response.getBody());

                    return Mono.just(fileContent);
                }).doOnError(e -> log.error("Error saving File", e));
    }

    @Override
    public Mono<TFile> saveNewFileAndGetId(TFile file) {
        return fileDAO.save(file);
    }

    private Mono<Integer> insertNewFile(TFile file) {
        // Returns the number of rows inserted, with the id supplied by the caller rather than
        // generated by the store.
        return fileDAO.insertNewFile(file.getId(), file.getName(), file.getContentType(), file.getData(), file.getCreatedAt());
    }

    @Override
    public Mono<String> convertAudioFromUrl(String audioUrl) {
        // A missing or empty path yields an empty Mono without downloading. The path is later
        // joined to the file name by plain concatenation, so it must end with a separator.
        String rutaTemporal = env.getProperty("ruta.temporal");
        if (rutaTemporal == null || rutaTemporal.isEmpty()) {
            return Mono.empty();
        }
        // The same UUID names the download and the conversion, and becomes the row id.
        final String fileId = UUID.randomUUID().toString();
        return fileDownloadService.downloadFile(audioUrl, fileId, rutaTemporal)
                .flatMap(rutaOga ->
                        audioConversionService.convertOgaToMp3(rutaOga, fileId, rutaTemporal)
                                .flatMap(convertedFile -> {
                                    try {
                                        Path filePath = convertedFile.toPath();
                                        log.info("File converted: {}", filePath);

                                        TFile fileContent = new TFile();
                                        fileContent.setId(UUID.fromString(fileId));
                                        fileContent.setName(convertedFile.getName());
                                        // probeContentType may return null when the type cannot be
                                        // determined.
                                        fileContent.setContentType(Files.probeContentType(filePath));
                                        fileContent.setData(Files.readAllBytes(filePath));

                                        return this.insertNewFile(fileContent)
                                                .flatMap(savedFile -> {
                                                    log.info("File saved with id: {}", UUID.fromString(fileId));
                                                    // When zero rows are inserted the result is an error
                                                    // and the temporary files are left in place.
                                                    if (savedFile == 0) {
                                                        return Mono.error(new CustomException("Error al guardar el archivo", HttpStatus.INTERNAL_SERVER_ERROR));
                                                    }
                                                    // Temporary files, the MP3 and the downloaded source,
                                                    // are removed only after the row is stored. The emitted
                                                    // value is the stored file name.
                                                    return deleteFileFromPath(rutaTemporal.concat(fileContent.getName()))
                                                            .then(deleteFileFromPath(rutaOga))

                                                            .then(Mono.just(fileContent.getName()));
                                                });
                                    } catch (Exception e) {
                                        e.printStackTrace();


                                        // Reading the converted file failed: only the MP3 is
                                        // deleted, and the download remains.
                                        return deleteFileFromPath(convertedFile.getAbsolutePath()).then(Mono.error(new CustomException("", HttpStatus.INTERNAL_SERVER_ERROR)));
                                    }
                                }))
                .doFinally(signalType -> System.out.println("Proceso completado con señal: " + signalType))
                .onErrorResume(e -> {
                    e.printStackTrace();
                    return Mono.error(new CustomException("", HttpStatus.INTERNAL_SERVER_ERROR));
                });
    }


    @Override
    public Mono<TFile> getImage(String name) {
        return this.fileDAO.findByName(name);
    }


    /**
     * A name from Content-Disposition wins. Otherwise a random UUID is used, with FileUtils'
     * extension appended when one is found; for example, "image/png" gives the UUID plus that
     * extension, while an unknown type gives the bare UUID.
     */
    private String extractFilename(String contentType, String defaultName) {

        log.info("Extracting filename from content type: {}, fileName: {}", contentType, defaultName);

        if (defaultName != null && !defaultName.isEmpty()) {
            log.info("Returning default name: {}", defaultName);
            return defaultName;
        }

        String uuidFileName = UUID.randomUUID().toString();

        if (contentType != null && !contentType.isEmpty()) {
            String extension  = FileUtils.getExtensionFromContentType(contentType);

            if (extension  != null) {
                return uuidFileName.concat(extension );
            }
        }

            return uuidFileName;

    }

    private Mono<Void> deleteFileFromPath(String ruta) {
        // Deletion runs only when this Mono is subscribed. A missing file is ignored, and a failed
        // delete is logged but not raised.
        return Mono.fromRunnable(() -> {
            File file = new File(ruta);
            if (file.exists()) {
                boolean eliminado = file.delete();
                if (!eliminado) {
                    log.error("No se pudo eliminar el archivo temporal: {}", ruta);
                }
            }
        });
    }

}
