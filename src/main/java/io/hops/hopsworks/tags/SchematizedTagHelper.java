/*
 * Checks a tag value against a JSON Schema. Malformed JSON in either argument, or a value that
 * breaks the schema, becomes an INVALID_TAG_VALUE error whose message carries the parser or
 * validator text.
 */
package io.hops.hopsworks.tags;

import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.restutils.RESTCodes;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.logging.Level;

public class SchematizedTagHelper {
  public static void validateTag(String schema, String value) throws FeatureStoreMetadataException {
    try {
      // nextValue parses any JSON value, so strings, numbers and objects all reach validation. The
      // schema text itself must be a JSON object.
      SchemaLoader.load(new JSONObject(schema)).validate(new JSONTokener(value).nextValue());
    } catch (JSONException | ValidationException e) {
      throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_TAG_VALUE, Level.FINE,
          "tag value is not valid: " + e.getMessage());
    }
  }
}
