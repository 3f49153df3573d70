/*
 * Plain data holder for a package record. LoganSquare annotations bind each field to a capitalized
 * JSON key, and the generated mapper reads and writes it only through the getters and setters. Int
 * fields stay 0 when their key is absent. String and List fields stay null. Lists are stored and
 * returned as the same object, not copied.
 */
package jp.co.calnera.discpluslib.entity.api;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

@JsonObject
public class APIPackageEntity {
    /**
     * Stays 0 when `ID` is missing or not numeric, so 0 cannot be told apart from an absent value.
     */
    @JsonField(name = "ID")
    private int id;

    /**
     * Held as text. A numeric JSON value is turned into its string form when parsed.
     */
    @JsonField(name = "No")
    private String no;

    @JsonField(name = "Title")
    private String title;

    @JsonField(name = "TitleKana")
    private String titleKana;

    @JsonField(name = "Genre")
    private String genre;

    @JsonField(name = "GenreSub")
    private String genreSub;

    @JsonField(name = "Description")
    private String description;

    /**
     * Held as the raw string from JSON, with no date parsing or checking.
     */
    @JsonField(name = "ReleaseDate")
    private String releaseDate;

    @JsonField(name = "Duration")
    private String duration;

    @JsonField(name = "Specification")
    private String specification;

    @JsonField(name = "MakerURL")
    private String makerURL;

    /**
     * Stays 0 when absent. It is always written on serialization, so a missing price comes back as
     * 0.
     */
    @JsonField(name = "Price")
    private int price;

    /**
     * Null when the key is missing or its value is not an array. An empty array gives an empty
     * list. Parsed lists may contain null entries for elements that were not objects.
     */
    @JsonField(name = "BannerURL")
    private List<APIImageURLEntity> bannerURL;

    /**
     * Uses the same element type and rules as `bannerURL`, parsed by the same shared nested
     * mapper.
     */
    @JsonField(name = "JacketURL")
    private List<APIImageURLEntity> jacketURL;

    @JsonField(name = "Artist")
    private String artist;

    @JsonField(name = "ArtistKana")
    private String artistKana;

    /**
     * Stays 0 when absent. Nothing here ties it to the size of `contents`.
     */
    @JsonField(name = "MusicCount")
    private int musicCount;

    @JsonField(name = "Category")
    private String category;

    @JsonField(name = "Staff")
    private String staff;

    /**
     * Null unless the JSON value is an array. Each element is parsed by the audition mapper, and
     * null elements are skipped on output.
     */
    @JsonField(name = "Auditions")
    private List<APIAuditionEntity> auditions;

    /**
     * Int held as received, with 0 when absent. No range or meaning is enforced here.
     */
    @JsonField(name = "Availability")
    private int availability;

    @JsonField(name = "AvailableDate")
    private String availableDate;

    @JsonField(name = "Copyright")
    private String copyright;

    @JsonField(name = "Copyright")
    private String corporate;

    /**
     * Null unless the JSON value is an array. Elements are built by the content mapper.
     */
    @JsonField(name = "Contents")
    private List<APIContentEntity> contents;

    public int getId() {
        return id;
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

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getGenreSub() {
        return genreSub;
    }

    public void setGenreSub(String genreSub) {
        this.genreSub = genreSub;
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

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getMakerURL() {
        return makerURL;
    }

    public void setMakerURL(String makerURL) {
        this.makerURL = makerURL;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this entity and in
     * later serialization.
     */
    public List<APIImageURLEntity> getBannerURL() {
        return bannerURL;
    }

    /**
     * Stores the given reference without copying. Passing null makes serialization leave out the
     * `BannerURL` key.
     */
    public void setBannerURL(List<APIImageURLEntity> bannerURL) {
        this.bannerURL = bannerURL;
    }

    public List<APIImageURLEntity> getJacketURL() {
        return jacketURL;
    }

    public void setJacketURL(List<APIImageURLEntity> jacketURL) {
        this.jacketURL = jacketURL;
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

    public int getMusicCount() {
        return musicCount;
    }

    public void setMusicCount(int musicCount) {
        this.musicCount = musicCount;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStaff() {
        return staff;
    }

    public void setStaff(String staff) {
        this.staff = staff;
    }

    /**
     * Returns the live list, so edits to it change what this entity serializes.
     */
    public List<APIAuditionEntity> getAuditions() {
        return auditions;
    }

    public void setAuditions(List<APIAuditionEntity> auditions) {
        this.auditions = auditions;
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

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public List<APIContentEntity> getContents() {
        return contents;
    }

    public void setContents(List<APIContentEntity> contents) {
        this.contents = contents;
    }

    public String getCorporate() {
        return corporate;
    }

    public void setCorporate(String corporate) {
        this.corporate = corporate;
    }
}
