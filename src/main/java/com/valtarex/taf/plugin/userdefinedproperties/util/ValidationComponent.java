/*
 * Rejects a user-defined property whose display name is already used by a record under the same
 * base schema. When the input names an enhanced schema, the same enhanced schema must also match.
 * It queries the UDP service and throws a business exception when any match exists.
 */
package com.valtarex.taf.plugin.userdefinedproperties.util;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.userdefinedproperties.constants.UserDefinedPropertiesConstants;
import com.valtarex.taf.plugin.userdefinedproperties.exception.PluginMtpBusinessLogicException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;

@Component
public class ValidationComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationComponent.class);
    @Autowired
    private DomainServiceFactory serviceFactory;

    /**
     * Precondition: the input holds both the display name and the base schema id, since both are
     * read without a null check.
     */
    public void validateName(ObjectNode objectDataIn) {
        DomainService udpService = serviceFactory.get(UserDefinedPropertiesConstants.UDP_SERVICE);
        String displayName = objectDataIn.get(UserDefinedPropertiesConstants.ATTR_DISPLAY_NAME).asText();
        String baseSchema = objectDataIn.get(UserDefinedPropertiesConstants.ATTR_BASE_SCHEMA_ID).asText();
        // is() compares exactly, so the name and ids match only on case-sensitive equality.
        Criteria query = Criteria.where(UserDefinedPropertiesConstants.ATTR_DISPLAY_NAME).is(displayName);

        // A display name must be unique within the same base schema (and enhanced object, if given).
        query = query.and(UserDefinedPropertiesConstants.ATTR_BASE_SCHEMA_ID).is(baseSchema);
        // Without an enhanced schema id, the scope is the base schema alone, so a name used by any
        // record there counts as taken.
        if (objectDataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_ENHANCED_SCHEMA_ID) != null) {
            String enhancedSchema = objectDataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_ENHANCED_SCHEMA_ID).asText();
            query = query.and(UserDefinedPropertiesConstants.ATTR_UDP_ENHANCED_SCHEMA_ID).is(enhancedSchema);
        }


        Filter filter = new Filter();
        filter.setQuery(query.getCriteriaObject().toString());
        Page<JsonNode> page = udpService.getPage(null, filter);
        // Any count above zero fails, including a match on the record being edited. The update
        // handler avoids that case by calling this only when the name actually changed.
        if(page.getTotalElements() > 0) {
            LOGGER.debug("Found a UDP name that already exists");
            throw new PluginMtpBusinessLogicException(MessageUtil.errorSchemaNameDuplicate());
        }
    }
}
