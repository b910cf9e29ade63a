/*
 * Runs the tag controller in an embedded EJB container against one database shared by all tests.
 * It checks how the controller reads, writes, deletes and validates tags on a model version and on
 * a serving. Before each test, fixtures store a fresh project, model version and serving, together
 * with a string-typed color schema and an integer-typed size schema. Setup rows are stored
 * directly in a user transaction, while tag writes go through the controller. Refusals are checked
 * by error code through assertRefused.
 */
package io.hops.hopsworks.featurestore.metadata;

import io.hops.hopsworks.common.featurestore.metadata.AttachMetadataResult;
import io.hops.hopsworks.common.tags.TagsDTO;
import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.models.Model;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryMandatoryTag;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryTag;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.util.Variables;
import io.hops.hopsworks.restutils.RESTCodes.SchematizedTagErrorCode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.embeddable.EJBContainer;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.transaction.UserTransaction;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static io.hops.hopsworks.common.models.tags.ModelRegistryArtifactType.DEPLOYMENT;
import static io.hops.hopsworks.common.models.tags.ModelRegistryArtifactType.MODEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ModelRegistryTagEEControllerTest {
  private static EJBContainer container;
  /**
   * Incremented once per test in fixtures, giving name suffixes 0, 1, 2 and so on.
   */
  private static int run;

  @EJB
  private ModelRegistryTagEEController controller;
  @PersistenceContext
  private EntityManager em;
  @Resource
  private UserTransaction tx;

  private Project project;
  private ModelVersion modelVersion;
  private Serving serving;
  private TagSchemas colorSchema;
  private TagSchemas sizeSchema;
  private String color;
  private String size;

  @BeforeClass
  public static void start() {
    container = EJBContainer.createEJBContainer();
  }

  @Before
  public void fixtures() throws Exception {
    // Binding the test instance under inject makes the embedded container fill the annotated
    // controller, entity manager and transaction fields.
    container.getContext().bind("inject", this);
    // One database serves the whole run, so each test has schemas of its own.
    color = "color" + run;
    size = "size" + run++;
    colorSchema = new TagSchemas(color, "{\"type\": \"string\"}");
    sizeSchema = new TagSchemas(size, "{\"type\": \"integer\"}");
    project = new Project();
    Model model = new Model(project);
    modelVersion = new ModelVersion(model);
    serving = new Serving(project);
    // Stored together in one transaction, so every row is committed before the controller is
    // called.
    store(project, model, modelVersion, serving, colorSchema, sizeSchema);
  }

  @Test
  public void readsGiveEachArtifactItsOwnTags() throws Exception {
    controller.upsertTag(modelVersion, color, "\"red\"");
    controller.upsertTag(serving, size, "3");
    // Each artifact sees only its own tags, even though both belong to the same project.
    assertEquals(Set.of(color), controller.getTags(modelVersion).keySet());
    assertEquals(Set.of(size), controller.getTags(serving).keySet());
    assertEquals("\"red\"", controller.getTag(modelVersion, color).get().getValue());
    // An unknown schema name gives an empty Optional here, whereas deleteTag and upsertTag refuse
    // it with TAG_SCHEMA_NOT_FOUND.
    assertFalse(controller.getTag(modelVersion, "nothing").isPresent());
  }

  @Test
  public void upsertTagCreatesThenUpdates() throws Exception {
    // A first write returns the attached items, which include the new name.
    assertTrue(controller.upsertTag(modelVersion, color, "\"red\"").getItems().containsKey(color));
    assertFalse(controller.upsertTag(modelVersion, color, "\"blue\"").isCreated());
    assertEquals("\"blue\"", controller.getTag(modelVersion, color).get().getValue());
    // The serving has no color tag yet, so the same schema is created again for it, apart from the
    // model version's row.
    assertTrue(controller.upsertTag(serving, color, "\"red\"").isCreated());
    assertFalse(controller.upsertTag(serving, color, "\"blue\"").isCreated());
    assertEquals("\"blue\"", controller.getTag(serving, color).get().getValue());
  }

  @Test
  public void upsertTagsWritesAllOrNothing() throws Exception {
    controller.upsertTag(modelVersion, color, "\"red\"");
    // Color exists and size does not, so the call updates one tag, inserts the other and reports
    // created as true.
    AttachMetadataResult<ModelRegistryTag> result =
        controller.upsertTags(modelVersion, Map.of(color, "\"blue\"", size, "3"));
    assertTrue(result.isCreated());
    assertEquals(Set.of(color, size), result.getItems().keySet());
    assertEquals("\"blue\"", controller.getTag(modelVersion, color).get().getValue());
    // Color is valid, but size holds a string against an integer schema. The whole call is
    // refused, and color is not stored on the serving either.
    assertRefused(SchematizedTagErrorCode.INVALID_TAG_VALUE, () -> controller.upsertTags(serving, Map.of(color, "\"red\"", size, "\"big\"")));
    assertTrue(controller.getTags(serving).isEmpty());
  }

  @Test
  public void deleteTagRemovesOneAndDeleteTagsAll() throws Exception {
    controller.upsertTags(modelVersion, Map.of(color, "\"red\"", size, "3"));
    controller.upsertTags(serving, Map.of(color, "\"red\"", size, "3"));
    controller.deleteTag(modelVersion, color);
    controller.deleteTag(serving, size);
    assertEquals(Set.of(size), controller.getTags(modelVersion).keySet());
    assertEquals(Set.of(color), controller.getTags(serving).keySet());
    // Deleting an undefined schema name is refused rather than silently ignored.
    assertRefused(SchematizedTagErrorCode.TAG_SCHEMA_NOT_FOUND, () -> controller.deleteTag(modelVersion, "nothing"));
    controller.deleteTags(modelVersion);
    controller.deleteTags(serving);
    assertTrue(controller.getTags(modelVersion).isEmpty());
    assertTrue(controller.getTags(serving).isEmpty());
  }

  @Test
  public void mandatoryTagsListClusterTagsFirstThenTheProjects() throws Exception {
    // The project's tag is stored first, so only the facade's order puts the cluster's first.
    store(new ModelRegistryMandatoryTag(colorSchema, project, DEPLOYMENT),
        new ModelRegistryMandatoryTag(sizeSchema, null, DEPLOYMENT),
        new ModelRegistryMandatoryTag(colorSchema, project, MODEL));
    // Only the two DEPLOYMENT rows count, giving the cluster's size rule first and then the
    // project's color rule. The MODEL row is left out.
    assertEquals(List.of(size, color), names(controller.mandatoryTags(project, DEPLOYMENT)));
    // Names given as tags count as present, so only size is reported missing.
    assertEquals(List.of(size), names(controller.missingMandatoryTags(project, DEPLOYMENT, List.of(tag(color, "a")))));
    controller.upsertTag(serving, size, "3");
    // The serving now has size, so only color remains for DEPLOYMENT. The model version is checked
    // against the MODEL rules, where color is the only rule.
    assertEquals(List.of(color), names(controller.missingMandatoryTags(serving)));
    assertEquals(List.of(color), names(controller.missingMandatoryTags(modelVersion)));
  }

  @Test
  public void checkTagsParamCountsAttachedNamesAndRefusesIncompleteTags() throws Exception {
    store(new ModelRegistryMandatoryTag(colorSchema, project, MODEL),
        new ModelRegistryMandatoryTag(sizeSchema, project, MODEL));
    TagsDTO both = new TagsDTO();
    both.setItems(List.of(tag(color, "a"), tag(size, "1")));
    // The items become a name-to-value map once both mandatory names are supplied.
    assertEquals(Map.of(color, "a", size, "1"), controller.checkTagsParam(project, MODEL, both));
    // Color is in the already-attached set, so size alone satisfies the rules and is the only
    // entry returned.
    assertEquals(Map.of(size, "1"), controller.checkTagsParam(project, MODEL, tag(size, "1"), Set.of(color)));
    // A single tag can be passed without items. A null name is refused as INVALID_TAG_NAME, and a
    // null value as INVALID_TAG_VALUE.
    assertRefused(SchematizedTagErrorCode.INVALID_TAG_NAME, () -> controller.checkTagsParam(project, MODEL, tag(null, "1")));
    assertRefused(SchematizedTagErrorCode.INVALID_TAG_VALUE, () -> controller.checkTagsParam(project, MODEL, tag(size, null)));
    // Color is neither given nor attached, so the refusal names that schema in its message.
    assertTrue(assertRefused(SchematizedTagErrorCode.INVALID_MANDATORY_TAG, () -> controller.checkTagsParam(project, MODEL, tag(size, "1")))
        .getMessage().contains(color));
  }

  @Test
  public void valuesMustPassTheirSchemaAndLengthLimit() throws Exception {
    // A quoted string fails the integer schema of size, and unparsable text also fails as a value
    // error.
    assertRefused(SchematizedTagErrorCode.INVALID_TAG_VALUE, () -> controller.upsertTag(modelVersion, size, "\"big\""));
    assertRefused(SchematizedTagErrorCode.INVALID_TAG_VALUE, () -> controller.upsertTag(modelVersion, color, "{red"));
    assertRefused(SchematizedTagErrorCode.TAG_SCHEMA_NOT_FOUND, () -> controller.upsertTag(modelVersion, "nothing", "1"));
    // Two quotes plus 28998 letters make 29000 characters, the column length of a tag value.
    String longest = "\"" + "a".repeat(28998) + "\"";
    controller.upsertTag(modelVersion, color, longest);
    assertEquals(longest, controller.getTag(modelVersion, color).get().getValue());
    // One trailing space makes 29001 characters. The text is still valid JSON, so the refusal
    // comes from its length.
    assertRefused(SchematizedTagErrorCode.INVALID_TAG_VALUE, () -> controller.upsertTag(modelVersion, color, longest + " "));
  }

  @Test
  public void migrationHidesModelVersionTagsOnly() throws Exception {
    // Color is made mandatory for models so that the missing check can be observed while migration
    // is on.
    store(new ModelRegistryMandatoryTag(colorSchema, project, MODEL));
    controller.upsertTag(modelVersion, color, "\"red\"");
    controller.upsertTag(serving, color, "\"red\"");
    // Storing the flag as true switches migration on for the calls that follow.
    store(new Variables("tag_migration_ongoing", "true"));
    try {
      assertTrue(controller.getTags(modelVersion).isEmpty());
      assertFalse(controller.getTag(modelVersion, color).isPresent());
      assertEquals(List.of(color), names(controller.missingMandatoryTags(modelVersion)));
      assertEquals(Set.of(color), controller.getTags(serving).keySet());
      // The write still finds the hidden row and updates it, so nothing is created.
      assertFalse(controller.upsertTag(modelVersion, color, "\"blue\"").isCreated());
    } finally {
      // Reset in finally because the flag row outlives this test in the shared database and would
      // hide model version tags in later tests. merge is used because the row already exists.
      tx.begin();
      em.merge(new Variables("tag_migration_ongoing", "false"));
      tx.commit();
    }
    // Once the flag is off, the update made during migration becomes visible.
    assertEquals("\"blue\"", controller.getTag(modelVersion, color).get().getValue());
  }

  /**
   * Persists the entities in argument order inside one transaction and commits them together.
   */
  private void store(Object... entities) throws Exception {
    tx.begin();
    for (Object entity : entities) {
      em.persist(entity);
    }
    tx.commit();
  }

  /**
   * Builds a single-tag DTO. Either argument may be null so that refusals can be tested.
   */
  private static TagsDTO tag(String name, String value) {
    TagsDTO tag = new TagsDTO();
    tag.setName(name);
    tag.setValue(value);
    return tag;
  }

  /**
   * Keeps the list's order, so tests can compare ordered schema names.
   */
  private static List<String> names(List<ModelRegistryMandatoryTag> tags) {
    return tags.stream().map(t -> t.getTag().getName()).toList();
  }

  /**
   * Fails unless the call throws this exception with the given code. It returns the exception so
   * callers can inspect its message.
   */
  private static FeatureStoreMetadataException assertRefused(SchematizedTagErrorCode code, ThrowingRunnable call) {
    FeatureStoreMetadataException e = assertThrows(FeatureStoreMetadataException.class, call);
    assertEquals(code, e.getErrorCode());
    return e;
  }
}
