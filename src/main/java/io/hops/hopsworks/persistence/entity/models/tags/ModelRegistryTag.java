/*
 * Entity for one attached tag value. It pairs a schema with the value and links to a model version
 * or a serving through separate many-to-one fields.
 */
package io.hops.hopsworks.persistence.entity.models.tags;

import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.serving.Serving;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity
public class ModelRegistryTag {
  @Id
  @GeneratedValue
  private Integer id;
  @ManyToOne
  private TagSchemas schema;
  /**
   * Capped at 29000 characters, and a value of exactly that length is stored and read back intact.
   */
  @Column(length = 29000)
  private String value;
  @ManyToOne
  private ModelVersion modelVersion;
  @ManyToOne
  private Serving serving;

  protected ModelRegistryTag() {
  }

  /**
   * The owner is not set here. Callers set it with setModelVersion or setServing before the row is
   * persisted.
   */
  public ModelRegistryTag(TagSchemas schema, String value) {
    this.schema = schema;
    this.value = value;
  }

  public TagSchemas getSchema() {
    return schema;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setModelVersion(ModelVersion modelVersion) {
    this.modelVersion = modelVersion;
  }

  public void setServing(Serving serving) {
    this.serving = serving;
  }
}
