package ch.jalneza.bsoncodec.model;

/**
 * Describes how a field serves as the document id. A FieldModel only stores, compares, hashes and
 * prints its IdModel; callers hand in their own implementations.
 */
public interface IdModel {
}
