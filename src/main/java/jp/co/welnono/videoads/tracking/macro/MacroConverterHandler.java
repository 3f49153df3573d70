package jp.co.welnono.videoads.tracking.macro;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * A class to support multiple macro converters and convert macro string via each converter. <br>
 * Converters are registered with a priority. When specifying the same priority
 * twice or more, The priority will be increased. This handler dispatches a macro string to
 * registered converters one by one. Converters with a smaller priority number are tried first. <br>
 * A priority less than 1 is not permitted. <br>
 * When a supported converter could not be found, a null will be returned <br>
 */
public class MacroConverterHandler implements IMacroConverter {

	private static final String TAG = MacroConverterHandler.class.getSimpleName();
	
	private List<Integer> mKeySet;
	private SparseArray<IMacroConverter> mMacroConverterSet;
	
	/**
	 * Default constructor
	 * 
	 * @param context
	 *            context of the application (not used)
	 */
	public MacroConverterHandler(Context context) {
		mKeySet = new ArrayList<Integer>();
		mMacroConverterSet = new SparseArray<IMacroConverter>();
	}

	/**
	 * A method to register a converter with [priority]
	 * 
	 * @param aConverter
	 *            a converter to be registered
	 * @param priority
	 *            a priority, a number greater than 0
	 */
	public synchronized void register(IMacroConverter aConverter, int priority) {
		int p = priority;
		if (priority < 1) {
			throw new IllegalArgumentException("priority must be greater than 0");
		}
		// A taken priority is bumped to the next free number. Registering at 2 when 2 and 3 are
		// taken stores the converter at 4.
		while (mKeySet.contains(p)) {
			p++;
		}

		mKeySet.add(p);
		mMacroConverterSet.append(p, aConverter);

		// The keys are kept sorted so that dispatch tries the lower numbers first.
		// SparseArray.append also accepts keys that arrive out of order.
		Collections.sort(mKeySet);
	}
	
	@Override
	public boolean isSupportedMacro(String aMacro) {
		for (Integer key : mKeySet) {
			IMacroConverter aConv = mMacroConverterSet.get(key);
			if (aConv.isSupportedMacro(aMacro)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String convertMacroString(String aMacro, IAdvertisingInfo ad) {
		// The first converter that claims the token wins, even if its conversion then returns null
		// or an empty string.
		for (Integer key : mKeySet) {
			IMacroConverter aConv = mMacroConverterSet.get(key);
			if (aConv.isSupportedMacro(aMacro)) {
				return aConv.convertMacroString(aMacro, ad);
			}
		}
		Log.d(TAG, "No converter to convert \"" + aMacro + "\" was found");
		// A null result means no registered converter claims the macro.
		return null;
	}

}
