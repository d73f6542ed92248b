package ru.weldalix.levitan.grpc.v1;

public final class RecognitionConfig extends
        com.google.protobuf.GeneratedMessageLite<
                RecognitionConfig, RecognitionConfig.Builder> implements
        RecognitionConfigOrBuilder {
  private RecognitionConfig() {
    id_ = "";
    grammar_ = "";
    bargeinWords_ = emptyProtobufList();
  }
  public enum Vendor
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>DEFAULT = 0;</code>
     */
    DEFAULT(0),
    /**
     * <code>YANDEX = 1;</code>
     */
    YANDEX(1),
    /**
     * <code>CRT_VOICE_NAVIGATOR = 2;</code>
     */
    CRT_VOICE_NAVIGATOR(2),
    /**
     * <code>CRT_VOICE_KEY = 3;</code>
     */
    CRT_VOICE_KEY(3),
    /**
     * <code>WELDALIX = 4;</code>
     */
    WELDALIX(4),
    /**
     * <code>STUB = 5;</code>
     */
    STUB(5),
    /**
     * <code>WELDALIX_GRPC = 6;</code>
     */
    WELDALIX_GRPC(6),
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>DEFAULT = 0;</code>
     */
    public static final int DEFAULT_VALUE = 0;
    /**
     * <code>YANDEX = 1;</code>
     */
    public static final int YANDEX_VALUE = 1;
    /**
     * <code>CRT_VOICE_NAVIGATOR = 2;</code>
     */
    public static final int CRT_VOICE_NAVIGATOR_VALUE = 2;
    /**
     * <code>CRT_VOICE_KEY = 3;</code>
     */
    public static final int CRT_VOICE_KEY_VALUE = 3;
    /**
     * <code>WELDALIX = 4;</code>
     */
    public static final int WELDALIX_VALUE = 4;
    /**
     * <code>STUB = 5;</code>
     */
    public static final int STUB_VALUE = 5;
    /**
     * <code>WELDALIX_GRPC = 6;</code>
     */
    public static final int WELDALIX_GRPC_VALUE = 6;


    @Override
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static Vendor valueOf(int value) {
      return forNumber(value);
    }

    public static Vendor forNumber(int value) {
      switch (value) {
        case 0: return DEFAULT;
        case 1: return YANDEX;
        case 2: return CRT_VOICE_NAVIGATOR;
        case 3: return CRT_VOICE_KEY;
        case 4: return WELDALIX;
        case 5: return STUB;
        case 6: return WELDALIX_GRPC;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<Vendor>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        Vendor> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<Vendor>() {
            @java.lang.Override
            public Vendor findValueByNumber(int number) {
              return Vendor.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return VendorVerifier.INSTANCE;
    }

    private static final class VendorVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new VendorVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return Vendor.forNumber(number) != null;
            }
          };

    private final int value;

    private Vendor(int value) {
      this.value = value;
    }
  }

  public static final int VENDOR_FIELD_NUMBER = 1;
  private int vendor_;
  /**
   * @return The enum numeric value on the wire for vendor.
   */
  @java.lang.Override
  public int getVendorValue() {
    return vendor_;
  }
  /**
   * @return The vendor.
   */
  @java.lang.Override
  public ru.weldalix.levitan.grpc.v1.RecognitionConfig.Vendor getVendor() {
    ru.weldalix.levitan.grpc.v1.RecognitionConfig.Vendor result = ru.weldalix.levitan.grpc.v1.RecognitionConfig.Vendor.forNumber(vendor_);
    return result == null ? ru.weldalix.levitan.grpc.v1.RecognitionConfig.Vendor.UNRECOGNIZED : result;
  }
  /**
   * @param value The enum numeric value on the wire for vendor to set.
   */
  private void setVendorValue(int value) {
      vendor_ = value;
  }
  /**
   * @param value The vendor to set.
   */
  private void setVendor(ru.weldalix.levitan.grpc.v1.RecognitionConfig.Vendor value) {
    java.util.Objects.requireNonNull(value);
    vendor_ = value.getNumber();
  }
  private void clearVendor() {
    vendor_ = 0;
  }

  public static final int ID_FIELD_NUMBER = 2;
  private java.lang.String id_;
  /**
   * <code>string id = 2;</code>
   * @return The id.
   */
  @java.lang.Override
  public java.lang.String getId() {
    return id_;
  }
  /**
   * <code>string id = 2;</code>
   * @return The bytes for id.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getIdBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(id_);
  }
  /**
   * <code>string id = 2;</code>
   * @param value The id to set.
   */
  private void setId(
      java.lang.String value) {
    java.util.Objects.requireNonNull(value);
  
    id_ = value;
  }
  /**
   * <code>string id = 2;</code>
   */
  private void clearId() {

    id_ = getDefaultInstance().getId();
  }
  /**
   * <code>string id = 2;</code>
   * @param value The bytes for id to set.
   */
  private void setIdBytes(
      com.google.protobuf.ByteString value) {
    java.util.Objects.requireNonNull(value);
    checkByteStringIsUtf8(value);
    id_ = value.toStringUtf8();

  }

  public static final int GRAMMAR_FIELD_NUMBER = 3;
  private java.lang.String grammar_;
  /**
   * <code>string grammar = 3;</code>
   * @return The grammar.
   */
  @java.lang.Override
  public java.lang.String getGrammar() {
    return grammar_;
  }
  /**
   * <code>string grammar = 3;</code>
   * @return The bytes for grammar.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getGrammarBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(grammar_);
  }
  /**
   * <code>string grammar = 3;</code>
   * @param value The grammar to set.
   */
  private void setGrammar(
      java.lang.String value) {
    java.util.Objects.requireNonNull(value);
  
    grammar_ = value;
  }
  /**
   * <code>string grammar = 3;</code>
   */
  private void clearGrammar() {

    grammar_ = getDefaultInstance().getGrammar();
  }
  /**
   * <code>string grammar = 3;</code>
   * @param value The bytes for grammar to set.
   */
  private void setGrammarBytes(
      com.google.protobuf.ByteString value) {
    java.util.Objects.requireNonNull(value);
    checkByteStringIsUtf8(value);
    grammar_ = value.toStringUtf8();

  }

  public static final int ALLOW_BARGEIN_FIELD_NUMBER = 4;
  private boolean allowBargein_;
  /**
   * <code>bool allowBargein = 4;</code>
   * @return The allowBargein.
   */
  @java.lang.Override
  public boolean getAllowBargein() {
    return allowBargein_;
  }
  /**
   * <code>bool allowBargein = 4;</code>
   * @param value The allowBargein to set.
   */
  private void setAllowBargein(boolean value) {
    
    allowBargein_ = value;
  }
  /**
   * <code>bool allowBargein = 4;</code>
   */
  private void clearAllowBargein() {

    allowBargein_ = false;
  }

  public static final int NO_INPUT_TIMEOUT_FIELD_NUMBER = 5;
  private int noInputTimeout_;
  /**
   * <code>uint32 noInputTimeout = 5;</code>
   * @return The noInputTimeout.
   */
  @java.lang.Override
  public int getNoInputTimeout() {
    return noInputTimeout_;
  }
  /**
   * <code>uint32 noInputTimeout = 5;</code>
   * @param value The noInputTimeout to set.
   */
  private void setNoInputTimeout(int value) {
    
    noInputTimeout_ = value;
  }
  /**
   * <code>uint32 noInputTimeout = 5;</code>
   */
  private void clearNoInputTimeout() {

    noInputTimeout_ = 0;
  }

  public static final int RECOGNITION_TIMEOUT_FIELD_NUMBER = 6;
  private int recognitionTimeout_;
  /**
   * <code>uint32 recognitionTimeout = 6;</code>
   * @return The recognitionTimeout.
   */
  @java.lang.Override
  public int getRecognitionTimeout() {
    return recognitionTimeout_;
  }
  /**
   * <code>uint32 recognitionTimeout = 6;</code>
   * @param value The recognitionTimeout to set.
   */
  private void setRecognitionTimeout(int value) {
    
    recognitionTimeout_ = value;
  }
  /**
   * <code>uint32 recognitionTimeout = 6;</code>
   */
  private void clearRecognitionTimeout() {

    recognitionTimeout_ = 0;
  }

  public static final int SPEECH_INCOMPLETE_TIMEOUT_FIELD_NUMBER = 7;
  private int speechIncompleteTimeout_;
  /**
   * <code>uint32 speechIncompleteTimeout = 7;</code>
   * @return The speechIncompleteTimeout.
   */
  @java.lang.Override
  public int getSpeechIncompleteTimeout() {
    return speechIncompleteTimeout_;
  }
  /**
   * <code>uint32 speechIncompleteTimeout = 7;</code>
   * @param value The speechIncompleteTimeout to set.
   */
  private void setSpeechIncompleteTimeout(int value) {
    
    speechIncompleteTimeout_ = value;
  }
  /**
   * <code>uint32 speechIncompleteTimeout = 7;</code>
   */
  private void clearSpeechIncompleteTimeout() {

    speechIncompleteTimeout_ = 0;
  }

  public static final int SPEECH_COMPLETE_TIMEOUT_FIELD_NUMBER = 8;
  private int speechCompleteTimeout_;
  /**
   * <code>uint32 speechCompleteTimeout = 8;</code>
   * @return The speechCompleteTimeout.
   */
  @java.lang.Override
  public int getSpeechCompleteTimeout() {
    return speechCompleteTimeout_;
  }
  /**
   * <code>uint32 speechCompleteTimeout = 8;</code>
   * @param value The speechCompleteTimeout to set.
   */
  private void setSpeechCompleteTimeout(int value) {
    
    speechCompleteTimeout_ = value;
  }
  /**
   * <code>uint32 speechCompleteTimeout = 8;</code>
   */
  private void clearSpeechCompleteTimeout() {

    speechCompleteTimeout_ = 0;
  }

  public static final int CHUNKSIZEBYTES_FIELD_NUMBER = 9;
  private int chunkSizeBytes_;
  /**
   * <code>uint32 chunkSizeBytes = 9;</code>
   * @return The chunkSizeBytes.
   */
  @java.lang.Override
  public int getChunkSizeBytes() {
    return chunkSizeBytes_;
  }
  /**
   * <code>uint32 chunkSizeBytes = 9;</code>
   * @param value The chunkSizeBytes to set.
   */
  private void setChunkSizeBytes(int value) {
    
    chunkSizeBytes_ = value;
  }
  /**
   * <code>uint32 chunkSizeBytes = 9;</code>
   */
  private void clearChunkSizeBytes() {

    chunkSizeBytes_ = 0;
  }

  public static final int BARGEIN_WORDS_FIELD_NUMBER = 10;
  private com.google.protobuf.Internal.ProtobufList<java.lang.String> bargeinWords_;
  /**
   * <code>repeated string bargeinWords = 10;</code>
   * @return A list containing the bargeinWords.
   */
  @java.lang.Override
  public java.util.List<java.lang.String>
      getBargeinWordsList() {
    return bargeinWords_;
  }
  /**
   * <code>repeated string bargeinWords = 10;</code>
   * @return The count of bargeinWords.
   */
  @java.lang.Override
  public int getBargeinWordsCount() {
    return bargeinWords_.size();
  }
  /**
   * <code>repeated string bargeinWords = 10;</code>
   * @param index The index of the element to return.
   * @return The bargeinWords at the given index.
   */
  @java.lang.Override
  public java.lang.String getBargeinWords(int index) {
    return bargeinWords_.get(index);
  }
  /**
   * <code>repeated string bargeinWords = 10;</code>
   * @param index The index of the element to return.
   * @return The bytes of the bargeinWords at the given index.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getBargeinWordsBytes(int index) {
    return com.google.protobuf.ByteString.copyFromUtf8(
        bargeinWords_.get(index));
  }
  private void ensureBargeinWordsIsMutable() {
    com.google.protobuf.Internal.ProtobufList<java.lang.String> tmp =
        bargeinWords_;
    if (!tmp.isModifiable()) {
      bargeinWords_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
     }
  }
  /**
   * <code>repeated string bargeinWords = 10;</code>
   * @param index The index to set the value at.
   * @param value The bargeinWords to set.
   */
  private void setBargeinWords(
      int index, java.lang.String value) {
    java.util.Objects.requireNonNull(value);
  ensureBargeinWordsIsMutable();
    bargeinWords_.set(index, value);
  }
  /**
   * <code>repeated string bargeinWords = 10;</code>
   * @param value The bargeinWords to add.
   */
  private void addBargeinWords(
      java.lang.String value) {
    java.util.Objects.requireNonNull(value);
    ensureBargeinWordsIsMutable();
    bargeinWords_.add(value);
  }
  /**
   * <code>repeated string bargeinWords = 10;</code>
   * @param values The bargeinWords to add.
   */
  private void addAllBargeinWords(
      java.lang.Iterable<java.lang.String> values) {
    ensureBargeinWordsIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, bargeinWords_);
  }
  /**
   * <code>repeated string bargeinWords = 10;</code>
   */
  private void clearBargeinWords() {
    bargeinWords_ = emptyProtobufList();
  }
  /**
   * <code>repeated string bargeinWords = 10;</code>
   * @param value The bytes of the bargeinWords to add.
   */
  private void addBargeinWordsBytes(
      com.google.protobuf.ByteString value) {
    java.util.Objects.requireNonNull(value);
    checkByteStringIsUtf8(value);
    ensureBargeinWordsIsMutable();
    bargeinWords_.add(value.toStringUtf8());
  }

  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(ru.weldalix.levitan.grpc.v1.RecognitionConfig prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        ru.weldalix.levitan.grpc.v1.RecognitionConfig, Builder> implements
      ru.weldalix.levitan.grpc.v1.RecognitionConfigOrBuilder {
    // Construct using ru.weldalix.levitan.grpc.v1.RecognitionConfig.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * @return The enum numeric value on the wire for vendor.
     */
    @java.lang.Override
    public int getVendorValue() {
      return instance.getVendorValue();
    }
    /**
     * @param value The enum numeric value on the wire for vendor to set.
     * @return This builder for chaining.
     */
    public Builder setVendorValue(int value) {
      copyOnWrite();
      instance.setVendorValue(value);
      return this;
    }
    /**
     * @return The vendor.
     */
    @java.lang.Override
    public ru.weldalix.levitan.grpc.v1.RecognitionConfig.Vendor getVendor() {
      return instance.getVendor();
    }
    /**
     * @param value The vendor to set.
     * @return This builder for chaining.
     */
    public Builder setVendor(ru.weldalix.levitan.grpc.v1.RecognitionConfig.Vendor value) {
      copyOnWrite();
      instance.setVendor(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearVendor() {
      copyOnWrite();
      instance.clearVendor();
      return this;
    }

    /**
     * <code>string id = 2;</code>
     * @return The id.
     */
    @java.lang.Override
    public java.lang.String getId() {
      return instance.getId();
    }
    /**
     * <code>string id = 2;</code>
     * @return The bytes for id.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getIdBytes() {
      return instance.getIdBytes();
    }
    /**
     * <code>string id = 2;</code>
     * @param value The id to set.
     * @return This builder for chaining.
     */
    public Builder setId(
        java.lang.String value) {
      copyOnWrite();
      instance.setId(value);
      return this;
    }
    /**
     * <code>string id = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearId() {
      copyOnWrite();
      instance.clearId();
      return this;
    }
    /**
     * <code>string id = 2;</code>
     * @param value The bytes for id to set.
     * @return This builder for chaining.
     */
    public Builder setIdBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setIdBytes(value);
      return this;
    }

    /**
     * <code>string grammar = 3;</code>
     * @return The grammar.
     */
    @java.lang.Override
    public java.lang.String getGrammar() {
      return instance.getGrammar();
    }
    /**
     * <code>string grammar = 3;</code>
     * @return The bytes for grammar.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getGrammarBytes() {
      return instance.getGrammarBytes();
    }
    /**
     * <code>string grammar = 3;</code>
     * @param value The grammar to set.
     * @return This builder for chaining.
     */
    public Builder setGrammar(
        java.lang.String value) {
      copyOnWrite();
      instance.setGrammar(value);
      return this;
    }
    /**
     * <code>string grammar = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearGrammar() {
      copyOnWrite();
      instance.clearGrammar();
      return this;
    }
    /**
     * <code>string grammar = 3;</code>
     * @param value The bytes for grammar to set.
     * @return This builder for chaining.
     */
    public Builder setGrammarBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setGrammarBytes(value);
      return this;
    }

    /**
     * <code>bool allowBargein = 4;</code>
     * @return The allowBargein.
     */
    @java.lang.Override
    public boolean getAllowBargein() {
      return instance.getAllowBargein();
    }
    /**
     * <code>bool allowBargein = 4;</code>
     * @param value The allowBargein to set.
     * @return This builder for chaining.
     */
    public Builder setAllowBargein(boolean value) {
      copyOnWrite();
      instance.setAllowBargein(value);
      return this;
    }
    /**
     * <code>bool allowBargein = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearAllowBargein() {
      copyOnWrite();
      instance.clearAllowBargein();
      return this;
    }

    /**
     * <code>uint32 noInputTimeout = 5;</code>
     * @return The noInputTimeout.
     */
    @java.lang.Override
    public int getNoInputTimeout() {
      return instance.getNoInputTimeout();
    }
    /**
     * <code>uint32 noInputTimeout = 5;</code>
     * @param value The noInputTimeout to set.
     * @return This builder for chaining.
     */
    public Builder setNoInputTimeout(int value) {
      copyOnWrite();
      instance.setNoInputTimeout(value);
      return this;
    }
    /**
     * <code>uint32 noInputTimeout = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearNoInputTimeout() {
      copyOnWrite();
      instance.clearNoInputTimeout();
      return this;
    }

    /**
     * <code>uint32 recognitionTimeout = 6;</code>
     * @return The recognitionTimeout.
     */
    @java.lang.Override
    public int getRecognitionTimeout() {
      return instance.getRecognitionTimeout();
    }
    /**
     * <code>uint32 recognitionTimeout = 6;</code>
     * @param value The recognitionTimeout to set.
     * @return This builder for chaining.
     */
    public Builder setRecognitionTimeout(int value) {
      copyOnWrite();
      instance.setRecognitionTimeout(value);
      return this;
    }
    /**
     * <code>uint32 recognitionTimeout = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearRecognitionTimeout() {
      copyOnWrite();
      instance.clearRecognitionTimeout();
      return this;
    }

    /**
     * <code>uint32 speechIncompleteTimeout = 7;</code>
     * @return The speechIncompleteTimeout.
     */
    @java.lang.Override
    public int getSpeechIncompleteTimeout() {
      return instance.getSpeechIncompleteTimeout();
    }
    /**
     * <code>uint32 speechIncompleteTimeout = 7;</code>
     * @param value The speechIncompleteTimeout to set.
     * @return This builder for chaining.
     */
    public Builder setSpeechIncompleteTimeout(int value) {
      copyOnWrite();
      instance.setSpeechIncompleteTimeout(value);
      return this;
    }
    /**
     * <code>uint32 speechIncompleteTimeout = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearSpeechIncompleteTimeout() {
      copyOnWrite();
      instance.clearSpeechIncompleteTimeout();
      return this;
    }

    /**
     * <code>uint32 speechCompleteTimeout = 8;</code>
     * @return The speechCompleteTimeout.
     */
    @java.lang.Override
    public int getSpeechCompleteTimeout() {
      return instance.getSpeechCompleteTimeout();
    }
    /**
     * <code>uint32 speechCompleteTimeout = 8;</code>
     * @param value The speechCompleteTimeout to set.
     * @return This builder for chaining.
     */
    public Builder setSpeechCompleteTimeout(int value) {
      copyOnWrite();
      instance.setSpeechCompleteTimeout(value);
      return this;
    }
    /**
     * <code>uint32 speechCompleteTimeout = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearSpeechCompleteTimeout() {
      copyOnWrite();
      instance.clearSpeechCompleteTimeout();
      return this;
    }

    /**
     * <code>uint32 chunkSizeBytes = 9;</code>
     * @return The chunkSizeBytes.
     */
    @java.lang.Override
    public int getChunkSizeBytes() {
      return instance.getChunkSizeBytes();
    }
    /**
     * <code>uint32 chunkSizeBytes = 9;</code>
     * @param value The chunkSizeBytes to set.
     * @return This builder for chaining.
     */
    public Builder setChunkSizeBytes(int value) {
      copyOnWrite();
      instance.setChunkSizeBytes(value);
      return this;
    }
    /**
     * <code>uint32 chunkSizeBytes = 9;</code>
     * @return This builder for chaining.
     */
    public Builder clearChunkSizeBytes() {
      copyOnWrite();
      instance.clearChunkSizeBytes();
      return this;
    }

    /**
     * <code>repeated string bargeinWords = 10;</code>
     * @return A list containing the bargeinWords.
     */
    @java.lang.Override
    public java.util.List<java.lang.String>
        getBargeinWordsList() {
      return java.util.Collections.unmodifiableList(
          instance.getBargeinWordsList());
    }
    /**
     * <code>repeated string bargeinWords = 10;</code>
     * @return The count of bargeinWords.
     */
    @java.lang.Override
    public int getBargeinWordsCount() {
      return instance.getBargeinWordsCount();
    }
    /**
     * <code>repeated string bargeinWords = 10;</code>
     * @param index The index of the element to return.
     * @return The bargeinWords at the given index.
     */
    @java.lang.Override
    public java.lang.String getBargeinWords(int index) {
      return instance.getBargeinWords(index);
    }
    /**
     * <code>repeated string bargeinWords = 10;</code>
     * @param index The index of the element to return.
     * @return The bytes of the bargeinWords at the given index.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getBargeinWordsBytes(int index) {
      return instance.getBargeinWordsBytes(index);
    }
    /**
     * <code>repeated string bargeinWords = 10;</code>
     * @param index The index to set the value at.
     * @param value The bargeinWords to set.
     * @return This builder for chaining.
     */
    public Builder setBargeinWords(
        int index, java.lang.String value) {
      copyOnWrite();
      instance.setBargeinWords(index, value);
      return this;
    }
    /**
     * <code>repeated string bargeinWords = 10;</code>
     * @param value The bargeinWords to add.
     * @return This builder for chaining.
     */
    public Builder addBargeinWords(
        java.lang.String value) {
      copyOnWrite();
      instance.addBargeinWords(value);
      return this;
    }
    /**
     * <code>repeated string bargeinWords = 10;</code>
     * @param values The bargeinWords to add.
     * @return This builder for chaining.
     */
    public Builder addAllBargeinWords(
        java.lang.Iterable<java.lang.String> values) {
      copyOnWrite();
      instance.addAllBargeinWords(values);
      return this;
    }
    /**
     * <code>repeated string bargeinWords = 10;</code>
     * @return This builder for chaining.
     */
    public Builder clearBargeinWords() {
      copyOnWrite();
      instance.clearBargeinWords();
      return this;
    }
    /**
     * <code>repeated string bargeinWords = 10;</code>
     * @param value The bytes of the bargeinWords to add.
     * @return This builder for chaining.
     */
    public Builder addBargeinWordsBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.addBargeinWordsBytes(value);
      return this;
    }
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new ru.weldalix.levitan.grpc.v1.RecognitionConfig();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "vendor_",
            "id_",
            "grammar_",
            "allowBargein_",
            "noInputTimeout_",
            "recognitionTimeout_",
            "speechIncompleteTimeout_",
            "speechCompleteTimeout_",
            "chunkSizeBytes_",
            "bargeinWords_",
          };
          java.lang.String info =
              "\u0000\n\u0000\u0000\u0001\n\n\u0000\u0001\u0000\u0001\f\u0002\u0208\u0003\u0208" +
              "\u0004\u0007\u0005\u000b\u0006\u000b\u0007\u000b\u0008\u000b\t\u000b\n\u021a";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<ru.weldalix.levitan.grpc.v1.RecognitionConfig> parser = PARSER;
        if (parser == null) {
          synchronized (ru.weldalix.levitan.grpc.v1.RecognitionConfig.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<ru.weldalix.levitan.grpc.v1.RecognitionConfig>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  private static final ru.weldalix.levitan.grpc.v1.RecognitionConfig DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new RecognitionConfig();
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      RecognitionConfig.class, DEFAULT_INSTANCE);
  }

  public static ru.weldalix.levitan.grpc.v1.RecognitionConfig getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<RecognitionConfig> PARSER;

  public static com.google.protobuf.Parser<RecognitionConfig> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
