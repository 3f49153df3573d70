/*
 * Base for the top-screen fragments: both sort methods do nothing here and are meant to be
 * overridden for API or database lists, and getSpanCount gives the grid column count that
 * subclasses use to pad rows.
 */
package jp.co.calnera.discplus.fragment.top;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;

import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListOrder;
import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListSort;
import jp.co.calnera.discpluslib.helper.enumerate.PackageDBListSort;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

public class TopBaseFragment extends Fragment {
	public TopBaseFragment() {
		super();
	}

	/* API List Sort */
	public void sort(PackageAPIListSort sort, PackageAPIListOrder order) {
		// Do Nothing
	}

	/* DB List Sort */
	public void sort(PackageDBListSort sort, PackageAPIListOrder order) {
		// Do Nothing
	}

	/**
	 * Three columns only when the fragment is attached, on an sw600dp device, in landscape;
	 * otherwise two. A detached fragment gets two without reading resources, which need an
	 * attached fragment.
	 */
	protected int getSpanCount() {
		int spanCount = 2;
		if (isAdded()) {
			int Orientation = getResources().getConfiguration().orientation;
			if (DeviceUtil.isSw600dp(getContext())) {
				if (Orientation == Configuration.ORIENTATION_LANDSCAPE) {
					spanCount = 3;
				} else {
					spanCount = 2;
				}
			} else {
				spanCount = 2;
			}
		} else {
			spanCount = 2;
		}

		return spanCount;
	}
}
