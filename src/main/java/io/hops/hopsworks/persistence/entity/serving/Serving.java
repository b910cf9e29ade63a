/*
 * Entity for a serving, linked many-to-one to its project. The id is generated on persist, and the
 * protected constructor exists for JPA.
 */
package io.hops.hopsworks.persistence.entity.serving;

import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity
public class Serving {
  @Id
  @GeneratedValue
  private Integer id;
  @ManyToOne
  private Project project;

  protected Serving() {
  }

  public Serving(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }
}
