/*
 * Converts APIDownloadCountEntity to and from JSON. The Count key is read and written here, while
 * every other key, and the rest of the output, goes to the APIBaseEntity mapper, so the inherited
 * fields share one JSON object with Count. parse walks the object key by key and returns null for
 * non-object input.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * APIDownloadCountEntityとJsonデータの相互変換
 */
public final class APIDownloadCountEntity$$JsonObjectMapper extends JsonMapper<APIDownloadCountEntity> {
  /**
   * Looked up once at class load and shared by all calls.
   */
  private static final JsonMapper<APIBaseEntity> parentObjectMapper = LoganSquare.mapperFor(APIBaseEntity.class);

  @Override
  public APIDownloadCountEntity parse(JsonParser jsonParser) throws IOException {
    APIDownloadCountEntity instance = new APIDownloadCountEntity();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any nested value the field handlers did not consume, so the next nextToken lands on
      // a key or END_OBJECT.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(APIDownloadCountEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("Count".equals(fieldName)) {
      // A JSON null keeps Count null; any other value goes through getValueAsInt, so "3" gives 3.
      instance.setCount(jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Integer.valueOf(jsonParser.getValueAsInt()));
    } else {
      // Every key except Count, inherited or unknown, goes to the parent's parseField.
      parentObjectMapper.parseField(instance, fieldName, jsonParser);
    }
  }

  @Override
  public void serialize(APIDownloadCountEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Count comes first in the output and is left out when null.
    if (object.getCount() != null) {
      jsonGenerator.writeNumberField("Count", object.getCount());
    }
    // false stops the parent from opening its own object, so its fields join this one.
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
