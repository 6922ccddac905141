/*
 * Date helpers that shift UTC timestamps to Ecuador local time, parse fixed-format timestamp text,
 * and pad daily conversation counts so every day in a range has an entry. The methods are
 * independent and share only the parse pattern.
 */
package com.welterex.utils;

import com.welterex.tsa.DTO.ConversationsCountDTO;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FechaUtils {
    private static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static LocalDateTime convertirALocalDateTimeEcuador(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        }
        // Asume que la fecha es UTC (sin zona) y la transforma a la zona de Ecuador
        ZonedDateTime utcZoned = localDateTime.atZone(ZoneOffset.UTC);
        // America/Guayaquil is UTC-5, so 03:00 UTC becomes 22:00 of the previous day.
        ZonedDateTime ecuadorZoned = utcZoned.withZoneSameInstant(ZoneId.of("America/Guayaquil"));

        return ecuadorZoned.toLocalDateTime();
    }
    public static LocalDateTime convertirAFecha(String fechaTexto) {
        if (fechaTexto == null || fechaTexto.isBlank()) {
            throw new IllegalArgumentException("La fecha no puede ser nula o vacía");
        }
        // Throws DateTimeParseException unless the text matches exactly, so a T separator or
        // missing seconds fails.
        return LocalDateTime.parse(fechaTexto, FORMATO);
    }
    public static List<ConversationsCountDTO> completarDiasFaltantes(List<ConversationsCountDTO> resultados, LocalDate inicio, LocalDate fin) {
        // toMap throws IllegalStateException if two results share a date.
        Map<LocalDate, Long> map = resultados.stream()
                .collect(Collectors.toMap(ConversationsCountDTO::getDate, ConversationsCountDTO::getTotal));

        List<ConversationsCountDTO> resultadoCompleto = new ArrayList<>();
        // Both ends are included: a three-day range where only the middle day has 5 yields totals
        // 0, 5, 0; if inicio is after fin the list is empty.
        for (LocalDate actual = inicio; !actual.isAfter(fin); actual = actual.plusDays(1)) {
            long total = map.getOrDefault(actual, 0L);
            resultadoCompleto.add(new ConversationsCountDTO(total, actual));
        }
        return resultadoCompleto;
    }

}
