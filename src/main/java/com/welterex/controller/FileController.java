/*
 * Serves stored files over HTTP by name. FileService looks up the file, and its bytes go back with
 * the stored content type, or the answer is 404 when nothing matches.
 */
package com.welterex.controller;

import com.welterex.tsa.service.FileService;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Serves the files stored in t_file, such as the converted audio whose link clients receive.
 */
@RestController
@RequestMapping("/file")
public class FileController {

    private final FileService fileService;

    public FileController(FileService fileService) {
        this.fileService = fileService;
    }

    @GetMapping("/download/{name}")
    public Mono<ResponseEntity<byte[]>> downloadFile(@PathVariable String name) {
        // getImage emits nothing for an unknown name, and defaultIfEmpty turns that into 404. A
        // stored content type that parseMediaType cannot read, such as an empty one, makes the
        // call end in an error instead.
        return fileService.getImage(name)
                .map(file -> ResponseEntity.ok()
                        .contentType(MediaType.parseMediaType(file.getContentType()))
                        .body(file.getData()))
                .defaultIfEmpty(ResponseEntity.notFound().build());
    }
}
