package ru.weldalix.levitan.grpc.v1;

/**
 * Read side of RecognitionResult. getRecognitionValue gives the wire number behind getRecognition,
 * and the ...Bytes getters give the UTF-8 form of their strings.
 */
public interface RecognitionResultOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * @return The enum numeric value on the wire for recognition.
   */
  int getRecognitionValue();
  /**
   * @return The recognition.
   */
  ru.weldalix.levitan.grpc.v1.RecognitionResult.RecognitionStatus getRecognition();

  /**
   * @return The status.
   */
  int getStatus();

  /**
   * @return The text.
   */
  java.lang.String getText();
  /**
   * @return The bytes for text.
   */
  com.google.protobuf.ByteString
      getTextBytes();

  /**
   * @return The recordUrl.
   */
  java.lang.String getRecordUrl();
  /**
   * @return The bytes for recordUrl.
   */
  com.google.protobuf.ByteString
      getRecordUrlBytes();

  java.util.List<ru.weldalix.levitan.grpc.v1.RecognitionResult.UtteranceResult> 
      getUtterancesList();
  /**
   * Valid indexes run from 0 to getUtterancesCount() minus one.
   */
  ru.weldalix.levitan.grpc.v1.RecognitionResult.UtteranceResult getUtterances(int index);
  int getUtterancesCount();
}
