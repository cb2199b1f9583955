package com.valbetix.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON helpers on Jackson.
 */
public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("JSON 序列化失败", e);
        }
    }

    /**
     * Text that is not a JSON array of the given type gives an empty list, never null.
     */
    public static <T> List<T> fromJsonList(String json, Class<T> type) {
        try {
            List<T> list = MAPPER.readValue(json,
                    MAPPER.getTypeFactory().constructCollectionType(List.class, type));
            // The JSON text null parses to null, so it also becomes an empty list.
            return list != null ? list : new ArrayList<>();
        } catch (JsonProcessingException e) {
            // Wrong element types also land here; a null argument is not a parse error and is not
            // caught.
            return new ArrayList<>();
        }
    }
}
