/*
 * Holds one track row for the `track` table and is the object that DBTrackModel_Adapter reads and
 * writes. It is built in one of two ways: from an API track entity plus the content id it belongs
 * to, or empty so the adapter can fill it from a cursor. The row is identified by id and contentId
 * together. The three jacket id fields use 0 for "no image", and getImgIds turns the non-zero ones
 * into a list.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discpluslib.entity.api.APIImageURLEntity;
import jp.co.calnera.discpluslib.entity.api.APITrackInfoEntity;

public class DBTrackModel extends BaseModel {

    /**
     * Together with contentId this forms the table's composite primary key, so the same id may
     * appear once under each content id.
     */
    private int id;

    private int contentId;

    private String title;

    private String titleKana;

    private String artist;

    private String artistKana;

    private String album;

    private String albumKana;

    private String duration;

    private int size;

    private String hash;

    /**
     * A value of 0 means no image in this slot: the API constructor leaves it at 0 when the jacket
     * list is too short, and getImgIds skips any value that is not positive.
     */
    private int imageJacketLId;

    /**
     * Persisted in the `image_jacket_l_ext` column; the API constructor never assigns the three
     * jacket text fields, so they stay null until a setter or a cursor load fills them.
     */
    private String imageJacketLText;

    private int imageJacketMId;

    private String imageJacketMText;

    private int imageJacketSId;

    private String imageJacketSText;

    private String updateDateTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleKana() {
        return titleKana;
    }

    public void setTitleKana(String titleKana) {
        this.titleKana = titleKana;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtistKana() {
        return artistKana;
    }

    public void setArtistKana(String artistKana) {
        this.artistKana = artistKana;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbumKana() {
        return albumKana;
    }

    public void setAlbumKana(String albumKana) {
        this.albumKana = albumKana;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getImageJacketLId() {
        return imageJacketLId;
    }

    public void setImageJacketLId(int imageJacketLId) {
        this.imageJacketLId = imageJacketLId;
    }

    public String getImageJacketLText() {
        return imageJacketLText;
    }

    public void setImageJacketLText(String imageJacketLText) {
        this.imageJacketLText = imageJacketLText;
    }

    public int getImageJacketMId() {
        return imageJacketMId;
    }

    public void setImageJacketMId(int imageJacketMId) {
        this.imageJacketMId = imageJacketMId;
    }

    public String getImageJacketMText() {
        return imageJacketMText;
    }

    public void setImageJacketMText(String imageJacketMText) {
        this.imageJacketMText = imageJacketMText;
    }

    public int getImageJacketSId() {
        return imageJacketSId;
    }

    public void setImageJacketSId(int imageJacketSId) {
        this.imageJacketSId = imageJacketSId;
    }

    public String getImageJacketSText() {
        return imageJacketSText;
    }

    public void setImageJacketSText(String imageJacketSText) {
        this.imageJacketSText = imageJacketSText;
    }

    public String getUpdateDateTime() {
        return updateDateTime;
    }

    public void setUpdateDateTime(String updateDateTime) {
        this.updateDateTime = updateDateTime;
    }

    /**
     * Copies the scalar fields straight from the entity and takes contentId from the caller.
     * updateDateTime starts as an empty string, so the adapter writes text rather than NULL for
     * it. The jacket ids are taken by list position: index 0 goes to L, 1 to M and 2 to S, and any
     * entries beyond the third are ignored.
     */
    public DBTrackModel(int contentId, APITrackInfoEntity entity) {
        this.id = entity.getId();
        this.contentId = contentId;
        this.title = entity.getTitle();
        this.titleKana = entity.getTitleKana();
        this.artist = entity.getArtist();
        this.artistKana = entity.getArtistKana();
        this.album = entity.getAlbum();
        this.albumKana = entity.getAlbumKana();
        this.duration = entity.getDuration();
        this.size = entity.getSize();
        this.hash = entity.getHash();
        this.updateDateTime = "";

        List<APIImageURLEntity> jackets = entity.getJacketURL();
        // With no jacket list, the method returns early and all three jacket ids keep the int
        // default of 0, so getImgIds later returns an empty list.
        if (jackets == null) {
            return;
        }
        // Each slot is guarded by the list size. For example, a two-element list with ids 11 and
        // 12 gives L=11, M=12 and S=0.
        this.imageJacketLId = jackets.size() > 0 ? jackets.get(0).getId() : 0;
        this.imageJacketMId = jackets.size() > 1 ? jackets.get(1).getId() : 0;
        this.imageJacketSId = jackets.size() > 2 ? jackets.get(2).getId() : 0;
    }

    /**
     * The adapter's newInstance needs a no-argument constructor, so it can create an empty model
     * and then populate it through the setters in loadFromCursor.
     */
    public DBTrackModel() {

    }

    /**
     * Returns the jacket ids in the order L, M, S, keeping only positive ones. For example, L=5,
     * M=0 and S=9 yield [5, 9]. A new list is built on each call, and it is empty when no jacket
     * id is set.
     */
    public List<Integer> getImgIds() {
        List<Integer> ids = new ArrayList<>();
        if (this.imageJacketLId > 0) {
            ids.add(imageJacketLId);
        }

        if (this.imageJacketMId > 0) {
            ids.add(imageJacketMId);
        }

        if (this.imageJacketSId > 0) {
            ids.add(imageJacketSId);
        }
        return ids;
    }
}
