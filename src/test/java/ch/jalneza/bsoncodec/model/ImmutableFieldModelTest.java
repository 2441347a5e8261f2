/*
 * Checks ImmutableFieldModel against the FieldModel contract: defaults, required attributes,
 * with-copies, copyOf and value semantics. The fixtures are the real VariableElements of
 * java.awt.Point from the JDK compiler, a builder that already has every required attribute, and
 * OwnFieldModel, a hand-written FieldModel whose overrides differ from the defaults. Each test
 * builds the expected value with the builder and compares by equals, so builder, with and copy
 * results must agree.
 */
package ch.jalneza.bsoncodec.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.jalneza.bsoncodec.codegen.CodeGen;

import com.sun.source.util.JavacTask;

import java.util.List;

import javax.annotation.Nullable;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

class ImmutableFieldModelTest {
  /**
   * These are empty anonymous implementations, so they compare by identity; otherCodeGen therefore
   * differs from CODE_GEN.
   */
  private static final CodeGen CODE_GEN = new CodeGen() {};
  private static final IdModel ID_MODEL = new IdModel() {};
  /** The fields of java.awt.Point (x, y, serialVersionUID), as the JDK compiler API gives them. */
  private static final List<VariableElement> POINT_FIELDS = pointFields();

  /**
   * This is the same lookup the example program uses. Index 0 is x and index 1 is y, which the
   * tests rely on for names such as "y".
   */
  private static List<VariableElement> pointFields() {
    JavacTask task = (JavacTask) ToolProvider.getSystemJavaCompiler()
        .getTask(null, null, null, List.of(), null, null);
    return ElementFilter.fieldsIn(
        task.getElements().getTypeElement("java.awt.Point").getEnclosedElements());
  }

  /**
   * Sets exactly the five attributes that have no default, so each test adds one setter and
   * builds; customCodecName and idModel stay null.
   */
  private static ImmutableFieldModel.Builder required() {
    return ImmutableFieldModel.builder()
        .varEl(POINT_FIELDS.get(0))
        .order(1)
        .codeGen(CODE_GEN)
        .methodNameSet("setX")
        .methodNameGet("getX");
  }

  /** Another FieldModel that computes some of the defaulted attributes in its own overrides. */
  private static final class OwnFieldModel extends FieldModel {
    /**
     * name, disableDecodeNullCheck and fixedArray are overridden here, so copyOf has to read these
     * overrides rather than fall back to the FieldModel defaults. The name "ordinate" also differs
     * from varEl's "y".
     */
    @Override
    public VariableElement varEl() {
      return POINT_FIELDS.get(1);
    }

    @Override
    public String name() {
      return "ordinate";
    }

    @Override
    public int order() {
      return 2;
    }

    @Override
    public @Nullable String customCodecName() {
      return "PointCodec";
    }

    @Override
    public CodeGen codeGen() {
      return CODE_GEN;
    }

    @Override
    public boolean disableDecodeNullCheck() {
      return true;
    }

    @Override
    public int fixedArray() {
      return 4;
    }

    @Override
    public @Nullable IdModel idModel() {
      return ID_MODEL;
    }

    @Override
    public String methodNameSet() {
      return "setY";
    }

    @Override
    public String methodNameGet() {
      return "getY";
    }
  }

  @Test
  void buildTakesFieldModelDefaultsUnlessTheBuilderSetsThem() {
    // With only the required attributes and varEl set to y, the name comes from the new field, so
    // it is "y", not "x".
    ImmutableFieldModel defaults = required().varEl(POINT_FIELDS.get(1)).build();
    assertEquals("y", defaults.name());
    assertFalse(defaults.storeNullValue() || defaults.storeEmptyCollection()
        || defaults.disableEncodeNullCheck() || defaults.disableDecodeNullCheck()
        || defaults.disableSetNullStatement());
    assertEquals(0, defaults.fixedArray());

    ImmutableFieldModel set = required().name("abscissa").storeNullValue(true)
        .storeEmptyCollection(true).disableEncodeNullCheck(true).disableDecodeNullCheck(true)
        .disableSetNullStatement(true).fixedArray(2).build();
    assertEquals("abscissa", set.name());
    assertTrue(set.storeNullValue() && set.storeEmptyCollection() && set.disableEncodeNullCheck()
        && set.disableDecodeNullCheck() && set.disableSetNullStatement());
    assertEquals(2, set.fixedArray());
  }

  @Test
  void buildRefusesMissingRequiredAttributesAndNulls() {
    IllegalStateException missing = assertThrows(IllegalStateException.class,
        () -> ImmutableFieldModel.builder().varEl(POINT_FIELDS.get(0)).order(0).build());
    // The message names only the required attributes left unset, in declaration order; varEl and
    // order were given, so they are missing from the list.
    assertEquals("Cannot build FieldModel, some of required attributes are not set "
        + "[codeGen, methodNameSet, methodNameGet]", missing.getMessage());
    // Builder setters reject null at once, before build, with the attribute name as the message.
    assertEquals("varEl", assertThrows(NullPointerException.class,
        () -> ImmutableFieldModel.builder().varEl(null)).getMessage());
    assertEquals("name", assertThrows(NullPointerException.class,
        () -> required().name(null)).getMessage());
  }

  @Test
  void withCopiesChangeOneAttributeOnly() {
    ImmutableFieldModel model = required().build();
    CodeGen otherCodeGen = new CodeGen() {};
    // withVarEl keeps the name already worked out from x, so the expected model sets name "x"
    // explicitly instead of getting "y".
    assertEquals(required().varEl(POINT_FIELDS.get(1)).name("x").build(),
        model.withVarEl(POINT_FIELDS.get(1)));
    assertEquals(required().name("abscissa").build(), model.withName("abscissa"));
    assertEquals(required().order(7).build(), model.withOrder(7));
    assertEquals(required().codeGen(otherCodeGen).build(), model.withCodeGen(otherCodeGen));
    assertEquals(required().storeNullValue(true).build(), model.withStoreNullValue(true));
    assertEquals(required().storeEmptyCollection(true).build(),
        model.withStoreEmptyCollection(true));
    assertEquals(required().disableEncodeNullCheck(true).build(),
        model.withDisableEncodeNullCheck(true));
    assertEquals(required().disableDecodeNullCheck(true).build(),
        model.withDisableDecodeNullCheck(true));
    assertEquals(required().disableSetNullStatement(true).build(),
        model.withDisableSetNullStatement(true));
    assertEquals(required().fixedArray(3).build(), model.withFixedArray(3));
    assertEquals(required().methodNameSet("putX").build(), model.withMethodNameSet("putX"));
    assertEquals(required().methodNameGet("readX").build(), model.withMethodNameGet("readX"));

    // Passing the value a model already holds returns the same instance rather than a copy.
    assertSame(model, model.withName("x"));
    assertSame(model, model.withOrder(1));
    assertSame(model, model.withCodeGen(CODE_GEN));

    assertEquals("name", assertThrows(NullPointerException.class,
        () -> model.withName(null)).getMessage());
    assertEquals("codeGen", assertThrows(NullPointerException.class,
        () -> model.withCodeGen(null)).getMessage());
    // The nullable attributes also accept null in with-copies, and clearing both gives back a
    // model equal to the original.
    ImmutableFieldModel named = model.withCustomCodecName("PointCodec").withIdModel(ID_MODEL);
    assertEquals(required().customCodecName("PointCodec").idModel(ID_MODEL).build(), named);
    assertEquals(model, named.withCustomCodecName(null).withIdModel(null));
  }

  @Test
  void copyOfKeepsImmutablesAndCopiesOtherFieldModels() {
    ImmutableFieldModel model = required().build();
    // A model that is already an ImmutableFieldModel comes back as is; any other FieldModel is
    // read through its accessors.
    assertSame(model, ImmutableFieldModel.copyOf(model));

    ImmutableFieldModel copy = ImmutableFieldModel.copyOf(new OwnFieldModel());
    ImmutableFieldModel expected = ImmutableFieldModel.builder()
        .varEl(POINT_FIELDS.get(1)).name("ordinate").order(2).customCodecName("PointCodec")
        .codeGen(CODE_GEN).disableDecodeNullCheck(true).fixedArray(4).idModel(ID_MODEL)
        .methodNameSet("setY").methodNameGet("getY").build();
    assertEquals(expected, copy);
    // builder().from reads the same accessors, so it gives a model equal to the copyOf result.
    assertEquals(copy, ImmutableFieldModel.builder().from(new OwnFieldModel()).build());
  }

  @Test
  void equalsHashCodeAndToStringCoverTheValues() {
    ImmutableFieldModel model = required().build();
    assertEquals(model, required().build());
    assertEquals(model.hashCode(), required().build().hashCode());
    assertNotEquals(model, required().storeEmptyCollection(true).build());
    assertNotEquals(model, required().idModel(ID_MODEL).build());
    // The immutable model's equals accepts only another ImmutableFieldModel, so a hand-written
    // FieldModel with the same values is not equal.
    assertNotEquals(ImmutableFieldModel.copyOf(new OwnFieldModel()), new OwnFieldModel());

    String text = model.toString();
    // toString starts with "FieldModel", prints varEl by its simple name and lists the attributes
    // in declaration order. It leaves out null attributes, here customCodecName and idModel.
    assertTrue(text.startsWith("FieldModel{varEl=x, name=x, order=1, "), text);
    assertTrue(text.endsWith("fixedArray=0, methodNameSet=setX, methodNameGet=getX}"), text);
    assertFalse(text.contains("customCodecName") || text.contains("idModel"), text);
    assertTrue(model.withCustomCodecName("PointCodec").toString()
        .contains("customCodecName=PointCodec"));
  }
}
