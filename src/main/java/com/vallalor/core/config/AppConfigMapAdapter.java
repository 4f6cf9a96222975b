package com.vallalor.core.config;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Optional;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * {@link IAppConfig} over a map of keys to values; values are converted to the requested type,
 * e.g. the string "8080" or the number 8080 to an Integer, or "a, b" to a String[].
 */
public class AppConfigMapAdapter implements IAppConfig {

    private static final ConversionService S_CONVERSION = DefaultConversionService.getSharedInstance();

    private final Map<String, ?> m_data;

    public AppConfigMapAdapter(Map<String, ?> data) {
        Preconditions.checkArgument(null != data, "data is null");
        m_data = data;
    }

    @Override
    public <T> Optional<T> getProperty(String key, Class<T> type) {
        return Optional.ofNullable(S_CONVERSION.convert(m_data.get(key), type));
    }
}
