/*
 * Side-menu row layout that keeps its own checked flag and, on each change, recolors its
 * background, its title text and its thumbnail text. The background uses ColorUtil's selected-item
 * color when checked and is transparent otherwise; the text colors come from color resources,
 * replaced by the string RemoteEnv returns for the matching key when that string parses with
 * ColorUtil.parseColor.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/**
 *  Checkableなレイアウト。
 */
public class CheckableRelativeLayout2 extends RelativeLayout implements Checkable {

	private String TAG=CheckableRelativeLayout2.class.getSimpleName();

	public CheckableRelativeLayout2(Context context) {
		super(context);
	}

	public CheckableRelativeLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableRelativeLayout2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Reset to false in onFinishInflate without recoloring, so the row shows its layout colors
	 * until setChecked or toggle runs.
	 */
	private boolean isChecked;

	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();

		isChecked=false;
	}	
	
	/**
	 * Returns the checked state of its own.
	 */
	public boolean isChecked() {
		return isChecked;
	}

	/**
	 * Change the checked set
	 */
	public void setChecked(boolean isChecked) {
		// setChecked and toggle share the same three recolor steps; they must stay in step so the
		// flag and the colors agree.
		this.isChecked=isChecked;
		changeBgColor(isChecked);
		changeTitleColor(isChecked);
		changeThumbColor(isChecked);
	}

	/**
	 * Toggles the checked state of the view.
	 */
	public void toggle() {
		isChecked=!isChecked;
		changeBgColor(isChecked);
		changeTitleColor(isChecked);
		changeThumbColor(isChecked);
	}

	private void changeBgColor(boolean isChecked) {
		Log.enter(TAG, "changeBgColor");
		int color = Color.TRANSPARENT;
		if(isChecked){
			color = ColorUtil.getSelectedSideMenuItemBackgroundColor(getContext());
		}
		setBackgroundColor(color);
	}

	private void changeTitleColor(boolean isChecked) {
		// Expects descendants with ids sidemenu_title and sidemenu_thumb that are TextViews.
		TextView titleView =(TextView)findViewById(R.id.sidemenu_title);
		String titleColorChecked = RemoteEnv.getString("SideMenuTitleColorChecked");
		String titleColor = RemoteEnv.getString("SideMenuTitleColor");
		
		int color = 0;

		if (isChecked){
			color = getResources().getColor(R.color.sidemenu_titlecolor_checked);
			// The checked color is overridden only for a non-empty string, while the unchecked
			// branch below accepts an empty one; parseColor rejects it, the error is logged and
			// the resource color stays.
			if(!TextUtils.isEmpty(titleColorChecked)){
			   try {
                   color = ColorUtil.parseColor(titleColorChecked);
               } catch (IllegalArgumentException e) {
                   Log.d(TAG, e.getMessage());
               }
			}
		}else{
			color = getResources().getColor(R.color.sidemenu_titlecolor);
			if(titleColor!=null){
                try {
                    color = ColorUtil.parseColor(titleColor);
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, e.getMessage());
                }
			}
		}
		titleView.setTextColor(color);
	}

	private void changeThumbColor(boolean isChecked) {
		TextView thumbnailView =(TextView)findViewById(R.id.sidemenu_thumb);
		String thumColorChecked = RemoteEnv.getString("SideMenuThumbColorChecked");
		String thumColor = RemoteEnv.getString("SideMenuThumbColor");
		
		int color = 0;

		if (isChecked){
			color = getResources().getColor(R.color.sidemenu_thumcolor_checked);
			// Same rules as the title: resource color first, then the RemoteEnv value when it
			// parses.
			if(!TextUtils.isEmpty(thumColorChecked)){
                try {
                    color = ColorUtil.parseColor(thumColorChecked);
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, e.getMessage());
                }
			}
		}else{
			color = getResources().getColor(R.color.sidemenu_thumcolor);
			if(thumColor!=null){
                try {
                    color = ColorUtil.parseColor(thumColor);
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, e.getMessage());
                }
			}
		}
		thumbnailView.setTextColor(color);
	}
	
}
