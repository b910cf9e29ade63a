/*
 * Error codes for schematized tag failures, carried by FeatureStoreMetadataException.
 */
package io.hops.hopsworks.restutils;

public class RESTCodes {
  public enum SchematizedTagErrorCode {
    INVALID_TAG_NAME,
    INVALID_TAG_VALUE,
    INVALID_MANDATORY_TAG,
    TAG_SCHEMA_NOT_FOUND
  }
}
