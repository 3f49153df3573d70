/*
 * Shared empty-string, newline and time-unit constants, e.g. 1 h = 60·60·1000 = 3600000 ms.
 */
package jp.co.welnono.ulizaplayer.subtitle;

public class SubtitleConstant {
	public static final String EMPTY = "";
	public static final String END_LINE = "\n";
	public static final int MILISECONDS_IN_A_SECOND = 1000;
	public static final int MINUTES_IN_AN_HOUR = 60;
	public static final int SECONDS_IN_A_MINUTE = 60;
}
