/*
 * Drives the service's /webhook/tsa endpoints with JSON events shaped like the chat platform's
 * webhooks. Each test checks the effects in the t_contact, t_conversation and
 * t_conversation_labels rows, in the calls recorded by the fake server, and in the files served
 * under /file/download. A test first registers the fake's replies and, where it needs to, seeds
 * rows; then it posts events and reads back rows and recorded calls. conversationEvent and
 * messageEvent build event bodies around conversation 900, contact 77 and team 4, and
 * storedConversation seeds that conversation.
 */
package com.welterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Jobs 2-5 and 14: the platform's webhooks, the forwarded agent messages and the stored audio. */
class WebhookTest extends ServiceTest {

    /**
     * Posts the body to the main webhook route and fails the test unless the response has exactly
     * this status.
     */
    private void post(Object body, int status) {
        web.post().uri("/webhook/tsa").bodyValue(body).exchange().expectStatus().isEqualTo(status);
    }

    /**
     * Builds the body in a HashMap copy, because Map.of is immutable and the optional
     * changed_attributes entry is added afterwards. The sender is contact 77, the assignee is
     * agent 12 and the team is team 4.
     */
    private static Map<String, Object> conversationEvent(String event, String status, List<String> labels, boolean statusChanged) {
        Map<String, Object> body = new HashMap<>(Map.of("event", event, "id", 900, "inbox_id", 5, "status", status, "labels", labels,
                "contact_inbox", Map.of("contact_id", 77),
                "meta", Map.of("sender", Map.of("id", 77, "name", "Pedro", "identifier", "593991112233"),
                        "assignee", Map.of("id", 12), "team", Map.of("id", 4))));
        // Only when statusChanged is true does the event carry a changed_attributes entry whose
        // status current_value equals the event's own status.
        if (statusChanged) {
            body.put("changed_attributes", List.of(Map.of("status", Map.of("current_value", status))));
        }
        return body;
    }

    private static Map<String, Object> messageEvent(String conversationStatus, Map<String, Object> message) {
        return Map.of("event", "message_created", "message_type", "outgoing", "private", false, "content_type", "text",
                "account", Map.of("id", 1), "sender", Map.of("id", 12, "email", "ana@example.com"),
                "conversation", Map.of("id", 900, "status", conversationStatus, "created_at", 1_700_000_000L,
                        "meta", Map.of("sender", Map.of("id", 77, "name", "Pedro", "identifier", "593991112233"), "team", Map.of("id", 4)),
                        "messages", List.of(message)));
    }

    /** Last updated that long ago (a PostgreSQL interval). */
    private void storedConversation(String status, String updatedAgo) {
        // Seeds contact 77 first, because the conversation row takes its contact_id from the
        // generated id of that contact through the SELECT.
        sql("INSERT INTO t_contact (id_tsa, identifier, account_id) VALUES (77, '593991112233', '1')");
        // The SELECT gives one conversation per t_contact row, and there is exactly one here.
        // updated_at is now() minus the interval: "3 days" makes the conversation three days old,
        // and "0" makes it current.
        sql("INSERT INTO t_conversation (conversation_id, team_id, contact_id, account_id, status, callback_url, created_at, updated_at) "
                + "SELECT 900, 4, id, '1', $1, $2, now(), now() - $3::interval FROM t_contact", status, FAKE.url("/client/callback"), updatedAgo);
    }

    @Test
    void contactUpdatedInsertsThenUpdatesTheRow() {
        // The first event carries a phone number with a leading '+' and an integration attribute.
        // The second event changes only the name and has neither of them.
        post(Map.of("event", "contact_updated", "id", 55, "name", "Pedro", "phone_number", "+593991112233",
                "identifier", "593991112233", "custom_attributes", Map.of("integration", "whatsapp"), "account", Map.of("id", 1)), 200);
        post(Map.of("event", "contact_updated", "id", 55, "name", "Pedro Pérez", "identifier", "593991112233", "account", Map.of("id", 1)), 200);

        // Both events must fold into one row keyed by id_tsa 55, with the newer name. The phone
        // must be the digits without the '+', and the integration must be INTEGRATION_NOT_ALLOWED.
        assertThat(rows("SELECT id_tsa, name, phone_number, integration FROM t_contact")).singleElement().satisfies(r ->
                assertThat(r).containsEntry("id_tsa", 55L).containsEntry("name", "Pedro Pérez")
                        .containsEntry("phone_number", "593991112233").containsEntry("integration", "INTEGRATION_NOT_ALLOWED"));
    }

    @Test
    void conversationEventsStoreTheRowAndSyncItsLabels() throws Exception {
        // Registers the platform's reply for contact 77 of account 1. That contact is not seeded
        // in the database before this event.
        FAKE.on("GET", "/api/v1/accounts/1/contacts/77", Map.of("payload",
                Map.of("id", 77, "name", "Pedro", "identifier", "593991112233", "custom_attributes", Map.of("integration", "whatsapp"))));
        post(conversationEvent("conversation_created", "open", List.of("ventas", "vip"), false), 200);
        // Waits half a second before checking that the Redis lock key for conversation 900 in
        // account 1 is gone, so the check does not depend on how soon the key is removed.
        Thread.sleep(500);
        assertThat(redis.hasKey("lock:conversation:900|1").block()).isFalse();

        assertThat(rows("SELECT agent_id, team_id, status, callback_url FROM t_conversation WHERE conversation_id = 900"))
                .singleElement().satisfies(r -> assertThat(r).containsEntry("agent_id", 12L).containsEntry("status", "open")
                        .containsEntry("callback_url", FAKE.url("/client/callback")));
        assertThat(rows("SELECT identifier FROM t_contact WHERE id_tsa = 77")).hasSize(1);
        assertThat(rows("SELECT label FROM t_conversation_labels ORDER BY label")).extracting(r -> r.get("label"))
                .containsExactly("ventas", "vip");

        // A later update carrying only "ventas" must replace the stored label set, which drops
        // "vip".
        post(conversationEvent("conversation_updated", "open", List.of("ventas"), true), 200);
        assertThat(rows("SELECT label FROM t_conversation_labels")).extracting(r -> r.get("label")).containsExactly("ventas");

        // Changes the stored agent to 99 and then sends an update without changed_attributes whose
        // assignee is still 12. The labels are replaced, but agent_id must stay 99.
        sql("UPDATE t_conversation SET agent_id = 99");
        post(conversationEvent("conversation_updated", "open", List.of("caducado"), false), 200);
        assertThat(rows("SELECT label FROM t_conversation_labels")).extracting(r -> r.get("label")).containsExactly("caducado");
        assertThat(rows("SELECT agent_id FROM t_conversation")).singleElement().satisfies(r -> assertThat(r).containsEntry("agent_id", 99L));
    }

    @Test
    void staleConversationIsClosedOnThePlatformAndResolvedOneNotifiesTheClient() {
        // The fake answers the platform's message and toggle_status calls and the client callback,
        // so every outgoing call in this test succeeds.
        FAKE.on("POST", ".*/conversations/900/messages", Map.of("id", 1));
        FAKE.on("POST", ".*/conversations/900/toggle_status", Map.of("payload", Map.of("success", true)));
        FAKE.on("POST", "/client/callback", Map.of("status", "ok"));
        storedConversation("open", "3 days");

        // The stored row was last updated three days ago. An open status-change event must
        // therefore post a private note with the Spanish closing text, ask the platform to resolve
        // the conversation, and mark the row resolved.
        post(conversationEvent("conversation_updated", "open", List.of(), true), 200);
        assertThat(FAKE.calls("POST", ".*/conversations/900/messages").get(0).text())
                .contains("\"private\":true", "No puedes volver a enviar mensajes a esta conversación.");
        assertThat(FAKE.calls("POST", ".*/toggle_status").get(0).text()).contains("resolved");
        assertThat(rows("SELECT status FROM t_conversation")).singleElement().satisfies(r -> assertThat(r).containsEntry("status", "resolved"));

        // Reopens the row and makes it current, so the next event is not treated as stale again.
        sql("UPDATE t_conversation SET status = 'open', updated_at = now()");
        // A resolved status change must notify the client callback, using the contact identifier
        // as id and CONVERSACION_CERRADA as content.
        post(conversationEvent("conversation_updated", "resolved", List.of(), true), 200);
        FakeServer.Call notice = FAKE.calls("POST", "/client/callback").get(0);
        assertThat(notice.text()).contains("\"id\":\"593991112233\"", "\"content\":\"CONVERSACION_CERRADA\"");
        assertThat(rows("SELECT status FROM t_conversation")).singleElement().satisfies(r -> assertThat(r).containsEntry("status", "resolved"));
    }

    @Test
    void agentMessagesAreForwardedToTheClient() {
        FAKE.on("POST", "/client/callback", Map.of("status", "ok"));
        // Interval "0" makes the stored conversation current, and the callback_url column points
        // at the fake's /client/callback.
        storedConversation("open", "0");
        post(messageEvent("open", Map.of("id", 300, "content", "Buenos días", "content_type", "text",
                "attachments", List.of(Map.of("message_id", 300, "file_type", "file", "data_url", "http://files/a.pdf")))), 200);

        List<FakeServer.Call> forwarded = FAKE.calls("POST", "/client/callback");
        // One message with text and one attachment gives two callbacks: the text first, then the
        // attachment. A file_type of "file" is forwarded as type "document", with its data_url as
        // content.
        assertThat(forwarded).hasSize(2);
        assertThat(forwarded.get(0).text()).contains("\"idTsaMessage\":300", "\"type\":\"text\"", "\"content\":\"Buenos días\"",
                "\"agentUsername\":\"ana@example.com\"");
        assertThat(forwarded.get(1).text()).contains("\"type\":\"document\"", "\"content\":\"http://files/a.pdf\"");

        // A template message keeps its text at the top level of the event, not inside the message
        // map, and the forwarded content must still be "Plantilla".
        Map<String, Object> template = new HashMap<>(messageEvent("open", Map.of("id", 301, "content_type", "text")));
        template.putAll(Map.of("message_type", "template", "content", "Plantilla"));
        post(template, 200);
        assertThat(FAKE.calls("POST", "/client/callback").get(2).text()).contains("\"content\":\"Plantilla\"");

        // The /test/messages route must forward the message in the same way as the main route, so
        // it becomes the fourth callback.
        web.post().uri("/webhook/tsa/test/messages").bodyValue(messageEvent("open", Map.of("id", 302, "content", "Otra", "content_type", "text")))
                .exchange().expectStatus().isOk();
        assertThat(FAKE.calls("POST", "/client/callback").get(3).text()).contains("\"content\":\"Otra\"");
    }

    @Test
    void audioIsConvertedStoredAndSentAsALink() throws Exception {
        Path oga = Files.createTempFile("voz", ".oga");
        // Needs ffmpeg with libopus on the PATH. It produces a 20-second tone at a constant 128
        // kbit/s, about 128 × 20 / 8 = 320 kB, so it passes the 256 KiB size check.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=20",
                "-c:a", "libopus", "-b:a", "128k", "-vbr", "off", oga.toString()).inheritIO().start();
        assertThat(ffmpeg.waitFor()).isZero();
        byte[] audio = Files.readAllBytes(oga);
        Files.delete(oga);
        assertThat(audio).hasSizeGreaterThan(256 * 1024);
        // Redirect chain: /media/voz points to an absolute /media/movida URL, which points to the
        // relative "voz.oga". That relative name resolves against /media/movida to /media/voz.oga,
        // which serves the Ogg bytes.
        FAKE.on("GET", "/media/voz", call -> new FakeServer.Reply(302, "text/plain", new byte[0], Map.of("Location", FAKE.url("/media/movida"))));
        FAKE.on("GET", "/media/movida", call -> new FakeServer.Reply(302, "text/plain", new byte[0], Map.of("Location", "voz.oga")));
        FAKE.on("GET", "/media/voz.oga", call -> new FakeServer.Reply(200, "audio/ogg", audio, Map.of()));
        FAKE.on("POST", "/client/callback", Map.of("status", "ok"));
        storedConversation("open", "0");

        post(messageEvent("open", Map.of("id", 303, "content_type", "text",
                "attachments", List.of(Map.of("message_id", 303, "file_type", "audio", "data_url", FAKE.url("/media/voz"))))), 200);

        String forwarded = FAKE.calls("POST", "/client/callback").get(0).text();
        assertThat(forwarded).contains("\"type\":\"audio\"", "http://localhost:8080/file/download/");
        // Takes the file name that follows /file/download/ in the forwarded JSON, up to the
        // closing quote.
        String name = forwarded.replaceAll(".*/file/download/([^\"]+)\".*", "$1");
        byte[] mp3 = web.get().uri("/file/download/" + name).exchange().expectStatus().isOk()
                .expectHeader().contentType("audio/mpeg").expectBody(byte[].class).returnResult().getResponseBody();
        // The Ogg source must have been fetched exactly once while the webhook was handled.
        assertThat(FAKE.calls("GET", "/media/voz.oga")).hasSize(1);
        assertThat(mp3).hasSizeGreaterThan(50_000);
        // The served file must begin with the three bytes "ID3", the ID3v2 tag header that MP3
        // files commonly start with.
        assertThat(new String(mp3, 0, 3)).isEqualTo("ID3");
        // Once the download has been served, neither the MP3 nor an .oga of the same base name may
        // remain in the service's temporary audio folder.
        Path temp = Path.of(System.getProperty("java.io.tmpdir"), "lhia-test", "audio");
        assertThat(temp.resolve(name)).doesNotExist();
        assertThat(temp.resolve(name.replace(".mp3", ".oga"))).doesNotExist();
        web.get().uri("/file/download/missing.mp3").exchange().expectStatus().isNotFound();

        // If the media host fails, the webhook must answer 500, and the callback count must stay
        // at the single earlier call.
        FAKE.on("GET", "/media/voz", call -> new FakeServer.Reply(500, "text/plain", new byte[0], Map.of()));
        post(messageEvent("open", Map.of("id", 305, "content_type", "text",
                "attachments", List.of(Map.of("message_id", 305, "file_type", "audio", "data_url", FAKE.url("/media/voz"))))), 500);
        assertThat(FAKE.calls("POST", "/client/callback")).hasSize(1);

        // The relative Location "voz" resolves back to /media/voz itself, so the redirects loop.
        // The webhook must answer 500 without forwarding anything.
        FAKE.on("GET", "/media/voz", call -> new FakeServer.Reply(302, "text/plain", new byte[0], Map.of("Location", "voz")));
        post(messageEvent("open", Map.of("id", 306, "content_type", "text",
                "attachments", List.of(Map.of("message_id", 306, "file_type", "audio", "data_url", FAKE.url("/media/voz"))))), 500);
        assertThat(FAKE.calls("POST", "/client/callback")).hasSize(1);
    }

    @Test
    void closedTeamlessIgnoredAndUnknownEvents() {
        FAKE.on("POST", ".*/conversations/900/messages", Map.of("id", 1));
        Map<String, Object> text = Map.of("id", 304, "content", "Hola", "content_type", "text");
        // No conversation is seeded here, yet a message in a resolved conversation must be refused
        // with 400 and body CONVERSATION CLOSED, and the closing text must be posted to the
        // platform.
        web.post().uri("/webhook/tsa").bodyValue(messageEvent("resolved", text)).exchange()
                .expectStatus().isBadRequest().expectBody(String.class).isEqualTo("CONVERSATION CLOSED");
        assertThat(FAKE.calls("POST", ".*/conversations/900/messages").get(0).text())
                .contains("No puedes volver a enviar mensajes a esta conversación.");

        Map<String, Object> teamless = new HashMap<>(messageEvent("open", text));
        // Replaces the conversation with one whose meta has no team, which the webhook must reject
        // with 400.
        teamless.put("conversation", Map.of("id", 900, "status", "open", "meta", Map.of(), "messages", List.of(text)));
        post(teamless, 400);

        // Private notes and incoming messages are answered with 200, and the final check shows
        // that neither of them reaches the client.
        Map<String, Object> privateNote = new HashMap<>(messageEvent("open", text));
        privateNote.put("private", true);
        post(privateNote, 200);
        Map<String, Object> incoming = new HashMap<>(messageEvent("open", text));
        incoming.put("message_type", "incoming");
        post(incoming, 200);
        // An event type that the webhook does not handle is answered with 400.
        post(Map.of("event", "webwidget_triggered"), 400);
        // These routes must accept any JSON body with 200.
        for (String route : List.of("/conversationStatusChanged", "/test", "/test/messages/whatsapp", "/test/messages/messenger")) {
            web.post().uri("/webhook/tsa" + route).bodyValue(Map.of("any", "thing")).exchange().expectStatus().isOk();
        }
        assertThat(FAKE.calls("POST", "/client/callback")).isEmpty();
    }
}
