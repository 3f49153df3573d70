/*
 * Converts APIBaseEntity to and from JSON in the same way as the other LoganSquare mappers. parse
 * reads a single object and matches only the keys Result and Message; every other key is skipped
 * together with any nested content. serialize writes each of the two fields only when it is not
 * null.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * APIBaseEntityとJsonデータの相互変換
 */
public final class APIBaseEntity$$JsonObjectMapper extends JsonMapper<APIBaseEntity> {
  @Override
  public APIBaseEntity parse(JsonParser jsonParser) throws IOException {
    APIBaseEntity instance = new APIBaseEntity();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A response whose top level is not an object gives null instead of an entity, so callers must
    // handle null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Nested values under unknown keys are skipped, so extra response data does not derail the
      // loop.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(APIBaseEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("Message".equals(fieldName)) {
      instance.setMessage(jsonParser.getValueAsString(null));
    } else if ("Result".equals(fieldName)) {
      // A numeric Result such as 1 is stored as the text "1", which checkOk does not count as OK.
      instance.setResult(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(APIBaseEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Null fields are left out, so an entity whose result was never set serializes without a
    // Result key.
    if (object.getMessage() != null) {
      jsonGenerator.writeStringField("Message", object.getMessage());
    }
    if (object.getResult() != null) {
      jsonGenerator.writeStringField("Result", object.getResult());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
