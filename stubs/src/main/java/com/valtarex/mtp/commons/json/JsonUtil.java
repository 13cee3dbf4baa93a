package com.valtarex.mtp.commons.json;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the platform's API, which can't be had outside the platform: it hands this to the
 * plug-in at run time.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static ObjectNode createObjectNode() {
        return JsonNodeFactory.instance.objectNode();
    }

    public static ArrayNode createArrayNode() {
        return JsonNodeFactory.instance.arrayNode();
    }
}
