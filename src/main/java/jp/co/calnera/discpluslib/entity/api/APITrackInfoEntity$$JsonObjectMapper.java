/*
 * Converts APITrackInfoEntity to and from JSON, both on its own and as each element of a content
 * entry's TrackInfo array. parse walks one object and parseField matches each exact key to a
 * setter; the JacketURL array is read and written element by element through the image-URL mapper
 * held in a static field. serialize leaves out null strings and a null list, and always writes ID
 * and Size.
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
 * APITrackInfoEntityとJsonデータの相互変換
 */
public final class APITrackInfoEntity$$JsonObjectMapper extends JsonMapper<APITrackInfoEntity> {
  /**
   * Looked up once at class load and shared by every call.
   */
  private static final JsonMapper<APIImageURLEntity> APIIMAGEURLENTITY__JSONOBJECTMAPPER = LoganSquare.mapperFor(APIImageURLEntity.class);

  @Override
  public APITrackInfoEntity parse(JsonParser jsonParser) throws IOException {
    APITrackInfoEntity instance = new APITrackInfoEntity();
    // For an array element the parser already sits on START_OBJECT, so this step is skipped.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A null array element returns null here after a skipChildren that does nothing on a scalar.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Key, then value, then skipChildren to pass over an unread nested object or array of an
    // unknown key.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(APITrackInfoEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("Album".equals(fieldName)) {
      // String keys give null for a JSON null or a nested value, and text for a number or boolean.
      instance.setAlbum(jsonParser.getValueAsString(null));
    } else if ("AlbumKana".equals(fieldName)) {
      instance.setAlbumKana(jsonParser.getValueAsString(null));
    } else if ("Artist".equals(fieldName)) {
      instance.setArtist(jsonParser.getValueAsString(null));
    } else if ("ArtistKana".equals(fieldName)) {
      instance.setArtistKana(jsonParser.getValueAsString(null));
    } else if ("Duration".equals(fieldName)) {
      instance.setDuration(jsonParser.getValueAsString(null));
    } else if ("Hash".equals(fieldName)) {
      instance.setHash(jsonParser.getValueAsString(null));
    } else if ("ID".equals(fieldName)) {
      // ID and Size give 0 for a JSON null or a value that cannot be converted.
      instance.setId(jsonParser.getValueAsInt());
    } else if ("JacketURL".equals(fieldName)) {
      // A non-array value such as null clears JacketURL; inside the array each element is parsed
      // in turn and a null element enters the list as null.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<APIImageURLEntity> jacketURL = new ArrayList<APIImageURLEntity>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          jacketURL.add(APIIMAGEURLENTITY__JSONOBJECTMAPPER.parse(jsonParser));
        }
        instance.setJacketURL(jacketURL);
      } else {
        instance.setJacketURL(null);
      }
    } else if ("Size".equals(fieldName)) {
      instance.setSize(jsonParser.getValueAsInt());
    } else if ("Title".equals(fieldName)) {
      instance.setTitle(jsonParser.getValueAsString(null));
    } else if ("TitleKana".equals(fieldName)) {
      instance.setTitleKana(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(APITrackInfoEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getAlbum() != null) {
      jsonGenerator.writeStringField("Album", object.getAlbum());
    }
    if (object.getAlbumKana() != null) {
      jsonGenerator.writeStringField("AlbumKana", object.getAlbumKana());
    }
    if (object.getArtist() != null) {
      jsonGenerator.writeStringField("Artist", object.getArtist());
    }
    if (object.getArtistKana() != null) {
      jsonGenerator.writeStringField("ArtistKana", object.getArtistKana());
    }
    if (object.getDuration() != null) {
      jsonGenerator.writeStringField("Duration", object.getDuration());
    }
    if (object.getHash() != null) {
      jsonGenerator.writeStringField("Hash", object.getHash());
    }
    jsonGenerator.writeNumberField("ID", object.getId());
    // A null list is omitted and an empty one written as []; null elements are dropped, so they do
    // not survive a parse and serialize round trip.
    List<APIImageURLEntity> jacketURLList = object.getJacketURL();
    if (jacketURLList != null) {
      jsonGenerator.writeFieldName("JacketURL");
      jsonGenerator.writeStartArray();
      for (APIImageURLEntity element : jacketURLList) {
        if (element != null) {
          APIIMAGEURLENTITY__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    // Always written, 0 when unset.
    jsonGenerator.writeNumberField("Size", object.getSize());
    if (object.getTitle() != null) {
      jsonGenerator.writeStringField("Title", object.getTitle());
    }
    if (object.getTitleKana() != null) {
      jsonGenerator.writeStringField("TitleKana", object.getTitleKana());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
