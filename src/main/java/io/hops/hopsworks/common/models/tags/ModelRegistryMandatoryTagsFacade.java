package io.hops.hopsworks.common.models.tags;

import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryMandatoryTag;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

@Stateless
public class ModelRegistryMandatoryTagsFacade {
  @PersistenceContext
  private EntityManager em;

  public List<ModelRegistryMandatoryTag> getForCluster(ModelRegistryArtifactType type) {
    return em.createQuery("SELECT t FROM ModelRegistryMandatoryTag t WHERE t.project IS NULL AND t.type = :type "
        + "ORDER BY t.id", ModelRegistryMandatoryTag.class)
        .setParameter("type", type)
        .getResultList();
  }

  public List<ModelRegistryMandatoryTag> getForProject(Project project, ModelRegistryArtifactType type) {
    return em.createQuery("SELECT t FROM ModelRegistryMandatoryTag t WHERE t.project = :project AND t.type = :type "
        + "ORDER BY t.id", ModelRegistryMandatoryTag.class)
        .setParameter("project", project)
        .setParameter("type", type)
        .getResultList();
  }
}
