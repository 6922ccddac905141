/*
 * Contract for loading a file from a URL as a Mono of its bytes.
 */
package com.welterex.client.tsa.files;

import reactor.core.publisher.Mono;

public interface TsaFileServer {
    Mono<byte[]> getFileBytesWithRedirectHandling(String fileUrl);
}
