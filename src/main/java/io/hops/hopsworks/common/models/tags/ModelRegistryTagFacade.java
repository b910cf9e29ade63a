/*
 * Reads and writes tag rows, each pairing a schema with a value, for a model version or for a
 * serving. Every lookup and delete goes through find, which queries the ModelRegistryTag field
 * named by the caller and can narrow the result to one schema. findAll turns those rows into a map
 * keyed by schema name. upsertAll takes that map to choose, for each new value, between inserting
 * a row and updating the existing one. Each public method has one overload per artifact kind, and
 * the two differ only in the field name or owner setter passed down.
 */
package io.hops.hopsworks.common.models.tags;

import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryTag;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.serving.Serving;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

@Stateless
public class ModelRegistryTagFacade {
  @PersistenceContext
  private EntityManager em;

  public Map<String, ModelRegistryTag> findAll(ModelVersion modelVersion) {
    return findAll("modelVersion", modelVersion);
  }

  public Map<String, ModelRegistryTag> findAll(Serving serving) {
    return findAll("serving", serving);
  }

  /**
   * Empty when the artifact has no tag for this schema; otherwise it returns the first row the
   * query yields.
   */
  public Optional<ModelRegistryTag> findBySchema(ModelVersion modelVersion, TagSchemas schema) {
    return find("modelVersion", modelVersion, schema).stream().findFirst();
  }

  public Optional<ModelRegistryTag> findBySchema(Serving serving, TagSchemas schema) {
    return find("serving", serving, schema).stream().findFirst();
  }

  /**
   * New rows are persisted, while rows already loaded are merged in updateWithReindex.
   */
  public void insertNewAttachmentWithReindex(ModelRegistryTag tag) {
    em.persist(tag);
  }

  public void updateWithReindex(ModelRegistryTag tag) {
    em.merge(tag);
  }

  /**
   * tags should be the findAll map of the same model version. It is updated in place, so
   * afterwards it holds every attached tag. The method returns true when at least one row was
   * inserted.
   */
  public boolean upsertAllWithReindex(ModelVersion modelVersion, Map<String, ModelRegistryTag> tags,
      Map<TagSchemas, String> newTags) {
    return upsertAll(tags, newTags, tag -> tag.setModelVersion(modelVersion));
  }

  public boolean upsertAllWithReindex(Serving serving, Map<String, ModelRegistryTag> tags,
      Map<TagSchemas, String> newTags) {
    return upsertAll(tags, newTags, tag -> tag.setServing(serving));
  }

  /**
   * Removes every row matching the artifact and schema, and does nothing when none match.
   */
  public void deleteBySchemaWithReindex(ModelVersion modelVersion, TagSchemas schema) {
    find("modelVersion", modelVersion, schema).forEach(em::remove);
  }

  public void deleteBySchemaWithReindex(Serving serving, TagSchemas schema) {
    find("serving", serving, schema).forEach(em::remove);
  }

  /**
   * Passing a null schema makes find return all of the artifact's tags, so all are removed.
   */
  public void deleteAllWithReindex(ModelVersion modelVersion) {
    find("modelVersion", modelVersion, null).forEach(em::remove);
  }

  public void deleteAllWithReindex(Serving serving) {
    find("serving", serving, null).forEach(em::remove);
  }

  private Map<String, ModelRegistryTag> findAll(String artifactField, Object artifact) {
    Map<String, ModelRegistryTag> tags = new HashMap<>();
    // Keyed by schema name, so a later row with the same name replaces an earlier one in the map.
    find(artifactField, artifact, null).forEach(tag -> tags.put(tag.getSchema().getName(), tag));
    return tags;
  }

  // The artifact is named by its field in ModelRegistryTag; a null schema finds all its tags.
  private List<ModelRegistryTag> find(String artifactField, Object artifact, TagSchemas schema) {
    // The field name is spliced into the query text, so only the literals passed by this class
    // belong there. The :schema IS NULL branch lets this one query serve both the per-schema and
    // the all-tags lookups.
    return em.createQuery("SELECT t FROM ModelRegistryTag t WHERE t." + artifactField + " = :artifact"
        + " AND (:schema IS NULL OR t.schema = :schema)", ModelRegistryTag.class)
        .setParameter("artifact", artifact)
        .setParameter("schema", schema)
        .getResultList();
  }

  /**
   * Matches each new value to an existing tag by schema name. For example, with tags holding color
   * and newTags holding color and size, color is updated, size is inserted and added to tags, and
   * the result is true.
   */
  private boolean upsertAll(Map<String, ModelRegistryTag> tags, Map<TagSchemas, String> newTags,
      Consumer<ModelRegistryTag> attach) {
    boolean created = false;
    for (Map.Entry<TagSchemas, String> e : newTags.entrySet()) {
      ModelRegistryTag tag = tags.get(e.getKey().getName());
      if (tag == null) {
        tag = new ModelRegistryTag(e.getKey(), e.getValue());
        // The owner is set before persisting, so the new row is stored already linked to its model
        // version or serving.
        attach.accept(tag);
        insertNewAttachmentWithReindex(tag);
        // Added to the caller's map so that it reflects the full set after the call.
        tags.put(e.getKey().getName(), tag);
        created = true;
      } else {
        tag.setValue(e.getValue());
        updateWithReindex(tag);
      }
    }
    return created;
  }
}
