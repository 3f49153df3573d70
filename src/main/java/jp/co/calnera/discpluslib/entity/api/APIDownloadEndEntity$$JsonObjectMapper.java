/*
 * Converts APIDownloadEndEntity to and from JSON. The entity adds no fields, so parse only walks
 * the object while parseField and serialize hand all work to the APIBaseEntity mapper; the result
 * is an APIDownloadEndEntity holding just the inherited fields.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * APIDownloadEndEntityとJsonデータの相互変換
 */
public final class APIDownloadEndEntity$$JsonObjectMapper extends JsonMapper<APIDownloadEndEntity> {
  private static final JsonMapper<APIBaseEntity> parentObjectMapper = LoganSquare.mapperFor(APIBaseEntity.class);

  @Override
  public APIDownloadEndEntity parse(JsonParser jsonParser) throws IOException {
    APIDownloadEndEntity instance = new APIDownloadEndEntity();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Non-object input such as a JSON null is skipped and yields null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any nested value the parent mapper did not consume, keeping the loop on the next
      // key.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(APIDownloadEndEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    parentObjectMapper.parseField(instance, fieldName, jsonParser);
  }

  @Override
  public void serialize(APIDownloadEndEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Called with false so the parent writes its fields into the object opened here rather than a
    // nested one.
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
