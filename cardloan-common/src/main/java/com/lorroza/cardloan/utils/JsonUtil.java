/*
 * Wraps one shared Jackson ObjectMapper that skips properties the target class lacks. Writing
 * rethrows a failure as IllegalArgumentException, while toObj and readTree swallow every error and
 * return null, so callers must treat null as nothing readable. isNullOrEmptyNode then tells
 * whether a parsed node has content.
 */
package com.lorroza.cardloan.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One shared ObjectMapper. Reading gives null for null, blank or unparseable text.
 */
public final class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtil() {}

    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T toObj(Class<T> clazz, String json) {
        if (null == json || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public static JsonNode readTree(String json) {
        if (null == json || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readTree(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True for null, JSON null, a missing node, empty text, and an object or array without entries.
     */
    public static boolean isNullOrEmptyNode(JsonNode node) {
        if (null == node || node.isNull() || node.isMissingNode()) {
            return true;
        }
        if (node.isTextual()) {
            // A whitespace-only text node like " " counts as non-empty here, unlike blank input to
            // readTree.
            return node.asText().isEmpty();
        }
        return node.isContainerNode() && node.size() == 0;
    }
}
