/*
 * Entity for a named setting stored as a string. The name is the assigned key, so em.find by name
 * fetches a single setting.
 */
package io.hops.hopsworks.persistence.entity.util;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

@Entity
public class Variables {
  @Id
  private String name;
  private String value;

  protected Variables() {
  }

  public Variables(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
