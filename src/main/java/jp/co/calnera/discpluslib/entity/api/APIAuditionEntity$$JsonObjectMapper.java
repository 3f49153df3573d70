/*
 * Converts APIAuditionEntity to and from JSON through LoganSquare's JsonMapper over a Jackson
 * streaming parser and generator. parse reads one JSON object and passes each value to parseField,
 * which matches the keys ID, Title, Duration, Tag and URL exactly and ignores every other key.
 * serialize writes those keys back and leaves out any null string, while ID is written every time.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * APIAuditionEntityとJsonデータの相互変換
 */
public final class APIAuditionEntity$$JsonObjectMapper extends JsonMapper<APIAuditionEntity> {
  @Override
  public APIAuditionEntity parse(JsonParser jsonParser) throws IOException {
    APIAuditionEntity instance = new APIAuditionEntity();
    // A parser that has not been advanced yet has no current token, so it is moved to the first
    // one.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      // Input that is not an object, such as an array or a JSON null, is skipped whole, and the
      // result is null.
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name to its value before parseField reads it.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips a nested object or array that parseField did not consume, so the next loop step
      // lands on the next field name; a scalar value is left unchanged.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(APIAuditionEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("Duration".equals(fieldName)) {
      // getValueAsString turns a number into its text, so "Duration": 30 is stored as "30"; JSON
      // null is stored as null.
      instance.setDuration(jsonParser.getValueAsString(null));
    } else if ("ID".equals(fieldName)) {
      // getValueAsInt converts numeric strings and gives 0 for anything it cannot read, so "ID":
      // "12" gives 12 and "ID": null gives 0.
      instance.setId(jsonParser.getValueAsInt());
    } else if ("Tag".equals(fieldName)) {
      instance.setTag(jsonParser.getValueAsString(null));
    } else if ("Title".equals(fieldName)) {
      instance.setTitle(jsonParser.getValueAsString(null));
    } else if ("URL".equals(fieldName)) {
      instance.setUrl(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(APIAuditionEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getDuration() != null) {
      jsonGenerator.writeStringField("Duration", object.getDuration());
    }
    // An int cannot be null, so ID is always written, and an entity whose id was never set writes
    // 0.
    jsonGenerator.writeNumberField("ID", object.getId());
    if (object.getTag() != null) {
      jsonGenerator.writeStringField("Tag", object.getTag());
    }
    if (object.getTitle() != null) {
      jsonGenerator.writeStringField("Title", object.getTitle());
    }
    if (object.getUrl() != null) {
      jsonGenerator.writeStringField("URL", object.getUrl());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
