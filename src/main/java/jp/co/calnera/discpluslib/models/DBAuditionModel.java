/*
 * Holds one preview row of a package. The two filled constructors set the owning package, either
 * alone or with the title, duration, tag and url copied from an API audition entity. Setters
 * change single columns, and the class also implements PublicAudition.
 */
package jp.co.calnera.discpluslib.models;

import com.raizlabs.android.dbflow.structure.BaseModel;

import jp.co.calnera.discpluslib.entity.api.APIAuditionEntity;
import jp.co.calnera.discpluslib.entity.detailcontents.PublicAudition;

/**
 * One row of the `auditions` table: a preview file of a package. The id is the row's own
 * autoincrement key.
 */
public class DBAuditionModel extends BaseModel implements PublicAudition {

    private int id;

    private int packageId;

    private String title;

    private String duration;

    private String tag;

    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets only the owning package; title, duration, tag and url stay null and id stays 0 until
     * set.
     */
    public DBAuditionModel(int packageId) {
        this.packageId = packageId;
    }

    /**
     * Copies four values from the API entity but not an id, so id stays 0 until the row gets its
     * own key; entity must not be null.
     */
    public DBAuditionModel(int packageId, APIAuditionEntity entity) {
        this.packageId = packageId;
        this.title = entity.getTitle();
        this.duration = entity.getDuration();
        this.tag = entity.getTag();
        this.url = entity.getUrl();
    }

    /**
     * DBFlow builds rows through a no-argument constructor when it reads them, so this one must
     * stay.
     */
    public DBAuditionModel() {}
}
