/*
 * Builds detail-screen data for a package from the local database. initData fills the shared
 * header fields, addContent and addAuditions build the two lists, and the helper methods then
 * summarise the contents for other code: id lists, id/type/downloaded maps, an overall download
 * status, and whether every item is downloaded or downloading.
 */
package jp.co.calnera.discpluslib.entity.detailcontents;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calnera.discpluslib.models.DBAuditionModel;
import jp.co.calnera.discpluslib.models.DBPackageModel;

/**
 * DB経由のコンテンツ詳細情報
 */
public class ContentsDetailDBEntity extends ContentsDetailEntity {
    /**
     * ダウンロード済み状況のパラメータ
     */
    public enum DownloadedStatus{
        BOTH,//ダウンロード済み、未ダウンロードの混在
        ALLDOWNLOAD,//全てダウンロード済み
        ALLUNDOWNLOAD,//全部ダウンロード未だ
        NOCONTENTS//コンテンツが存在しない
    }

    /** 試聴情報 */
    private List<DBAuditionModel> auditions = new ArrayList<>();

    /** コンテンツ情報 */
    private List<CDContentInfoEntity> contents = new ArrayList<>();

    /**
     * Logs the count at debug level on every call, then returns the number of contents added so
     * far.
     */
    @Override
    public int getCountContents() {
        Log.d("★★", "" + contents.size());
        return contents.size();
    }

    @Override
    public int getCountAuditions(){
        return auditions.size();
    }

    /**
     * Only header fields are set here; contents and auditions must be added separately. Tablets
     * use the L image ids and other devices use the M ids.
     */
    public void initData(DBPackageModel dbModel, boolean isUsingTablet){
        this.id = dbModel.getId();
        this.title = dbModel.getTitle();
        this.releaseDate = dbModel.getReleaseDate();
        this.makerURL = dbModel.getMakerUrl();
        this.artist = dbModel.getArtist();
        this.description = dbModel.getDescription();
        this.copyright = dbModel.getCopyright();
        this.musicCount = dbModel.getMusicCount();
        if(isUsingTablet){
            this.jackageImgURL = dbModel.getImageJacketLId();
            this.bannerImgURL = dbModel.getImageBannerLId();
        }
        else{
            this.jackageImgURL = dbModel.getImageJacketMId();
            this.bannerImgURL = dbModel.getImageBannerMId();
        }
    }

    public CDContentInfoEntity getContent(int position) {
        // Positions at or past the end give null; with 2 contents, position 2 returns null.
        return (contents.size() - 1 < position) ? null : contents.get(position);
    }

    public DBAuditionModel getAudition(int position) {
        return (auditions.size() - 1 < position) ? null :auditions.get(position);
    }


    public void addContent(CDContentInfoEntity dbModel){
        contents.add(dbModel);
    }

    /**
     * A null list is ignored, and repeated calls append, so duplicates are possible.
     */
    public void addAuditions(List<DBAuditionModel> dbModels){
        if(dbModels != null)
            auditions.addAll(dbModels);
    }

    /**
     * 所有するコンテンツ情報のうち,ID、TypeとDLステータスのみを抜き出したList
     * コンテンツのダウンロード状態に関するヘルパー
     * @return
     */
    public List<Map<String, String>> getHasContentsInfoList(){
        // Each map holds three string values in the same order as contents; downloaded is "true"
        // or "false", and an id of 12 becomes "12".
        List<Map<String, String>> resultList = new ArrayList<>();
        for(CDContentInfoEntity entity: contents){
            Map<String, String> tmp = new HashMap<>();
            tmp.put("id", Integer.toString(entity.getId()));
            tmp.put("type", entity.getType());
            tmp.put("downloaded", Boolean.toString(entity.isDownloaded()));
            resultList.add(tmp);
        }
        return resultList;
    }

    /**
     * 所有するコンテンツ情報のうち, IDのみ抜き出したList
     * 各処理にコンテンツIDの情報だけを渡す場合に使用
     * @return
     */
    public List<Integer> getContentsIdList(){
        // Ids are returned in content order, and repeated content ids appear more than once.
        List<Integer> resultList = new ArrayList<>();
        for(CDContentInfoEntity entity: contents){
            resultList.add(entity.getId());
        }
        return resultList;
    }

    /**
     * Two flags record whether any downloaded item and any undownloaded item were seen. For
     * example, [downloaded, not] sets both and gives BOTH, while an empty list sets neither and
     * gives NOCONTENTS.
     */
    public DownloadedStatus getDownloadedStatus(){
        boolean isDownloaded = false;
        boolean isNotDownloaded = false;
        for (CDContentInfoEntity contentInfo : contents) {
            isDownloaded = (isDownloaded || contentInfo.isDownloaded())?true:false;
            isNotDownloaded = (isNotDownloaded || !contentInfo.isDownloaded())?true:false;
        }
        DownloadedStatus result;
        if (isDownloaded && isNotDownloaded) {
            result = DownloadedStatus.BOTH;
        } else if (isDownloaded) {
            result = DownloadedStatus.ALLDOWNLOAD;
        } else if (isNotDownloaded) {
            result = DownloadedStatus.ALLUNDOWNLOAD;
        } else {
            result = DownloadedStatus.NOCONTENTS;
        }
        return result;
    }

    public boolean isAllDownloading(){
        boolean isAllDownloading = true;
        for(CDContentInfoEntity entity:contents){
            // An item counts as covered when it is already downloaded or is downloading; the first
            // idle item ends the loop with false, and an empty list returns true.
            if(entity.isDownloaded() || entity.isDownloading()){
                continue;
            }
            else{
                isAllDownloading = false;
                break;
            }
        }
        return isAllDownloading;
    }
}
