package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Stand-in for the platform's API, which can't be had outside the platform: it hands this to the
 * plug-in at run time.
 */
public interface OnAfterUpdate {

    JsonNode onAfterUpdate(JsonNode dataIn);
}
