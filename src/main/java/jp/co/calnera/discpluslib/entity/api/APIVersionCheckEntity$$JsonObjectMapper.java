/*
 * Converts a version-check entity to and from JSON. parse loops over the fields of one object,
 * parseField reads "NeedsUpdate" itself and passes other keys to the base mapper, and serialize
 * writes the flag followed by the base fields in the same object.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class APIVersionCheckEntity$$JsonObjectMapper extends JsonMapper<APIVersionCheckEntity> {
    private static final JsonMapper<APIBaseEntity> parentObjectMapper = LoganSquare.mapperFor(APIBaseEntity.class);

    @Override
    public APIVersionCheckEntity parse(JsonParser jp) throws IOException {
        APIVersionCheckEntity instance = new APIVersionCheckEntity();
        // If the parser has not started yet, advance it to the first token so that an object can
        // be recognised.
        if (jp.getCurrentToken() == null) {
            jp.nextToken();
        }
        // Non-object input is skipped and returns null instead of an entity.
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            jp.skipChildren();
            return null;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            parseField(instance, fieldName, jp);
            jp.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(APIVersionCheckEntity objectParrent, String fieldName, JsonParser jp) throws IOException {
        if ("NeedsUpdate".equals(fieldName)) {
            // Jackson's getValueAsString converts a string or scalar value to text and returns the
            // given default, null here, for JSON null, objects and arrays.
            objectParrent.setNeesdUpdate(jp.getValueAsString(null));
        } else {
            parentObjectMapper.parseField(objectParrent, fieldName, jp);
        }
    }

    @Override
    public void serialize(APIVersionCheckEntity object, JsonGenerator jgen, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jgen.writeStartObject();
        }
        // A null flag omits the key from the output.
        if (object.getNeesdUpdate() != null) {
            jgen.writeStringField("NeedsUpdate", object.getNeesdUpdate());
        }
        // Base fields are written inside the current object, without extra braces.
        parentObjectMapper.serialize(object, jgen, false);
        if (writeStartAndEnd) {
            jgen.writeEndObject();
        }
    }

}
