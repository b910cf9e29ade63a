package io.hops.hopsworks.featurestore.metadata;

import io.hops.hopsworks.common.featurestore.metadata.AttachMetadataResult;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.models.Model;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryTag;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.embeddable.EJBContainer;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.transaction.UserTransaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ModelRegistryTagEEControllerTest {
  private static EJBContainer container;
  private static int run;

  @EJB
  private ModelRegistryTagEEController controller;
  @PersistenceContext
  private EntityManager em;
  @Resource
  private UserTransaction tx;

  private Project project;
  private ModelVersion modelVersion;
  private String color;

  @BeforeClass
  public static void start() {
    container = EJBContainer.createEJBContainer();
  }

  @AfterClass
  public static void stop() {
    container.close();
  }

  @Before
  public void fixtures() throws Exception {
    container.getContext().bind("inject", this);
    // Schema names are new for each test, since one database serves the whole run.
    color = "color" + run++;
    project = new Project();
    Model model = new Model(project);
    modelVersion = new ModelVersion(model);
    store(project, model, modelVersion, new TagSchemas(color, "{\"type\": \"string\"}"));
  }

  private void store(Object... entities) throws Exception {
    tx.begin();
    for (Object entity : entities) {
      em.persist(entity);
    }
    tx.commit();
  }

  @Test
  public void upsertTagAttachesToModelVersion() throws Exception {
    AttachMetadataResult<ModelRegistryTag> result = controller.upsertTag(modelVersion, color, "\"red\"");
    assertTrue(result.isCreated());
    assertEquals("\"red\"", controller.getTag(modelVersion, color).get().getValue());
  }
}
