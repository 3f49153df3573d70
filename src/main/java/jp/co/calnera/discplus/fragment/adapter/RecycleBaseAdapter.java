package jp.co.calnera.discplus.fragment.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Base of the list adapters whose rows are a mixed list of entities and stub rows.
 */
public abstract class RecycleBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The rows in order. Read by the fragments to tell what sits at a position.
     */
    public List<Object> objects;

    public RecycleBaseAdapter(List<Object> objects) {
        this.objects = objects;
    }

    public void clear() {
        objects.clear();
        notifyDataSetChanged();
    }

    public void add(Object object) {
        objects.add(object);
        notifyItemInserted(objects.size() - 1);
    }

    /**
     * Removes the first row that is this very object; does nothing when it is not listed.
     */
    public void remove(Object object) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                objects.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public static String getTextString(Context context, int id) {
        return context.getResources().getString(id);
    }

    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= 23) {
            return ContextCompat.getColor(context, id);
        } else {
            return context.getResources().getColor(id);
        }
    }
}
