/*
 * Entity for a project, identified only by a generated id.
 */
package io.hops.hopsworks.persistence.entity.project;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

@Entity
public class Project {
  @Id
  @GeneratedValue
  private Integer id;
}
