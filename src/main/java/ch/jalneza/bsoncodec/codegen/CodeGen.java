package ch.jalneza.bsoncodec.codegen;

/**
 * Generates the codec code of one field. A FieldModel only stores, compares, hashes and prints its
 * CodeGen; callers hand in their own implementations.
 */
public interface CodeGen {
}
