/*
 * Abstract support-library fragment base that gives subclasses an empty reload hook to override
 * and a color lookup suited to the API level.
 */
package jp.co.calnera.discplus.fragment;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public abstract class BaseFragment extends Fragment {

    public void reload() {

    }

    public static final int getColor(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        // On API 23 and above this uses ContextCompat; below that it falls back to
        // Resources.getColor.
        if (version >= 23) {
            return ContextCompat.getColor(context, id);
        } else {
            return context.getResources().getColor(id);
        }
    }
}
