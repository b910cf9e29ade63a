/*
 * Looks up a tag schema row by its exact name. It returns the first match, or null when no row has
 * that name, so callers must check for null.
 */
package io.hops.hopsworks.common.dao.featurestore.metadata;

import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

@Stateless
public class TagSchemasFacade {
  @PersistenceContext
  private EntityManager em;

  public TagSchemas findByName(String name) {
    return em.createQuery("SELECT s FROM TagSchemas s WHERE s.name = :name", TagSchemas.class)
        .setParameter("name", name)
        .getResultStream().findFirst().orElse(null);
  }
}
