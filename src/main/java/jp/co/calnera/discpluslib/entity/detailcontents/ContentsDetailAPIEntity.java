/*
 * Builds detail-screen data for a package from an API response. initData copies the package's
 * header values into the inherited fields, keeps the audition and content lists from the API
 * entity, and picks jacket and banner images by device type. getAudition gives position-checked
 * access to auditions.
 */
package jp.co.calnera.discpluslib.entity.detailcontents;

import java.util.List;

import jp.co.calnera.discpluslib.entity.api.APIAuditionEntity;
import jp.co.calnera.discpluslib.entity.api.APIContentEntity;
import jp.co.calnera.discpluslib.entity.api.APIImageURLEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageEntity;

/**
 * API経由のコンテンツ詳細情報
 */
public class ContentsDetailAPIEntity extends ContentsDetailEntity {
    /** 試聴情報 */
    private List<APIAuditionEntity> auditions;
    /** コンテンツ情報 */
    private List<APIContentEntity> contents;

    @Override
    public int getCountContents() {
        return 0;
    }

    @Override
    public int getCountAuditions(){
        return auditions.size();
    }

    /**
     * The API lists are kept as returned rather than copied. Tablets take entry 0 of the jacket
     * and banner lists, and other devices take entry 1, so both lists need at least two entries in
     * the non-tablet case.
     */
    public void initData(APIPackageEntity apiModel, boolean isUsingTablet){
        this.id = apiModel.getId();
        this.title = apiModel.getTitle();
        this.releaseDate = apiModel.getReleaseDate();
        this.makerURL = apiModel.getMakerURL();
        this.artist = apiModel.getArtist();
        this.description = apiModel.getDescription();
        this.copyright = apiModel.getCopyright();
        this.auditions = apiModel.getAuditions();
        this.contents = apiModel.getContents();
        this.musicCount = apiModel.getMusicCount();
        //ジャケット(バナー)の選択
        List<APIImageURLEntity> jacketList = apiModel.getJacketURL();
        List<APIImageURLEntity> bannerList = apiModel.getBannerURL();
        if(isUsingTablet){
            this.jackageImgURL = jacketList.get(0).getId();//Lサイズのジャケ
            this.bannerImgURL = bannerList.get(0).getId();//Lサイズのバナー
        }
        else{
            this.jackageImgURL = jacketList.get(1).getId();//Mサイズのジャケ
            this.bannerImgURL = bannerList.get(1).getId();//Mサイズのバナー
        }
    }

    public APIContentEntity getContent(int position) {
        //TODO 未実装
        return null;
    }

    public APIAuditionEntity getAudition(int position) {
        // Positions past the end give null; with 3 auditions, position 3 passes 2 < 3 and returns
        // null.
        return (auditions.size() - 1 < position) ? null :auditions.get(position);
    }

    public List<APIAuditionEntity> getAuditions() {
        return auditions;
    }

    public void setAuditions(List<APIAuditionEntity> auditions) {
        this.auditions = auditions;
    }


}
