/*
 * Reads, writes, deletes and validates schematized tags attached to model versions and to
 * deployments (servings). Each tag name is resolved to a schema through the schema facade, and
 * each value is checked against that schema and a length limit before the tag facade stores it
 * with a reindex. Mandatory tags are the cluster-wide list plus the project list for the artifact
 * type, and a mandatory tag counts as missing when its name is absent from a set of names. While
 * the settings report a tag migration, reads for model versions return nothing, but reads for
 * servings and all writes still go ahead.
 */
package io.hops.hopsworks.featurestore.metadata;

import io.hops.hopsworks.common.dao.featurestore.metadata.TagSchemasFacade;
import io.hops.hopsworks.common.featurestore.metadata.AttachMetadataResult;
import io.hops.hopsworks.common.models.tags.ModelRegistryArtifactType;
import io.hops.hopsworks.common.models.tags.ModelRegistryMandatoryTagsFacade;
import io.hops.hopsworks.common.models.tags.ModelRegistryTagFacade;
import io.hops.hopsworks.common.tags.TagsDTO;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryMandatoryTag;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryTag;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.tags.SchematizedTagHelper;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Methods run with no container transaction, so no transaction from here spans the separate facade
 * calls a method makes.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ModelRegistryTagEEController {
  private static final Logger LOGGER = Logger.getLogger(ModelRegistryTagEEController.class.getName());

  @EJB
  private TagSchemasFacade tagSchemasFacade;
  @EJB
  private ModelRegistryTagFacade tagFacade;
  @EJB
  private ModelRegistryMandatoryTagsFacade mandatoryTagsFacade;
  @EJB
  private Settings settings;

  /**
   * Returns tags keyed by tag name; during migration it returns an empty map, and callers such as
   * missingMandatoryTags then see no tags.
   */
  public Map<String, ModelRegistryTag> getTags(ModelVersion modelVersion) {
    if (modelTagReadsSuppressed()) {
      return Collections.emptyMap();
    }
    return tagFacade.findAll(modelVersion);
  }

  /**
   * Unlike the model version overload, this is not gated by the migration flag.
   */
  public Map<String, ModelRegistryTag> getTags(Serving serving) {
    return tagFacade.findAll(serving);
  }

  /**
   * An unknown schema name yields an empty Optional here, whereas deleteTag throws for the same
   * case.
   */
  public Optional<ModelRegistryTag> getTag(ModelVersion modelVersion, String name) {
    if (modelTagReadsSuppressed()) {
      return Optional.empty();
    }
    TagSchemas schema = findSchemaInt(name);
    if (schema == null) {
      return Optional.empty();
    }
    return tagFacade.findBySchema(modelVersion, schema);
  }

  public Optional<ModelRegistryTag> getTag(Serving serving, String name) {
    TagSchemas schema = findSchemaInt(name);
    if (schema == null) {
      return Optional.empty();
    }
    return tagFacade.findBySchema(serving, schema);
  }

  /**
   * Logs a warning on every suppressed read.
   */
  private boolean modelTagReadsSuppressed() {
    if (settings.isTagMigrationOngoing()) {
      LOGGER.log(Level.WARNING, "Model tag migration ongoing; returning empty tags for this model read");
      return true;
    }
    return false;
  }

  /**
   * The loaded map is changed in place by upsertTagInt, so the result holds the new or updated
   * tag; created is true only when the name was not attached before.
   */
  public AttachMetadataResult<ModelRegistryTag> upsertTag(ModelVersion modelVersion, String name, String value)
      throws FeatureStoreMetadataException {
    Map<String, ModelRegistryTag> tags = tagFacade.findAll(modelVersion);
    boolean created = upsertTagInt(tags, name, value, updateArtifactInTag(modelVersion));
    return new AttachMetadataResult<>(tags, created);
  }

  public AttachMetadataResult<ModelRegistryTag> upsertTag(Serving serving, String name, String value)
      throws FeatureStoreMetadataException {
    Map<String, ModelRegistryTag> tags = tagFacade.findAll(serving);
    boolean created = upsertTagInt(tags, name, value, updateArtifactInTag(serving));
    return new AttachMetadataResult<>(tags, created);
  }

  /**
   * All names are resolved and validated before the facade is called, so one bad entry throws
   * before anything is written.
   */
  public AttachMetadataResult<ModelRegistryTag> upsertTags(ModelVersion modelVersion, Map<String, String> newTags)
      throws FeatureStoreMetadataException {
    Map<String, ModelRegistryTag> tags = tagFacade.findAll(modelVersion);
    boolean created = tagFacade.upsertAllWithReindex(modelVersion, tags, validatedBySchema(newTags));
    return new AttachMetadataResult<>(tags, created);
  }

  public AttachMetadataResult<ModelRegistryTag> upsertTags(Serving serving, Map<String, String> newTags)
      throws FeatureStoreMetadataException {
    Map<String, ModelRegistryTag> tags = tagFacade.findAll(serving);
    boolean created = tagFacade.upsertAllWithReindex(serving, tags, validatedBySchema(newTags));
    return new AttachMetadataResult<>(tags, created);
  }

  /**
   * Throws schemaNotDefined when no schema has this name.
   */
  public void deleteTag(ModelVersion modelVersion, String name) throws FeatureStoreMetadataException {
    TagSchemas schema = findSchema(name);
    tagFacade.deleteBySchemaWithReindex(modelVersion, schema);
  }

  public void deleteTag(Serving serving, String name) throws FeatureStoreMetadataException {
    TagSchemas schema = findSchema(name);
    tagFacade.deleteBySchemaWithReindex(serving, schema);
  }

  public void deleteTags(ModelVersion modelVersion) {
    tagFacade.deleteAllWithReindex(modelVersion);
  }

  public void deleteTags(Serving serving) {
    tagFacade.deleteAllWithReindex(serving);
  }

  /**
   * The TreeMap orders entries by schema id through the comparator, so TagSchemas needs no
   * Comparable or equals, and two names resolving to the same id would keep only the later value.
   */
  private Map<TagSchemas, String> validatedBySchema(Map<String, String> newTags) throws FeatureStoreMetadataException {
    Map<TagSchemas, String> bySchema = new TreeMap<>(Comparator.comparing(TagSchemas::getId));
    for (Map.Entry<String, String> e : newTags.entrySet()) {
      bySchema.put(getSchemaAndValidate(e.getKey(), e.getValue()), e.getValue());
    }
    return bySchema;
  }

  /**
   * Reads through getTags, so during migration every mandatory tag is reported missing for a model
   * version.
   */
  public List<ModelRegistryMandatoryTag> missingMandatoryTags(ModelVersion modelVersion)
      throws FeatureStoreMetadataException {
    return missingMandatoryTags(modelVersion.getModel().getProject(), ModelRegistryArtifactType.MODEL, getTags(modelVersion).keySet());
  }

  public List<ModelRegistryMandatoryTag> missingMandatoryTags(Serving serving)
      throws FeatureStoreMetadataException {
    return missingMandatoryTags(serving.getProject(), ModelRegistryArtifactType.DEPLOYMENT, getTags(serving).keySet());
  }

  public Map<String, String> checkTagsParam(Project project, ModelRegistryArtifactType type, TagsDTO tags)
      throws FeatureStoreMetadataException {
    return checkTagsParam(project, type, tags, Collections.emptySet());
  }

  /**
   * A TagsDTO is either a list in its items or, when items are null or empty, a single tag itself;
   * a null DTO means no new tags, but mandatory tags are still checked against attachedTagNames.
   * Example: mandatory {owner, team}, attached {owner}, request adds team, so nothing is missing
   * and the map {team=value} is returned.
   */
  public Map<String, String> checkTagsParam(Project project, ModelRegistryArtifactType type, TagsDTO tags,
      Set<String> attachedTagNames) throws FeatureStoreMetadataException {
    List<TagsDTO> tagList = new LinkedList<>();
    if (tags != null) {
      if (tags.getItems() != null && !tags.getItems().isEmpty()) {
        tagList = tags.getItems();
      } else {
        tagList.add(tags);
      }
    }
    // Rejects null names and values before the mandatory check, so the error names the first
    // incomplete tag.
    for (TagsDTO tag: tagList) {
      if (tag.getName() == null) {
        throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_TAG_NAME, Level.FINE,
            "Tag name cannot be null");
      }
      if (tag.getValue() == null) {
        throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_TAG_VALUE, Level.FINE,
            "Tag value cannot be null for tag: " + tag.getName());
      }
    }

    // Mandatory tags are checked against the union of already attached names and the requested
    // names.
    Set<String> resultingTagNames = new HashSet<>(attachedTagNames);
    tagList.forEach(tag -> resultingTagNames.add(tag.getName()));
    List<ModelRegistryMandatoryTag> missingMandatoryTags = missingMandatoryTags(mandatoryTags(project, type),
        resultingTagNames);
    if (!missingMandatoryTags.isEmpty()) {
      String missingMandatoryTagNames = missingMandatoryTags.stream()
          .map(t -> t.getTag().getName())
          .collect(Collectors.joining(", "));
      throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_MANDATORY_TAG, Level.FINE,
          "Missing mandatory tags: " + missingMandatoryTagNames);
    }

    // Collectors.toMap throws IllegalStateException if two requested tags share a name.
    return tagList.stream()
        .collect(Collectors.toMap(TagsDTO::getName, TagsDTO::getValue));
  }

  // This just checks whether all mandatory tags are present in the existing tags
  // the user might be trying to delete existing tags, but this check will not catch that
  public List<ModelRegistryMandatoryTag> missingMandatoryTags(Project project, ModelRegistryArtifactType type, List<TagsDTO> existingTags)
      throws FeatureStoreMetadataException {
    return missingMandatoryTags(project, type, existingTags.stream().map(TagsDTO::getName).collect(Collectors.toSet()));
  }

  /**
   * Cluster tags come first, then project tags; duplicates are not removed, so a tag mandatory at
   * both levels is reported twice when missing.
   */
  public List<ModelRegistryMandatoryTag> mandatoryTags(Project project, ModelRegistryArtifactType type) throws FeatureStoreMetadataException {
    List<ModelRegistryMandatoryTag> mandatoryTags = new ArrayList<>(mandatoryTagsFacade.getForCluster(type));
    mandatoryTags.addAll(mandatoryTagsFacade.getForProject(project, type));
    return mandatoryTags;
  }

  private List<ModelRegistryMandatoryTag> missingMandatoryTags(Project project, ModelRegistryArtifactType type, Set<String> existingTags)
      throws FeatureStoreMetadataException {
    return missingMandatoryTags(mandatoryTags(project, type), existingTags);
  }

  /**
   * Matching is by exact name through Set.contains and keeps the order of the mandatory list.
   */
  public List<ModelRegistryMandatoryTag> missingMandatoryTags(List<ModelRegistryMandatoryTag> mandatoryTags,
      Set<String> attachedTagNames) {
    List<ModelRegistryMandatoryTag> missingTags = new ArrayList<>();
    for (ModelRegistryMandatoryTag tag : mandatoryTags) {
      if (!attachedTagNames.contains(tag.getTag().getName())) {
        missingTags.add(tag);
      }
    }
    return missingTags;
  }

  /**
   * Binds a new tag to its model version before insertion; the serving overload below does the
   * same for a deployment.
   */
  private UnaryOperator<ModelRegistryTag> updateArtifactInTag(ModelVersion modelVersion) {
    return tag -> { tag.setModelVersion(modelVersion); return tag; };
  }

  private UnaryOperator<ModelRegistryTag> updateArtifactInTag(Serving serving) {
    return tag -> { tag.setServing(serving); return tag; };
  }

  /**
   * Schema validation runs before the length check, so a schema error is reported first. A value
   * of 29000 characters passes and one of 29001 is rejected.
   */
  private TagSchemas getSchemaAndValidate(String name, String value) throws FeatureStoreMetadataException {
    TagSchemas schema = findSchema(name);
    SchematizedTagHelper.validateTag(schema.getSchema(), value);
    if (value.length() > 29000) {
      throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_TAG_VALUE, Level.FINE,
          "tag value is too long - max allowed value:29000");
    }
    return schema;
  }

  /**
   * Returns whatever the facade gives for an unknown name; callers here treat null as undefined.
   */
  private TagSchemas findSchemaInt(String name) {
    return tagSchemasFacade.findByName(name);
  }

  /**
   * Turns a missing schema into a FeatureStoreMetadataException for callers that need one.
   */
  private TagSchemas findSchema(String name) throws FeatureStoreMetadataException {
    TagSchemas schema = findSchemaInt(name);
    if (schema == null) {
      throw FeatureStoreMetadataException.schemaNotDefined(name, Level.FINE);
    }
    return schema;
  }

  /**
   * Validates first, then looks the name up in the loaded map. Example: tags {a} and name b means
   * a new tag b is inserted, added to the map and true is returned; name a means a's value is
   * updated and false is returned.
   */
  private boolean upsertTagInt(Map<String, ModelRegistryTag> tags, String name, String value,
      UnaryOperator<ModelRegistryTag> updateTag) throws FeatureStoreMetadataException {
    TagSchemas schema = getSchemaAndValidate(name, value);
    ModelRegistryTag tag = tags.get(name);
    if (tag == null) {
      tag = new ModelRegistryTag(schema, value);
      tag = updateTag.apply(tag);
      tagFacade.insertNewAttachmentWithReindex(tag);
      tags.put(name, tag);
      return true;
    }
    // An existing tag keeps its schema and artifact; only its value changes.
    tag.setValue(value);
    tagFacade.updateWithReindex(tag);
    return false;
  }
}
