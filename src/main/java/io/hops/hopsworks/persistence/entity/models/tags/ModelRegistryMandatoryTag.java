/*
 * Entity marking one tag schema as required for an artifact type. A null project makes the rule
 * cluster-wide; otherwise it applies to that project alone, which is how the facade queries select
 * rules.
 */
package io.hops.hopsworks.persistence.entity.models.tags;

import io.hops.hopsworks.common.models.tags.ModelRegistryArtifactType;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity
public class ModelRegistryMandatoryTag {
  @Id
  @GeneratedValue
  private Integer id;
  /**
   * Points at the required schema, and callers read that schema's name through getTag.
   */
  @ManyToOne
  private TagSchemas tag;
  @ManyToOne
  private Project project;
  private ModelRegistryArtifactType type;

  protected ModelRegistryMandatoryTag() {
  }

  public ModelRegistryMandatoryTag(TagSchemas tag, Project project, ModelRegistryArtifactType type) {
    this.tag = tag;
    this.project = project;
    this.type = type;
  }

  public TagSchemas getTag() {
    return tag;
  }
}
