/*
 * Converts APIImageURLEntity to and from JSON; the content and track-info mappers call it for each
 * element of their image arrays. parse reads one object and fills ID and Type, skipping any other
 * key, and serialize writes both back.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * APIImageURLEntityとJsonデータの相互変換
 */
public final class APIImageURLEntity$$JsonObjectMapper extends JsonMapper<APIImageURLEntity> {
  @Override
  public APIImageURLEntity parse(JsonParser jsonParser) throws IOException {
    APIImageURLEntity instance = new APIImageURLEntity();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A JSON null element returns null here, which the calling list code adds as a null entry.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Passes over unread nested values of unknown keys so the next nextToken lands on a key or
      // END_OBJECT.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(APIImageURLEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("ID".equals(fieldName)) {
      // A JSON null or a value getValueAsInt cannot convert gives 0.
      instance.setId(jsonParser.getValueAsInt());
    } else if ("Type".equals(fieldName)) {
      instance.setType(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(APIImageURLEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // ID is always written, 0 when unset; a null Type is left out.
    jsonGenerator.writeNumberField("ID", object.getId());
    if (object.getType() != null) {
      jsonGenerator.writeStringField("Type", object.getType());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
