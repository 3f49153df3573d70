/*
 * Turns a JSON array of side-menu entries into items holding a display name, title, icon alias and
 * URL. parse reads each entry and swaps the name and title for the resource lookup result when
 * that result is not empty. It then fills a Builder, whose create rejects any item without a name
 * or URL, and parse drops such entries. Items compare and hash by all four fields together.
 */
package jp.co.welnono.ulizaplayer.sidemenu;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SidemenuItem implements SidemenuItemInterface {
	
	private static final String JSON_KEY_DISPLAY_NAME   = "display-name";
	private static final String JSON_KEY_TITLE          = "title";
	private static final String JSON_KEY_THUMBNAIL_ALIAS= "thumbnail-alias";
	private static final String JSON_KEY_URL            = "url";

	/** Display name */
	public String mDisplayName;

    /** Title */
    public String mTitle;

    /** Thumbnail alias for Awsomefont */
    public String mThumbnailAlias;

	/** URL */
	public String mUrl;


	/**
	 * Private, so new items come only from the nested Builder.
	 */
	private SidemenuItem() {
	}

    @Override
    public String getThumbnailAlias() {
        return mThumbnailAlias;
    }

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}


	@Override
	public String getUrl() {
		return mUrl;
	}


    /* (非 Javadoc)
     * @see jp.co.welnono.ulizaplayer.sidemenu.SidemenuItemInterface#getTitle()
     */
    @Override
    public String getTitle() {
        return mTitle;
    }


	/* (非 Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Fields are combined in the same order equals checks them, with null counting as 0; e.g.
		// only a display name "A" (hash 65) gives 31+65=96, then 96·31·31·31 = 2859936.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mDisplayName == null) ? 0 : mDisplayName.hashCode());
        result = prime * result + ((mThumbnailAlias == null) ? 0 : mThumbnailAlias.hashCode());
		result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
        result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
		return result;
	}


	/* (非 Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Exact class match is required, then each field is compared null-aware; two items with
		// every field null are equal.
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		
		SidemenuItem other = (SidemenuItem) obj;
		if (mDisplayName == null) {
			if (other.mDisplayName != null) return false;
		} else if (!mDisplayName.equals(other.mDisplayName)) return false;
        if (mThumbnailAlias == null) {
            if (other.mThumbnailAlias != null)return false;
        } else if (!mThumbnailAlias.equals(other.mThumbnailAlias)) return false;
		if (mTitle == null) {
			if (other.mTitle != null) return false;
		} else if (!mTitle.equals(other.mTitle)) return false;
        if (mUrl == null) {
            if (other.mUrl != null) return false;
        } else if (!mUrl.equals(other.mUrl)) return false;
		
		return true;
	}
	
	
	/**
	 * JSONデータからサイドメニュー情報をparseする
	 * 
	 * @param list
	 * @throws org.json.JSONException 
	 */
	static public void parse(Context context, List<SidemenuItemInterface> list, byte[] buff) throws JSONException {
		
		// A missing list or an empty buffer is an argument error, reported before any JSON is
		// read.
		if (list == null || buff == null || buff.length == 0) {
			throw new IllegalArgumentException();
		}
		
		// Bytes are decoded with the platform default charset; malformed JSON, or a non-object
		// element reached by getJSONObject, throws JSONException out of parse, and items added
		// before that stay in the list.
		final JSONArray ary = new JSONArray(new String(buff));
		if (ary == null || ary.length() == 0) {
			return;
		}
		
		for (int i = 0; i < ary.length(); i++) {
			final JSONObject itemJson = ary.getJSONObject(i);
			
			// Entries lacking either required key are skipped without error.
			if (itemJson.has(JSON_KEY_DISPLAY_NAME) && itemJson.has(JSON_KEY_URL)) {
				final SidemenuItem.Builder builder = new SidemenuItem.Builder();
				
				if (itemJson.has(JSON_KEY_DISPLAY_NAME)) {
                    String origDisplayName = itemJson.getString(JSON_KEY_DISPLAY_NAME);
                    // The raw value is passed to ResourceUtils.getString, and its result is used
                    // unless empty, in which case the raw value is kept.
                    String wordDisplayName = ResourceUtils.getString(context, origDisplayName);
                    if(TextUtils.isEmpty(wordDisplayName))wordDisplayName=origDisplayName;
					builder.setDisplayName(wordDisplayName);
				}
                if (itemJson.has(JSON_KEY_TITLE)) {
                    String origTitle = itemJson.getString(JSON_KEY_TITLE);
                    String wordTitle = ResourceUtils.getString(context, origTitle);
                    if(TextUtils.isEmpty(wordTitle))wordTitle=origTitle;
                    builder.setTitle(wordTitle);
                }
                if (itemJson.has(JSON_KEY_THUMBNAIL_ALIAS)) {
                    builder.setThumbnailAlias(itemJson.getString(JSON_KEY_THUMBNAIL_ALIAS));
                }
				
				// The key's presence was checked above, so only the value itself is read here.
				builder.setUrl(itemJson.getString(JSON_KEY_URL));
				
				try {
					list.add(builder.create());
				} catch (IllegalStateException e) {
					// display-name or url is an empty string: skipped like an entry missing them.
				}
			}
		}
	}
	
	
	
	/**
	 * Fills one item in place and create returns that same instance, so setters called after
	 * create change the item already handed out.
	 */
	public static class Builder {
		private final SidemenuItem mItem;
		
		public Builder() {
			mItem = new SidemenuItem();
		}
		
		public SidemenuItem.Builder setDisplayName(String name) {
			mItem.mDisplayName = name;
			return this;
		}
        public SidemenuItem.Builder setTitle(String title) {
            mItem.mTitle = title;
            return this;
        }
        public SidemenuItem.Builder setThumbnailAlias(String thumbnailAlias) {
            mItem.mThumbnailAlias = thumbnailAlias;
            return this;
        }

		public SidemenuItem.Builder setUrl(String url) {
			mItem.mUrl = url;
			return this;
		}
		
		public SidemenuItem create() {
			// TextUtils.isEmpty treats null and "" alike, so an unset and an empty name or URL
			// both fail.
			if (TextUtils.isEmpty(mItem.mDisplayName) || TextUtils.isEmpty(mItem.mUrl)) {
				throw new IllegalStateException("DisplayName and URL must be set");
			}
			return mItem;
		}
	}
}
