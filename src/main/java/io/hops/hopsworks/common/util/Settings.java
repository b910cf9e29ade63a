package io.hops.hopsworks.common.util;

import io.hops.hopsworks.persistence.entity.util.Variables;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

@Stateless
public class Settings {
  @PersistenceContext
  private EntityManager em;

  // Read at each call, so that a change of the stored setting shows at once.
  public boolean isTagMigrationOngoing() {
    Variables variable = em.find(Variables.class, "tag_migration_ongoing");
    // A missing row, or any value other than "true" (case ignored), means no migration.
    return variable != null && Boolean.parseBoolean(variable.getValue());
  }
}
