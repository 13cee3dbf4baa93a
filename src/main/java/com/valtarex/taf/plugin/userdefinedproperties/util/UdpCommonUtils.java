/*
 * Lookups against the metadata definition service. getDomainServiceByType finds the service
 * definition whose includes name a schema id, then resolves its configured path to a DomainService
 * through the factory. It throws a business exception at each step that fails. findChildrenSchema
 * follows parent links between schema definitions and returns every descendant of a base schema,
 * collected depth-first by recursion.
 */
package com.valtarex.taf.plugin.userdefinedproperties.util;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.userdefinedproperties.constants.UserDefinedPropertiesConstants;
import com.valtarex.taf.plugin.userdefinedproperties.exception.PluginMtpBusinessLogicException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Utility class for UDP related stuff.
 */
@Component
public class UdpCommonUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(UdpCommonUtils.class);
    @Autowired
    private DomainServiceFactory serviceFactory;

    /**
     * Obtain the DomainService for the given type
     *
     * @param schemaId          the id Metadata schema
     * @return first service found
     */
    public DomainService getDomainServiceByType(JsonNode schemaId)
    {
        // Three checks below each throw PluginMtpBusinessLogicException with their own message: no
        // matching service definition, a definition with an empty path, or a path for which the
        // factory returns null.
        Filter modelFilter = new Filter();
        Criteria criteria = new Criteria();
        // Matches service definitions whose includes hold exactly the quoted schema id.
        criteria.andOperator(
            Criteria.where("definitionType").is("service"),
            Criteria.where("includes").regex("^" + Pattern.quote(schemaId.asText()) + "$"));

        modelFilter.setQuery(criteria.getCriteriaObject().toString());
        // The projection keeps only the fields read here, giving
        // {"serviceConfiguration.path":1,"definitionType":1}.
        modelFilter.setPropertyNames(includeFields("serviceConfiguration.path", "definitionType"));
        // Page 0 of size 1, so when several service definitions include the same schema only the
        // first one returned is used.
        Page<JsonNode> modelPage = getMetaDefinitionService(serviceFactory).getPage(new PageRequest(0, 1), modelFilter);
        if (!modelPage.hasContent()) {
            throw new PluginMtpBusinessLogicException(MessageUtil.errorServiceNotExposedForType(schemaId));
        } else {
            JsonNode typeService = modelPage.getContent().get(0);
            // path() gives empty text instead of null when either level is missing, so the isEmpty
            // check covers both an absent and an empty path.
            String path = typeService.path("serviceConfiguration").path("path").asText();
            if (StringUtils.isEmpty(path)) {
                throw new PluginMtpBusinessLogicException(MessageUtil.errorServiceDoesNotHavePath(schemaId));
            } else {
                DomainService typeDomainService = serviceFactory.get(path);
                if (typeDomainService == null) {
                    throw new PluginMtpBusinessLogicException(MessageUtil.errorUnableToGetDomainServiceForPath(path));
                } else {
                    return typeDomainService;
                }
            }
        }
    }

    private DomainService getMetaDefinitionService(DomainServiceFactory factory) {
        return factory.get(UserDefinedPropertiesConstants.META_DATA_SERVICE);
    }

    /**
     * Builds a projection document mapping each field name to 1; null or no arguments give "{}".
     */
    private String includeFields(String... fieldsToInclude) {
        ObjectNode object = new ObjectNode(JsonNodeFactory.instance);
        if (fieldsToInclude != null) {
            for (int i = 0; i < fieldsToInclude.length; i++) {
                object.put(fieldsToInclude[i], 1);
            }
        }
        return object.toString();
    }

    /**
     * Example: base B has children C1 and C2, and C1 has child D, so the result is [C1, C2, D].
     * Direct children come first, then each child's descendants in order. An empty list is
     * returned when no definition matches the base as parent.
     */
    public List<JsonNode> findChildrenSchema(JsonNode baseSchemaId) {
        List<JsonNode> finalChildrenNodes = new ArrayList<>();
        List<JsonNode> childrenNodes = new ArrayList<>();

        DomainService metaDataService = serviceFactory.get(UserDefinedPropertiesConstants.META_DATA_SERVICE);

        // Get all metadataDefinitions whose parent matches the base schema id.

        Criteria query = Criteria.where("parent").regex(Pattern.quote(baseSchemaId.asText()));
        Filter filter = new Filter();
        filter.setQuery(query.getCriteriaObject().toString());

        // This first query serves only to count matches; the rows themselves are fetched
        // afterwards page by page.
        Page<JsonNode> page = metaDataService.getPage(null, filter);
        if (page.getTotalElements() == 0) {
            return childrenNodes;
        }

        // Collect the direct children nodes.
        ArrayNode arrayNode = JsonUtil.createArrayNode();
        // QueryResultHelper pages through the same filter, so every match is collected, not only
        // the first page.
        QueryResultHelper.forEach(metaDataService, filter, node -> arrayNode.add(node));
        // The top-level "parent" is compared, ignoring case.
        for (JsonNode node : arrayNode) {
            // Keep only nodes whose parent is exactly the base schema, not just a regex match.
            if(node.path("parent").asText().
                    equalsIgnoreCase(baseSchemaId.asText())){
                childrenNodes.add(node);
            }
        }

        // Add the direct children nodes to the final list.
        finalChildrenNodes.addAll(childrenNodes);

        // Using the direct children add their children.
        Iterator<JsonNode> i = childrenNodes.iterator();
        while (i.hasNext()){
            JsonNode childNode = i.next();
            // Each child's id becomes the base for the next level, and the recursion ends at
            // schemas that no definition names as parent.
            List<JsonNode> childNodes = findChildrenSchema(childNode.get("id"));
            finalChildrenNodes.addAll(childNodes);
        }

        return finalChildrenNodes;
    }

}
