/*
 * Converts a package-list entity to and from JSON using LoganSquare's Jackson streaming API. parse
 * walks the fields of one JSON object and hands each field to parseField. parseField reads the
 * "Packages" array itself, passing each element to the package mapper, and sends every other key
 * to the base-entity mapper. serialize writes the same shape in reverse: the Packages array first,
 * then the base fields inside the same braces.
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
 * パッケージ一覧エンティティとJsonデータの相互変換
 */
public final class APIPackageListEntity$$JsonObjectMapper extends JsonMapper<APIPackageListEntity> {
    private static final JsonMapper<APIBaseEntity> parentObjectMapper = LoganSquare.mapperFor(APIBaseEntity.class);
    private static final JsonMapper<APIPackageEntity> packageEntityMapper = LoganSquare.mapperFor(APIPackageEntity.class);

    @Override
    public APIPackageListEntity parse(JsonParser jp) throws IOException {
        APIPackageListEntity instance = new APIPackageListEntity();
        // When the parser has not been advanced yet, step to the first token, so parse works both
        // at the start of a stream and when an outer mapper has already positioned it on the
        // object.
        if (jp.getCurrentToken() == null) {
            jp.nextToken();
        }
        // Any non-object value, such as a JSON null or an array, is skipped whole and yields null
        // rather than an empty entity.
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            jp.skipChildren();
            return null;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            // Move from the field name onto its value before parseField; the skipChildren after it
            // discards any nested value parseField left unread, so the loop resumes at the next
            // field name.
            jp.nextToken();
            parseField(instance, fieldName, jp);
            jp.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(APIPackageListEntity objectParrent, String fieldName, JsonParser jp) throws IOException {
        if ("Packages".equals(fieldName)) {
            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<APIPackageEntity> collection = new ArrayList<APIPackageEntity>();
                // Each element token is passed to the package mapper, which reads that element
                // through to its end before the loop advances.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    APIPackageEntity entity = packageEntityMapper.parse(jp);
                    collection.add(entity);
                }
                objectParrent.setPackages(collection);
            } else {
                // Any non-array value, including JSON null, sets the list to null rather than to
                // an empty list.
                objectParrent.setPackages(null);
            }
        } else {
            // Other keys go to the base mapper so that inherited fields are filled on this same
            // instance.
            parentObjectMapper.parseField(objectParrent, fieldName, jp);
        }
    }

    @Override
    public void serialize(APIPackageListEntity object, JsonGenerator jgen, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jgen.writeStartObject();
        }
        List<APIPackageEntity> collection = object.getPackages();
        // A null list leaves the "Packages" key out entirely, while an empty list writes
        // "Packages":[].
        if (collection != null) {
            jgen.writeFieldName("Packages");
            jgen.writeStartArray();
            for (APIPackageEntity packageEntity : collection) {
                // Null elements are skipped, so the written array can be shorter than the list.
                if (packageEntity != null) {
                    packageEntityMapper.serialize(packageEntity, jgen, true);
                }
            }
            jgen.writeEndArray();
        }
        // Passing false makes the base fields go into the current object instead of opening a
        // nested one.
        parentObjectMapper.serialize(object, jgen, false);
        if (writeStartAndEnd) {
            jgen.writeEndObject();
        }
    }

}
