/*
 * Holds an unchangeable description of one field: its element, name, order, codec and code
 * generator, null-handling flags, fixed array size, optional id model, and accessor method names.
 * Instances come from the nested Builder, which records required attributes in one bit mask and
 * explicitly set optional flags in another. During construction, any attribute left unset is
 * obtained through an InitShim that calls the inherited FieldModel implementation once and catches
 * initializers that depend on each other in a loop. Once construction ends the shim is dropped,
 * and every accessor reads a final field. The with methods return modified copies, and equals,
 * hashCode and toString cover all fourteen attributes.
 */
package ch.jalneza.bsoncodec.model;

import ch.jalneza.bsoncodec.codegen.CodeGen;

import com.google.common.base.MoreObjects;
import com.google.common.primitives.Booleans;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.lang.model.element.VariableElement;

@ParametersAreNonnullByDefault
@CheckReturnValue
@Immutable
public final class ImmutableFieldModel extends FieldModel {
  /**
   * Required in the builder and non-null. withVarEl and withCodeGen compare these by reference,
   * while equals compares them with equals.
   */
  private final VariableElement varEl;
  /**
   * Not required in the builder. When it is not supplied, it is computed through InitShim.name()
   * from the inherited implementation, which must not return null.
   */
  private final String name;
  /**
   * Required in the builder. Because it is a primitive, the builder tracks whether it was set
   * through a bit instead of a null check.
   */
  private final int order;
  /**
   * Optional. null means no custom codec name, and toString leaves it out.
   */
  private final @Nullable String customCodecName;
  private final CodeGen codeGen;
  /**
   * The six primitive settings from here to fixedArray are optional in the builder. If they are
   * not set explicitly, the inherited FieldModel implementation supplies them instead of a default
   * false or 0.
   */
  private final boolean storeNullValue;
  private final boolean storeEmptyCollection;
  private final boolean disableEncodeNullCheck;
  private final boolean disableDecodeNullCheck;
  private final boolean disableSetNullStatement;
  private final int fixedArray;
  /**
   * Optional. null is a valid value, and equals and hashCode handle it through Objects.equals and
   * Objects.hashCode.
   */
  private final @Nullable IdModel idModel;
  /**
   * Required and non-null. The with methods for both method names compare with String.equals, so
   * an equal string keeps the current instance.
   */
  private final String methodNameSet;
  private final String methodNameGet;
  /**
   * Per-attribute states used by InitShim. UNINITIALIZED means the value has not been computed
   * yet. INITIALIZING means its default is being computed right now, so reaching it again signals
   * a cycle. INITIALIZED means the cached value is final.
   */
  private static final byte STAGE_INITIALIZING = -1;
  private static final byte STAGE_UNINITIALIZED = 0;
  private static final byte STAGE_INITIALIZED = 1;

  /**
   * Used only by Builder.build(), after all required bits are cleared. Required attributes are
   * copied directly. Optional ones explicitly set on the builder are pushed into the shim first,
   * so a default computed later that reads them sees the builder value and not another default.
   */
  private ImmutableFieldModel(ImmutableFieldModel.Builder builder) {
    this.varEl = builder.varEl;
    this.order = builder.order;
    this.customCodecName = builder.customCodecName;
    this.codeGen = builder.codeGen;
    this.idModel = builder.idModel;
    this.methodNameSet = builder.methodNameSet;
    this.methodNameGet = builder.methodNameGet;
    // The shim is already allocated here, because the field initializer for initShim runs before
    // this constructor body.
    if (builder.name != null) {
      initShim.name(builder.name);
    }
    if (builder.storeNullValueIsSet()) {
      initShim.storeNullValue(builder.storeNullValue);
    }
    if (builder.storeEmptyCollectionIsSet()) {
      initShim.storeEmptyCollection(builder.storeEmptyCollection);
    }
    if (builder.disableEncodeNullCheckIsSet()) {
      initShim.disableEncodeNullCheck(builder.disableEncodeNullCheck);
    }
    if (builder.disableDecodeNullCheckIsSet()) {
      initShim.disableDecodeNullCheck(builder.disableDecodeNullCheck);
    }
    if (builder.disableSetNullStatementIsSet()) {
      initShim.disableSetNullStatement(builder.disableSetNullStatement);
    }
    if (builder.fixedArrayIsSet()) {
      initShim.fixedArray(builder.fixedArray);
    }
    // Reading each value back through the shim forces any attribute that was not pushed to be
    // computed now, in this fixed order. A default that calls another accessor on this object is
    // routed back into the shim, because initShim is still non-null.
    this.name = initShim.name();
    this.storeNullValue = initShim.storeNullValue();
    this.storeEmptyCollection = initShim.storeEmptyCollection();
    this.disableEncodeNullCheck = initShim.disableEncodeNullCheck();
    this.disableDecodeNullCheck = initShim.disableDecodeNullCheck();
    this.disableSetNullStatement = initShim.disableSetNullStatement();
    this.fixedArray = initShim.fixedArray();
    // From here on, every accessor takes the plain-field path. The shim and its staging state can
    // then be garbage collected.
    this.initShim = null;
  }

  /**
   * Used only by the with methods. All values are already resolved, so no defaults are computed,
   * and the shim created by the field initializer is simply discarded.
   */
  private ImmutableFieldModel(
      VariableElement varEl,
      String name,
      int order,
      @Nullable String customCodecName,
      CodeGen codeGen,
      boolean storeNullValue,
      boolean storeEmptyCollection,
      boolean disableEncodeNullCheck,
      boolean disableDecodeNullCheck,
      boolean disableSetNullStatement,
      int fixedArray,
      @Nullable IdModel idModel,
      String methodNameSet,
      String methodNameGet) {
    this.varEl = varEl;
    this.name = name;
    this.order = order;
    this.customCodecName = customCodecName;
    this.codeGen = codeGen;
    this.storeNullValue = storeNullValue;
    this.storeEmptyCollection = storeEmptyCollection;
    this.disableEncodeNullCheck = disableEncodeNullCheck;
    this.disableDecodeNullCheck = disableDecodeNullCheck;
    this.disableSetNullStatement = disableSetNullStatement;
    this.fixedArray = fixedArray;
    this.idModel = idModel;
    this.methodNameSet = methodNameSet;
    this.methodNameGet = methodNameGet;
    // Clearing the shim is required here as well. Otherwise accessors would go through a fresh
    // shim and recompute inherited defaults instead of returning these fields.
    this.initShim = null;
  }

  /**
   * Non-null only while the builder-based constructor runs. Accessors test it to choose between
   * lazy computation and the final fields. volatile gives readers in other threads a consistent
   * view of the switch to null.
   */
  private transient volatile ImmutableFieldModel.InitShim initShim = new ImmutableFieldModel.InitShim();

  /**
   * Lazily resolves each optional attribute during construction. Each attribute has a stage byte
   * and a cached value. The getter computes the inherited default at most once, and the setter
   * stores a builder-supplied value and marks it final.
   */
  private final class InitShim {
    private byte nameBuildStage = STAGE_UNINITIALIZED;
    private String name;

    /**
     * If this attribute is requested while its own default is still being computed, the stage is
     * INITIALIZING and an IllegalStateException is thrown. For example, if the inherited name()
     * reads storeNullValue() and that default reads name() again, the message lists both
     * attributes.
     */
    String name() {
      if (nameBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (nameBuildStage == STAGE_UNINITIALIZED) {
        nameBuildStage = STAGE_INITIALIZING;
        // The inherited default is called while the stage is INITIALIZING, so a cycle back into
        // name() is detected instead of recursing without end. A null result fails with a
        // NullPointerException that names the attribute.
        this.name = Objects.requireNonNull(ImmutableFieldModel.super.name(), "name");
        nameBuildStage = STAGE_INITIALIZED;
      }
      return this.name;
    }

    /**
     * Called for a builder-supplied value. Marking it INITIALIZED means the inherited default is
     * never consulted for this attribute.
     */
    void name(String name) {
      this.name = name;
      nameBuildStage = STAGE_INITIALIZED;
    }

    private byte storeNullValueBuildStage = STAGE_UNINITIALIZED;
    private boolean storeNullValue;

    /**
     * Follows the same three-stage pattern as name(), but with no null check, since the value is
     * primitive.
     */
    boolean storeNullValue() {
      if (storeNullValueBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (storeNullValueBuildStage == STAGE_UNINITIALIZED) {
        storeNullValueBuildStage = STAGE_INITIALIZING;
        this.storeNullValue = ImmutableFieldModel.super.storeNullValue();
        storeNullValueBuildStage = STAGE_INITIALIZED;
      }
      return this.storeNullValue;
    }

    void storeNullValue(boolean storeNullValue) {
      this.storeNullValue = storeNullValue;
      storeNullValueBuildStage = STAGE_INITIALIZED;
    }

    private byte storeEmptyCollectionBuildStage = STAGE_UNINITIALIZED;
    private boolean storeEmptyCollection;

    boolean storeEmptyCollection() {
      if (storeEmptyCollectionBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (storeEmptyCollectionBuildStage == STAGE_UNINITIALIZED) {
        storeEmptyCollectionBuildStage = STAGE_INITIALIZING;
        this.storeEmptyCollection = ImmutableFieldModel.super.storeEmptyCollection();
        storeEmptyCollectionBuildStage = STAGE_INITIALIZED;
      }
      return this.storeEmptyCollection;
    }

    void storeEmptyCollection(boolean storeEmptyCollection) {
      this.storeEmptyCollection = storeEmptyCollection;
      storeEmptyCollectionBuildStage = STAGE_INITIALIZED;
    }

    private byte disableEncodeNullCheckBuildStage = STAGE_UNINITIALIZED;
    private boolean disableEncodeNullCheck;

    boolean disableEncodeNullCheck() {
      if (disableEncodeNullCheckBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (disableEncodeNullCheckBuildStage == STAGE_UNINITIALIZED) {
        disableEncodeNullCheckBuildStage = STAGE_INITIALIZING;
        this.disableEncodeNullCheck = ImmutableFieldModel.super.disableEncodeNullCheck();
        disableEncodeNullCheckBuildStage = STAGE_INITIALIZED;
      }
      return this.disableEncodeNullCheck;
    }

    void disableEncodeNullCheck(boolean disableEncodeNullCheck) {
      this.disableEncodeNullCheck = disableEncodeNullCheck;
      disableEncodeNullCheckBuildStage = STAGE_INITIALIZED;
    }

    private byte disableDecodeNullCheckBuildStage = STAGE_UNINITIALIZED;
    private boolean disableDecodeNullCheck;

    boolean disableDecodeNullCheck() {
      if (disableDecodeNullCheckBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (disableDecodeNullCheckBuildStage == STAGE_UNINITIALIZED) {
        disableDecodeNullCheckBuildStage = STAGE_INITIALIZING;
        this.disableDecodeNullCheck = ImmutableFieldModel.super.disableDecodeNullCheck();
        disableDecodeNullCheckBuildStage = STAGE_INITIALIZED;
      }
      return this.disableDecodeNullCheck;
    }

    void disableDecodeNullCheck(boolean disableDecodeNullCheck) {
      this.disableDecodeNullCheck = disableDecodeNullCheck;
      disableDecodeNullCheckBuildStage = STAGE_INITIALIZED;
    }

    private byte disableSetNullStatementBuildStage = STAGE_UNINITIALIZED;
    private boolean disableSetNullStatement;

    boolean disableSetNullStatement() {
      if (disableSetNullStatementBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (disableSetNullStatementBuildStage == STAGE_UNINITIALIZED) {
        disableSetNullStatementBuildStage = STAGE_INITIALIZING;
        this.disableSetNullStatement = ImmutableFieldModel.super.disableSetNullStatement();
        disableSetNullStatementBuildStage = STAGE_INITIALIZED;
      }
      return this.disableSetNullStatement;
    }

    void disableSetNullStatement(boolean disableSetNullStatement) {
      this.disableSetNullStatement = disableSetNullStatement;
      disableSetNullStatementBuildStage = STAGE_INITIALIZED;
    }

    private byte fixedArrayBuildStage = STAGE_UNINITIALIZED;
    private int fixedArray;

    /**
     * The inherited default is used only when the builder did not set fixedArray. Once computed,
     * the value is reused by every later read during construction.
     */
    int fixedArray() {
      if (fixedArrayBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (fixedArrayBuildStage == STAGE_UNINITIALIZED) {
        fixedArrayBuildStage = STAGE_INITIALIZING;
        this.fixedArray = ImmutableFieldModel.super.fixedArray();
        fixedArrayBuildStage = STAGE_INITIALIZED;
      }
      return this.fixedArray;
    }

    void fixedArray(int fixedArray) {
      this.fixedArray = fixedArray;
      fixedArrayBuildStage = STAGE_INITIALIZED;
    }

    /**
     * Called only while throwing for a cycle. It lists every attribute whose stage is still
     * INITIALIZING, which is the chain of attributes currently being computed.
     */
    private String formatInitCycleMessage() {
      List<String> attributes = new ArrayList<>();
      if (nameBuildStage == STAGE_INITIALIZING) attributes.add("name");
      if (storeNullValueBuildStage == STAGE_INITIALIZING) attributes.add("storeNullValue");
      if (storeEmptyCollectionBuildStage == STAGE_INITIALIZING) attributes.add("storeEmptyCollection");
      if (disableEncodeNullCheckBuildStage == STAGE_INITIALIZING) attributes.add("disableEncodeNullCheck");
      if (disableDecodeNullCheckBuildStage == STAGE_INITIALIZING) attributes.add("disableDecodeNullCheck");
      if (disableSetNullStatementBuildStage == STAGE_INITIALIZING) attributes.add("disableSetNullStatement");
      if (fixedArrayBuildStage == STAGE_INITIALIZING) attributes.add("fixedArray");
      return "Cannot build FieldModel, attribute initializers form cycle " + attributes;
    }
  }

  @Override
  public VariableElement varEl() {
    return varEl;
  }

  /**
   * During construction this goes through the shim, so inherited defaults that call name() see the
   * builder value or trigger computation. After construction it returns the final field.
   */
  @Override
  public String name() {
    // Reads the volatile field once, so the null test and the call below use the same reference.
    ImmutableFieldModel.InitShim initShim = this.initShim;
    return initShim != null
        ? initShim.name()
        : this.name;
  }

  @Override
  public int order() {
    return order;
  }

  @Override
  public @Nullable String customCodecName() {
    return customCodecName;
  }

  @Override
  public CodeGen codeGen() {
    return codeGen;
  }

  /**
   * Same dispatch as name(). If the builder did not set this flag, the value is the inherited
   * default and not false.
   */
  @Override
  public boolean storeNullValue() {
    ImmutableFieldModel.InitShim initShim = this.initShim;
    return initShim != null
        ? initShim.storeNullValue()
        : this.storeNullValue;
  }

  @Override
  public boolean storeEmptyCollection() {
    ImmutableFieldModel.InitShim initShim = this.initShim;
    return initShim != null
        ? initShim.storeEmptyCollection()
        : this.storeEmptyCollection;
  }

  @Override
  public boolean disableEncodeNullCheck() {
    ImmutableFieldModel.InitShim initShim = this.initShim;
    return initShim != null
        ? initShim.disableEncodeNullCheck()
        : this.disableEncodeNullCheck;
  }

  @Override
  public boolean disableDecodeNullCheck() {
    ImmutableFieldModel.InitShim initShim = this.initShim;
    return initShim != null
        ? initShim.disableDecodeNullCheck()
        : this.disableDecodeNullCheck;
  }

  @Override
  public boolean disableSetNullStatement() {
    ImmutableFieldModel.InitShim initShim = this.initShim;
    return initShim != null
        ? initShim.disableSetNullStatement()
        : this.disableSetNullStatement;
  }

  /**
   * Same dispatch as name(). If the builder did not set it, the size comes from the inherited
   * default and not 0.
   */
  @Override
  public int fixedArray() {
    ImmutableFieldModel.InitShim initShim = this.initShim;
    return initShim != null
        ? initShim.fixedArray()
        : this.fixedArray;
  }

  @Override
  public @Nullable IdModel idModel() {
    return idModel;
  }

  @Override
  public String methodNameSet() {
    return methodNameSet;
  }

  @Override
  public String methodNameGet() {
    return methodNameGet;
  }

  /**
   * Each with method returns this when the value is unchanged. Otherwise it builds a copy through
   * the all-args constructor, with every other attribute carried over.
   */
  public final ImmutableFieldModel withVarEl(VariableElement value) {
    // This is a reference comparison. A distinct but equal element still produces a new copy.
    if (this.varEl == value) return this;
    // This null check runs after the comparison. A null argument therefore fails here, unless the
    // current value is also null, which the builder's null checks rule out.
    VariableElement newValue = Objects.requireNonNull(value, "varEl");
    return new ImmutableFieldModel(
        newValue,
        this.name,
        this.order,
        this.customCodecName,
        this.codeGen,
        this.storeNullValue,
        this.storeEmptyCollection,
        this.disableEncodeNullCheck,
        this.disableDecodeNullCheck,
        this.disableSetNullStatement,
        this.fixedArray,
        this.idModel,
        this.methodNameSet,
        this.methodNameGet);
  }

  public final ImmutableFieldModel withName(String value) {
    // Compares by content. A null argument makes equals false, and requireNonNull then throws.
    if (this.name.equals(value)) return this;
    String newValue = Objects.requireNonNull(value, "name");
    return new ImmutableFieldModel(
        this.varEl,
        newValue,
        this.order,
        this.customCodecName,
        this.codeGen,
        this.storeNullValue,
        this.storeEmptyCollection,
        this.disableEncodeNullCheck,
        this.disableDecodeNullCheck,
        this.disableSetNullStatement,
        this.fixedArray,
        this.idModel,
        this.methodNameSet,
        this.methodNameGet);
  }

  /**
   * Primitive attribute, so there is no null check. Any int is accepted, with no range check.
   */
  public final ImmutableFieldModel withOrder(int value) {
    if (this.order == value) return this;
    return new ImmutableFieldModel(
        this.varEl,
        this.name,
        value,
        this.customCodecName,
        this.codeGen,
        this.storeNullValue,
        this.storeEmptyCollection,
        this.disableEncodeNullCheck,
        this.disableDecodeNullCheck,
        this.disableSetNullStatement,
        this.fixedArray,
        this.idModel,
        this.methodNameSet,
        this.methodNameGet);
  }

  public final ImmutableFieldModel withCustomCodecName(@Nullable String value) {
    // Null-aware comparison. Passing null removes the custom codec name, and passing null when it
    // is already null returns this.
    if (Objects.equals(this.customCodecName, value)) return this;
    return new ImmutableFieldModel(
        this.varEl,
        this.name,
        this.order,
        value,
        this.codeGen,
        this.storeNullValue,
        this.storeEmptyCollection,
        this.disableEncodeNullCheck,
        this.disableDecodeNullCheck,
        this.disableSetNullStatement,
        this.fixedArray,
        this.idModel,
        this.methodNameSet,
        this.methodNameGet);
  }

  public final ImmutableFieldModel withCodeGen(CodeGen value) {
    // Compared by reference, as with withVarEl.
    if (this.codeGen == value) return this;
    CodeGen newValue = Objects.requireNonNull(value, "codeGen");
    return new ImmutableFieldModel(
        this.varEl,
        this.name,
        this.order,
        this.customCodecName,
        newValue,
        this.storeNullValue,
        this.storeEmptyCollection,
        this.disableEncodeNullCheck,
        this.disableDecodeNullCheck,
        this.disableSetNullStatement,
        this.fixedArray,
        this.idModel,
        this.methodNameSet,
        this.methodNameGet);
  }

  /**
   * The boolean with methods skip the shim. The given value replaces the resolved one directly,
   * and the inherited default is not consulted again.
   */
  public final ImmutableFieldModel withStoreNullValue(boolean value) {
    if (this.storeNullValue == value) return this;
    return new ImmutableFieldModel(
        this.varEl,
        this.name,
        this.order,
        this.customCodecName,
        this.codeGen,
        value,
        this.storeEmptyCollection,
        this.disableEncodeNullCheck,
        this.disableDecodeNullCheck,
        this.disableSetNullStatement,
        this.fixedArray,
        this.idModel,
        this.methodNameSet,
        this.methodNameGet);
  }

  public final ImmutableFieldModel withStoreEmptyCollection(boolean value) {
    if (this.storeEmptyCollection == value) return this;
    return new ImmutableFieldModel(
        this.varEl,
        this.name,
        this.order,
        this.customCodecName,
        this.codeGen,
        this.storeNullValue,
        value,
        this.disableEncodeNullCheck,
        this.disableDecodeNullCheck,
        this.disableSetNullStatement,
        this.fixedArray,
        this.idModel,
        this.methodNameSet,
        this.methodNameGet);
  }

  public final ImmutableFieldModel withDisableEncodeNullCheck(boolean value) {
    if (this.disableEncodeNullCheck == value) return this;
    return new ImmutableFieldModel(
        this.varEl,
        this.name,
        this.order,
        this.customCodecName,
        this.codeGen,
        this.storeNullValue,
        this.storeEmptyCollection,
        value,
        this.disableDecodeNullCheck,
        this.disableSetNullStatement,
        this.fixedArray,
        this.idModel,
        this.methodNameSet,
        this.methodNameGet);
  }

  public final ImmutableFieldModel withDisableDecodeNullCheck(boolean value) {
    if (this.disableDecodeNullCheck == value) return this;
    return new ImmutableFieldModel(
        this.varEl,
        this.name,
        this.order,
        this.customCodecName,
        this.codeGen,
        this.storeNullValue,
        this.storeEmptyCollection,
        this.disableEncodeNullCheck,
        value,
        this.disableSetNullStatement,
        this.fixedArray,
        this.idModel,
        this.methodNameSet,
        this.methodNameGet);
  }

  public final ImmutableFieldModel withDisableSetNullStatement(boolean value) {
    if (this.disableSetNullStatement == value) return this;
    return new ImmutableFieldModel(
        this.varEl,
        this.name,
        this.order,
        this.customCodecName,
        this.codeGen,
        this.storeNullValue,
        this.storeEmptyCollection,
        this.disableEncodeNullCheck,
        this.disableDecodeNullCheck,
        value,
        this.fixedArray,
        this.idModel,
        this.methodNameSet,
        this.methodNameGet);
  }

  /**
   * Any int is accepted, including negatives and 0. No validation happens here.
   */
  public final ImmutableFieldModel withFixedArray(int value) {
    if (this.fixedArray == value) return this;
    return new ImmutableFieldModel(
        this.varEl,
        this.name,
        this.order,
        this.customCodecName,
        this.codeGen,
        this.storeNullValue,
        this.storeEmptyCollection,
        this.disableEncodeNullCheck,
        this.disableDecodeNullCheck,
        this.disableSetNullStatement,
        value,
        this.idModel,
        this.methodNameSet,
        this.methodNameGet);
  }

  public final ImmutableFieldModel withIdModel(@Nullable IdModel value) {
    // Compared by reference and accepts null. A distinct but equal IdModel still produces a copy.
    if (this.idModel == value) return this;
    return new ImmutableFieldModel(
        this.varEl,
        this.name,
        this.order,
        this.customCodecName,
        this.codeGen,
        this.storeNullValue,
        this.storeEmptyCollection,
        this.disableEncodeNullCheck,
        this.disableDecodeNullCheck,
        this.disableSetNullStatement,
        this.fixedArray,
        value,
        this.methodNameSet,
        this.methodNameGet);
  }

  /**
   * Compared by content, with the same null handling as withName.
   */
  public final ImmutableFieldModel withMethodNameSet(String value) {
    if (this.methodNameSet.equals(value)) return this;
    String newValue = Objects.requireNonNull(value, "methodNameSet");
    return new ImmutableFieldModel(
        this.varEl,
        this.name,
        this.order,
        this.customCodecName,
        this.codeGen,
        this.storeNullValue,
        this.storeEmptyCollection,
        this.disableEncodeNullCheck,
        this.disableDecodeNullCheck,
        this.disableSetNullStatement,
        this.fixedArray,
        this.idModel,
        newValue,
        this.methodNameGet);
  }

  public final ImmutableFieldModel withMethodNameGet(String value) {
    if (this.methodNameGet.equals(value)) return this;
    String newValue = Objects.requireNonNull(value, "methodNameGet");
    return new ImmutableFieldModel(
        this.varEl,
        this.name,
        this.order,
        this.customCodecName,
        this.codeGen,
        this.storeNullValue,
        this.storeEmptyCollection,
        this.disableEncodeNullCheck,
        this.disableDecodeNullCheck,
        this.disableSetNullStatement,
        this.fixedArray,
        this.idModel,
        this.methodNameSet,
        newValue);
  }

  /**
   * Only another ImmutableFieldModel can be equal. A different FieldModel implementation with the
   * same values is never equal to this one.
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableFieldModel
        && equalTo((ImmutableFieldModel) another);
  }

  /**
   * Compares all fourteen attributes. customCodecName and idModel are nullable, so they go through
   * Objects.equals. The rest are non-null by construction.
   */
  private boolean equalTo(ImmutableFieldModel another) {
    return varEl.equals(another.varEl)
        && name.equals(another.name)
        && order == another.order
        && Objects.equals(customCodecName, another.customCodecName)
        && codeGen.equals(another.codeGen)
        && storeNullValue == another.storeNullValue
        && storeEmptyCollection == another.storeEmptyCollection
        && disableEncodeNullCheck == another.disableEncodeNullCheck
        && disableDecodeNullCheck == another.disableDecodeNullCheck
        && disableSetNullStatement == another.disableSetNullStatement
        && fixedArray == another.fixedArray
        && Objects.equals(idModel, another.idModel)
        && methodNameSet.equals(another.methodNameSet)
        && methodNameGet.equals(another.methodNameGet);
  }

  /**
   * Mixes every attribute with the same fourteen inputs that equals uses, so equal instances
   * always hash alike.
   */
  @Override
  public int hashCode() {
    int h = 5381;
    // Each step computes h = h * 33 + value, because h + (h << 5) equals 33 * h. The first step
    // gives 5381 * 33 + varEl.hashCode() = 177573 + varEl.hashCode(). Overflow wraps silently,
    // which is acceptable for a hash.
    h += (h << 5) + varEl.hashCode();
    h += (h << 5) + name.hashCode();
    h += (h << 5) + order;
    h += (h << 5) + Objects.hashCode(customCodecName);
    h += (h << 5) + codeGen.hashCode();
    // Guava's Booleans.hashCode maps true and false to two fixed ints, so the flags take part in
    // the mix.
    h += (h << 5) + Booleans.hashCode(storeNullValue);
    h += (h << 5) + Booleans.hashCode(storeEmptyCollection);
    h += (h << 5) + Booleans.hashCode(disableEncodeNullCheck);
    h += (h << 5) + Booleans.hashCode(disableDecodeNullCheck);
    h += (h << 5) + Booleans.hashCode(disableSetNullStatement);
    h += (h << 5) + fixedArray;
    h += (h << 5) + Objects.hashCode(idModel);
    h += (h << 5) + methodNameSet.hashCode();
    h += (h << 5) + methodNameGet.hashCode();
    return h;
  }

  /**
   * Labels the output FieldModel rather than the class name. omitNullValues drops customCodecName
   * and idModel when they are null.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("FieldModel")
        .omitNullValues()
        .add("varEl", varEl)
        .add("name", name)
        .add("order", order)
        .add("customCodecName", customCodecName)
        .add("codeGen", codeGen)
        .add("storeNullValue", storeNullValue)
        .add("storeEmptyCollection", storeEmptyCollection)
        .add("disableEncodeNullCheck", disableEncodeNullCheck)
        .add("disableDecodeNullCheck", disableDecodeNullCheck)
        .add("disableSetNullStatement", disableSetNullStatement)
        .add("fixedArray", fixedArray)
        .add("idModel", idModel)
        .add("methodNameSet", methodNameSet)
        .add("methodNameGet", methodNameGet)
        .toString();
  }

  /**
   * An existing immutable instance is returned as is. Any other implementation is copied through
   * the builder, which also enforces the required attributes.
   */
  public static ImmutableFieldModel copyOf(FieldModel instance) {
    if (instance instanceof ImmutableFieldModel) {
      return (ImmutableFieldModel) instance;
    }
    // from() reads every accessor of the source. If the source's name() returns null, the
    // builder's name() setter throws.
    return ImmutableFieldModel.builder()
        .from(instance)
        .build();
  }

  public static ImmutableFieldModel.Builder builder() {
    return new ImmutableFieldModel.Builder();
  }

  /**
   * Mutable and reusable. build() can be called more than once, and each call produces a new
   * instance from the current state. The builder must not be shared between threads.
   */
  @NotThreadSafe
  public static final class Builder {
    /**
     * Required-attribute bits. A set bit means the attribute is still missing, and each required
     * setter clears its own bit.
     */
    private static final long INIT_BIT_VAR_EL = 0x1L;
    private static final long INIT_BIT_ORDER = 0x2L;
    private static final long INIT_BIT_CODE_GEN = 0x4L;
    private static final long INIT_BIT_METHOD_NAME_SET = 0x8L;
    private static final long INIT_BIT_METHOD_NAME_GET = 0x10L;
    /**
     * Optional-attribute bits. A set bit means the caller supplied the primitive explicitly, so
     * the constructor uses that value instead of the inherited default.
     */
    private static final long OPT_BIT_STORE_NULL_VALUE = 0x1L;
    private static final long OPT_BIT_STORE_EMPTY_COLLECTION = 0x2L;
    private static final long OPT_BIT_DISABLE_ENCODE_NULL_CHECK = 0x4L;
    private static final long OPT_BIT_DISABLE_DECODE_NULL_CHECK = 0x8L;
    private static final long OPT_BIT_DISABLE_SET_NULL_STATEMENT = 0x10L;
    private static final long OPT_BIT_FIXED_ARRAY = 0x20L;
    /**
     * 0x1f is the five required bits 0x1 through 0x10 all set, meaning nothing required has been
     * supplied yet. name has no bit, because it can be derived.
     */
    private long initBits = 0x1fL;
    private long optBits;

    private @Nullable VariableElement varEl;
    private @Nullable String name;
    private int order;
    private @Nullable String customCodecName;
    private @Nullable CodeGen codeGen;
    private boolean storeNullValue;
    private boolean storeEmptyCollection;
    private boolean disableEncodeNullCheck;
    private boolean disableDecodeNullCheck;
    private boolean disableSetNullStatement;
    private int fixedArray;
    private @Nullable IdModel idModel;
    private @Nullable String methodNameSet;
    private @Nullable String methodNameGet;

    private Builder() {
    }

    /**
     * Copies every attribute from any FieldModel. customCodecName and idModel are copied only when
     * non-null, so a null in the source keeps whatever this builder already holds instead of
     * clearing it.
     */
    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder from(FieldModel instance) {
      Objects.requireNonNull(instance, "instance");
      // This copy reads values through the source's own accessors, so any defaults the source
      // computes are captured as explicit values here.
      varEl(instance.varEl());
      name(instance.name());
      order(instance.order());
      String customCodecNameValue = instance.customCodecName();
      if (customCodecNameValue != null) {
        customCodecName(customCodecNameValue);
      }
      codeGen(instance.codeGen());
      storeNullValue(instance.storeNullValue());
      storeEmptyCollection(instance.storeEmptyCollection());
      disableEncodeNullCheck(instance.disableEncodeNullCheck());
      disableDecodeNullCheck(instance.disableDecodeNullCheck());
      disableSetNullStatement(instance.disableSetNullStatement());
      fixedArray(instance.fixedArray());
      IdModel idModelValue = instance.idModel();
      if (idModelValue != null) {
        idModel(idModelValue);
      }
      methodNameSet(instance.methodNameSet());
      methodNameGet(instance.methodNameGet());
      return this;
    }

    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder varEl(VariableElement varEl) {
      this.varEl = Objects.requireNonNull(varEl, "varEl");
      // Clearing the bit records varEl as supplied. Calling the setter again just overwrites the
      // value, and the bit stays cleared.
      initBits &= ~INIT_BIT_VAR_EL;
      return this;
    }

    /**
     * No bit is cleared, because name is optional. If it is left null, the built instance computes
     * it from the inherited implementation.
     */
    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder name(String name) {
      this.name = Objects.requireNonNull(name, "name");
      return this;
    }

    /**
     * The bit matters here because an int field cannot show whether it was set. Without it, an
     * unset order would silently be 0.
     */
    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder order(int order) {
      this.order = order;
      initBits &= ~INIT_BIT_ORDER;
      return this;
    }

    /**
     * Optional with no tracking bit. null is stored as is, unlike from(), which skips null.
     */
    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder customCodecName(@Nullable String customCodecName) {
      this.customCodecName = customCodecName;
      return this;
    }

    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder codeGen(CodeGen codeGen) {
      this.codeGen = Objects.requireNonNull(codeGen, "codeGen");
      initBits &= ~INIT_BIT_CODE_GEN;
      return this;
    }

    /**
     * Recording the option bit is what makes an explicit false differ from not set. Only an
     * explicit call prevents the inherited default from being used.
     */
    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder storeNullValue(boolean storeNullValue) {
      this.storeNullValue = storeNullValue;
      optBits |= OPT_BIT_STORE_NULL_VALUE;
      return this;
    }

    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder storeEmptyCollection(boolean storeEmptyCollection) {
      this.storeEmptyCollection = storeEmptyCollection;
      optBits |= OPT_BIT_STORE_EMPTY_COLLECTION;
      return this;
    }

    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder disableEncodeNullCheck(boolean disableEncodeNullCheck) {
      this.disableEncodeNullCheck = disableEncodeNullCheck;
      optBits |= OPT_BIT_DISABLE_ENCODE_NULL_CHECK;
      return this;
    }

    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder disableDecodeNullCheck(boolean disableDecodeNullCheck) {
      this.disableDecodeNullCheck = disableDecodeNullCheck;
      optBits |= OPT_BIT_DISABLE_DECODE_NULL_CHECK;
      return this;
    }

    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder disableSetNullStatement(boolean disableSetNullStatement) {
      this.disableSetNullStatement = disableSetNullStatement;
      optBits |= OPT_BIT_DISABLE_SET_NULL_STATEMENT;
      return this;
    }

    /**
     * Marks fixedArray as explicit, so even a value of 0 overrides the inherited default.
     */
    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder fixedArray(int fixedArray) {
      this.fixedArray = fixedArray;
      optBits |= OPT_BIT_FIXED_ARRAY;
      return this;
    }

    /**
     * Optional and nullable, and not tracked by a bit. The default is simply null.
     */
    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder idModel(@Nullable IdModel idModel) {
      this.idModel = idModel;
      return this;
    }

    /**
     * Required. It rejects null and clears INIT_BIT_METHOD_NAME_SET.
     */
    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder methodNameSet(String methodNameSet) {
      this.methodNameSet = Objects.requireNonNull(methodNameSet, "methodNameSet");
      initBits &= ~INIT_BIT_METHOD_NAME_SET;
      return this;
    }

    @CanIgnoreReturnValue
    public final ImmutableFieldModel.Builder methodNameGet(String methodNameGet) {
      this.methodNameGet = Objects.requireNonNull(methodNameGet, "methodNameGet");
      initBits &= ~INIT_BIT_METHOD_NAME_GET;
      return this;
    }

    /**
     * Fails if any required attribute is still missing. Otherwise the constructor resolves
     * optional defaults through the shim, and any cycle or null name from those defaults surfaces
     * here as an exception.
     */
    public ImmutableFieldModel build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableFieldModel(this);
    }

    /**
     * These helpers test single option bits and are read only by the builder-based constructor.
     */
    private boolean storeNullValueIsSet() {
      return (optBits & OPT_BIT_STORE_NULL_VALUE) != 0;
    }

    private boolean storeEmptyCollectionIsSet() {
      return (optBits & OPT_BIT_STORE_EMPTY_COLLECTION) != 0;
    }

    private boolean disableEncodeNullCheckIsSet() {
      return (optBits & OPT_BIT_DISABLE_ENCODE_NULL_CHECK) != 0;
    }

    private boolean disableDecodeNullCheckIsSet() {
      return (optBits & OPT_BIT_DISABLE_DECODE_NULL_CHECK) != 0;
    }

    private boolean disableSetNullStatementIsSet() {
      return (optBits & OPT_BIT_DISABLE_SET_NULL_STATEMENT) != 0;
    }

    private boolean fixedArrayIsSet() {
      return (optBits & OPT_BIT_FIXED_ARRAY) != 0;
    }

    /**
     * Lists the missing required attributes in a fixed order. For example, if only varEl and order
     * were set, initBits is 0x1c, and the message names codeGen, methodNameSet and methodNameGet.
     */
    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_VAR_EL) != 0) attributes.add("varEl");
      if ((initBits & INIT_BIT_ORDER) != 0) attributes.add("order");
      if ((initBits & INIT_BIT_CODE_GEN) != 0) attributes.add("codeGen");
      if ((initBits & INIT_BIT_METHOD_NAME_SET) != 0) attributes.add("methodNameSet");
      if ((initBits & INIT_BIT_METHOD_NAME_GET) != 0) attributes.add("methodNameGet");
      return "Cannot build FieldModel, some of required attributes are not set " + attributes;
    }
  }
}
