/*
 * Entity for one version of a model, linked many-to-one to that model. Its project is reached
 * through getModel().getProject().
 */
package io.hops.hopsworks.persistence.entity.models.version;

import io.hops.hopsworks.persistence.entity.models.Model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity
public class ModelVersion {
  @Id
  @GeneratedValue
  private Integer id;
  @ManyToOne
  private Model model;

  protected ModelVersion() {
  }

  public ModelVersion(Model model) {
    this.model = model;
  }

  public Model getModel() {
    return model;
  }
}
