/*
 * Converts JSON to and from APILoginEntity with LoganSquare's Jackson streaming API. parse reads
 * one object key by key through parseField, which fills idfa, language and UserNo as strings and
 * sends every other key to the APIBaseEntity mapper. serialize writes those three keys, then the
 * base fields, into one object.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class APILoginEntity$$JsonObjectMapper extends JsonMapper<APILoginEntity> {
  private static final JsonMapper<APIBaseEntity> parentObjectMapper = LoganSquare.mapperFor(APIBaseEntity.class);

  @Override
  public APILoginEntity parse(JsonParser jsonParser) throws IOException {
    APILoginEntity instance = new APILoginEntity();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Non-object input is skipped and gives null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any nested object or array the handlers did not read, so the loop stays on the key
      // sequence.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(APILoginEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("idfa".equals(fieldName)) {
      // Jackson's getValueAsString gives the text of scalar values, so 42 becomes "42", and
      // returns the null default for JSON null, objects and arrays.
      instance.setIdfa(jsonParser.getValueAsString(null));
    } else if ("language".equals(fieldName)) {
      instance.setLanguage(jsonParser.getValueAsString(null));
    } else if ("UserNo".equals(fieldName)) {
      instance.setUserNo(jsonParser.getValueAsString(null));
    } else {
      parentObjectMapper.parseField(instance, fieldName, jsonParser);
    }
  }

  @Override
  public void serialize(APILoginEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Null values are left out rather than written as JSON null.
    if (object.getIdfa() != null) {
      jsonGenerator.writeStringField("idfa", object.getIdfa());
    }

    if (object.getLanguage() != null) {
      jsonGenerator.writeStringField("language", object.getLanguage());
    }

    if (object.getUserNo() != null) {
      jsonGenerator.writeStringField("UserNo", object.getUserNo());
    }
    // false makes the base mapper add its fields to the object already open here.
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
