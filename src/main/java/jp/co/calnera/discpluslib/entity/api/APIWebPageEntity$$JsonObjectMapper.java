/*
 * Converts APIWebPageEntity to and from JSON, handling the URL key itself and passing every other
 * key, and the rest of the output, to the APIBaseEntity mapper so the inherited fields sit in the
 * same JSON object as URL.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * APIWebPageEntityとJsonデータの相互変換
 */
public final class APIWebPageEntity$$JsonObjectMapper extends JsonMapper<APIWebPageEntity> {
  /**
   * Looked up once at class load and shared by all calls.
   */
  private static final JsonMapper<APIBaseEntity> parentObjectMapper = LoganSquare.mapperFor(APIBaseEntity.class);

  @Override
  public APIWebPageEntity parse(JsonParser jsonParser) throws IOException {
    APIWebPageEntity instance = new APIWebPageEntity();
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
  public void parseField(APIWebPageEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("URL".equals(fieldName)) {
      // A JSON null gives null; a number or boolean comes back as its text.
      instance.setUrl(jsonParser.getValueAsString(null));
    } else {
      // Inherited and unknown keys alike go to the parent mapper.
      parentObjectMapper.parseField(instance, fieldName, jsonParser);
    }
  }

  @Override
  public void serialize(APIWebPageEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Left out when null; the parent's fields follow with false, so no nested object is opened.
    if (object.getUrl() != null) {
      jsonGenerator.writeStringField("URL", object.getUrl());
    }
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
