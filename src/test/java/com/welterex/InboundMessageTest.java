/*
 * Sends client messages to the inbound webhook endpoints and checks both the requests the fake
 * platform receives and the contact and conversation rows stored locally. Before each test,
 * platform() registers default platform answers: contact search finds nothing, contact creation
 * returns id 77 with the identifier it was sent, two agents are online, conversation creation
 * returns conversation 900 for team 4, and message posting returns message 1. Individual tests
 * override these routes, which works because FakeServer uses the route registered last. Seeded
 * rows from the base class, team 4 with inbox '5' on CALLBACK, are what the webhook URL resolves
 * to.
 */
package com.welterex;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Job 1: client messages into platform conversations. */
class InboundMessageTest extends ServiceTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * JUnit runs the superclass's cleanState before this method, so the fake has just been reset
     * and these defaults are registered fresh for each test.
     */
    @BeforeEach
    void platform() {
        FAKE.on("GET", "/api/v1/accounts/1/contacts/search", Map.of("payload", List.of()));
        // Echoing the identifier from the request body lets the stored contact carry the
        // identifier the service sent.
        FAKE.on("POST", "/api/v1/accounts/1/contacts", call -> FakeServer.json(200,
                Map.of("payload", Map.of("contact", Map.of("id", 77, "identifier", read(call).get("identifier"))))));
        // Agents 12 and 13 are both online; the assignment test expects one or the other depending
        // on the campaign agent and conversation history.
        FAKE.on("GET", "/api/v1/accounts/1/agents", List.of(
                Map.of("id", 12, "email", "ana@example.com", "availability_status", "online"),
                Map.of("id", 13, "email", "luis@example.com", "availability_status", "online")));
        FAKE.on("POST", "/api/v1/accounts/1/conversations", Map.of("id", 900, "inbox_id", 5, "status", "open",
                "meta", Map.of("sender", Map.of("id", 77), "team", Map.of("id", 4))));
        // The \d+ pattern accepts message posts to any conversation id, including ids seeded
        // directly in the database.
        FAKE.on("POST", "/api/v1/accounts/1/conversations/\\d+/messages", Map.of("id", 1, "content", "ok"));
    }

    /**
     * Parses a recorded request body as a JSON object; a body that is not JSON fails the test
     * through the wrapped exception.
     */
    private static Map<String, Object> read(FakeServer.Call call) {
        try {
            return JSON.readValue(call.body(), Map.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Map.of rejects null values, so callers pass an empty string for agentUsername when no
     * campaign agent applies. Every message quotes the reply text "Hola" as repliedMessage.
     */
    private static Map<String, Object> message(String id, String type, String content, String agentUsername) {
        return Map.of("id", id, "callbackUrl", FAKE.url("/client/callback"), "type", "message", "channel", "whatsapp",
                "nick", "Pedro", "agentUsername", agentUsername,
                "payload", Map.of("type", type, "content", content, "repliedMessage", "Hola"));
    }

    @Test
    void newIdentifierOpensConversationAndLaterMessagesReuseIt() {
        // This first message carries neither agentUsername nor repliedMessage.
        web.post().uri("/webhook/tsa/sendMessage/" + CALLBACK).bodyValue(Map.of("id", "593991112233",
                        "callbackUrl", FAKE.url("/client/callback"), "type", "message", "channel", "whatsapp", "nick", "Pedro",
                        "payload", Map.of("type", "text", "content", "Hola")))
                .exchange().expectStatus().isOk();

        Map<String, Object> created = read(FAKE.calls("POST", "/api/v1/accounts/1/conversations").get(0));
        // inbox_id is expected as the string "5", as stored in the team row, while contact and
        // team ids come back as numbers; with no agent named, no assignee is sent.
        assertThat(created).containsEntry("inbox_id", "5").containsEntry("contact_id", 77).containsEntry("team_id", 4)
                .doesNotContainKey("assignee_id");
        // The phone number gets a leading "+" while the identifier keeps the bare digits.
        assertThat(read(FAKE.calls("POST", "/api/v1/accounts/1/contacts").get(0)))
                .containsEntry("phone_number", "+593991112233").containsEntry("identifier", "593991112233");
        assertThat(read(FAKE.calls("POST", "/api/v1/accounts/1/conversations/900/messages").get(0)))
                .containsEntry("content", "Hola").containsEntry("message_type", "incoming");
        // The stored contact keeps the platform id 77 from the contact creation reply.
        assertThat(rows("SELECT id_tsa, identifier FROM t_contact")).singleElement()
                .satisfies(r -> assertThat(r).containsEntry("id_tsa", 77L).containsEntry("identifier", "593991112233"));
        assertThat(rows("SELECT conversation_id, team_id, inbox_id, status FROM t_conversation")).singleElement()
                .satisfies(r -> assertThat(r).containsEntry("conversation_id", 900L).containsEntry("team_id", 4L).containsEntry("status", "open"));

        // The same identifier arrives through the API-key protected path and should reuse the open
        // conversation 900.
        web.post().uri("/api/ms/sendMessage/" + CALLBACK).header("x-api-key", "test-key")
                .bodyValue(message("593991112233", "text", "Sigo aqui", "")).exchange().expectStatus().isOk();

        assertThat(FAKE.calls("POST", "/api/v1/accounts/1/conversations")).hasSize(1);
        // The replied message is quoted as "> Hola" in front of the new text.
        assertThat(read(FAKE.calls("POST", "/api/v1/accounts/1/conversations/900/messages").get(1)).get("content").toString())
                .contains("> Hola").endsWith("Sigo aqui");

        // A HashMap copy is needed because the map from message is immutable and the payload must
        // be replaced.
        Map<String, Object> linkReply = new HashMap<>(message("593991112233", "text", "Ya la vi", ""));
        linkReply.put("payload", Map.of("type", "text", "content", "Ya la vi", "repliedMessage", "Mira la factura https://example.com/f.pdf hoy"));
        web.post().uri("/webhook/tsa/sendMessage/" + CALLBACK).bodyValue(linkReply).exchange().expectStatus().isOk();
        // A link inside the quoted reply is expected twice: inside the quote and once more in
        // parentheses.
        assertThat(read(FAKE.calls("POST", "/api/v1/accounts/1/conversations/900/messages").get(2)).get("content").toString())
                .contains("> Mira la factura https://example.com/f.pdf hoy", "(https://example.com/f.pdf)").endsWith("Ya la vi");
    }

    @Test
    void sharedCallbackTakesOneTeamAndOnlyAnOpenedConversationIsReported() {
        // A second team shares the same callback; the service is still expected to use team 4 with
        // inbox "5".
        sql("INSERT INTO t_team (team_id, callback, inbox_id, account_id, callback_url) VALUES (6, $1, '7', $2, $3)",
                CALLBACK, ACCOUNT, FAKE.url("/client/callback"));
        // Search returns one contact without an identifier and one whose identifier matches;
        // contact 60 is expected to be used and no new contact created.
        FAKE.on("GET", "/api/v1/accounts/1/contacts/search", Map.of("payload", List.of(Map.of("id", 50, "name", "Sin identificador"),
                Map.of("id", 60, "identifier", "593991112233"))));
        web.post().uri("/webhook/tsa/sendMessage/" + CALLBACK).bodyValue(message("593991112233", "text", "Hola", ""))
                .exchange().expectStatus().isOk();
        assertThat(read(FAKE.calls("POST", "/api/v1/accounts/1/conversations").get(0)))
                .containsEntry("contact_id", 60).containsEntry("team_id", 4).containsEntry("inbox_id", "5");
        assertThat(FAKE.calls("POST", "/api/v1/accounts/1/contacts")).isEmpty();

        // An empty creation reply means the platform opened no conversation; with the source
        // suffix, the endpoint is then expected to answer with an empty body.
        FAKE.on("POST", "/api/v1/accounts/1/conversations", call -> new FakeServer.Reply(200, "application/json", new byte[0], Map.of()));
        web.post().uri("/webhook/tsa/sendMessage/" + CALLBACK + "/source/tws-whatsapp").bodyValue(message("593000000009", "text", "Hola", ""))
                .exchange().expectStatus().isOk().expectBody().isEmpty();
    }

    @Test
    void agentIsTheCampaignAgentElseTheLastOneWhileOnline() {
        // The campaign agent is given in upper case and is expected to match agent 12 regardless
        // of case.
        web.post().uri("/webhook/tsa/sendMessage/" + CALLBACK).bodyValue(message("593000000001", "text", "Hola", "ANA@example.com"))
                .exchange().expectStatus().isOk();
        assertThat(read(FAKE.calls("POST", "/api/v1/accounts/1/conversations").get(0))).containsEntry("assignee_id", "12");

        // Contact 78 gets a resolved conversation handled by agent 13; since the named campaign
        // agent matches no agent, the previous conversation's agent 13, who is online, is
        // expected.
        sql("INSERT INTO t_contact (id_tsa, identifier, account_id) VALUES (78, '593000000002', '1')");
        sql("INSERT INTO t_conversation (conversation_id, agent_id, team_id, contact_id, account_id, status, created_at) "
                + "SELECT 800, 13, 4, id, '1', 'resolved', now() FROM t_contact WHERE id_tsa = 78");
        web.post().uri("/webhook/tsa/sendMessage/" + CALLBACK).bodyValue(message("593000000002", "text", "Hola", "nadie@example.com"))
                .exchange().expectStatus().isOk();
        assertThat(read(FAKE.calls("POST", "/api/v1/accounts/1/conversations").get(1))).containsEntry("assignee_id", "13");
    }

    @Test
    void fileMessageIsDownloadedWithTheSourceTokenAndUploaded() {
        // Seeding an open conversation 901 means the file message goes straight to that
        // conversation without a creation call.
        sql("INSERT INTO t_contact (id_tsa, identifier, account_id) VALUES (77, '593991112233', '1')");
        sql("INSERT INTO t_conversation (conversation_id, team_id, contact_id, account_id, status, created_at) "
                + "SELECT 901, 4, id, '1', 'open', now() FROM t_contact");
        // Arrays.copyOf pads the short text with zero bytes up to 1,200,000 bytes, so the whole
        // large file must pass through download and upload.
        byte[] pdf = Arrays.copyOf("%PDF-1.4 factura".getBytes(StandardCharsets.UTF_8), 1_200_000);
        FAKE.on("GET", "/media/factura", call -> new FakeServer.Reply(200, "application/pdf",
                pdf, Map.of("Content-Disposition", "attachment; filename=\"factura.pdf\"")));

        // With the source suffix the response reports the delivered message, whose id 1 comes from
        // the default message route.
        web.post().uri("/webhook/tsa/sendMessage/" + CALLBACK + "/source/tws-whatsapp")
                .bodyValue(message("593991112233", "file", FAKE.url("/media/factura"), ""))
                .exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.eventType").isEqualTo("message_new_delivered").jsonPath("$.callbackTsaMessage.id").isEqualTo(1);

        // The media download is expected to carry the configured source token as a Bearer token.
        assertThat(FAKE.calls("GET", "/media/factura").get(0).header("Authorization")).isEqualTo("Bearer stub-media-token");
        FakeServer.Call upload = FAKE.calls("POST", "/api/v1/accounts/1/conversations/901/messages").get(0);
        assertThat(upload.header("Content-Type")).startsWith("multipart/form-data");
        // The multipart part keeps the filename from the Content-Disposition header, and the text
        // includes the quoted-reply marker.
        assertThat(upload.text()).contains("name=\"attachments[]\"; filename=\"factura.pdf\"", "%PDF-1.4 factura", "Mensaje Respondido");
        // The upload must be larger than the file itself, since the multipart framing is added
        // around the complete content.
        assertThat(upload.body()).hasSizeGreaterThan(pdf.length);
    }

    @Test
    void equallyNamedFilesSentAtOnceKeepTheirOwnContent() {
        // Creates contacts 71 to 74 with identifiers ending 1 to 4 and open conversations 911 to
        // 914.
        for (int i = 1; i <= 4; i++) {
            sql("INSERT INTO t_contact (id_tsa, identifier, account_id) VALUES ($1, $2, '1')", 70 + i, "59300000000" + i);
            sql("INSERT INTO t_conversation (conversation_id, team_id, contact_id, account_id, status, created_at) "
                    + "SELECT $1, 4, id, '1', 'open', now() FROM t_contact WHERE id_tsa = $2", 910 + i, 70 + i);
        }
        // Every download is named doc.pdf but starts with its own path, so mixed-up contents are
        // detectable.
        FAKE.on("GET", "/media/doc\\d", call -> new FakeServer.Reply(200, "application/pdf",
                Arrays.copyOf(("%PDF " + call.path()).getBytes(StandardCharsets.UTF_8), 600_000),
                Map.of("Content-Disposition", "attachment; filename=\"doc.pdf\"")));

        // The four webhook posts run concurrently on the common pool; join waits for all and fails
        // the test if any post failed.
        CompletableFuture.allOf(IntStream.rangeClosed(1, 4).mapToObj(i -> CompletableFuture.runAsync(() ->
                web.post().uri("/webhook/tsa/sendMessage/" + CALLBACK + "/source/tws-whatsapp")
                        .bodyValue(message("59300000000" + i, "file", FAKE.url("/media/doc" + i), "")).exchange().expectStatus().isOk())
        ).toArray(CompletableFuture[]::new)).join();
        // Each conversation must get exactly one upload holding its own document, showing that
        // files with the same name did not overwrite one another.
        for (int i = 1; i <= 4; i++) {
            String own = "%PDF /media/doc" + i;
            assertThat(FAKE.calls("POST", ".*/conversations/" + (910 + i) + "/messages")).singleElement()
                    .satisfies(upload -> assertThat(upload.text()).contains(own));
        }
    }

    @Test
    void badRequestsAreRefused() {
        // A message without payload or channel is refused with 406, and the error body has entries
        // for the id and payload fields.
        web.post().uri("/webhook/tsa/sendMessage/" + CALLBACK).bodyValue(Map.of("id", "59", "type", "message"))
                .exchange().expectStatus().isEqualTo(406)
                .expectBody().jsonPath("$.error.id").exists().jsonPath("$.error.payload").exists();
        sql("INSERT INTO t_contact (id_tsa, identifier, account_id) VALUES (77, '593991112233', '1')");
        sql("INSERT INTO t_conversation (conversation_id, contact_id, account_id, status, created_at) SELECT 901, id, '1', 'open', now() FROM t_contact");
        // An unsupported payload type is refused with 400 and a message naming the type, and
        // nothing is posted to the platform.
        web.post().uri("/api/ms/webhook/tsa/sendMessage/" + CALLBACK + "/source/tws-whatsapp").header("x-api-key", "test-key")
                .bodyValue(message("593991112233", "video", "x", "")).exchange().expectStatus().isBadRequest()
                .expectBody().jsonPath("$.error").isEqualTo("Tipo de mensaje no soportado: video");
        assertThat(FAKE.calls("POST", ".*/messages")).isEmpty();
    }
}
