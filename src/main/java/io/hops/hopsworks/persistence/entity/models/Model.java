/*
 * Entity for a model, linked many-to-one to its project. The id is generated when the entity is
 * persisted, and the protected no-argument constructor exists for JPA.
 */
package io.hops.hopsworks.persistence.entity.models;

import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity
public class Model {
  @Id
  @GeneratedValue
  private Integer id;
  @ManyToOne
  private Project project;

  protected Model() {
  }

  public Model(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }
}
