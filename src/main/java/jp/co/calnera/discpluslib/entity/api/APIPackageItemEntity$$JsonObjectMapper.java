/*
 * Maps `APIPackageItemEntity` by handling only the `Packages` key itself. Every other key, and
 * every inherited field on output, goes to the `APIBaseEntity` mapper.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class APIPackageItemEntity$$JsonObjectMapper extends JsonMapper<APIPackageItemEntity> {
  /**
   * The parent mapper is called with the same instance, so inherited fields land on this object.
   */
  private static final JsonMapper<APIBaseEntity> PARENT_OBJECT_MAPPER = LoganSquare.mapperFor(APIBaseEntity.class);
  private static final JsonMapper<APIPackageEntity> APIPACKAGEENTITY__JSONOBJECTMAPPER = LoganSquare.mapperFor(APIPackageEntity.class);

  @Override
  public APIPackageItemEntity parse(JsonParser jsonParser) throws IOException {
    APIPackageItemEntity instance = new APIPackageItemEntity();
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
  public void parseField(APIPackageItemEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    // `Packages` is read as a single object, not an array. Any value other than an object, such as
    // null or `[...]`, sets it to null through the nested `parse`.
    if ("Packages".equals(fieldName)) {
      instance.setPackages(APIPACKAGEENTITY__JSONOBJECTMAPPER.parse(jsonParser));
    } else {
      PARENT_OBJECT_MAPPER.parseField(instance, fieldName, jsonParser);
    }
  }

  @Override
  public void serialize(APIPackageItemEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getPackages() != null) {
      jsonGenerator.writeFieldName("Packages");
      APIPACKAGEENTITY__JSONOBJECTMAPPER.serialize(object.getPackages(), jsonGenerator, true);
    }
    // Passing false makes the parent write its fields inside this object, after `Packages`,
    // without its own braces.
    PARENT_OBJECT_MAPPER.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
