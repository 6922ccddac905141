/*
 * Sends real HTTP requests through the ServiceTest web client and the FAKE server. Each route is
 * called with no credentials, with wrong ones and with right ones, and the test checks the status
 * and body.
 */
package com.welterex;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 15: open routes, /api/ms/** by API key, the rest by JWT. */
class AccessTest extends ServiceTest {

    @Test
    void healthIsOpenAndApiKeyRoutesNeedTheKey() {
        web.get().uri("/actuator/health").exchange().expectStatus().isOk().expectBody().jsonPath("$.status").isEqualTo("UP");
        // Without the header, the answer is 401 with an ApiResponse body whose status and error
        // fields are checked.
        web.post().uri("/api/ms/reports/interactions-count").bodyValue(Map.of()).exchange()
                .expectStatus().isUnauthorized()
                .expectBody().jsonPath("$.status").isEqualTo(401).jsonPath("$.error").isEqualTo("No autorizado");
        web.post().uri("/api/ms/reports/interactions-count").header("x-api-key", "wrong").bodyValue(Map.of()).exchange()
                .expectStatus().isUnauthorized();
        // The right key passes, and with no stored interactions in the range the body is 0.
        web.post().uri("/api/ms/reports/interactions-count").header("x-api-key", "test-key")
                .bodyValue(Map.of("initDate", "2026-01-01", "endDate", "2026-01-02")).exchange()
                .expectStatus().isOk().expectBody(String.class).isEqualTo("0");
    }

    @Test
    void otherRoutesNeedAValidJwt() throws Exception {
        // Key k1 signs the valid token and is published at /auth/jwks, so the service can verify
        // the token against it.
        RSAKey key = new RSAKeyGenerator(2048).keyID("k1").generate();
        FAKE.on("GET", "/auth/jwks", call -> new FakeServer.Reply(200, "application/json",
                new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8), Map.of()));
        // Subject ana with an expiry one minute ahead, so the token stays valid while the test
        // runs.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                new JWTClaimsSet.Builder().subject("ana").expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
        jwt.sign(new RSASSASigner(key));
        // The header keeps kid k1 but the token is signed by a fresh key, so the kid matches while
        // the signature does not verify.
        SignedJWT foreign = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                new JWTClaimsSet.Builder().subject("ana").expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
        foreign.sign(new RSASSASigner(new RSAKeyGenerator(2048).generate()));

        // No token, then a wrong signature, then the valid token: only the last one passes.
        web.get().uri("/assign/conversations").exchange().expectStatus().isUnauthorized();
        web.get().uri("/assign/conversations").headers(h -> h.setBearerAuth(foreign.serialize())).exchange()
                .expectStatus().isUnauthorized();
        web.get().uri("/assign/conversations").headers(h -> h.setBearerAuth(jwt.serialize())).exchange()
                .expectStatus().isOk().expectBody(String.class).isEqualTo("Asignacion Completada");
    }
}
