package com.welterex.tsa.repository;

import com.welterex.tsa.entity.TFile;

import java.time.LocalDateTime;
import java.util.UUID;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Mono;

public interface FileDAO extends R2dbcRepository<TFile, UUID> {

    /**
     * Inserts a row with the id the caller chose and emits the number of rows inserted.
     */
    @Modifying
    @Query("INSERT INTO t_file (id, name, content_type, data, created_at) VALUES (:id, :name, :contentType, :data, :createdAt)")
    Mono<Integer> insertNewFile(UUID id, String name, String contentType, byte[] data, LocalDateTime createdAt);

    Mono<TFile> findByName(String name);
}
