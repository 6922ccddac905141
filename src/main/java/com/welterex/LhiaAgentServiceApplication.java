/*
 * Boots the Spring application with scheduling and service discovery turned on, after fixing the
 * JVM default time zone. Once the context is ready it logs the active profile, port, context path
 * and the gateway route host read from the environment.
 */
package com.welterex;

import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
@EnableDiscoveryClient
public class LhiaAgentServiceApplication implements CommandLineRunner {


    private static final Logger log = LoggerFactory.getLogger(LhiaAgentServiceApplication.class);
    private final Environment env;

    public LhiaAgentServiceApplication(Environment environment) {
        this.env = environment;
    }



    public static void main(String[] args) {

        // This is set before the context starts, so every bean sees America/Guayaquil as the
        // default zone, including the LocalDateTime.now() behind the auto-resolve cutoff.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Guayaquil"));
        SpringApplication.run(LhiaAgentServiceApplication.class, args);
    }


    /**
     * Spring Boot calls this once after startup. A property that is not defined is logged as null.
     */
    @Override
    public void run(String... args) throws Exception {
        log.info("Starting LhiaAgentServiceApplication...");
        log.info("started successfully!");
        log.info("running in {} mode", env.getProperty("spring.profiles.active"));
        log.info("running on port {} with context path {}",
                env.getProperty("server.port"),
                env.getProperty("server.servlet.context-path"));
        log.info("running with host {}", env.getProperty("spring.cloud.gateway.routes.lhia-agent-service.uri"));
    }
}
