package com.vallalor.grpc.methods.spring;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.springframework.boot.convert.DurationStyle;
import org.springframework.core.convert.converter.Converter;

/**
 * <p>Converts a configured deadline to a Duration: a plain number is seconds, otherwise a unit suffix ("500ms", "2m")
 * or the ISO-8601 form ("PT2S") is read. Blank or missing values give null.</p>
 */
public class StringToDurationConverter implements Converter<String, Duration> {
    @Override
    @Nullable
    public Duration convert(@Nullable String source) {
        if (null == source || source.isBlank()) {
            return null;
        }
        return DurationStyle.detectAndParse(source.trim(), ChronoUnit.SECONDS);
    }
}
