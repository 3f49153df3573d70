/*
 * Converts JSON to and from APIInformationListEntity with LoganSquare's Jackson streaming parser
 * and generator. parse walks one object key by key and passes each value to parseField. parseField
 * builds the "Notices" list itself, using the ApIInformationEntity mapper for each element, and
 * hands every other key to the APIBaseEntity mapper. serialize writes Notices first, then has the
 * base mapper add its fields inside the same object.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class APIInformationListEntity$$JsonObjectMapper extends JsonMapper<APIInformationListEntity> {
  private static final JsonMapper<APIBaseEntity> parentObjectMapper = LoganSquare.mapperFor(APIBaseEntity.class);

  private static final JsonMapper<ApIInformationEntity> APIINFORMATIONENTITY__JSONOBJECTMAPPER = LoganSquare.mapperFor(ApIInformationEntity.class);

  @Override
  public APIInformationListEntity parse(JsonParser jsonParser) throws IOException {
    APIInformationListEntity instance = new APIInformationListEntity();
    // A fresh parser has no current token, so it is advanced once; when an enclosing mapper calls
    // in, the parser already sits on START_OBJECT.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value such as a string or JSON null is skipped whole and gives null, not a
    // half-filled entity.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // If a handler left the parser on an unconsumed object or array, for example an unknown
      // nested key, this jumps past it so the next nextToken reaches the following key; after
      // Notices the token is END_ARRAY and nothing is skipped.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(APIInformationListEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("Notices".equals(fieldName)) {
      // Any non-array value, including JSON null, leaves notices null rather than an empty list.
      if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY) {
        instance.setNotices(null);
        return;
      }
      List<ApIInformationEntity> list = new ArrayList<ApIInformationEntity>();
      while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
        // An element that is not an object comes back null from parse and is still added, so [1,
        // {}] gives a null entry and an entity.
        ApIInformationEntity item = APIINFORMATIONENTITY__JSONOBJECTMAPPER.parse(jsonParser);
        list.add(item);
      }
      instance.setNotices(list);
      return;
    }
    parentObjectMapper.parseField(instance, fieldName, jsonParser);
  }

  @Override
  public void serialize(APIInformationListEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
      List<ApIInformationEntity> lista = object.getNotices();
      if (lista != null) {
        jsonGenerator.writeFieldName("Notices");
        jsonGenerator.writeStartArray();
        for (ApIInformationEntity listItemA : lista) {
          // Null entries are dropped, so [a, null, b] is written as two objects.
          if (listItemA != null) {
                APIINFORMATIONENTITY__JSONOBJECTMAPPER.serialize(listItemA, jsonGenerator, true);
              }
        }
        jsonGenerator.writeEndArray();
      }
      // false keeps the base fields in this object instead of opening a nested one.
      parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
