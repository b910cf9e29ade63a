/*
 * Checked exception for tag and schema errors. It carries a SchematizedTagErrorCode, which callers
 * read through getErrorCode to tell the kinds of refusal apart.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;

import java.util.logging.Level;

public class FeatureStoreMetadataException extends Exception {
  private final RESTCodes.SchematizedTagErrorCode errorCode;

  public FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode errorCode, Level level, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  /**
   * Builds the TAG_SCHEMA_NOT_FOUND error and puts the unknown schema name into its message.
   */
  public static FeatureStoreMetadataException schemaNotDefined(String name, Level level) {
    return new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.TAG_SCHEMA_NOT_FOUND, level,
        "schema: " + name + " is not defined");
  }

  public RESTCodes.SchematizedTagErrorCode getErrorCode() {
    return errorCode;
  }
}
