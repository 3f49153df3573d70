/*
 * Converts APIContentEntity to and from JSON through the streaming Jackson parser and generator.
 * parse walks one JSON object key by key and hands each value to parseField, which matches the
 * exact, case-sensitive key and calls the matching setter; keys it does not match are left for
 * parse to skip. The ThumbnailURL and TrackInfo arrays are read and written one element at a time
 * through the mappers held in the static fields. serialize writes the same keys back, leaving out
 * null strings, a null DlCount and null lists.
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

/**
 * APIContentEntityとJsonデータの相互変換
 */
public final class APIContentEntity$$JsonObjectMapper extends JsonMapper<APIContentEntity> {
  /**
   * Looked up once when the class loads and shared by every call; used for each ThumbnailURL
   * element.
   */
  private static final JsonMapper<APIImageURLEntity> APIIMAGEURLENTITY__JSONOBJECTMAPPER = LoganSquare.mapperFor(APIImageURLEntity.class);
  private static final JsonMapper<APITrackInfoEntity> APITRACKINFOENTITY__JSONOBJECTMAPPER = LoganSquare.mapperFor(APITrackInfoEntity.class);

  @Override
  public APIContentEntity parse(JsonParser jsonParser) throws IOException {
    APIContentEntity instance = new APIContentEntity();
    // A fresh parser has no current token yet, so step onto the first one; for an array element
    // the parser already sits on START_OBJECT.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything but an object, such as a JSON null, yields null; skipChildren passes over a whole
    // array so the caller's parser stays in step, and does nothing on a scalar.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass moves onto a key, reads it, then steps onto its value. After parseField,
    // skipChildren jumps past a nested object or array that was not consumed, such as an unknown
    // key holding {...}; after a consumed array the parser is on END_ARRAY and it does nothing.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(APIContentEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    // getValueAsString(null) gives null for a JSON null or a nested value, and text for a number
    // or boolean, so 12 becomes "12".
    if ("Description".equals(fieldName)) {
      instance.setDescription(jsonParser.getValueAsString(null));
    } else if ("Display".equals(fieldName)) {
      instance.setDisplay(jsonParser.getValueAsString(null));
    } else if ("DlCount".equals(fieldName)) {
      // Only DlCount keeps a JSON null as null; any other value goes through getValueAsInt, so "5"
      // gives 5.
      instance.setDlCount(jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Integer.valueOf(jsonParser.getValueAsInt()));
    } else if ("DlEndDate".equals(fieldName)) {
      instance.setDlEndDate(jsonParser.getValueAsString(null));
    } else if ("Duration".equals(fieldName)) {
      instance.setContentsDuration(jsonParser.getValueAsString(null));
    } else if ("Hash".equals(fieldName)) {
      instance.setHash(jsonParser.getValueAsString(null));
    } else if ("ID".equals(fieldName)) {
      // getValueAsInt gives 0 for a JSON null or a value it cannot convert, so a null ID and an
      // absent one both read as 0.
      instance.setId(jsonParser.getValueAsInt());
    } else if ("JacketID".equals(fieldName)) {
      instance.setJacketId(jsonParser.getValueAsInt());
    } else if ("Page".equals(fieldName)) {
      instance.setPage(jsonParser.getValueAsInt());
    } else if ("Size".equals(fieldName)) {
      instance.setSize(jsonParser.getValueAsInt());
    } else if ("Specification".equals(fieldName)) {
      instance.setSpecification(jsonParser.getValueAsString(null));
    } else if ("ThumbnailURL".equals(fieldName)) {
      // A non-array value such as null clears the list. Each nextToken lands on an element and the
      // element mapper reads to its END_OBJECT; a null element is added as null, since that mapper
      // returns null for it.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<APIImageURLEntity> thumbnailURL = new ArrayList<APIImageURLEntity>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          thumbnailURL.add(APIIMAGEURLENTITY__JSONOBJECTMAPPER.parse(jsonParser));
        }
        instance.setThumbnailURL(thumbnailURL);
      } else {
        instance.setThumbnailURL(null);
      }
    } else if ("Title".equals(fieldName)) {
      instance.setTitle(jsonParser.getValueAsString(null));
    } else if ("TrackInfo".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<APITrackInfoEntity> trackInfo = new ArrayList<APITrackInfoEntity>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          trackInfo.add(APITRACKINFOENTITY__JSONOBJECTMAPPER.parse(jsonParser));
        }
        instance.setTrackInfo(trackInfo);
      } else {
        instance.setTrackInfo(null);
      }
    } else if ("Type".equals(fieldName)) {
      instance.setType(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(APIContentEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // With false the fields go into an object the caller already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getDescription() != null) {
      jsonGenerator.writeStringField("Description", object.getDescription());
    }
    if (object.getDisplay() != null) {
      jsonGenerator.writeStringField("Display", object.getDisplay());
    }
    if (object.getDlCount() != null) {
      jsonGenerator.writeNumberField("DlCount", object.getDlCount());
    }
    if (object.getDlEndDate() != null) {
      jsonGenerator.writeStringField("DlEndDate", object.getDlEndDate());
    }
    if (object.getContentsDuration() != null) {
      jsonGenerator.writeStringField("Duration", object.getContentsDuration());
    }
    if (object.getHash() != null) {
      jsonGenerator.writeStringField("Hash", object.getHash());
    }
    // The four int fields are always written, 0 when never set.
    jsonGenerator.writeNumberField("ID", object.getId());
    jsonGenerator.writeNumberField("JacketID", object.getJacketId());
    jsonGenerator.writeNumberField("Page", object.getPage());
    jsonGenerator.writeNumberField("Size", object.getSize());
    if (object.getSpecification() != null) {
      jsonGenerator.writeStringField("Specification", object.getSpecification());
    }
    // A null list is omitted and an empty one is written as []. Null elements are skipped, so a
    // list read from [null, {...}] is written back with one element.
    List<APIImageURLEntity> thumbnailURLList = object.getThumbnailURL();
    if (thumbnailURLList != null) {
      jsonGenerator.writeFieldName("ThumbnailURL");
      jsonGenerator.writeStartArray();
      for (APIImageURLEntity element : thumbnailURLList) {
        if (element != null) {
          APIIMAGEURLENTITY__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.getTitle() != null) {
      jsonGenerator.writeStringField("Title", object.getTitle());
    }
    List<APITrackInfoEntity> trackInfoList = object.getTrackInfo();
    if (trackInfoList != null) {
      jsonGenerator.writeFieldName("TrackInfo");
      jsonGenerator.writeStartArray();
      for (APITrackInfoEntity element : trackInfoList) {
        if (element != null) {
          APITRACKINFOENTITY__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.getType() != null) {
      jsonGenerator.writeStringField("Type", object.getType());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
