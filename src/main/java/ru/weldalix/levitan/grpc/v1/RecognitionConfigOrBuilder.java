package ru.weldalix.levitan.grpc.v1;

/**
 * Read side shared by the message and its Builder. getVendor maps numbers with no constant to
 * UNRECOGNIZED, whose getNumber throws, so use getVendorValue to keep the raw number. uint32
 * fields come back as Java int, so 4294967295 reads as -1; widen with Integer.toUnsignedLong
 * before comparing. Only the Builder wraps getBargeinWordsList as unmodifiable. The ...Bytes
 * getters return the UTF-8 encoding of the string.
 */
public interface RecognitionConfigOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * @return The enum numeric value on the wire for vendor.
   */
  int getVendorValue();
  /**
   * @return The vendor.
   */
  ru.weldalix.levitan.grpc.v1.RecognitionConfig.Vendor getVendor();

  /**
   * <code>string id = 2;</code>
   * @return The id.
   */
  java.lang.String getId();
  /**
   * <code>string id = 2;</code>
   * @return The bytes for id.
   */
  com.google.protobuf.ByteString
      getIdBytes();

  /**
   * <code>string grammar = 3;</code>
   * @return The grammar.
   */
  java.lang.String getGrammar();
  /**
   * <code>string grammar = 3;</code>
   * @return The bytes for grammar.
   */
  com.google.protobuf.ByteString
      getGrammarBytes();

  /**
   * <code>bool allowBargein = 4;</code>
   * @return The allowBargein.
   */
  boolean getAllowBargein();

  /**
   * <code>uint32 noInputTimeout = 5;</code>
   * @return The noInputTimeout.
   */
  int getNoInputTimeout();

  /**
   * <code>uint32 recognitionTimeout = 6;</code>
   * @return The recognitionTimeout.
   */
  int getRecognitionTimeout();

  /**
   * <code>uint32 speechIncompleteTimeout = 7;</code>
   * @return The speechIncompleteTimeout.
   */
  int getSpeechIncompleteTimeout();

  /**
   * <code>uint32 speechCompleteTimeout = 8;</code>
   * @return The speechCompleteTimeout.
   */
  int getSpeechCompleteTimeout();

  /**
   * <code>uint32 chunkSizeBytes = 9;</code>
   * @return The chunkSizeBytes.
   */
  int getChunkSizeBytes();

  /**
   * <code>repeated string bargeinWords = 10;</code>
   * @return A list containing the bargeinWords.
   */
  java.util.List<java.lang.String>
      getBargeinWordsList();
  /**
   * <code>repeated string bargeinWords = 10;</code>
   * @return The count of bargeinWords.
   */
  int getBargeinWordsCount();
  /**
   * <code>repeated string bargeinWords = 10;</code>
   * @param index The index of the element to return.
   * @return The bargeinWords at the given index.
   */
  java.lang.String getBargeinWords(int index);
  /**
   * <code>repeated string bargeinWords = 10;</code>
   * @param index The index of the element to return.
   * @return The bytes of the bargeinWords at the given index.
   */
  com.google.protobuf.ByteString
      getBargeinWordsBytes(int index);
}
