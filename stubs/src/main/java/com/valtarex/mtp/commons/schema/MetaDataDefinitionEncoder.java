package com.valtarex.mtp.commons.schema;

/**
 * Stand-in for the platform's API, which can't be had outside the platform: it hands this to the
 * plug-in at run time.
 */
public class MetaDataDefinitionEncoder {
}
