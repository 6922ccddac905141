/*
 * Sends messages to a TSA conversation through the injected WebClient, either as a JSON text body
 * or as a multipart upload of downloaded file bytes. Both paths build the endpoint from the
 * tsa.api.message.template property by filling the account and conversation placeholders. Both
 * authenticate with the tsa.api.token value in an api_access_token header. The multipart path
 * checks the name with esNombreDeArchivoSimple and writes the bytes to a fresh folder under
 * tsa.files.temp. It then posts that file and deletes it when the request ends.
 */
package com.welterex.client.tsa.message;

import com.welterex.client.tsa.message.service.TsaMessageService;
import com.welterex.tsa.data.FileDownloadMeta;
import com.welterex.tsa.data.conversation.messages.CallbackTsaMessage;
import com.welterex.tsa.models.conversation.TextMessage;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Data
@Service
public class TsaMessageApiServiceImpl implements TsaMessageService {

    private static final Logger log = LoggerFactory.getLogger(TsaMessageApiServiceImpl.class);

    private final WebClient webClient;
    private final Environment env;
    private final ObjectMapper objectMapper;

    public TsaMessageApiServiceImpl(
            @Qualifier("whatsappWebClient") WebClient webClient,
            Environment env,
            ObjectMapper objectMapper) {

        this.webClient = webClient;
        this.env = env;
        this.objectMapper = objectMapper;
    }

    @Override
    public Mono<CallbackTsaMessage> sendMessageToTSA(TextMessage data, String conversationId, String accountId) {
        // Both properties must be set, because getProperty returns null for a missing key and the
        // replace calls would throw before any request exists. For example, account "7" and
        // conversation "42" turn every {account_id} and {conversation_id} into 7 and 42.
        String API_URL = this.env.getProperty("tsa.api.message.template")
                .replace("{account_id}", accountId)
                .replace("{conversation_id}", conversationId);
        String token = this.env.getProperty("tsa.api.token");


        log.info(API_URL);
        log.info("REQUEST TO TSA {}", data);

        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("api_access_token", token);

        // retrieve turns a 4xx or 5xx reply into an error signal, and a 2xx body is decoded from
        // JSON into CallbackTsaMessage; the flatMap only logs it and passes it on unchanged.
        return this.webClient.post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(data)
                .retrieve()
                .bodyToMono(CallbackTsaMessage.class)
                .flatMap(response -> {
                    log.info("response tsa {}", response);
                    return Mono.just(response);
                });
    }

    @Override
    public Mono<CallbackTsaMessage> sendMultipartMessageToTSA(FileDownloadMeta fileDownloadMeta, String conversationId,
                                                              String caption, String accountId) {
        log.info("sending files to TSA");
        String API_URL = this.env.getProperty("tsa.api.message.template")
                .replace("{account_id}", accountId)
                .replace("{conversation_id}", conversationId);
        log.info("Sending to {}", API_URL);
        String token = this.env.getProperty("tsa.api.token");
        String directorio = this.validarDirectorio();
        // The directory, a folder of this send's own and the name are joined by plain
        // concatenation, so tsa.files.temp must end with a separator. For example, "/tmp/tsa/"
        // and "a.pdf" give "/tmp/tsa/<uuid>/a.pdf", and equally named files never share a path.
        String fileDir = directorio.concat(UUID.randomUUID().toString()).concat(File.separator).concat(fileDownloadMeta.getName());
        System.out.println("name: " + fileDownloadMeta.getName());
        Path path = Paths.get(fileDir);
        try {
            // The name is checked before the per-send folder is created or any byte is written, so
            // a rejected name leaves no folder or file behind.
            if (!esNombreDeArchivoSimple(fileDownloadMeta.getName())) {
                throw new IllegalArgumentException("Nombre de archivo no válido: " + fileDownloadMeta.getName());
            }
            // The file is written when this method runs, not when the returned Mono is subscribed,
            // while the cleanup in doFinally runs only once a subscription completes, fails or is
            // cancelled.
            Files.createDirectories(path.getParent());
            Files.write(path, fileDownloadMeta.getData());
            final HttpHeaders headers = new HttpHeaders();
            File file = new File(fileDir);
            FileSystemResource fileResource = new FileSystemResource(file);
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            headers.set("api_access_token", token);
            MultiValueMap<String, Object> multipartData = new LinkedMultiValueMap<>();
            // FileSystemResource reads the file from disk when the body is written, so the file
            // must still exist while the request is sent; deletion therefore waits for doFinally.
            multipartData.add("attachments[]", fileResource);
            multipartData.add("message_type", "incoming");

            // Content is added only for a non-null caption; an empty string is still sent as empty
            // content.
            if (caption != null) {
                multipartData.add("content", caption);
            }

            return this.webClient.post()
                    .uri(API_URL)
                    .headers(httpHeaders -> httpHeaders.addAll(headers))
                    .body(BodyInserters.fromMultipartData(multipartData))
                    .retrieve()
                    .bodyToMono(CallbackTsaMessage.class)
                    .doFinally(signal -> {
                        // The temporary file and its folder are removed however the send ends.
                        file.delete();
                        // The file is deleted first because File.delete removes a directory only
                        // when it is empty.
                        file.getParentFile().delete();
                    });
        } catch (Exception e) {
            // Failures inside this block, such as an invalid name or a failed write, are logged
            // and arrive as error signals, as errors from the HTTP call itself do.
            log.error("ERROR AL ENVIAR EL ARCHIVO AL API DE TSA", e);
            return Mono.error(e);
        }
    }

    /**
     * Accepts only a single relative path element equal to the whole name. For example, "a.pdf"
     * passes, "sub/a.pdf" has two elements, "/a.pdf" is absolute, and null, empty, "." and ".."
     * are refused before Paths.get is reached.
     */
    private static boolean esNombreDeArchivoSimple(String name) {
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        Path namePath = Paths.get(name);
        return !namePath.isAbsolute()
                && namePath.getNameCount() == 1
                && namePath.getFileName().toString().equals(name);
    }

    /**
     * Returns the property text unchanged, not a normalized path, after creating the directory and
     * any missing parents; the caller appends to that text directly.
     */
    private String validarDirectorio() {
        String tempPath = this.env.getProperty("tsa.files.temp");

        File directory = new File(tempPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        return tempPath;
    }
}
