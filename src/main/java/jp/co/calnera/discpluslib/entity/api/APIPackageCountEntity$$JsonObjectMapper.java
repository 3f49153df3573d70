/*
 * Converts APIPackageCountEntity to and from JSON. Count is handled here, and every other key,
 * plus the rest of the output, goes to the APIBaseEntity mapper so the inherited fields share one
 * JSON object with Count.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * APIPackageCountEntityとJsonデータの相互変換
 */
public final class APIPackageCountEntity$$JsonObjectMapper extends JsonMapper<APIPackageCountEntity> {
  /**
   * Looked up once at class load and shared by all calls.
   */
  private static final JsonMapper<APIBaseEntity> parentObjectMapper = LoganSquare.mapperFor(APIBaseEntity.class);

  @Override
  public APIPackageCountEntity parse(JsonParser jsonParser) throws IOException {
    APIPackageCountEntity instance = new APIPackageCountEntity();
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
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(APIPackageCountEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("Count".equals(fieldName)) {
      // Count is an int here, so a JSON null or unconvertible value becomes 0, unlike the nullable
      // Count of the download-count mapper.
      instance.setCount(jsonParser.getValueAsInt());
    } else {
      // Inherited and unknown keys alike go to the parent mapper.
      parentObjectMapper.parseField(instance, fieldName, jsonParser);
    }
  }

  @Override
  public void serialize(APIPackageCountEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Always written, 0 when unset; the parent's fields then follow in the same object because it
    // is called with false.
    jsonGenerator.writeNumberField("Count", object.getCount());
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
