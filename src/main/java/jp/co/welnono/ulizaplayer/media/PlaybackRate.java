package jp.co.welnono.ulizaplayer.media;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONObject;

/**
 * JSON⇔PlaybackRateParser class.
 *
 */
public class PlaybackRate {

	/**
	 * Only the "values" key is read; the returned list always holds at least two distinct rates,
	 * one of them 1.0.
	 */
	private static final String TAG = PlaybackRate.class.getSimpleName();
	
	// Define keys for using playback rate.
	private static final String PLAYBACK_RATE_KEY_VALUES = "values";

	/**
	 * Parse a JSONObject using playback rates to List<Float> which consists of same values.<br>
	 * <br>
	 * {@code null} will be returned if {@code jsonObj} is null or cannot be parsed.<br>
	 * <br>
	 * Each value is truncated to one decimal place.
	 * If any value is negative, the list does not contain 1.0,
	 * or less than two distinct values remain, {@code null} will be returned.<br>
	 * <br>
	 * Duplication of values in the returned list will be removed automatically.
	 * @param jsonObj
	 * @return List<Float>
	 */
	public static List<Float> parsePlaybackRates(JSONObject jsonObj) {
		// The object is re-serialized and parsed again by the String overload below.
		return jsonObj == null ? null : parsePlaybackRates(jsonObj.toString());
	}
	
	public static List<Float> parsePlaybackRates(String data) {
		
		List<Float> resultList = null;
		
		JsonReader reader = null;
		
		try {
			reader = new JsonReader(new StringReader(data));
			if ((reader != null) && (reader.peek() == JsonToken.BEGIN_OBJECT)) {
				
				reader.beginObject();
				
				// Only the first name in the object is checked. If the object does not start with
				// "values", nothing else is read and the result stays null.
				if (reader.nextName().equals(PLAYBACK_RATE_KEY_VALUES)) {
					
					List<Double> valueList = new ArrayList<Double>();
					
					reader.beginArray();
					
					while(reader.hasNext()) {
						valueList.add(reader.nextDouble());
					}
					
					reader.endArray();
					resultList =  validationCheckForPlaybackrates(valueList);
				}
			} else {
				// no-op
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to parse JSON", e);
		} catch (IllegalStateException e) {
		    Log.e(TAG, "Failed to parse JSON", e);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Failed to parse JSON", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignore) {
				}
			}
		}
		
		return resultList;
		
	}

	/**
	 * まず確認のチェック実行.<br>
	 * <ul>
	 * 	<li>本数中に負数ある場合、NULLを戻し</li>
	 * 	<li>本数中に重複する値ある場合、削除</li>
	 * 	<li>本数中には1.0（等倍）なければ、NULLを戻し</li>
	 * 	<li>または長さ１の場合も、NULLを戻し</li>
	 * </ul>
	 * 
	 * ここで注意すること。<br />
	 * （PLAYBACK_RATE_KEY_VALUES）で、10進数小数点複数桁で許容しているが、
	 * アプリでは、１桁のみの対応しています。
	 * 
	 * @param values
	 * @return List<Float>
	 */
	public static List<Float> validationCheckForPlaybackrates(List<Double> values) {
		
		List<Float> resultsPlaybackratesList = null;
		List<Float> valuesPlaybackratesList = new ArrayList<Float>();
		
		if(values == null) {
			return resultsPlaybackratesList;
		}
		
		BigDecimal bigDecimal;
		BigDecimal bigRoundDecimal;
		
		for(Double value : values) {
			
			// 確認のチェック、１桁のみの対応、切り捨て
			bigDecimal = new BigDecimal(String.valueOf(value));
			// The decimal text of the double is truncated toward zero, not its binary value, so
			// 1.25 becomes 1.2 and 0.99 becomes 0.9. A value between -0.1 and 0 becomes 0.0 and
			// passes the negative check below.
			bigRoundDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_DOWN);
			// 精度の違いで、1.0 に対応するため、一致するか判別する
			Float playbackRate = bigRoundDecimal.floatValue();
			
			// 本数中に負数ある場合、NULLを戻し
			if(playbackRate < 0f) {
				resultsPlaybackratesList = null;
				return resultsPlaybackratesList;
				
			// 本数中に重複する値ある場合、削除
			} else if(valuesPlaybackratesList.contains(playbackRate) == false) {
				// Float.equals compares the truncated values, so 1.0 and 1.05 collapse into one
				// 1.0 entry. The first occurrence keeps its place in the list.
				valuesPlaybackratesList.add(playbackRate);
			}
		}
		
		// 本数中に1.0（等倍）なければ、NULLを戻し
		// または長さ１の場合も、NULLを戻し
		if((valuesPlaybackratesList.contains(1f) == false) || valuesPlaybackratesList.isEmpty() || (valuesPlaybackratesList.size() == 1)) {
			resultsPlaybackratesList = null;
			
		} else {
			resultsPlaybackratesList = valuesPlaybackratesList;
		}
		
		return resultsPlaybackratesList;
	}
	
	/**
	 * 再生速度のリストから、JSON形式の再生速度を作成する。
	 * @param playbackrate
	 * @return String
	 */
	public static String parseToJsonFormatFromPlaybackRates(List<Float> playbackrate) {
		
		StringBuilder jsonStr = new StringBuilder();
		
		jsonStr.append("{");
		jsonStr.append("\"").append(PLAYBACK_RATE_KEY_VALUES).append("\"");
		jsonStr.append(":[");
		
		for(Float extractData : playbackrate) {
			// Float.toString writes "1.0" and "0.5", which parsePlaybackRates can read back.
			jsonStr.append(String.valueOf(extractData));
			jsonStr.append(",");
		}
		
		// 最後がカンマになるので、削除対応。
		jsonStr.deleteCharAt(jsonStr.lastIndexOf(","));
		jsonStr.append("]}");

		return jsonStr.toString();
	}
	
	
}
