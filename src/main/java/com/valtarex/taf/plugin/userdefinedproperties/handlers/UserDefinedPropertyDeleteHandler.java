/*
 * Removes a user defined property's footprint when its record is deleted. onBeforeDelete finds the
 * generated metadata definition by the last segment of udpSchemaId and deletes it only when
 * exactly one definition matches. onAfterDelete then removes the
 * userDefinedProperties.<programmaticName> entry from resources of the base schema and of each
 * child schema that UdpCommonUtils returns. Both hooks act only on JSON object input and read
 * their ids and names from the deleted record.
 */
package com.valtarex.taf.plugin.userdefinedproperties.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterDelete;
import com.valtarex.mtp.core.generic.handlers.OnBeforeDelete;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.userdefinedproperties.constants.UserDefinedPropertiesConstants;
import com.valtarex.taf.plugin.userdefinedproperties.util.UdpCommonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.mongodb.core.query.Criteria;

public class UserDefinedPropertyDeleteHandler implements OnBeforeDelete, OnAfterDelete {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserDefinedPropertyDeleteHandler.class);

	@Autowired
	private DomainServiceFactory serviceFactory;

	@Autowired
	UdpCommonUtils commonUtils;

	@SuppressWarnings("unchecked")
	@Override
	public JsonNode onBeforeDelete(JsonNode dataIn) {
		if (JsonNodeType.OBJECT.equals(dataIn.getNodeType())) {
			final ObjectNode objectDataIn = (ObjectNode) dataIn;
			// let's get access to MetaData
			DomainService metaDataService = serviceFactory.get(
					UserDefinedPropertiesConstants.META_DATA_SERVICE);

			JsonNode udpSchemaId = objectDataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_SCHEMA_ID);
			// Only the segment after the last slash is searched, as a literal substring:
			// "schemas/core/udpcolor-udp-Document" searches "udpcolor-udp-Document".
			String udpSchema = UserDefinedPropertyCreateHandler.getSchemaSuffix(udpSchemaId);
			// find the udp schema and delete it if it is unique

			Criteria query = Criteria.where("id").regex(Pattern.quote(udpSchema));
			final Filter filter = new Filter();
			filter.setQuery(query.getCriteriaObject().toString());

			Page<JsonNode> page = metaDataService
					.getPage(null, filter);
			// Zero matches or several substring matches leave the metadata alone and are only
			// logged. With exactly one match, its stored _id, not its id, is what delete receives.
			if (page.getTotalElements() == 1) {
				LOGGER.debug("Deleteing schema: " + udpSchemaId);
				JsonNode udpSchemaMetaData = page.getContent().get(0);
				String id = udpSchemaMetaData.get(UserDefinedPropertiesConstants.ATTR_ID).asText();
				metaDataService.delete(id);
			} else {
				LOGGER.debug("Cannot delete schema, Schema Not found: " + udpSchemaId);
			}

		}

		return null;
	}

	@Override
	public JsonNode onAfterDelete(JsonNode dataIn) {
		if (JsonNodeType.OBJECT.equals(dataIn.getNodeType())) {
			final ObjectNode objectDataIn = (ObjectNode) dataIn;

			JsonNode udpBaseSchemaId = objectDataIn.get(UserDefinedPropertiesConstants.ATTR_BASE_SCHEMA_ID);
			JsonNode udpProgName = objectDataIn.get(UserDefinedPropertiesConstants.ATTR_PROGRAMMATIC_NAME);

			// find the service for base schema and reaches out for existing resources
			DomainService baseSchemaService = commonUtils.getDomainServiceByType(udpBaseSchemaId);

			// delete property for all resources of this schema
			String udpPropToDelete = UserDefinedPropertiesConstants.META_PROPERTIES_UDPS + "." + udpProgName.asText();
			// The base schema's own resources are cleared first, then the same property path is
			// removed from each child schema's resources.
			baseSchemaService.deleteResourceProperty(udpPropToDelete);

			// get children of this Schema and delete UDPs for their resource
			List<JsonNode> childrenNodes = commonUtils.findChildrenSchema(udpBaseSchemaId);
			// iterate children and delete
	        Iterator<JsonNode> i = childrenNodes.iterator();

			while (i.hasNext()) {
				JsonNode childNode = i.next();
				// Each child's service is resolved from its own id, the same way the base schema's
				// service was.
				DomainService childSchemaService = commonUtils.getDomainServiceByType(childNode.get("id"));
				childSchemaService.deleteResourceProperty(udpPropToDelete);
			}

		}

		return null;
	}

}
