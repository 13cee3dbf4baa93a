package com.valtarex.mtp.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterCreate;
import com.valtarex.mtp.core.generic.handlers.OnAfterDelete;
import com.valtarex.mtp.core.generic.handlers.OnAfterUpdate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeDelete;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpBusinessLogicException;
import com.valtarex.taf.plugin.userdefinedproperties.config.PluginConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Stand-in for the platform host, which can't be had: it loads the plug-in as the platform would
 * and runs its hooks around create, update and delete on the userdefinedproperties service.
 * Started with a seed JSON file (service name to documents), it answers commands read from
 * standard input, one a line: create &lt;json&gt;, update &lt;json&gt;, delete &lt;_id&gt;, list &lt;service&gt;.
 */
public class PluginHost {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final DomainServiceFactory factory;

    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

    /** Loads PluginConfiguration in a Spring context that serves the factory to the plug-in. */
    public PluginHost(DomainServiceFactory factory) {
        this.factory = factory;
        context.getBeanFactory().registerSingleton("domainServiceFactory", factory);
        context.register(PluginConfiguration.class);
        context.refresh();
    }

    public JsonNode create(JsonNode record) {
        Object handler = context.getBean("userdefinedpropertyCreateHandler");
        JsonNode stored = udps().create(((OnBeforeCreate) handler).onBeforeCreate(record));
        ((OnAfterCreate) handler).onAfterCreate(stored);
        return stored;
    }

    /** Replaces the stored record with the same "_id". */
    public JsonNode update(JsonNode record) {
        Object handler = context.getBean("userdefinedpropertyUpdateHandler");
        JsonNode changed = ((OnBeforeUpdate) handler).onBeforeUpdate(record);
        udps().delete(changed.path("_id").asText());
        JsonNode stored = udps().create(changed);
        ((OnAfterUpdate) handler).onAfterUpdate(stored);
        return stored;
    }

    public JsonNode delete(String id) {
        Object handler = context.getBean("userdefinedpropertyDeleteHandler");
        JsonNode record = udps().getById(id, null);
        ((OnBeforeDelete) handler).onBeforeDelete(record);
        udps().delete(id);
        ((OnAfterDelete) handler).onAfterDelete(record);
        return record;
    }

    private DomainService udps() {
        return factory.get("userdefinedproperties");
    }

    private JsonNode execute(String command, String argument) throws IOException {
        switch (command) {
            case "create":
                return create(MAPPER.readTree(argument));
            case "update":
                return update(MAPPER.readTree(argument));
            case "delete":
                return delete(argument);
            case "list":
                return MAPPER.createArrayNode().addAll(factory.get(argument).getPage(null, new Filter()).getContent());
            default:
                return MAPPER.getNodeFactory().textNode("unknown command: " + command);
        }
    }

    /** Services filled from seed data: each key a service name, each value its documents. */
    public static DomainServiceFactory seed(JsonNode seed) {
        DomainServiceFactory factory = new DomainServiceFactory();
        for (Map.Entry<String, JsonNode> service : seed.properties()) {
            DomainService domainService = new DomainService();
            service.getValue().forEach(domainService::create);
            factory.register(service.getKey(), domainService);
        }
        return factory;
    }

    public static void main(String[] args) throws IOException {
        PluginHost host = new PluginHost(seed(MAPPER.readTree(new File(args[0]))));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] command = line.trim().split(" ", 2);
            try {
                System.out.println(host.execute(command[0], command.length > 1 ? command[1] : ""));
            } catch (MtpBusinessLogicException e) {
                Object[] parameters = e.getLocalizationParameters();
                System.out.println("error " + e.getMessage() + (parameters == null ? "" : " " + Arrays.toString(parameters)));
            }
        }
    }
}
