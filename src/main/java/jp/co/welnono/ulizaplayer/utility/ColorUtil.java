/*
 * Converts configuration color strings into Android ARGB ints and derives darker or opaque
 * variants. parseColor accepts only 0xRRGGBB or 0xRRGGBBAA. Each getter starts from a default,
 * reads a string from RemoteEnv by key, and keeps the default when the string is empty or fails to
 * parse, logging the error. The selected side-menu background has no resource default and instead
 * falls back to the application theme color darkened by MORE_DARKER_FACTOR.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

public class ColorUtil  {
    public static final String TAG = ColorUtil.class.getSimpleName();

    /**
     * Lengths include the 0x prefix: 2 plus 6 or 8 hex digits.
     */
    public static final int RGB_LENGTH = 8;
    public static final int RGBA_LENGTH = 10;
    public static final float MORE_DARKER_FACTOR = 0.8f;

    /**
     * Substring bounds into the full string, so position 2 is the first digit after 0x; alpha
     * comes last, after blue.
     */
    private static final int RED_POSITION_START = 2;
    private static final int RED_POSITION_END = 4;
    private static final int GREEN_POSITION_START = 4;
    private static final int GREEN_POSITION_END = 6;
    private static final int BLUE_POSITION_START = 6;
    private static final int BLUE_POSITION_END = 8;
    private static final int ALPHA_POSITION_START = 8;
    private static final int ALPHA_POSITION_END = 10;

    /**
     * Manipulate color.
     * @param color color
     * @param factor usually between 0 and 1
     * @return result color
     */
    public static int manipulateColor(int color, float factor) {
        // Scales red, green and blue by factor with rounding and keeps alpha; factors above 1 are
        // capped at 255 per channel. Example: 0xFF336699 at 0.8 gives red round(40.8)=41, green
        // round(81.6)=82, blue round(122.4)=122.
        if (factor < 0) throw new IllegalArgumentException("factor must be positive value");
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }

    /**
     * colorStringの形式は0xRRGGBBもしくは0xRRGGBBAAでなければならない。
     * @param colorS colorString
     * @return color color
     * @throws IllegalArgumentException thrown when invalid format has found.
     */
    public static int parseColor(String colorS) throws IllegalArgumentException {
        // Example: "0x336699" yields alpha 255, red 51, green 102, blue 153; "0x33669980" adds
        // alpha 0x80, i.e. 128. Any failure inside the try, such as a non-hex digit, is rethrown
        // as an IllegalArgumentException without a message.
        if (colorS == null) throw new IllegalArgumentException("");
        if (colorS.length() != RGB_LENGTH && colorS.length() != RGBA_LENGTH) {
            //規定の文字長じゃない場合
            throw new IllegalArgumentException("");
        } else {
            // The prefix check is case-sensitive, so "0X336699" is rejected.
            final String prefix = colorS.substring(0,2);
            if (prefix.equals("0x")) {
                try {
                    //RGBAとして処理する.
                    int red = Integer.parseInt(colorS.substring(RED_POSITION_START, RED_POSITION_END), 16);
                    int green = Integer.parseInt(colorS.substring(GREEN_POSITION_START, GREEN_POSITION_END), 16);
                    int blue = Integer.parseInt(colorS.substring(BLUE_POSITION_START, BLUE_POSITION_END), 16);
                    int alpha = 255;
                    if (colorS.length() == RGB_LENGTH) {
                        //RGB
                        return Color.argb(alpha, red, green, blue);
                    } else if (colorS.length() == RGBA_LENGTH) {
                        alpha = Integer.parseInt(colorS.substring(ALPHA_POSITION_START, ALPHA_POSITION_END), 16);
                    } else {
                        throw new IllegalArgumentException();                        
                    }
                    return Color.argb(alpha, red, green, blue);
                } catch (Exception e) {
                    throw new IllegalArgumentException();
                }
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * ApplicationThemeColor.エントリーがなければデフォルト値を返す.
     * @param context context
     * @return color color
     */
    public static int getApplicationThemeColor(Context context) {
        // Resource default first; a set but unparsable ApplicationThemeColor is logged and the
        // default kept.
        int color = context.getResources().getColor(R.color.uliza_default_primary_color);
        String value = RemoteEnv.getString("ApplicationThemeColor");
        if (!TextUtils.isEmpty(value)) {
            try {
                color = parseColor(value);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return color;
    }

    /**
     * generate dark color.
     * @param colorArg color.
     * @return result color
     */
    public static int generateDarkColor(int colorArg) {
        // Alpha is preserved, so a translucent input stays translucent.
        int color = manipulateColor(colorArg, MORE_DARKER_FACTOR);
        return color;
    }

    /**
     * generate opaque color.
     * @param colorArg color.
     * @return result color
     */
    public static int generateOpaqueColor(int colorArg) {
        // Drops alpha only: 0x80336699 becomes 0xFF336699.
        return Color.argb(255,
                Color.red(colorArg),
                Color.green(colorArg),
                Color.blue(colorArg));
    }

    /**
     * ApplicationTextThemeColor.エントリーがなければデフォルト値を返す.
     * @param context context
     * @return int result color
     */
    public static int getApplicationTextThemeColor(Context context) {
        int color = context.getResources().getColor(R.color.uliza_default_primary_text_color);
        String value = RemoteEnv.getString("ApplicationTextThemeColor");
        if (!TextUtils.isEmpty(value)) {
            try {
                color = parseColor(value);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return color;
    }

    public static int getSelectedSideMenuItemBackgroundColor(Context context) {
        // Both an empty value and an unparsable one fall back to the darkened theme color, so the
        // initial 0 is always replaced.
        String value = RemoteEnv.getString("SideMenuBgColorChecked");
        int color =0 ;
        if (!TextUtils.isEmpty(value)) {
            try {
                color = parseColor(value);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.getMessage());
                int primaryColor = ColorUtil.getApplicationThemeColor(context);
                color = ColorUtil.generateDarkColor(primaryColor);
            }
        }else {
        	int primaryColor = ColorUtil.getApplicationThemeColor(context);
        	color = ColorUtil.generateDarkColor(primaryColor);
        }
        return color;
    }

    /**
     * The default comes from resources, with no darkening fallback here.
     */
    public static int getSideMenuItemBackgroundColor(Context context) {
    	int color = context.getResources().getColor(R.color.sidemenu_bgcolor);
        String value = RemoteEnv.getString("SideMenuBgColor");
        if (!TextUtils.isEmpty(value)) {
            try {
                color = parseColor(value);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return color;
    }


    public static int getPlayerTitleColor(Context context) {
        int color = context.getResources().getColor(R.color.uliza_default_player_font_color);
        String value = RemoteEnv.getString("PlayerTitleFontColor");
        if (!TextUtils.isEmpty(value)) {
            // Unlike the other getters, accepts a leading '#': "#336699" becomes "0x336699" before
            // parsing, and "#33669980" is read with alpha last, not first.
            if (value.startsWith("#")) {
                value = "0x" + value.substring(1);
            }
            try {
                color = parseColor(value);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return color;
    }
}
