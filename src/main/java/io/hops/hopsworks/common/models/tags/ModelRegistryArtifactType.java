/*
 * Kinds of registry artifact that a mandatory tag rule can apply to.
 */
package io.hops.hopsworks.common.models.tags;

public enum ModelRegistryArtifactType {
  MODEL,
  DEPLOYMENT
}
