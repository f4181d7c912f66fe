/*
 * Converts objects to and from JSON through one shared Jackson mapper. Failures are caught instead
 * of thrown: writing then gives null, and reading gives null or an empty map.
 */
package com.common.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {

    private static final Logger log = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * Configured once and reused, which Jackson supports across threads. Java time values are
     * written as ISO text rather than numbers, and beans without properties serialize as {}
     * instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Never throws: an object that cannot be written gives null.
     */
    public static String objectToJson(Object data) {
        try {
            // A write failure is logged with only its message, and the caller gets null.
            return MAPPER.writeValueAsString(data);
        } catch (Exception e) {
            log.warn("对象转JSON失败{}", e.getMessage());
            return null;
        }
    }

    /**
     * Text that is not JSON gives an empty map when a Map is asked for, else null.
     */
    public static <T> T jsonToPojo(String json, Class<T> beanType) {
        try {
            // Extra JSON fields that the target type lacks are ignored instead of making the read
            // fail.
            return MAPPER.readValue(json, beanType);
        } catch (Exception e) {
            // A Map caller gets an empty map rather than null, so jsonToPojo("oops", Map.class)
            // returns {} and keys can be read without a null check.
            if (Map.class.isAssignableFrom(beanType)) {
                return beanType.cast(new HashMap<>());
            }
            return null;
        }
    }
}
