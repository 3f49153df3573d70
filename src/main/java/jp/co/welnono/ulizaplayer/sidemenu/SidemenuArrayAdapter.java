/*
 * Binds side-menu items to list rows. Each row is inflated from the side-menu item layout only
 * when no recycled row is supplied. Its icon cell is then drawn by the font utility from the
 * item's thumbnail alias, and its title cell is set to the display name.
 */
package jp.co.welnono.ulizaplayer.sidemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.utility.AwesomeFontUtil;
import jp.co.welnono.ulizaplayer.utility.Log;

public class SidemenuArrayAdapter extends ArrayAdapter<SidemenuItemInterface> {
	private static final String TAG = SidemenuArrayAdapter.class.getSimpleName();
	private Context mContext;
	
	// awesome icon
	private AwesomeFontUtil mAwesomeFontUtil;

	public SidemenuArrayAdapter(Context context, List<SidemenuItemInterface> sidemenuList) {
		// Layout id 0 is passed because getView inflates and fills its own row layout, so the
		// superclass never creates views here.
		super(context, 0, sidemenuList);
		mContext = context;
		mAwesomeFontUtil = new AwesomeFontUtil(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.enter(TAG, "getView", "");
        // An empty adapter returns no view instead of a row.
        if (this.getCount() == 0) {
            return null;
        }
		
        // A recycled row is reused as is; a new one is inflated with attach false so the list view
        // can add it itself.
        if (convertView == null) {
        	LayoutInflater inflater = LayoutInflater.from(mContext);
        	convertView = inflater.inflate(R.layout.sidemenu_list_item, parent, false);
        }
        
		SidemenuItemInterface item = getItem(position);

		// A null item yields null, and any view missing from the layout is simply left untouched.
		if (item != null) {
            TextView thumbnailView = (TextView)convertView.findViewById(R.id.sidemenu_thumb);
            if (thumbnailView != null) {
                mAwesomeFontUtil.writeThumb(thumbnailView, item.getThumbnailAlias());
            }
            TextView titleView = (TextView)convertView.findViewById(R.id.sidemenu_title);
            if (titleView != null) {
                titleView.setText(item.getDisplayName());
            }
            return convertView;
        }
        else {
            return null;
        }		
	}

    @Override
    public void notifyDataSetChanged() {
        Log.enter(TAG, "notifyDataSetChanged", "List was set: count="+this.getCount());

        super.notifyDataSetChanged();
    }
	
}
