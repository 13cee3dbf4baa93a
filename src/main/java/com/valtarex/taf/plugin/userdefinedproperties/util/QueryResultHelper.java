package com.valtarex.taf.plugin.userdefinedproperties.util;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.function.Consumer;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;

/**
 * Helper class to deal with large Query results.
 */
public class QueryResultHelper {

    private QueryResultHelper() {
        // no op
    }

    /**
     * Exposes a means to perform an action on one or more data pages of a DomainService which uses a filter.
     *
     * @param domainService         the DomainService to perform the get on.
     * @param filter                the filter to be applied to the get query.
     * @param consumer              an interface specifying an action to be performed on each resulting item.
     */
    public static void forEach(DomainService domainService, Filter filter, Consumer<JsonNode> consumer) {

        // Establish the initial page.
        Page<JsonNode> currentPage = new PageImpl<>(Lists.newArrayListWithCapacity(0));

        // The first request uses the empty placeholder's nextPageable(). Each later request
        // follows the page just returned, stopping when hasNext() is false.
        do {

            // Set the current page to the next page.
            currentPage = domainService.getPage(currentPage.nextPageable(), filter);

            // If there is content on this page perform the action on each item
            if (currentPage.hasContent()) {
                // The consumer runs once per item in page order, and never for an empty result.
                currentPage.getContent().forEach(consumer);
            }

            // Continue this until there is no next page.
        } while (currentPage.hasNext());
    }
}
