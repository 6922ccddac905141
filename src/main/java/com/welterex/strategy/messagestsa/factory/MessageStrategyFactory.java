/*
 * Indexes every MessageTsaStrategy bean by the key its getType returns, then hands back the one
 * matching a requested message type, so callers can dispatch without branching on the type
 * themselves.
 */
package com.welterex.strategy.messagestsa.factory;

import com.welterex.exceptions.CustomException;
import com.welterex.strategy.messagestsa.MessageTsaStrategy;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class MessageStrategyFactory {

    private final Map<String, MessageTsaStrategy> strategies;

    public MessageStrategyFactory(List<MessageTsaStrategy> strategyList) {
        // Collectors.toMap rejects duplicate keys, so two strategies reporting the same type make
        // construction fail with IllegalStateException.
        this.strategies = strategyList.stream()
                .collect(Collectors.toMap(
                        MessageTsaStrategy::getType,
                        Function.identity()
                ));
    }

    public MessageTsaStrategy getStrategy(String type) {
        MessageTsaStrategy strategy = strategies.get(type);
        // An unregistered type becomes a 400 CustomException rather than a null return.
        if (strategy == null) {
            throw new CustomException("Tipo de mensaje no soportado: " + type, HttpStatus.BAD_REQUEST);
        }
        return strategy;
    }
}
