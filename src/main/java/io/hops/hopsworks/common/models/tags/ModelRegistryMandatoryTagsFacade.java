/*
 * Lists the mandatory tag rules of one artifact type. The rules come either cluster-wide, meaning
 * rows with no project, or from one given project. Both queries share the BY_TYPE prefix and
 * finish it differently, and both sort by id.
 */
package io.hops.hopsworks.common.models.tags;

import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryMandatoryTag;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

@Stateless
public class ModelRegistryMandatoryTagsFacade {
  /**
   * Ends mid-clause on t.project, so each caller appends either IS NULL or = :project. The
   * trailing space keeps the joined JPQL valid.
   */
  private static final String BY_TYPE = "SELECT t FROM ModelRegistryMandatoryTag t WHERE t.type = :type AND t.project ";

  @PersistenceContext
  private EntityManager em;

  public List<ModelRegistryMandatoryTag> getForCluster(ModelRegistryArtifactType type) {
    return em.createQuery(BY_TYPE + "IS NULL ORDER BY t.id", ModelRegistryMandatoryTag.class)
        .setParameter("type", type)
        .getResultList();
  }

  public List<ModelRegistryMandatoryTag> getForProject(Project project, ModelRegistryArtifactType type) {
    return em.createQuery(BY_TYPE + "= :project ORDER BY t.id", ModelRegistryMandatoryTag.class)
        .setParameter("project", project)
        .setParameter("type", type)
        .getResultList();
  }
}
