/*
 * Runs assignment and closing against the FAKE platform and a real database. Helpers stage agents,
 * an unassigned list and conversation rows, and each test then drives an HTTP route, a scheduler
 * or AutoConversationService. The tests check platform calls and stored status. The unassigned
 * helper returns a live set that the fake assignment handler shrinks, so tests can wait for it to
 * empty.
 */
package com.welterex;

import com.welterex.auto.AutoAssignScheduler;
import com.welterex.auto.AutoCloseScheduler;
import com.welterex.auto.AutoConversationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/** Jobs 6-8 and 13: closing by identifier, round-robin assignment, automatic closing, unassigned list. */
class AssignmentAndClosingTest extends ServiceTest {

    @Autowired
    AutoCloseScheduler autoCloseScheduler;

    @Autowired
    AutoAssignScheduler autoAssignScheduler;

    @Autowired
    AutoConversationService autoConversationService;

    @Autowired
    ConfigurableEnvironment environment;

    /**
     * Agent ids start at 12 and follow argument order, so agents("online", "online", "offline")
     * gives online agents 12 and 13 and offline agent 14.
     */
    private static void agents(String... statuses) {
        List<Map<String, Object>> agents = new ArrayList<>();
        for (int i = 0; i < statuses.length; i++) {
            agents.add(Map.of("id", 12 + i, "email", "agent" + i + "@example.com", "availability_status", statuses[i]));
        }
        FAKE.on("GET", "/api/v1/accounts/1/agents", agents);
    }

    /** The platform's unassigned list, from which assigned conversations leave. */
    private static Set<Integer> unassigned(Integer... ids) {
        // A concurrent set, because the fake server's handlers may change it from other threads
        // while the test reads it.
        Set<Integer> open = ConcurrentHashMap.newKeySet();
        open.addAll(List.of(ids));
        // Each GET builds the reply from the current set, sorted, with every entry in team 4;
        // unassigned_count is the current size and all_count the original count.
        FAKE.on("GET", "/api/v1/accounts/1/conversations", call -> FakeServer.json(200, Map.of("data", Map.of(
                "meta", Map.of("unassigned_count", open.size(), "all_count", ids.length),
                "payload", open.stream().sorted().map(id -> Map.of("id", id, "meta", Map.of("team", Map.of("id", 4)))).toList()))));
        FAKE.on("POST", "/api/v1/accounts/1/conversations/\\d+/assignments", call -> {
            // Splitting /api/v1/accounts/1/conversations/N/assignments on "/" puts N at index 6,
            // because the leading slash yields an empty index 0.
            open.remove(Integer.valueOf(call.path().split("/")[6]));
            return FakeServer.json(200, Map.of("id", 12));
        });
        return open;
    }

    /** The first reply and the last update are that long ago (a PostgreSQL interval); no first reply when null. */
    private void conversation(long conversationId, String identifier, String firstReplyAgo, String updatedAgo) {
        // The identifier and TSA contact id go into t_contact first, because the conversation row
        // copies that contact's local id.
        sql("INSERT INTO t_contact (id_tsa, identifier, account_id) VALUES ($1, $2, '1')", conversationId, identifier);
        // now() minus a '0' interval is now, and '10 days' backdates the value; a null
        // firstReplyAgo makes the subtraction null, so first_reply_created_at stays null.
        sql("INSERT INTO t_conversation (conversation_id, team_id, contact_id, account_id, status, created_at, updated_at, first_reply_created_at) "
                + "SELECT $1, 4, id, '1', 'open', now(), now() - $2::interval, now() - $3::interval FROM t_contact WHERE id_tsa = $1",
                conversationId, updatedAgo, firstReplyAgo);
    }

    private String status(long conversationId) {
        return (String) rows("SELECT status FROM t_conversation WHERE conversation_id = $1", conversationId).get(0).get("status");
    }

    @Test
    void closeByIdentifierResolvesOnThePlatformAndLocally() {
        FAKE.on("POST", ".*/toggle_status", Map.of("payload", Map.of("success", true)));
        conversation(900, "+593991112233", null, "0");

        // The path number has no plus sign, yet conversation 900, stored with +593991112233, is
        // found and resolved.
        web.put().uri("/api/ms/closeConversation/593991112233/account/1/close").header("x-api-key", "test-key").exchange()
                .expectStatus().isOk().expectBody(String.class).value(body -> assertThat(body).contains("CONVERSATION CLOSED"));
        assertThat(FAKE.calls("POST", "/api/v1/accounts/1/conversations/900/toggle_status").get(0).text()).contains("\"resolved\"");
        assertThat(status(900)).isEqualTo("resolved");

        // An identifier with no stored conversation still answers 200 and sends no further
        // toggle_status.
        web.put().uri("/api/ms/closeConversation/593000000000/account/1/close").header("x-api-key", "test-key").exchange()
                .expectStatus().isOk();
        assertThat(FAKE.calls("POST", ".*/toggle_status")).hasSize(1);
    }

    @Test
    void unassignedConversationsGoToOnlineAgentsInTurn() {
        agents("online", "online", "offline");
        unassigned(1, 2, 3);

        // The assignment fetches the list again 15 s after each non-empty one, and answers when it is empty.
        web.mutate().responseTimeout(Duration.ofSeconds(40)).build()
                .post().uri("/api/ms/assignChats/company").header("x-api-key", "test-key")
                .header("Content-Type", "application/json").bodyValue(Map.of("idCompany", "1"))
                .exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("Asignación completada para empresa ID: 1");

        // Maps each assigned conversation id to the assignee_id in the request body, which a regex
        // pulls out of the JSON text.
        Map<String, String> assignees = FAKE.calls("POST", ".*/assignments").stream().collect(Collectors.toMap(
                call -> call.path().split("/")[6], call -> call.text().replaceAll(".*\"assignee_id\":\"(\\d+)\".*", "$1")));
        // Round robin over online agents 12 and 13: conversation 1 goes to 12, 2 to 13, and 3 back
        // to 12, while offline agent 14 gets none.
        assertThat(assignees).isEqualTo(Map.of("1", "12", "2", "13", "3", "12"));
        // The assignment body also carries team 4, taken from the list entry's meta.
        assertThat(FAKE.calls("POST", ".*/assignments").get(0).text()).contains("\"team_id\":\"4\"");
    }

    @Test
    void everyEntryPointAssignsAndNoOnlineAgentAssignsNothing() {
        agents("online");
        Set<Integer> open = unassigned(1);
        web.mutate().responseTimeout(Duration.ofSeconds(40)).build()
                .get().uri("/api/ms/assignChats/conversations").header("x-api-key", "test-key").exchange().expectStatus().isOk();
        // Waits until the fake assignment handler has removed conversation 1.
        await(open::isEmpty);

        open.add(3);
        // The weekday scheduler entry point assigns conversation 3 the same way.
        autoAssignScheduler.assignWeekdays();
        await(open::isEmpty);

        // /company answers once its run has ended.
        agents("offline", "offline");
        open.add(4);
        // Counts agent reads so far, so the next check can show exactly one more from this run.
        int agentReads = FAKE.calls("GET", "/api/v1/accounts/1/agents").size();
        web.post().uri("/api/ms/assignChats/company").header("x-api-key", "test-key")
                .header("Content-Type", "application/json").bodyValue(Map.of("idCompany", "1")).exchange().expectStatus().isOk();
        assertThat(FAKE.calls("GET", "/api/v1/accounts/1/agents")).hasSize(agentReads + 1);
        // With all agents offline, conversation 4 stays unassigned, and the 200 arrived only after
        // the agent read.
        assertThat(open).containsExactly(4);
    }

    @Test
    void autoCloseResolvesIdleLabelsUnattendedAndResolvesOldUnreplied() {
        FAKE.on("POST", "/client/close", Map.of("status", "closed"));
        FAKE.on("POST", ".*/toggle_status", Map.of("payload", Map.of("success", true)));
        FAKE.on("POST", ".*/labels", Map.of("payload", List.of("caducado")));
        FAKE.on("POST", ".*/messages", Map.of("id", 1));
        // 901 was replied ten days ago and has been idle as long; it is closed on the client side
        // and resolved.
        conversation(901, "593000000001", "10 days", "10 days");
        // 902 was never replied and has been idle two days; it gets labels and a private note but
        // stays open.
        conversation(902, "593000000002", null, "2 days");
        // 903 was never replied and has been idle ten days; it is labelled and resolved.
        conversation(903, "593000000003", null, "10 days");
        conversation(904, "593000000004", "0", "0");

        autoCloseScheduler.scheduleAutoClose();
        // The run holds a Redis lock under job-lock:default:autoCloseConversationsLock, which is
        // present once the call returns.
        assertThat(redis.hasKey("job-lock:default:autoCloseConversationsLock").block()).isTrue();

        // Waits for both toggles and for two rows flagged notified_tsa_actions, because the work
        // goes on after the scheduler call returns.
        await(() -> FAKE.calls("POST", ".*/toggle_status").size() == 2
                && rows("SELECT 1 FROM t_conversation WHERE notified_tsa_actions").size() == 2);
        // The client close call passes the identifier as the conversationId query.
        assertThat(FAKE.calls("POST", "/client/close").get(0).query()).isEqualTo("conversationId=593000000001");
        assertThat(FAKE.calls("POST", ".*/toggle_status").stream().map(FakeServer.Call::path))
                .containsExactlyInAnyOrder("/api/v1/accounts/1/conversations/901/toggle_status", "/api/v1/accounts/1/conversations/903/toggle_status");
        assertThat(status(901)).isEqualTo("resolved");
        // 903 may reach resolved later than 901, so its status is awaited.
        await(() -> "resolved".equals(status(903)));
        assertThat(status(902)).isEqualTo("open");
        assertThat(status(904)).isEqualTo("open");
        assertThat(FAKE.calls("POST", ".*/labels").stream().map(FakeServer.Call::path))
                .containsExactlyInAnyOrder("/api/v1/accounts/1/conversations/902/labels", "/api/v1/accounts/1/conversations/903/labels");
        // The note sent to 902 is private and carries the quoted text.
        assertThat(FAKE.calls("POST", ".*/902/messages").get(0).text())
                .contains("Conversación caducada automáticamente por falta de gestión", "\"private\":true");
    }

    @Test
    void aFailedCloseStaysOpenAndTheOthersGoOn() {
        FAKE.on("POST", "/client/close", Map.of("status", "closed"));
        // The platform fails the toggle with 500 for 901 only.
        FAKE.on("POST", ".*/toggle_status", call -> FakeServer.json(call.path().contains("/901/") ? 500 : 200, Map.of("payload", Map.of())));
        conversation(901, "593000000001", "10 days", "10 days");
        conversation(905, "593000000005", "10 days", "10 days");

        autoConversationService.closeAndNotifyAll().block();
        // A failed platform resolve leaves 901 open locally, while 905 is still resolved.
        assertThat(status(901)).isEqualTo("open");
        assertThat(status(905)).isEqualTo("resolved");
    }

    @Test
    void blankOrNonNumberDaysSkipTheClosing() {
        // Every POST is answered, so an empty call log shows that no platform call was attempted.
        FAKE.on("POST", ".*", Map.of("ok", true));
        conversation(901, "593000000001", "10 days", "10 days");
        conversation(903, "593000000003", null, "10 days");
        for (String days : List.of(" ", "siete")) {
            // A property source added first overrides conversation.auto.resolve.days for both
            // runs; the finally removes it so later tests see the usual value.
            environment.getPropertySources().addFirst(new MapPropertySource("days", Map.of("conversation.auto.resolve.days", days)));
            try {
                autoConversationService.closeAndNotifyAll().block();
                autoConversationService.resolverConversacionesAntiguas().block();
            } finally {
                environment.getPropertySources().remove("days");
            }
        }
        // Neither a blank nor a non-number days value causes any platform call or status change.
        assertThat(FAKE.calls).isEmpty();
        assertThat(status(901)).isEqualTo("open");
        assertThat(status(903)).isEqualTo("open");
    }

    @Test
    void unassignedListComesFromThePlatform() {
        unassigned(7, 8);
        // The route relays the platform list: two are unassigned, and the sorted payload puts 8 at
        // index 1.
        web.get().uri("/agent/list?accountId=1").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.data.meta.unassigned_count").isEqualTo(2)
                .jsonPath("$.data.payload[1].id").isEqualTo(8);
    }
}
