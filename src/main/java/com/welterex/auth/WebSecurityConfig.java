/*
 * Builds the reactive security filter chain for the service. A request is first matched against
 * the public paths, and everything else needs authentication. That authentication comes either
 * from a JWT bearer token, mapped by the injected converter, or from the API-key filter, which the
 * chain runs at the authentication stage for internal microservice routes. Failures on either path
 * are answered by the injected entry point and access-denied handler, and CSRF protection is
 * turned off.
 */
package com.welterex.auth;

import com.welterex.interceptors.CustomAccessDeniedHandler;
import com.welterex.interceptors.CustomAuthenticationEntryPoint;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.web.server.WebFilter;

@Configuration
@EnableWebFluxSecurity
public class WebSecurityConfig {

    private final JwtAuthConverter jwtAuthConverter;
    private final CustomAuthenticationEntryPoint customAuthenticationEntryPoint;
    private final CustomAccessDeniedHandler customAccessDeniedHandler;
    /**
     * The environment is read on every request by the API-key filter, so the property values are
     * looked up per call rather than fixed when the bean is built.
     */
    private final Environment env;

    public WebSecurityConfig(
        JwtAuthConverter jwtAuthConverter,
        CustomAuthenticationEntryPoint customAuthenticationEntryPoint,
        CustomAccessDeniedHandler customAccessDeniedHandler,
        Environment env
    ) {
        this.jwtAuthConverter = jwtAuthConverter;
        this.customAuthenticationEntryPoint = customAuthenticationEntryPoint;
        this.customAccessDeniedHandler = customAccessDeniedHandler;
        this.env = env;
    }

    /**
     * Path matchers are checked in order and the first match wins, so the public entries must stay
     * above the final anyExchange rule.
     */
    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http) {
        return http
            .exceptionHandling(exceptionHandling -> {
                exceptionHandling
                    .authenticationEntryPoint(customAuthenticationEntryPoint)
                    .accessDeniedHandler(customAccessDeniedHandler);
            })
            .authorizeExchange(authorize ->
                authorize
                    .pathMatchers("/schedules/**").permitAll()
                    .pathMatchers("/actuator/info").permitAll()
                    .pathMatchers("/actuator/health").permitAll()
                    .pathMatchers("/webhook/tsa").permitAll()
                    .pathMatchers("/webhook/tsa/test/**").permitAll()
                    .pathMatchers("/webhook/tsa/sendMessage/**").permitAll()
                    .pathMatchers("/webhook/tsa/conversationStatusChanged").permitAll()
                    .pathMatchers("/file/download/**").permitAll()
                    .pathMatchers("/report-interactions/**").permitAll()
                    .pathMatchers("/interactions/**").permitAll()
                    .pathMatchers("/reports/daily-conversations/**").permitAll()
                    .pathMatchers("/reports/daily-conversations-labels/**").permitAll()
                    .pathMatchers("/agent/list").permitAll()
                    .pathMatchers("/api/ms/**").authenticated() // Microservicios internos, seguirá el WebFilter + apiKeyAuthenticationFilter
                    .anyExchange().authenticated()
                )
            .oauth2ResourceServer(oauth2 ->
                oauth2.jwt(jwt ->
                    jwt.jwtAuthenticationConverter(jwtAuthConverter)
                )
            )
            .csrf(csrf -> csrf.disable())
            .addFilterAt(apiKeyAuthenticationFilter(), SecurityWebFiltersOrder.AUTHENTICATION)
            .build();
    }

    /**
     * Only paths under the base path followed by "api/ms/" are intercepted here; every other path
     * passes through untouched so the JWT handling can run.
     */
    private WebFilter apiKeyAuthenticationFilter() {
        return (exchange, chain) -> {
            String path = exchange.getRequest().getURI().getPath();

            // Verifica si es una URL protegida con API Key
            if (path.startsWith(env.getProperty("spring.webflux.base-path") + "api/ms/")) {
                String apiKey = exchange.getRequest().getHeaders().getFirst(env.getProperty("API_KEY_HEADER"));
                // equals is called on the configured key, so a request with no header yields null
                // for apiKey and lands in the rejection branch.
                if (env.getProperty("API_KEY").equals(apiKey)) {
                    // The three-argument token constructor marks the token as authenticated, with
                    // a fixed principal name and no authorities.
                    Authentication auth = new UsernamePasswordAuthenticationToken("apiKeyUser", null, List.of());
                    // Writing the authentication into the Reactor context lets the later
                    // authorization step treat the exchange as authenticated.
                    return chain.filter(exchange)
                            .contextWrite(ReactiveSecurityContextHolder.withAuthentication(auth));
                } else {
                    // AuthenticationException is abstract, hence the empty anonymous subclass. The
                    // chain is not continued, so the entry point's response ends the exchange.
                    return customAuthenticationEntryPoint.commence(exchange,
                            new AuthenticationException("No autorizado") {});
                }
            }

            // Si no aplica control por API Key, continuar con la cadena
            return chain.filter(exchange);
        };
    }

}
