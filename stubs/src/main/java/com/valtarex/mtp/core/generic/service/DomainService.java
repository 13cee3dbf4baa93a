package com.valtarex.mtp.core.generic.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valtarex.mtp.core.generic.data.repository.Filter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * Stand-in for the platform's API, which can't be had outside the platform: it hands this to the
 * plug-in at run time.
 * One service's documents, kept in memory by their "_id" and handed out as copies, as a database
 * would.
 */
public class DomainService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, ObjectNode> documents = new LinkedHashMap<>();

    private long lastId;

    /**
     * The documents matching the filter's query, projected on its property names. A null pageable
     * gives every match in one page.
     */
    public Page<JsonNode> getPage(Pageable pageable, Filter filter) {
        JsonNode query = parse(filter.getQuery());
        List<JsonNode> matches = new ArrayList<>();
        for (ObjectNode document : documents.values()) {
            if (query == null || matches(document, query)) {
                matches.add(project(document, filter.getPropertyNames()));
            }
        }
        if (pageable == null) {
            return new PageImpl<>(matches);
        }
        int from = Math.min(pageable.getOffset(), matches.size());
        int to = Math.min(from + pageable.getPageSize(), matches.size());
        return new PageImpl<>(matches.subList(from, to), pageable, matches.size());
    }

    /** The document with this "_id", or null. */
    public JsonNode getById(String id, String propertyNames) {
        ObjectNode document = documents.get(id);
        return document == null ? null : project(document, propertyNames);
    }

    /** Stores a copy of the document, giving it a new "_id" when it has none, and returns it. */
    public JsonNode create(JsonNode document) {
        ObjectNode stored = document.deepCopy();
        if (!stored.hasNonNull("_id")) {
            String id;
            do {
                id = String.valueOf(++lastId);
            } while (documents.containsKey(id));
            stored.put("_id", id);
        }
        documents.put(stored.get("_id").asText(), stored);
        return stored.deepCopy();
    }

    public void delete(String id) {
        documents.remove(id);
    }

    /** Sets the dotted path to the value on every document, creating the objects on the way. */
    public void setResourceProperty(String path, String value) {
        for (ObjectNode document : documents.values()) {
            parentOf(document, path, true).put(lastName(path), value);
        }
    }

    /** Removes the dotted path from every document that holds it. */
    public void deleteResourceProperty(String path) {
        for (ObjectNode document : documents.values()) {
            ObjectNode parent = parentOf(document, path, false);
            if (parent != null) {
                parent.remove(lastName(path));
            }
        }
    }

    /**
     * Field equality, {"$regex": ...} found anywhere in the text, and "$and"; a field holding an
     * array matches when one of its elements does.
     */
    private static boolean matches(JsonNode document, JsonNode query) {
        for (Map.Entry<String, JsonNode> condition : query.properties()) {
            if ("$and".equals(condition.getKey())) {
                for (JsonNode part : condition.getValue()) {
                    if (!matches(document, part)) {
                        return false;
                    }
                }
            } else if (!valueMatches(document.get(condition.getKey()), condition.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean valueMatches(JsonNode value, JsonNode condition) {
        if (value == null) {
            return false;
        }
        if (value.isArray()) {
            for (JsonNode element : value) {
                if (valueMatches(element, condition)) {
                    return true;
                }
            }
            return false;
        }
        if (condition.has("$regex")) {
            return value.isTextual() && Pattern.compile(condition.get("$regex").asText()).matcher(value.asText()).find();
        }
        return value.equals(condition);
    }

    /** A copy of the document with only the projected paths and "_id"; all of it when none is given. */
    private static JsonNode project(ObjectNode document, String propertyNames) {
        JsonNode projection = parse(propertyNames);
        if (projection == null || projection.isEmpty()) {
            return document.deepCopy();
        }
        ObjectNode projected = MAPPER.createObjectNode();
        projected.set("_id", document.get("_id"));
        for (String path : (Iterable<String>) projection::fieldNames) {
            ObjectNode parent = parentOf(document, path, false);
            if (parent != null && parent.has(lastName(path))) {
                parentOf(projected, path, true).set(lastName(path), parent.get(lastName(path)).deepCopy());
            }
        }
        return projected;
    }

    /** The object holding the last name of the dotted path, or null when it is missing and not created. */
    private static ObjectNode parentOf(ObjectNode document, String path, boolean create) {
        String[] names = path.split("\\.");
        ObjectNode parent = document;
        for (int i = 0; i < names.length - 1 && parent != null; i++) {
            JsonNode child = parent.get(names[i]);
            if (child instanceof ObjectNode) {
                parent = (ObjectNode) child;
            } else {
                parent = create ? parent.putObject(names[i]) : null;
            }
        }
        return parent;
    }

    private static String lastName(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private static JsonNode parse(String json) {
        try {
            return json == null ? null : MAPPER.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
