/*
 * Row layout that implements Checkable by delegating to one Checkable child, found after
 * inflation; with no such child it reports unchecked and ignores set and toggle.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 *  Checkableなレイアウト。
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	private Checkable childCheckable;
	
	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Prefers the view with id android.R.id.checkbox; if that is absent or not Checkable, takes
	 * the first Checkable among direct children only. The chosen child is made non-clickable and
	 * non-focusable so clicks and focus go to this layout, which then forwards the checked state.
	 */
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();

		// チェックボタンの代わりにカスタムチェックなんちゃらを返す.
		View view = findViewById(android.R.id.checkbox);
		if (view == null || !(view instanceof Checkable)) {
			childCheckable = null; 
			
			final int childCount = getChildCount();
			for (int k = 0; k < childCount; ++k) {
				final View childView = getChildAt(k);
				if (childView instanceof Checkable) {
					childCheckable = (Checkable) childView;
					break;
				}
			}
		}else{
			childCheckable = (Checkable) view;
		}
		
	    if (childCheckable != null) {
	        View checkableView = ((View) childCheckable);
	        checkableView.setClickable(false);
	        checkableView.setFocusable(false);
	    }
	}	
	
	/**
	 * Returns the checked state of the child checkable.
	 * If the child isn't checkable returns false.
	 */
	public boolean isChecked() {
		return childCheckable != null ? childCheckable.isChecked() : false;
	}

	/**
	 * Change the checked set
	 */
	public void setChecked(boolean isChecked) {
		if (childCheckable != null)
			childCheckable.setChecked(isChecked);
	}

	/**
	 * Toggle the checked state of the view.
	 */
	public void toggle() {
		if (childCheckable != null)
			childCheckable.toggle();
	}

}
