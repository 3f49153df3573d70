/*
 * Converts `APIPackageEntity` to and from JSON through the Jackson streaming parser and generator,
 * following LoganSquare's `JsonMapper` contract. `parse` walks one JSON object. For each key it
 * positions the parser on the value and hands the key to `parseField`, which matches the exact,
 * case-sensitive key to a setter. Array values are built element by element with nested mappers
 * that are looked up once and shared by every call. `serialize` writes the fields back in
 * alphabetical key order, leaves out null strings and lists, and always writes the four int
 * fields.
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

public final class APIPackageEntity$$JsonObjectMapper extends JsonMapper<APIPackageEntity> {
  /**
   * Nested mappers are resolved once when the class loads. The image URL mapper below serves both
   * `BannerURL` and `JacketURL`.
   */
  private static final JsonMapper<APIContentEntity> CONTENTENTITY__JSONOBJECTMAPPER = LoganSquare.mapperFor(APIContentEntity.class);
  private static final JsonMapper<APIAuditionEntity> AUDITIONENTITY__JSONOBJECTMAPPER = LoganSquare.mapperFor(APIAuditionEntity.class);
  private static final JsonMapper<APIImageURLEntity> APIIMAGEURLENTITY__JSONOBJECTMAPPER = LoganSquare.mapperFor(APIImageURLEntity.class);

  /**
   * Returns null rather than an empty entity when the value is not an object, such as `[]` or
   * `null`. `skipChildren` consumes an array value so the caller's parser stays aligned on the
   * next token.
   */
  @Override
  public APIPackageEntity parse(JsonParser jsonParser) throws IOException {
    APIPackageEntity instance = new APIPackageEntity();
    // A fresh parser has no current token yet, so it is advanced once. Nested callers already sit
    // on the element's first token, so they skip this step.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass moves to a FIELD_NAME, reads the key and steps onto its value, then lets
    // `parseField` consume it. `skipChildren` then skips any object or array value left unread,
    // such as an unknown key holding `{...}`, so the next pass starts at a field name. For scalars
    // and for arrays that were already read to END_ARRAY, `skipChildren` does nothing.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  /**
   * Unknown keys fall through untouched. String setters use `getValueAsString(null)`, so a JSON
   * null or an object gives null and a number is turned into text, for example 12 becomes "12".
   * Int setters use `getValueAsInt()`, which gives 0 for null or non-numeric values.
   */
  @Override
  public void parseField(APIPackageEntity instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("Artist".equals(fieldName)) {
      instance.setArtist(jsonParser.getValueAsString(null));
    } else if ("ArtistKana".equals(fieldName)) {
      instance.setArtistKana(jsonParser.getValueAsString(null));
    } else if ("Auditions".equals(fieldName)) {
      // A non-array value such as null or an object sets the list to null. An empty `[]` gives an
      // empty list, so callers can tell the two apart.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<APIAuditionEntity> auditions = new ArrayList<APIAuditionEntity>();
        // The loop runs from START_ARRAY to END_ARRAY. An element that is not an object, for
        // example a literal null, makes the nested `parse` return null, and that null is still
        // added to the list.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          APIAuditionEntity item = AUDITIONENTITY__JSONOBJECTMAPPER.parse(jsonParser);
          auditions.add(item);
        }
        instance.setAuditions(auditions);
      } else {
        instance.setAuditions(null);
      }
    } else if ("Availability".equals(fieldName)) {
      // A missing key leaves the field at the int default of 0, the same value a JSON null gives.
      instance.setAvailability(jsonParser.getValueAsInt());
    } else if ("AvailableDate".equals(fieldName)) {
      instance.setAvailableDate(jsonParser.getValueAsString(null));
    } else if ("BannerURL".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<APIImageURLEntity> bannerURL = new ArrayList<APIImageURLEntity>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          APIImageURLEntity item = APIIMAGEURLENTITY__JSONOBJECTMAPPER.parse(jsonParser);
          bannerURL.add(item);
        }
        instance.setBannerURL(bannerURL);
      } else {
        instance.setBannerURL(null);
      }
    } else if ("Category".equals(fieldName)) {
      instance.setCategory(jsonParser.getValueAsString(null));
    } else if ("Contents".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<APIContentEntity> contents = new ArrayList<APIContentEntity>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          APIContentEntity item = CONTENTENTITY__JSONOBJECTMAPPER.parse(jsonParser);
          contents.add(item);
        }
        instance.setContents(contents);
      } else {
        instance.setContents(null);
      }
    } else if ("Copyright".equals(fieldName)) {
      instance.setCopyright(jsonParser.getValueAsString(null));
    } else if ("Copyright".equals(fieldName)) {
      instance.setCorporate(jsonParser.getValueAsString(null));
    } else if ("Description".equals(fieldName)) {
      instance.setDescription(jsonParser.getValueAsString(null));
    } else if ("Duration".equals(fieldName)) {
      instance.setDuration(jsonParser.getValueAsString(null));
    } else if ("Genre".equals(fieldName)) {
      instance.setGenre(jsonParser.getValueAsString(null));
    } else if ("GenreSub".equals(fieldName)) {
      instance.setGenreSub(jsonParser.getValueAsString(null));
    } else if ("ID".equals(fieldName)) {
      // `ID` is read as an int, so a string such as "42" parses to 42 and an unparseable value
      // gives 0.
      instance.setId(jsonParser.getValueAsInt());
    } else if ("JacketURL".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<APIImageURLEntity> jacketURL = new ArrayList<APIImageURLEntity>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          APIImageURLEntity item = APIIMAGEURLENTITY__JSONOBJECTMAPPER.parse(jsonParser);
          jacketURL.add(item);
        }
        instance.setJacketURL(jacketURL);
      } else {
        instance.setJacketURL(null);
      }
    } else if ("MakerURL".equals(fieldName)) {
      instance.setMakerURL(jsonParser.getValueAsString(null));
    } else if ("MusicCount".equals(fieldName)) {
      instance.setMusicCount(jsonParser.getValueAsInt());
    } else if ("No".equals(fieldName)) {
      instance.setNo(jsonParser.getValueAsString(null));
    } else if ("Price".equals(fieldName)) {
      instance.setPrice(jsonParser.getValueAsInt());
    } else if ("ReleaseDate".equals(fieldName)) {
      instance.setReleaseDate(jsonParser.getValueAsString(null));
    } else if ("Specification".equals(fieldName)) {
      instance.setSpecification(jsonParser.getValueAsString(null));
    } else if ("Staff".equals(fieldName)) {
      instance.setStaff(jsonParser.getValueAsString(null));
    } else if ("Title".equals(fieldName)) {
      instance.setTitle(jsonParser.getValueAsString(null));
    } else if ("TitleKana".equals(fieldName)) {
      instance.setTitleKana(jsonParser.getValueAsString(null));
    }
  }

  /**
   * When `writeStartAndEnd` is false, only the fields are written, so an enclosing mapper can
   * place them inside its own object. Null elements inside lists are dropped here. A list parsed
   * as [a, null] is written back as a one-element array.
   */
  @Override
  public void serialize(APIPackageEntity object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getArtist() != null) {
      jsonGenerator.writeStringField("Artist", object.getArtist());
    }
    if (object.getArtistKana() != null) {
      jsonGenerator.writeStringField("ArtistKana", object.getArtistKana());
    }
    List<APIAuditionEntity> auditionsList = object.getAuditions();
    if (auditionsList != null) {
      jsonGenerator.writeFieldName("Auditions");
      jsonGenerator.writeStartArray();
      for (APIAuditionEntity auditions : auditionsList) {
        if (auditions != null) {
          AUDITIONENTITY__JSONOBJECTMAPPER.serialize(auditions, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    // Int fields have no null state, so an unset value appears in the output as
    // `"Availability":0`.
    jsonGenerator.writeNumberField("Availability", object.getAvailability());
    if (object.getAvailableDate() != null) {
      jsonGenerator.writeStringField("AvailableDate", object.getAvailableDate());
    }
    List<APIImageURLEntity> bannerURLList = object.getBannerURL();
    if (bannerURLList != null) {
      jsonGenerator.writeFieldName("BannerURL");
      jsonGenerator.writeStartArray();
      for (APIImageURLEntity bannerurl : bannerURLList) {
        if (bannerurl != null) {
          APIIMAGEURLENTITY__JSONOBJECTMAPPER.serialize(bannerurl, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.getCategory() != null) {
      jsonGenerator.writeStringField("Category", object.getCategory());
    }
    List<APIContentEntity> contentsList = object.getContents();
    if (contentsList != null) {
      jsonGenerator.writeFieldName("Contents");
      jsonGenerator.writeStartArray();
      for (APIContentEntity contents : contentsList) {
        if (contents != null) {
          CONTENTENTITY__JSONOBJECTMAPPER.serialize(contents, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.getCopyright() != null) {
      jsonGenerator.writeStringField("Copyright", object.getCopyright());
    }
    if (object.getCorporate() != null) {
      jsonGenerator.writeStringField("Copyright", object.getCorporate());
    }
    if (object.getDescription() != null) {
      jsonGenerator.writeStringField("Description", object.getDescription());
    }
    if (object.getDuration() != null) {
      jsonGenerator.writeStringField("Duration", object.getDuration());
    }
    if (object.getGenre() != null) {
      jsonGenerator.writeStringField("Genre", object.getGenre());
    }
    if (object.getGenreSub() != null) {
      jsonGenerator.writeStringField("GenreSub", object.getGenreSub());
    }
    // `ID` is written even when it was never set, as 0.
    jsonGenerator.writeNumberField("ID", object.getId());
    List<APIImageURLEntity> jacketURLList = object.getJacketURL();
    if (jacketURLList != null) {
      jsonGenerator.writeFieldName("JacketURL");
      jsonGenerator.writeStartArray();
      for (APIImageURLEntity jacketurl : jacketURLList) {
        if (jacketurl != null) {
          APIIMAGEURLENTITY__JSONOBJECTMAPPER.serialize(jacketurl, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.getMakerURL() != null) {
      jsonGenerator.writeStringField("MakerURL", object.getMakerURL());
    }
    // `MusicCount` and `Price` are also written unconditionally, so a missing input key reappears
    // as 0 after a round trip.
    jsonGenerator.writeNumberField("MusicCount", object.getMusicCount());
    if (object.getNo() != null) {
      jsonGenerator.writeStringField("No", object.getNo());
    }
    jsonGenerator.writeNumberField("Price", object.getPrice());
    if (object.getReleaseDate() != null) {
      jsonGenerator.writeStringField("ReleaseDate", object.getReleaseDate());
    }
    if (object.getSpecification() != null) {
      jsonGenerator.writeStringField("Specification", object.getSpecification());
    }
    if (object.getStaff() != null) {
      jsonGenerator.writeStringField("Staff", object.getStaff());
    }
    if (object.getTitle() != null) {
      jsonGenerator.writeStringField("Title", object.getTitle());
    }
    if (object.getTitleKana() != null) {
      jsonGenerator.writeStringField("TitleKana", object.getTitleKana());
    }
    // The end marker is written only if this call opened the object, which keeps braces balanced
    // when it is embedded.
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
