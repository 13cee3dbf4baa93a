/*
 * Validates a new user defined property before it is stored and then publishes it as metadata.
 * onBeforeCreate checks the display name through ValidationComponent and normalises the
 * programmatic name, checking it is unique. It then finds the base schema in the metadata service,
 * requires that the schema or an ancestor already declares a userDefinedProperties section, and
 * writes udpEnhancedObjectId and udpSchemaId into the record. onAfterCreate reads those computed
 * fields to create a metadata definition that enhances the base schema with one property. It then
 * writes any default value into existing resources of the base schema.
 */
package com.valtarex.taf.plugin.userdefinedproperties.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.userdefinedproperties.constants.UserDefinedPropertiesConstants;
import com.valtarex.taf.plugin.userdefinedproperties.exception.PluginMtpBusinessLogicException;
import com.valtarex.taf.plugin.userdefinedproperties.util.MessageUtil;
import com.valtarex.taf.plugin.userdefinedproperties.util.QueryResultHelper;
import com.valtarex.taf.plugin.userdefinedproperties.util.UdpCommonUtils;
import com.valtarex.taf.plugin.userdefinedproperties.util.ValidationComponent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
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

public class UserDefinedPropertyCreateHandler implements OnBeforeCreate, OnAfterCreate {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserDefinedPropertyCreateHandler.class);
		
	@Autowired
	private DomainServiceFactory serviceFactory;

	@Autowired
	private List<UdpTypeStrategyInterface> typeStrategies;
	
	@Autowired
	ValidationComponent validator;
	

	
	@Autowired
	UdpCommonUtils commonUtils;
	
	
	

	@SuppressWarnings("unchecked")
	@Override
	public JsonNode onBeforeCreate(JsonNode dataIn) {
		// Anything other than a JSON object skips straight to the base-schema-not-found error at
		// the end.
		if (JsonNodeType.OBJECT.equals(dataIn.getNodeType())) {
			final ObjectNode objectDataIn = (ObjectNode) dataIn;
			// let's get access to MetaData
			DomainService metaDataService = serviceFactory.get(
					UserDefinedPropertiesConstants.META_DATA_SERVICE);

			// validate schema name
			validator.validateName(objectDataIn);

			// validate/compute programmatic name
			validateProgrammaticName(dataIn);

			JsonNode baseSchemaId = objectDataIn
					.get(UserDefinedPropertiesConstants.ATTR_BASE_SCHEMA_ID);

			// Only the last path segment is searched: "schemas/core/Document" gives "Document".
			// Pattern.quote makes it a literal, so the query returns every definition whose id
			// contains that text.
			String baseSchema = getSchemaSuffix(baseSchemaId);
			// 1. validate that base schema exists

			Criteria query = Criteria.where("id").regex(Pattern.quote(baseSchema));
			final Filter filter = new Filter();
			filter.setQuery(query.getCriteriaObject().toString());

			// Use ID, and populate udpEnhancedObjectId
			Page<JsonNode> page = metaDataService
					.getPage(null, filter);
			// When there is no candidate at all, this fails fast before the result set is walked.
			if (page.getTotalElements() == 0) {
				throw new PluginMtpBusinessLogicException(MessageUtil.errorSchemaBaseNotFound());
			}

			ArrayNode arrayNode = JsonUtil.createArrayNode();
			QueryResultHelper.forEach(metaDataService, filter, item -> arrayNode.add(item));

			for (Iterator<JsonNode> iterator = arrayNode.iterator(); iterator.hasNext();) {
				JsonNode node = iterator.next();
				// A substring hit is not enough: the full stored id must equal baseSchemaId
				// ignoring case, so "schemas/core/MyDocument" is passed over when looking for
				// "schemas/core/Document".
				if (node.path("id").asText().equalsIgnoreCase(baseSchemaId.asText())) {
					// The stored id, with its own letter case, is the one enhanced.
					objectDataIn.put(UserDefinedPropertiesConstants.ATTR_UDP_ENHANCED_SCHEMA_ID, node.path("id").asText());
					// 2. validate that the schema or one of its parents has user defined properties
					validateBaseSchemaHasUDPs(node);
					// Runs after the programmatic name is written back and after
					// udpEnhancedObjectId is set, because it builds the id from both.
					computeUdpSchemaId(dataIn);
					return dataIn;
				}
			}
		}

		// Reached for non-object input or when no candidate's id equals baseSchemaId.
		throw new PluginMtpBusinessLogicException(MessageUtil.errorSchemaBaseNotFound());
	}

	
	

	/**
	 * Succeeds if node.properties.userDefinedProperties exists. Otherwise the search moves up the
	 * parent chain; the empty success branch simply returns.
	 */
	private void validateBaseSchemaHasUDPs(final JsonNode node) {
		JsonNode node1 = getNode(node, "properties");
		if (node1 != null) {
			node1 = getNode(node1, UserDefinedPropertiesConstants.META_PROPERTIES_UDPS);
			if (node1 != null) {
				// success!
			} else {
				validateParentSchemaHasUDPs(node); 
			}
		} else {
			validateParentSchemaHasUDPs(node); 
		}

	}
	
	/**
	 * Walks one parent per call and recurses further up while a parent still lacks
	 * userDefinedProperties. It throws the no-properties error when the chain ends without a
	 * parent or findParent returns null. For the chain Child -> Base -> Root, it succeeds as soon
	 * as Base or Root declares the section.
	 */
	private void validateParentSchemaHasUDPs(final JsonNode node) {
		JsonNode parentSchemaId = getNode(node, "parent");
		if ( parentSchemaId == null)
			throw new PluginMtpBusinessLogicException(MessageUtil.errorSchemaNoProperties());
		
		JsonNode parentSchema = findParent(parentSchemaId); 
		if ( parentSchema == null)
			throw new PluginMtpBusinessLogicException(MessageUtil.errorSchemaNoProperties());
		
		JsonNode node1 = getNode(parentSchema, "properties");
		if (node1 != null) {
			node1 = getNode(node1, UserDefinedPropertiesConstants.META_PROPERTIES_UDPS);
			if (node1 != null) {
				// success!
			} else {
				validateParentSchemaHasUDPs(parentSchema); 
			}
		} else {
			validateParentSchemaHasUDPs(parentSchema);
		}
	}

	
	/**
	 * Looks up a schema by its full id in the same way onBeforeCreate does. It throws the
	 * base-not-found error when no id contains the last segment. It returns null when candidates
	 * exist but none equals the id ignoring case, which the caller reports as no properties.
	 */
	private JsonNode findParent(final JsonNode parentSchemaId) {
		// let's get access to MetaData
		DomainService metaDataService = serviceFactory.get(
				UserDefinedPropertiesConstants.META_DATA_SERVICE);

		String parentSchema = getSchemaSuffix(parentSchemaId);
		// validate that parent schema exists

		Criteria query = Criteria.where("id").regex(Pattern.quote(parentSchema));
		final Filter filter = new Filter();
		filter.setQuery(query.getCriteriaObject().toString());

		
		Page<JsonNode> page = metaDataService
				.getPage(null, filter);
		if (page.getTotalElements() == 0) {
			throw new PluginMtpBusinessLogicException(MessageUtil.errorSchemaBaseNotFound());
		}

		
		ArrayNode arrayNode = JsonUtil.createArrayNode();
		QueryResultHelper.forEach(metaDataService, filter, item -> arrayNode.add(item));
		
		for (JsonNode node: arrayNode) {
			if (node.path("id").asText().equalsIgnoreCase(parentSchemaId.asText())) {
				return node;
			}
		}
		
		return null;
	}

	/**
	 * Inserts the programmatic name and "-udp-" before the last segment of the enhanced id:
	 * "schemas/core/Document" with name "udpcolor" becomes "schemas/core/udpcolor-udp-Document".
	 */
	private void computeUdpSchemaId(final JsonNode dataIn) {
		// create the udp schema id
		JsonNode udpBase = dataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_ENHANCED_SCHEMA_ID);
		String newSchema = getSchemaPrefix(udpBase) + dataIn.get(UserDefinedPropertiesConstants.ATTR_PROGRAMMATIC_NAME).asText() + "-udp-"
				+ getSchemaSuffix(udpBase);
		((ObjectNode) dataIn).put(UserDefinedPropertiesConstants.ATTR_UDP_SCHEMA_ID, newSchema);
	}

	private void validateProgrammaticName(final JsonNode dataIn) {
		// we can have the programmatic name set by user, or we compute if one is not
		// specified
		// validate programmatic name: it has to start with a lower case and contains
		// only a-z or A-Z or 0-9 characters
		JsonNode programmaticNameNode = dataIn.get(UserDefinedPropertiesConstants.ATTR_PROGRAMMATIC_NAME);
		String programmaticName = null;
		// An empty string counts as absent, so the name is then derived from displayName, which
		// must be present.
		if (programmaticNameNode != null && !programmaticNameNode.asText().isEmpty()) {
			programmaticName = programmaticNameNode.asText();
			if (!programmaticName.matches("^[a-z][a-zA-Z0-9]*$"))
				throw new PluginMtpBusinessLogicException(MessageUtil.errorSchemaPnameIncorrect());
		} else {
			// compute the name based on displayName...
			programmaticName = dataIn.get(UserDefinedPropertiesConstants.ATTR_DISPLAY_NAME).asText();
			// Derived names skip the pattern check: "Due Date!" loses its spaces and symbols and
			// is lowercased, giving "udpduedate".
			programmaticName = "udp" + (programmaticName.replaceAll("[^A-Za-z0-9]+", "").toLowerCase());
		}

		// The name is written back into the record before the uniqueness check because
		// computeUdpSchemaId and the after-create steps read it from there.
		LOGGER.debug("UDP programmatic name is: " +  programmaticName);
		// finally set the value in the create node
		((ObjectNode) dataIn).put(UserDefinedPropertiesConstants.ATTR_PROGRAMMATIC_NAME, programmaticName);

		// check that programmatic name is unique
		if (this.countByProgrammaticName(programmaticName) > 0)
			throw new PluginMtpBusinessLogicException(MessageUtil.errorSchemaDuplicatePnames());
	}

	@SuppressWarnings("unchecked")
	private long countByProgrammaticName(final String programmaticName) {
		DomainService udpService = serviceFactory.get(
				UserDefinedPropertiesConstants.UDP_SERVICE);
		
		Criteria query = Criteria.where(UserDefinedPropertiesConstants.ATTR_PROGRAMMATIC_NAME).is(programmaticName);
		final Filter filter = new Filter();
		filter.setQuery(query.getCriteriaObject().toString());

		Page<JsonNode> page = udpService.getPage(null,
				filter);
		return page.getTotalElements();
	}

	/**
	 * Returns null when the field is missing, which the schema checks use as their "not declared"
	 * signal.
	 */
	private JsonNode getNode(final JsonNode currentNode, final String nextFieldName) {
		return currentNode.get(nextFieldName);
	}

	
	/**
	 * Returns the text after the last slash: "a/b/Doc" gives "Doc", an id with no slash is
	 * returned whole, and an id ending in a slash gives an empty string. It is static because the
	 * delete handler uses it too.
	 */
	public static String getSchemaSuffix(JsonNode baseSchemaId) {
		String leadingText = baseSchemaId.asText().replaceFirst("[^/]+$", "");
		return (leadingText != null ? baseSchemaId.asText().substring(leadingText.length()) : baseSchemaId.asText());
	}
	
	/**
	 * Returns everything up to and including the last slash, so "a/b/Doc" gives "a/b/" and "Doc"
	 * gives an empty prefix.
	 */
	private String getSchemaPrefix(JsonNode baseSchemaId) {
		return baseSchemaId.asText().replaceFirst("[^/]+$", "");
	}
	

	@Override
	public JsonNode onAfterCreate(JsonNode dataIn) {
		createMetaDataInformation(dataIn);
		updateExistingObjects(dataIn);

		return dataIn;
	}

	/**
	 * Builds a definition with udpSchemaId as its id that enhances udpEnhancedObjectId. It has a
	 * fixed $schema, version and definitionType, a modelType from buildModelType, and a
	 * properties.userDefinedProperties object holding the one new property.
	 */
	private void createMetaDataInformation(final JsonNode dataIn) {
		ObjectNode newSchema = JsonUtil.createObjectNode();
		newSchema.put("id", dataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_SCHEMA_ID).asText());
		newSchema.put("$schema", "http://vendor.example/schemas/core-schema-v1");
		newSchema.put("enhances", dataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_ENHANCED_SCHEMA_ID).asText());
		newSchema.put("version", "1.0.0");
		newSchema.put("type", "object");
		newSchema.put("definitionType", "model");
		ObjectNode modelConfiguration = JsonUtil.createObjectNode();
		modelConfiguration.put("modelType", buildModelType(dataIn.get(UserDefinedPropertiesConstants.ATTR_PROGRAMMATIC_NAME).asText()));
		newSchema.set("modelConfiguration", modelConfiguration);
	

		ObjectNode udpProperties = JsonUtil.createObjectNode();
		// Fills udpProperties with a single entry keyed by the programmatic name.
		buildProperties(dataIn, udpProperties);
		
		ObjectNode udpNode = JsonUtil.createObjectNode();
		udpNode.put("type", "object");
		udpNode.set("properties", udpProperties);
		
		ObjectNode properties = JsonUtil.createObjectNode();
		properties.set(UserDefinedPropertiesConstants.META_PROPERTIES_UDPS, udpNode);
		newSchema.set("properties", properties);
		
		// let's get access to MetaData
		DomainService metaDataService = serviceFactory.get(
				UserDefinedPropertiesConstants.META_DATA_SERVICE);

		// create metadatadefinition
		metaDataService.create(newSchema);
	}
	

	/**
	 * Writes the default value under userDefinedProperties.<programmaticName> through the base
	 * schema's domain service, and does nothing when no defaultValue is given. The value is passed
	 * as text, so a default of 5 is set as "5".
	 */
	private void updateExistingObjects(final JsonNode dataIn) {
		// find all objects which are using the schema we enhanced with new UDPs

		// extract propertyes
		final ObjectNode objectDataIn = (ObjectNode) dataIn;

		JsonNode udpBaseSchemaId = objectDataIn.get(UserDefinedPropertiesConstants.ATTR_BASE_SCHEMA_ID);
		JsonNode udpProgName = objectDataIn.get(UserDefinedPropertiesConstants.ATTR_PROGRAMMATIC_NAME);

		// find the service for base schema and reaches out for existing resources
		DomainService baseSchemaService = commonUtils.getDomainServiceByType(udpBaseSchemaId);

        // update property for all resources of this schema
		String udpPropToUpdate =  UserDefinedPropertiesConstants.META_PROPERTIES_UDPS + "." + udpProgName.asText();
		
		if (objectDataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_DEFAULT_VALUE) != null) {
			String defaultValue = objectDataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_DEFAULT_VALUE).asText();
			baseSchemaService.setResourceProperty(udpPropToUpdate, defaultValue);
		}
	}
	
	
	
	/**
	 * Builds the property definition. The first strategy in list order whose accept matches
	 * udpType sets "type", and the loop stops there; if none matches, the node has no type. A
	 * defaultValue is copied in as "default" with its JSON type kept, then the node is stored
	 * under the programmatic name.
	 */
	private void buildProperties(final JsonNode dataIn, final ObjectNode properties) {
		final ObjectNode nameNode = JsonUtil.createObjectNode();
		JsonNode udpType = dataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_TYPE);
		LOGGER.info("udp type is :" + udpType);
		LOGGER.info("default value is :" +  dataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_DEFAULT_VALUE));
	
		// we need to find the appropriate UdpTypeStrategy to navigate to...
		for (UdpTypeStrategyInterface strategy : typeStrategies) {
			if (strategy.accept(udpType)) {
				LOGGER.info("stratgey accepted");
				// we found the match - let's call visit
				strategy.process(udpType, nameNode);
				break;
			}
		}
		LOGGER.info("nameNode is :" + nameNode);
		if (dataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_DEFAULT_VALUE) != null) {
			JsonNode udpDefaultValue = dataIn.get(UserDefinedPropertiesConstants.ATTR_UDP_DEFAULT_VALUE);
			nameNode.set("default", udpDefaultValue);
		}
		properties.set(dataIn.get(UserDefinedPropertiesConstants.ATTR_PROGRAMMATIC_NAME).asText(), nameNode);
	}

	/**
	 * Capitalises the first letter and appends "Udp": "udpcolor" becomes "UdpcolorUdp".
	 */
	private String buildModelType(final String programmaticName) {
		// we need to generate something like "UdpDictionary" where PName is $1Udp -->
		// uppercase first letter, add "Udp"
		return programmaticName.substring(0, 1).toUpperCase() + programmaticName.substring(1) + "Udp";
	}


}
