/*
 * Holds a converter's display name and the set of macro strings it answers for; subclasses fill
 * the set in their constructors, and isSupportedMacro checks for an exact match.
 */
package jp.co.welnono.videoads.tracking.macro;

import java.util.HashSet;
import java.util.Set;

public abstract class MacroConverterBase implements IMacroConverter {
	private static final String TAG = MacroConverterBase.class.getSimpleName();
	
	private String mName;
	private Set<String> mSupportedMacro;
	
	public MacroConverterBase(String aName) {
		mName = aName;
		mSupportedMacro = new HashSet<String>();
	}
	
	@Override
	public String toString() {
		return "MacroConverter [Name=" + mName
				+ "]";
	}
	
	/**
	 * A macro that is already present is kept only once.
	 */
	protected void addSupportedMacro(String aMacro) {
		mSupportedMacro.add(aMacro);
	}
	
	@Override
	public boolean isSupportedMacro(String aMacro) {
		return mSupportedMacro.contains(aMacro);
	}


}
