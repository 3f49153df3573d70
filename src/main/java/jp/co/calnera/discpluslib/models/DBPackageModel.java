/*
 * Holds one disc package row as a DBFlow BaseModel, filled either through its setters or from an
 * APIPackageEntity returned by the API. The API constructor copies the scalar fields and picks the
 * content type from whether an artist is present. It sets the two date-time style fields to blanks
 * and flattens the banner and jacket image lists into three id slots each. getImgIds turns those
 * slots back into a list of the image ids that are set, so callers can act on every stored image
 * of the package.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discpluslib.entity.api.APIImageURLEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageEntity;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;

public class DBPackageModel extends BaseModel {
    /**
     * Taken from the API entity's id by the API constructor; the table class exposes it as the
     * integer id column.
     */
    private int id;

    private String no;

    /**
     * Stored as a ContentType name; the API constructor sets MUSIC when the entity has an artist
     * and MOVIE otherwise.
     */
    private String type;

    private String title;

    private String titleKana;

    private String artist;

    private String artistKana;

    private String category;

    private String genre;

    private String genreSub;

    private int musicCount;

    private String description;

    private String releaseDate;

    private String newDeadlineDate;

    private String duration;

    private String staff;

    private String specification;

    private String makerUrl;

    /**
     * availability and price are primitive ints, so a model built with the no-argument constructor
     * reads 0 for them until a setter is called.
     */
    private int availability;

    private String availableDate;

    private int price;

    /**
     * Image slots come in pairs of an id and a text value, for large, medium and small banners and
     * jackets. An id of 0 means the slot is empty, and getImgIds skips any id that is not
     * positive.
     */
    private int imageBannerLId;
    private String imageBannerLText;

    private int imageBannerMId;
    private String imageBannerMText;

    private int imageBannerSId;
    private String imageBannerSText;

    private int imageJacketLId;
    private String imageJacketLText;

    private int imageJacketMId;
    private String imageJacketMText;

    private int imageJacketSId;
    private String imageJacketSText;

    private String copyright;

    private String updateDateTime;

    public int getId() {
        return this.id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public String getNo() {
        return no;
    }
    public void setNo(String no) {
        this.no = no;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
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

    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }

    public String getGenre() {
        return genre;
    }
    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getGenreSub() {
        return this.genreSub;
    }
    public void setGenreSub(String genreSub) {
        this.genreSub = genreSub;
    }

    public int getMusicCount() {
        return musicCount;
    }
    public void setMusicCount(int musicCount) {
        this.musicCount = musicCount;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public String getReleaseDate() {
        return releaseDate;
    }
    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getNewDeadlineDate() {
        return newDeadlineDate;
    }
    public void setNewDeadlineDate(String newDeadlineDate) {
        this.newDeadlineDate = newDeadlineDate;
    }

    public String getDuration() {
        return duration;
    }
    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getStaff() {
        return staff;
    }
    public void setStaff(String staff) {
        this.staff = staff;
    }

    public String getSpecification() {
        return specification;
    }
    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getMakerUrl() {
        return makerUrl;
    }
    public void setMakerUrl(String makerUrl) {
        this.makerUrl = makerUrl;
    }

    public int getAvailability() {
        return availability;
    }
    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public String getAvailableDate() {
        return availableDate;
    }
    public void setAvailableDate(String availableDate) {
        this.availableDate = availableDate;
    }

    public int getPrice() {
        return price;
    }
    public void setPrice(int price) {
        this.price = price;
    }

    public int getImageBannerLId() {
        return imageBannerLId;
    }
    public void setImageBannerLId(int imageBannerLId) {
        this.imageBannerLId = imageBannerLId;
    }

    public String getImageBannerLText() {
        return imageBannerLText;
    }
    public void setImageBannerLText(String imageBannerLText) {
        this.imageBannerLText = imageBannerLText;
    }

    public int getImageBannerMId() {
        return imageBannerMId;
    }
    public void setImageBannerMId(int imageBannerMId) {
        this.imageBannerMId = imageBannerMId;
    }

    public String getImageBannerMText() {
        return imageBannerMText;
    }
    public void setImageBannerMText(String imageBannerMText) {
        this.imageBannerMText = imageBannerMText;
    }

    public int getImageBannerSId() {
        return imageBannerSId;
    }
    public void setImageBannerSId(int imageBannerSId) {
        this.imageBannerSId = imageBannerSId;
    }

    public String getImageBannerSText() {
        return imageBannerSText;
    }
    public void setImageBannerSText(String imageBannerSText) {
        this.imageBannerSText = imageBannerSText;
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

    public String getCopyright() {
        return copyright;
    }
    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getUpdateDateTime() {
        return updateDateTime;
    }
    public void setUpdateDateTime(String updateDateTime) {
        this.updateDateTime = updateDateTime;
    }

    /**
     * Builds a row from an API entity, which must not be null because every field is read from it.
     * Example: an entity with a non-null artist, a banner list of ids [5, 6] and a null jacket
     * list yields type MUSIC, banner L 5, M 6, S 0, and all jacket ids 0.
     */
    public DBPackageModel(APIPackageEntity model){
        this.id = model.getId();
        this.no = model.getNo();
        // Only null picks MOVIE; an artist that is an empty string still gives MUSIC.
        this.type = (model.getArtist() != null) ? ContentType.MUSIC.toString() : ContentType.MOVIE.toString();
        this.title          = model.getTitle();
        this.titleKana      = model.getTitleKana();
        this.artist         = model.getArtist();
        this.artistKana     = model.getArtistKana();

        this.category = model.getCategory();
        this.genre = model.getGenre();
        this.genreSub = model.getGenreSub();
        this.musicCount = model.getMusicCount();
        this.description = model.getDescription();
        this.releaseDate = model.getReleaseDate();
        // This field and updateDateTime start as an empty string rather than null, and nothing
        // from the entity is read for them.
        this.newDeadlineDate = "";
        this.duration = model.getDuration();
        this.staff = model.getStaff();
        this.specification = model.getSpecification();
        this.makerUrl = model.getMakerURL();
        this.availability = model.getAvailability();
        this.availableDate = model.getAvailableDate();
        this.price = model.getPrice();
        this.copyright = model.getCopyright();
        this.updateDateTime = "";

        // Only the image IDs are taken over here (large, medium, small)
        List<APIImageURLEntity> bannerArray = model.getBannerURL();
        if(bannerArray != null){
            this.updateDateTime = "";
            // List position decides the size: index 0 is large, 1 medium and 2 small. A list
            // shorter than three leaves the missing slots at 0, and entries past the third are
            // ignored.
            this.imageBannerLId = bannerArray.size() > 0 ? bannerArray.get(0).getId() : 0;
            this.imageBannerMId = bannerArray.size() > 1 ? bannerArray.get(1).getId() : 0;
            this.imageBannerSId = bannerArray.size() > 2 ? bannerArray.get(2).getId() : 0;
        }

        // Same position-to-size mapping as for banners; with a null list the jacket ids keep their
        // default 0.
        List<APIImageURLEntity> jacketArray = model.getJacketURL();
        if(jacketArray != null){
            this.imageJacketLId = jacketArray.size() > 0 ? jacketArray.get(0).getId() : 0;
            this.imageJacketMId = jacketArray.size() > 1 ? jacketArray.get(1).getId() : 0;
            this.imageJacketSId = jacketArray.size() > 2 ? jacketArray.get(2).getId() : 0;
        }
    }

    /**
     * Leaves every field at its Java default, 0 or null, for filling through the setters.
     */
    public DBPackageModel(){
    }

    /**
     * Returns a new list of the set image ids in a fixed order: jacket large, medium, small, then
     * banner large, medium, small. Only positive ids go in, so empty slots drop out, and an id
     * stored in two slots appears twice. Example: jacket ids 11, 12, 0 and banner ids 0, 0, 30
     * give [11, 12, 30]. An empty result means no image id is set.
     */
    public List<Integer> getImgIds(){
        List<Integer> imgIds = new ArrayList<Integer>();
        if(this.imageJacketLId > 0)imgIds.add(this.imageJacketLId);
        if(this.imageJacketMId > 0)imgIds.add(this.imageJacketMId);
        if(this.imageJacketSId > 0)imgIds.add(this.imageJacketSId);
        if(this.imageBannerLId > 0)imgIds.add(this.imageBannerLId);
        if(this.imageBannerMId > 0)imgIds.add(this.imageBannerMId);
        if(this.imageBannerSId > 0)imgIds.add(this.imageBannerSId);
        return imgIds;
    }
}
