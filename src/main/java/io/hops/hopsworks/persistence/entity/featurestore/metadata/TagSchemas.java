/*
 * Entity for a named tag schema. The schema field holds JSON Schema text of up to 29000
 * characters, and tag values are validated against it. The protected constructor exists for JPA.
 */
package io.hops.hopsworks.persistence.entity.featurestore.metadata;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

@Entity
public class TagSchemas {
  @Id
  @GeneratedValue
  private Integer id;
  private String name;
  @Column(length = 29000)
  private String schema;

  protected TagSchemas() {
  }

  public TagSchemas(String name, String schema) {
    this.name = name;
    this.schema = schema;
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getSchema() {
    return schema;
  }
}
