package com.welterex.client.tsa.files;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class TsaFileServerImpl implements TsaFileServer {
    private static final Logger log = LoggerFactory.getLogger(TsaFileServerImpl.class);
    private static final int MAX_REDIRECTS = 10;

    private final WebClient webClient;
    private final Environment env;

    public TsaFileServerImpl(
            @Qualifier("whatsappWebClient") WebClient webClient,
            Environment env,
            ObjectMapper objectMapper) {

        this.webClient = webClient;
        this.env = env;
    }

    @Override
    public Mono<byte[]> getFileBytesWithRedirectHandling(String fileUrl) {
        return getFileBytesWithRedirectHandling(fileUrl, 0);
    }

    private Mono<byte[]> getFileBytesWithRedirectHandling(String fileUrl, int redirects) {
        return webClient.get()
                .uri(fileUrl)
                .exchangeToMono(clientResponse -> {
                    // A 3xx is followed, up to MAX_REDIRECTS times, by calling this method again
                    // with the first Location header resolved against the requested URL; without
                    // one it is an error. Each hop is a fresh request and is logged, and the bytes
                    // come from the last hop.
                    if (clientResponse.statusCode().is3xxRedirection()) {
                        // Lógica para manejar redirección
                        List<String> locations = clientResponse.headers().header("Location");
                        if (locations.isEmpty() || redirects >= MAX_REDIRECTS) {
                            return Mono.error(new RuntimeException("Redirección no válida desde " + fileUrl));
                        }
                        String location = clientResponse.request().getURI().resolve(locations.get(0)).toString();
                        log.info("Redirigiendo a nueva URL: {}", location);
                        return getFileBytesWithRedirectHandling(location, redirects + 1); // Reintentar con la nueva URL
                    } else if (clientResponse.statusCode().is2xxSuccessful()) {
                        // Procesar el cuerpo de la respuesta como archivo
                        log.info("Descargando archivo desde URL: {}", fileUrl);
                        // Only a 2xx body is read as bytes. Any other status reads the body as
                        // text, empty or not, and becomes an error carrying both the status and
                        // the body.
                        return clientResponse.bodyToMono(byte[].class);
                    } else {
                        // Manejar otros códigos de estado
                        return clientResponse.bodyToMono(String.class)
                                .defaultIfEmpty("")
                                .flatMap(body -> Mono.error(new RuntimeException(
                                        "Error en la solicitud HTTP. Estado: " + clientResponse.statusCode() +
                                                ", Respuesta: " + body)));
                    }
                })
                .doOnNext(fileBytes -> {
                    // A zero-length array is turned into an error signal here, which the doOnError
                    // below then logs along with any HTTP error.
                    if (fileBytes == null || fileBytes.length == 0) {
                        throw new RuntimeException("El archivo descargado está vacío.");
                    }
                    log.info("Archivo descargado correctamente. Tamaño: {} bytes", fileBytes.length);
                })
                .doOnError(error -> log.error("Error al realizar la solicitud HTTP: {}", error.getMessage(), error));
    }

}
