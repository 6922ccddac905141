/*
 * Starts the whole application against local PostgreSQL and Redis and serves as the base class for
 * the integration tests. One FakeServer is created when the class loads, and every application
 * property whose value points at localhost:8090 is rewritten to that server's port before the
 * Spring context starts. Before each test the tables are truncated, Redis database 1 is flushed,
 * the fake is reset, and team 4 with inbox '5' is seeded on CALLBACK with its callback URL on the
 * fake. sql and rows run statements on the reactive database client and block until they finish.
 */
package com.welterex;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The whole application on PostgreSQL (database "test") and Redis (database 1), with every
 * outside server the settings name pointed at one FakeServer. The schedulers' triggers are
 * switched off; tests call them directly.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "API_KEY=test-key",
        "spring.r2dbc.url=r2dbc:postgresql://127.0.0.1:5432/test?schema=service_agent",
        "spring.data.redis.database=1",
        "ruta.temporal=${java.io.tmpdir}/lhia-test/audio/",
        "tsa.files.temp=${java.io.tmpdir}/lhia-test/tsa/"
})
public abstract class ServiceTest {

    // Static and shared by every subclass, so the same server and port serve every test in the
    // run.
    protected static final FakeServer FAKE;
    protected static final String ACCOUNT = "1";
    protected static final String CALLBACK = "cb-whatsapp";

    static {
        try {
            // Created in the static initializer because the property source below needs the port
            // before the Spring context starts.
            FAKE = new FakeServer();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @MockitoBean
    TaskScheduler taskScheduler;

    @Autowired
    protected WebTestClient web;

    @Autowired
    protected DatabaseClient db;

    @Autowired
    protected ReactiveStringRedisTemplate redis;

    @DynamicPropertySource
    static void pointOutsideServersAtFake(DynamicPropertyRegistry registry) throws Exception {
        Properties main = new Properties();
        main.load(new ClassPathResource("application.properties").getInputStream());
        for (String key : main.stringPropertyNames()) {
            String value = main.getProperty(key);
            if (value.contains("//localhost:8090")) {
                registry.add(key, () -> value.replace("//localhost:8090", "//localhost:" + FAKE.port()));
            }
        }
    }

    @BeforeEach
    void cleanState() {
        // RESTART IDENTITY resets the serial columns, so generated ids start again at 1 in each
        // test.
        sql("TRUNCATE t_team, t_contact, t_conversation, t_conversation_labels, t_schedules, t_interactions, t_file RESTART IDENTITY");
        // flushDb clears only the selected Redis database 1.
        redis.execute(connection -> connection.serverCommands().flushDb()).blockLast();
        FAKE.reset();
        // The callback URL points at the fake so that callbacks to the client are recorded.
        sql("INSERT INTO t_team (team_id, callback, inbox_id, account_id, callback_url) VALUES (4, $1, '5', $2, $3)",
                CALLBACK, ACCOUNT, FAKE.url("/client/callback"));
    }

    /** Binds the values to $1, $2, ... in turn; a null is bound as a null string. */
    private DatabaseClient.GenericExecuteSpec bound(String statement, Object... values) {
        DatabaseClient.GenericExecuteSpec spec = db.sql(statement);
        for (int i = 0; i < values.length; i++) {
            // Index 0 binds $1; bindNull needs a type, which is why String is given.
            spec = values[i] == null ? spec.bindNull(i, String.class) : spec.bind(i, values[i]);
        }
        return spec;
    }

    protected void sql(String statement, Object... values) {
        // Blocks until the statement completes and ignores the count of updated rows.
        bound(statement, values).fetch().rowsUpdated().block();
    }

    protected List<Map<String, Object>> rows(String query, Object... values) {
        return bound(query, values).fetch().all().collectList().block();
    }

    // Polls the condition every 100 ms and fails the test once 20 seconds have passed without it
    // becoming true.
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + Duration.ofSeconds(20).toMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
