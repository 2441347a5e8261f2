/*
 * An abstract description of one field that a BSON codec is generated for. Its abstract accessors
 * are the attributes a builder must be given. The accessors with bodies supply defaults: the
 * simple name, false flags and a zero fixedArray. customCodecName and idModel may return null and
 * are not required.
 */
package ch.jalneza.bsoncodec.model;

import ch.jalneza.bsoncodec.codegen.CodeGen;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.lang.model.element.VariableElement;

/**
 * The description of one field of a class that a BSON codec is generated for. The accessors with a
 * body are defaults; {@link ImmutableFieldModel} calls them for any of these its builder left unset.
 */
@ParametersAreNonnullByDefault
public abstract class FieldModel {
  public abstract VariableElement varEl();

  /**
   * The document name; by default the field's own simple name.
   */
  public String name() {
    // ImmutableFieldModel works this value out once, at build time, so a later withVarEl copy
    // keeps the name taken from the earlier field.
    return varEl().getSimpleName().toString();
  }

  public abstract int order();

  public abstract @Nullable String customCodecName();

  public abstract CodeGen codeGen();

  public boolean storeNullValue() {
    return false;
  }

  public boolean storeEmptyCollection() {
    return false;
  }

  public boolean disableEncodeNullCheck() {
    return false;
  }

  public boolean disableDecodeNullCheck() {
    return false;
  }

  public boolean disableSetNullStatement() {
    return false;
  }

  public int fixedArray() {
    return 0;
  }

  public abstract @Nullable IdModel idModel();

  public abstract String methodNameSet();

  public abstract String methodNameGet();
}
