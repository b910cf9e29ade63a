/*
 * Pairs a map of attached items keyed by string with a flag that says whether at least one item
 * was newly created.
 */
package io.hops.hopsworks.common.featurestore.metadata;

import java.util.Map;

public class AttachMetadataResult<T> {
  private final Map<String, T> items;
  private final boolean created;

  public AttachMetadataResult(Map<String, T> items, boolean created) {
    this.items = items;
    this.created = created;
  }

  public Map<String, T> getItems() {
    return items;
  }

  public boolean isCreated() {
    return created;
  }
}
