/*
 * Turns a JSON array of playlist entries into a list of MoviePlayerParam values, each built from
 * the entry's URL with its index and playback speed. When any entry is malformed, the whole input
 * is rejected with null. After parsing, callers work with list positions: getFirstIndex picks the
 * starting position by speed 1.0, getNextIndex steps through positions cyclically, and
 * isPlaybackrateList tells whether the speeds vary. checkDuplicateIndex only compares neighbours,
 * so sorting with IndexComparator first lets it catch every repeated index value.
 */
package jp.co.welnono.ulizaplayer.media;

import android.net.Uri;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;

import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VariantPlaylist
 * JSON_DATA
 * [
 * 	{
 * 		"index": number,			    <-インデックス値
 * 		"playbackrate": 1.0,		    <-再生速度
 * 		"url": "template string(url)“	<-再生コンテンツURL
 * 	}
 * ]
 */
public class VariantPlaylist extends ArrayList<MoviePlayerParam> {
    private static final String TAG = VariantPlaylist.class.getSimpleName();

    private static final String KEY_INDEX = "index";
    private static final String KEY_PLAYBACK_RATE = "playbackrate";
    private static final String KEY_CONTENTS_URL = "url";

    /**
     * Speed that marks the starting entry; it is compared with exact equality against the stored,
     * already rounded speeds.
     */
    public static final Double FIRST_INDEX_KEYVALUE = 1.0;
    /**
     * Lowest speed accepted after rounding to one decimal; anything smaller rejects the whole
     * playlist.
     */
    public static final Double MIN_PLAYBACKRATE_VALUE = 0.1;
    public static final int MIN_INDEX_VALUE = 0;

    /**
     * 初期indexが見つからない場合の値
     */
    public static final int FIRST_INDEX_NOT_FOUND = -1;

    /**
     * 有効JSONかつ必須項目が存在するJSONを渡されたこのメソットで検証済みかを判断
     * @param jsonStr JSON string
     * @return null: 必須項目が欠落している場合 , VariantPlaylist: 必須項目がすべてそろっている場合
     */
    public static VariantPlaylist buildFromJson(String jsonStr) {
        // An input of "[]" skips the loop and returns this list empty rather than null.
        VariantPlaylist player_pram_list = new VariantPlaylist();
        if(TextUtils.isEmpty(jsonStr)){
            return null;
        }
        try {
            // Input that is not a JSON array, or an element that is not an object, throws
            // JSONException and ends in null.
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int ix = 0; ix < jsonArray.length(); ix++) {
                JSONObject jsobj = jsonArray.getJSONObject(ix);
                // Stays -1 when the key is missing or its value is not an Integer, for example 2.5
                // or "2"; the check below then rejects the playlist.
                int index = FIRST_INDEX_NOT_FOUND;
                double playbackrate = 1.0;
                String url = null;
                Object objEx;

                //Index Value
                if(jsobj.has(KEY_INDEX)){
                    objEx = jsobj.get(KEY_INDEX);
                    Log.d(TAG, "indexObj.getClass()="+objEx.getClass());
                    if(objEx instanceof Integer){
                        index = new Integer((Integer)objEx);
                    }
                }

                if(index <0){
                    Log.d(TAG,"invalid index="+index);
                    return null;
                }

                //再生速度
                if(jsobj.has(KEY_PLAYBACK_RATE)){
                    // Speed is rounded in two steps: up to two decimals, then truncated to one.
                    // The first step absorbs binary error below the true value, so 0.15 (held as
                    // 0.1499...) becomes 0.15 and then 0.1, and 1.25 becomes 1.2. A non-numeric
                    // value throws JSONException.
                    BigDecimal bd_playbackrate = new BigDecimal(jsobj.getDouble(KEY_PLAYBACK_RATE)).setScale(2, BigDecimal.ROUND_CEILING);
                    playbackrate = bd_playbackrate.setScale(1, BigDecimal.ROUND_DOWN).doubleValue();
                    // Rejects speeds under 0.1 after rounding, such as 0.09 (which becomes 0.0) or
                    // any negative value.
                    if(MIN_PLAYBACKRATE_VALUE.compareTo(playbackrate) > 0){
                        Log.d(TAG,"Invalid Value Playbackrate="+playbackrate);
                        return null;
                    }
                }
                //url
                if(jsobj.has(KEY_CONTENTS_URL)){
                    objEx = jsobj.get(KEY_CONTENTS_URL);
                    Log.d(TAG, "urlObj.getClass()="+objEx.getClass());
                    if(objEx instanceof String){
                        url = new String((String)objEx);
                    }
                    if(!TextUtils.isEmpty(url)){
                        Uri plist_uri = Uri.parse(url);
                        PlayerStartParam vplaystparam = new PlayerStartParam(plist_uri);
                        vplaystparam.clearPanoramaParam();
                        MoviePlayerParam.Builder builder = MoviePlayerParam.Builder.builderFromAppStartParam(vplaystparam);
                        // Each param is marked as a non-local playlist item that carries the JSON
                        // index and the rounded speed.
                        builder.setIndex(index);
                        builder.setIsPlayList(true);
                        builder.setIsLocalMedia(false);
                        builder.setSpeed(playbackrate);
                        player_pram_list.add(builder.build());
                    }
                }
                // A missing, non-string or empty url fails the whole playlist, even when earlier
                // entries were already added.
                if(TextUtils.isEmpty(url)) {
                    Log.d(TAG, "invalid url.");
                    return null;
                }
                Log.d(TAG, "index="+index);
                Log.d(TAG, "playbackrate="+playbackrate);
                Log.d(TAG, "url="+url);

            }
        } catch (JSONException jsex) {
            Log.d(TAG, "JSONException="+jsex);
            return null;
        }
        return player_pram_list;
    }


    /**
     * Returns the list position, not the stored index value, of the first entry whose speed is
     * exactly 1.0. For speeds [0.5, 1.0, 1.5] it returns 1; an empty list, or one with no 1.0
     * speed, gives FIRST_INDEX_NOT_FOUND.
     */
    public int getFirstIndex(){
        int result_index = 0;
        int ix=0;
        Double drate;
        //再生速度が1.0のindex値を探す
        for(ix=0;ix<this.size();ix++){
            drate = new Double(this.get(ix).getSpeed());
            if (FIRST_INDEX_KEYVALUE.compareTo(drate)==0){
                result_index = ix;
                break;
            }
        }
        // The loop ran to the end without a break, meaning no entry had speed 1.0.
        if(this.size() <= ix){
            result_index = FIRST_INDEX_NOT_FOUND;
        }
        Log.d(TAG, "getFirstIndex() resultIndex="+result_index);
        return result_index;
    }


    /**
     * Steps a position forward and wraps to 0 only when it reaches size; with three entries, 2
     * gives 0. A position beyond that is returned as it is.
     */
    public int getNextIndex(int cuurent_index){
        int result_index = cuurent_index + 1;
        //末尾を超えた場合は最初に戻す
        if(this.size() == result_index){
            result_index = 0;
        }
        return result_index;
    }

    /**
     * 1.0以外の再生速度が含まれていれば再生速度切替用のプレイリストと判断する。
     * @return true 再生速度切替 / false 再生速度切替以外
     */
    public boolean isPlaybackrateList(){
        int ix=0;
        Double drate;
        boolean result = true;
        //全ての再生速度が1.0の場合は、再生速度切替用のプレイリストではない。
        for(ix=0;ix<this.size();ix++){
            drate = new Double(this.get(ix).getSpeed());
            if (FIRST_INDEX_KEYVALUE.compareTo(drate)!=0){
                break;
            }
        }
        // No entry broke the loop, so all speeds are 1.0 or the list is empty; both cases give
        // false.
        if(this.size() <= ix){
            result = false;
        }
        Log.d(TAG, "isPlaybackrateList() result="+result);

        return result;
    }

    /**
     * 隣り合う要素のindex値が重複していないかを確認
     * @return true 重複なし / false index値が重複している
     */
    public boolean checkDuplicateIndex(){
        // The initial 0 is never compared because position 0 is skipped. [1, 2, 1] passes, since
        // only adjacent values are checked.
        int pre_index = 0;
        int index;
        for(int ix=0;ix<this.size();ix++) {
            index = this.get(ix).getIndex();
            if(0 != ix && index == pre_index) {
                Log.d(TAG, "checkDuplicateIndex() Duplicate index.");
                return false;
            }

            pre_index = index;
            Log.d(TAG, "checkDuplicateIndex() i="+ix+", index="+index);
        }
        return true;
    }


    /**
     * 再生速度による昇順ソート用内部クラス
     */
    static public class PlaybackrateComparator implements Comparator<MoviePlayerParam> {
        @Override
        public int compare(MoviePlayerParam lhs, MoviePlayerParam rhs) {
            Log.enter(TAG, "compare", "");
            return Double.compare(lhs.getSpeed(), rhs.getSpeed());
        }
    }

    /**
     * Index値による昇順ソート用内部クラス
     */
    static public class IndexComparator implements Comparator<MoviePlayerParam> {
        @Override
        public int compare(MoviePlayerParam lhs, MoviePlayerParam rhs) {
            Log.enter(TAG, "compare", "");
            return Integer.compare(lhs.getIndex(), rhs.getIndex());
        }
    }


}
