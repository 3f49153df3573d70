package jp.co.calnera.discpluslib.entity.detailcontents;

/**
 * DB/API共通の試聴情報のインターフェース
 */
public interface PublicAudition {
    /**
     * 試聴情報のtrackID
     * @return
     */
    public int getId();
}
