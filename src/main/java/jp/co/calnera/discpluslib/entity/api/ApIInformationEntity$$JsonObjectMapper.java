/*
 * Converts ApIInformationEntity to and from JSON. parse walks one object, parseField sets ID,
 * ReleaseDate, Title and URL from their exact keys and ignores any other, and serialize writes
 * them back, leaving out null strings. Non-object input such as a JSON null yields null.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * ApIInformationEntityとJsonデータの相互変換
 */
public final class ApIInformationEntity$$JsonObjectMapper extends JsonMapper<ApIInformationEntity> {
  @Override
  public ApIInformationEntity parse(JsonParser jsonParser) throws IOException {
    ApIInformationEntity instance = new ApIInformationEntity();
    // A fresh parser has no current token yet, so step onto the first one.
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
      // Passes over a nested value of an unknown key so the next nextToken lands on a key or
      // END_OBJECT.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(ApIInformationEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("ID".equals(fieldName)) {
      // A JSON null or unconvertible ID gives 0.
      instance.setId(jsonParser.getValueAsInt());
    } else if ("ReleaseDate".equals(fieldName)) {
      // Kept as a string; a JSON null gives null and a number comes back as its text.
      instance.setReleaseDate(jsonParser.getValueAsString(null));
    } else if ("Title".equals(fieldName)) {
      instance.setTitle(jsonParser.getValueAsString(null));
    } else if ("URL".equals(fieldName)) {
      instance.setUrl(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(ApIInformationEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Always written, 0 when unset; the string keys follow only when non-null.
    jsonGenerator.writeNumberField("ID", object.getId());
    if (object.getReleaseDate() != null) {
      jsonGenerator.writeStringField("ReleaseDate", object.getReleaseDate());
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
