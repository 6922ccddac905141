/*
 * Seeds interaction, conversation and label rows directly with SQL and checks the report endpoints
 * built on them: saving interactions, paged listing, CSV export, per-day conversation and label
 * counts, interaction counts and schedules. Endpoints under /api/ms need the x-api-key header
 * matching the API_KEY property the base class sets. The base class truncates the tables with
 * RESTART IDENTITY before each test, so only the rows a test inserts are counted.
 */
package com.welterex;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Jobs 9-12: interactions, their report and CSV, conversation reports, schedules. */
class ReportsTest extends ServiceTest {

    /**
     * Covers every seeded date, in the slash-separated date-time format the paged report accepts.
     */
    private static final Map<String, Object> WHOLE_RANGE = Map.of("startDate", "2020/01/01 00:00:00", "endDate", "2100/01/01 00:00:00");

    /**
     * The identification contains a comma so the CSV export has to deal with it; created_at is
     * cast from text so tests control the exact time.
     */
    private void interaction(String phone, String observations, String createdAt) {
        sql("INSERT INTO t_interactions (identification, phone, observations, canal, created_at) VALUES ('0102,03', $1, $2, 'whatsapp', $3::timestamp)",
                phone, observations, createdAt);
    }

    @Test
    void interactionsAreSavedWithTheAccountOfTheRoute() {
        // The body names another account, yet the stored account is expected to come from the
        // route, with "unknow" for the route without a suffix.
        for (String route : List.of("/interactions/save", "/interactions/save/marcimex", "/interactions/save/motopower")) {
            web.post().uri(route).bodyValue(Map.of("nickname", "Pedro", "phone", "593991112233", "account", "otra"))
                    .exchange().expectStatus().isOk();
        }
        assertThat(rows("SELECT account, phone, created_at FROM t_interactions ORDER BY id")).extracting(r -> r.get("account"))
                .containsExactly("unknow", "marcimex", "motopower");
        // created_at is not in the request, so the service must fill it in.
        assertThat(rows("SELECT 1 FROM t_interactions WHERE created_at IS NULL")).isEmpty();
    }

    @Test
    void interactionsReportIsPagedAndExportedAsCsv() {
        interaction("1", "a", "2026-03-01 10:00:00");
        interaction("2", "b", "2026-03-02 11:30:00");
        interaction("3", "c", "2026-03-03 12:45:00");
        // A HashMap is needed because WHOLE_RANGE is immutable and the page fields have to be
        // added.
        Map<String, Object> page = new HashMap<>(WHOLE_RANGE);
        page.putAll(Map.of("page", 0, "size", 2));

        // A page of size 2 returns two of the three rows, newest first, so the March 3 row with
        // phone "3" comes first.
        web.post().uri("/report-interactions/mxtws2024/interactions").bodyValue(page).exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.content.length()").isEqualTo(2)
                .jsonPath("$.content[0].phone").isEqualTo("3")
                .jsonPath("$.totalElements").isEqualTo(3)
                .jsonPath("$.page").isEqualTo(0)
                .jsonPath("$.size").isEqualTo(2)
                .jsonPath("$.totalPages").isEqualTo(1);

        // The range starts on March 2, so only the rows of March 2 and March 3 are exported,
        // giving a header and two data lines.
        byte[] csv = web.get().uri("/report-interactions/mxtws2024/export-csv?initDate=2026/03/02 00:00:00&endDate=2026/03/31 00:00:00")
                .exchange().expectStatus().isOk().expectBody(byte[].class).returnResult().getResponseBody();
        // The export starts with the UTF-8 byte order mark, which the decoding below skips with
        // offset 3.
        assertThat(csv).startsWith(0xEF, 0xBB, 0xBF);
        String[] lines = new String(csv, 3, csv.length - 3, StandardCharsets.UTF_8).split("\n");
        assertThat(lines).hasSize(3);
        assertThat(lines[0]).startsWith("Sistema id,identificación,conversación id");
        // The comma in the identification is expected to become a space, and the timestamp is
        // split into separate date and time columns.
        assertThat(lines[1]).matches("\\d+,0102 03,,2026-03-03,12:45:00,3,,,,,whatsapp,,,");
    }

    @Test
    void conversationReportsCountPerDay() {
        // hashCode only supplies a distinct conversation id for each timestamp.
        for (String day : List.of("2026-01-01 09:00", "2026-01-01 18:00", "2026-01-03 23:59", "2026-01-05 00:00")) {
            sql("INSERT INTO t_conversation (conversation_id, account_id, status, created_at) VALUES ($1, '3', 'open', $2::timestamp)",
                    day.hashCode(), day);
        }
        // This row belongs to account '1' and is expected to be left out of the report for this
        // route.
        sql("INSERT INTO t_conversation (conversation_id, account_id, status, created_at) VALUES (1, '1', 'open', '2026-01-02 10:00')");
        // The range January 1 to 4 yields one entry per day with zeros filled in: two on January
        // 1, none on January 2, one late on January 3, and the January 5 row falls outside.
        web.post().uri("/api/ms/reports/daily-conversations/mxtws2024").header("x-api-key", "test-key")
                .bodyValue(Map.of("initDate", "2026-01-01", "endDate", "2026-01-04")).exchange().expectStatus().isOk().expectBody()
                .jsonPath("$[*].total").isEqualTo(List.of(2, 0, 1, 0))
                .jsonPath("$[1].date").isEqualTo("2026-01-02");

        // In account '3', "ventas" appears twice on January 1 and "vip" once on January 2; the
        // account '1' label is excluded, leaving two groups.
        sql("INSERT INTO t_conversation_labels (conversation_id, account_id, label, created_at) VALUES "
                + "(1, '3', 'ventas', '2026-01-01 10:00'), (2, '3', 'ventas', '2026-01-01 11:00'), (2, '3', 'vip', '2026-01-02 11:00'), (3, '1', 'vip', '2026-01-02 11:00')");
        web.post().uri("/api/ms/reports/daily-conversations-labels/mxtws2024").header("x-api-key", "test-key")
                .bodyValue(Map.of("initDate", "2026-01-01", "endDate", "2026-01-04")).exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.length()").isEqualTo(2)
                .jsonPath("$[0].label").isEqualTo("ventas").jsonPath("$[0].fecha").isEqualTo("2026-01-01").jsonPath("$[0].cantidad").isEqualTo(2)
                .jsonPath("$[1].label").isEqualTo("vip").jsonPath("$[1].cantidad").isEqualTo(1);

        // An unknown route segment is expected to end in a 500 response whose body repeats the
        // status.
        web.post().uri("/api/ms/reports/daily-conversations/desconocida").header("x-api-key", "test-key")
                .bodyValue(Map.of("initDate", "2026-01-01", "endDate", "2026-01-04")).exchange().expectStatus().isEqualTo(500)
                .expectBody().jsonPath("$.status").isEqualTo(500);
    }

    @Test
    void interactionCountsUseAHalfOpenRange() {
        // The category is the second comma-separated field of observations; the last row has no
        // comma and contributes none.
        interaction("1", "x,Compra", "2026-02-01 10:00:00");
        interaction("1", "x,Compra", "2026-02-01 11:00:00");
        interaction("2", "x,Reclamo,y", "2026-02-02 10:00:00");
        interaction("3", "sin detalle", "2026-02-03 10:00:00");
        // The end date is exclusive, so the February 3 row is left out: three interactions from
        // two distinct phones, with Compra counted twice and Reclamo once.
        Map<String, String> range = Map.of("initDate", "2026-02-01", "endDate", "2026-02-03");

        web.post().uri("/api/ms/reports/interactions-count").header("x-api-key", "test-key").bodyValue(range).exchange()
                .expectBody(String.class).isEqualTo("3");
        web.post().uri("/api/ms/reports/personas-count").header("x-api-key", "test-key").bodyValue(range).exchange()
                .expectBody(String.class).isEqualTo("2");
        web.post().uri("/api/ms/reports/observation-count").header("x-api-key", "test-key").bodyValue(range).exchange()
                .expectStatus().isOk().expectBody()
                .jsonPath("$[0].observacion").isEqualTo("Compra").jsonPath("$[0].total").isEqualTo(2)
                .jsonPath("$[1].observacion").isEqualTo("Reclamo").jsonPath("$[1].total").isEqualTo(1);
    }

    @Test
    void schedulesAreStoredLocallyAndReadFromThePlatform() {
        // Day 0 is closed all day and sends no hours, so its minute columns stay null.
        web.post().uri("/schedules").bodyValue(Map.of("account_id", "1", "inbox_id", "5", "working_hours", List.of(
                        Map.of("day_of_week", 1, "closed_all_day", false, "open_hour", 8, "open_minutes", 0, "close_hour", 17, "close_minutes", 30, "open_all_day", false),
                        Map.of("day_of_week", 0, "closed_all_day", true, "open_all_day", false))))
                .exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("Update Schedules");
        assertThat(rows("SELECT day_of_week, close_minutes, account_id FROM t_schedules ORDER BY day_of_week"))
                .extracting(r -> r.get("day_of_week") + "/" + r.get("close_minutes") + "/" + r.get("account_id"))
                .containsExactly("0/null/1", "1/30/1");

        web.post().uri("/api/ms/reports/time-response/1").header("x-api-key", "test-key")
                .bodyValue(Map.of("initDate", LocalDate.now().toString(), "endDate", LocalDate.now().plusDays(1).toString()))
                .exchange().expectStatus().isOk().expectBody()
                // Two schedules a date; the service passes the start of the day after endDate, which the query counts in.
                .jsonPath("$.length()").isEqualTo(6)
                .jsonPath("$[1].day_of_week").isEqualTo(1).jsonPath("$[1].close_minutes").isEqualTo(30);

        // The read endpoints pass the platform's working hours and inbox members through
        // unchanged.
        FAKE.on("GET", "/api/v1/accounts/1/inboxes/5/working_hours", Map.of("working_hours", List.of(Map.of("day_of_week", 2))));
        FAKE.on("GET", "/api/v1/accounts/1/inbox_members/5", Map.of("payload", List.of(Map.of("id", 12))));
        web.get().uri("/schedules/1").exchange().expectStatus().isOk().expectBody().jsonPath("$.working_hours[0].day_of_week").isEqualTo(2);
        web.get().uri("/schedules/all_agent_inbox/1").exchange().expectStatus().isOk().expectBody().jsonPath("$.payload[0].id").isEqualTo(12);
    }
}
