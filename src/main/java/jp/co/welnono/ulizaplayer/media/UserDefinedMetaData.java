package jp.co.welnono.ulizaplayer.media;

import java.util.List;

/**
 * Container class for User Defined Metadata.
 * <br>
 * <br>
 *
 */
public class UserDefinedMetaData {

    /**
     * Defines type of the meta data.
     */
    public static enum MetaDataType {
        /**
         * Set by the list constructor; urls and playPosition carry the data and cuetoneStr is
         * null.
         */
        LIVEMIDROLL,

        /**
         * Set by the String constructor; cuetoneStr carries the data, urls is null and
         * playPosition is 0.
         */
        CUETONE,
        
    }
    
    private List<String> urls;
    
    private int playPosition;

    private String cuetoneStr;
    
    private MetaDataType metaDataType;


    /**
     * Creates an instance of UserDefinedMetaData.
     * 
     * @param urls
     *          List of vast xml urls obtained from User Defined Metadata.
     * @param playPosition
     *          Time in millisecond that the live preroll ad should be played.
     */
    public UserDefinedMetaData(List<String> urls, int playPosition) {
        this.urls = urls;
        this.playPosition = playPosition;
        // Each constructor fixes the type. Callers should check getMetaDataType() before reading
        // the fields of one kind.
        this.metaDataType = MetaDataType.LIVEMIDROLL;
    }

    /**
     * Creates an instance of UserDefinedMetaData.
     * 
     * @param cuetone
     *          Cuetone string.
     */
    public UserDefinedMetaData(String cuetone) {
        this.cuetoneStr = cuetone;
        // urls stays null and playPosition stays 0 for this type.
        this.metaDataType = MetaDataType.CUETONE;
    }

    /**
     * Gets vast xml urls.
     * @return the urls
     */
    public List<String> getUrls() {
        return urls;
    }

    /**
     * Gets time in millisecond that the live preroll ad should be played.
     * @return the playPosition
     */
    public int getPlayPosition() {
        return playPosition;
    }    

    /**
     * Gets the cuetone string.
     * @return the cuetoneStr
     */
    public String getCuetoneStr() {
        return cuetoneStr;
    }    

    /**
     * Gets type of the metadata.
     * @return the metaDataType
     */
    public MetaDataType getMetaDataType() {
        return metaDataType;
    }
}
