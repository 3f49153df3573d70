/*
 * Feeds a RecyclerView with one row per DownloadHistoryViewContent, using the
 * download_hisotry_list_item layout. onBindViewHolder writes each entry's title, count, size,
 * download date, status and package title into a reused holder. It styles every text with a size,
 * colour and font family from resources, and stores the context and package id on the holder.
 * Tapping a row opens DetailViewActivity for the stored package id. Unlike the download list,
 * there is no listener and no per-row menu.
 */
package jp.co.calnera.discplus.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raizlabs.android.dbflow.StringUtils;

import java.text.SimpleDateFormat;
import java.util.List;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.DetailViewActivity;
import jp.co.calnera.discplus.fragment.download.contents.DownloadHistoryViewContent;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;

public class DownloadHistoryAdapter extends RecyclerView.Adapter<DownloadHistoryAdapter.ViewHolder> {

    /**
     * Kept as the caller's list, not a copy; changes show only after the adapter is notified.
     */
    private List<DownloadHistoryViewContent> mDataSet;
    /**
     * Used for resources and colours, and handed to every holder so its row click can start the
     * detail screen.
     */
    private Context ctx;

    public DownloadHistoryAdapter(List<DownloadHistoryViewContent> myDataset, Context ctx) {
        mDataSet = myDataset;
        this.ctx = ctx;
    }

    // 行のレイアウト（R.layout.download_hisotry_list_item）を生成する
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_hisotry_list_item, parent, false);
        return new ViewHolder(v);
    }

    // 表示するデータを取得し、ViewHolder の各 View に内容を当てはめる
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DownloadHistoryViewContent entity = mDataSet.get(position);
        // Picks the icon by content type; any other type makes no image call, so the holder keeps
        // its current image.
        if (ContentType.MOVIE.equals(entity.getType())) {
            holder.icon.setImageResource(R.drawable.ic_movie);
        } else if (ContentType.MUSIC.equals(entity.getType())) {
            holder.icon.setImageResource(R.drawable.ic_music);
        } else if (ContentType.BOOKLET.equals(entity.getType())) {
            holder.icon.setImageResource(R.drawable.ic_booklet);
        }
        holder.title.setText(entity.getTitle());
        holder.title.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_history_list_title_size)));
        holder.title.setTextColor(getColor(R.color.download_history_list_title_color));
        holder.title.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_history_list_title_family), Typeface.NORMAL));
        // Sizes are string resources parsed as floats in sp; a non-numeric resource throws
        // NumberFormatException while binding.
        holder.dLCount.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_history_list_count_size)));
        holder.dLCount.setTextColor(getColor(R.color.download_history_list_count_color));
        holder.dLCount.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_history_list_count_family), Typeface.NORMAL));
        // The text is set even when empty, because visibility is decided further down from the
        // same value.
        holder.dLCount.setText(entity.getDLCount());
        // The size_format_mb suffix is appended directly after the value, with no separator added
        // here.
        holder.dataCapacity.setText(
                entity.getDataCapacity()
                        + ctx.getString(R.string.size_format_mb));
        holder.dataCapacity.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_history_list_data_capacity_size)));
        holder.dataCapacity.setTextColor(getColor(R.color.download_history_list_data_capacity_color));
        holder.dataCapacity.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_history_list_data_capacity_family), Typeface.NORMAL));
        // A new formatter is made on each bind and uses the default locale and time zone. The
        // pattern uses a 24-hour clock with zero-padded fields. format(Object) accepts a Date or
        // Number and throws IllegalArgumentException for anything else.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        holder.downloadDate.setText(String.valueOf(sdf.format(entity.getDownloadDate())));
        holder.downloadDate.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_history_list_download_date_size)));
        holder.downloadDate.setTextColor(getColor(R.color.download_history_list_download_date_color));
        holder.downloadDate.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_history_list_download_date_family), Typeface.NORMAL));
        // The label takes the date value's size, colour and font, so label and value look the
        // same.
        holder.downloadDateString.setText(ctx.getResources().getString(R.string.download_history_download_date_label));
        holder.downloadDateString.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_history_list_download_date_size)));
        holder.downloadDateString.setTextColor(getColor(R.color.download_history_list_download_date_color));
        holder.downloadDateString.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_history_list_download_date_family), Typeface.NORMAL));
        holder.status.setText(entity.getStatus().getString());
        holder.status.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_history_list_status_size)));
        holder.status.setTextColor(getColor(R.color.download_history_list_status_color));
        holder.status.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_history_list_status_family), Typeface.NORMAL));
        // Both labels reuse the download list's label strings but take their size, colour and font
        // from the history resources.
        holder.dLCountString.setText(ctx.getResources().getString(R.string.download_list_count_label));
        holder.dLCountString.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_history_list_count_size)));
        holder.dLCountString.setTextColor(getColor(R.color.download_history_list_count_color));
        holder.dLCountString.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_history_list_count_family), Typeface.NORMAL));
        holder.dataCapacityString.setText(ctx.getResources().getString(R.string.download_list_data_capacity_label));
        holder.dataCapacityString.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_history_list_data_capacity_size)));
        holder.dataCapacityString.setTextColor(getColor(R.color.download_history_list_data_capacity_color));
        holder.dataCapacityString.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_history_list_data_capacity_family), Typeface.NORMAL));
        // Reassigned on every bind; the click handler reads it at tap time.
        holder.context = ctx;
        // A null or empty count hides both value and label; the VISIBLE branch restores them on a
        // recycled holder.
        if (!StringUtils.isNotNullOrEmpty(entity.getDLCount())) {
            holder.dLCount.setVisibility(View.GONE);
            holder.dLCountString.setVisibility(View.GONE);
        } else {
            holder.dLCount.setVisibility(View.VISIBLE);
            holder.dLCountString.setVisibility(View.VISIBLE);
        }
        // Read by the row click as it stands at tap time, so it follows the row last bound to this
        // holder.
        holder.packageId = entity.getPackageId();
        holder.packageTitle.setText(entity.getPackageTitle());
        holder.packageTitle.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_history_list_package_title_size)));
        holder.packageTitle.setTextColor(getColor(R.color.download_history_list_package_title_color));
        holder.packageTitle.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_history_list_package_title_family), Typeface.NORMAL));
    }

    /**
     * Returns the default, so all rows share one view type and one layout.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }


    // データの長さを返す
    @Override
    public int getItemCount() {
        // Follows the shared list's current size; an empty list shows no rows.
        return mDataSet.size();
    }

    /**
     * Android5-対応のgetColor
     */
    @SuppressWarnings("deprecation")
    public int getColor(int id) {

        // From API 23 ContextCompat.getColor is used; older versions use the deprecated
        // Resources.getColor(int). Both give the resolved colour int.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return ContextCompat.getColor(ctx, id);
        } else {
            return ctx.getResources().getColor(id);
        }
    }

    // 1行分の View とパッケージ情報を保持しておくクラス
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set in onBindViewHolder, so it is null until the holder's first bind.
         */
        public Context context;
        public ImageView icon;
        public TextView title;
        public TextView dLCount;
        public TextView dataCapacity;
        public TextView status;
        public TextView downloadDate;
        public TextView dLCountString;
        public TextView dataCapacityString;
        public TextView downloadDateString;
        public TextView packageTitle;
        /**
         * A boxed Integer that stays null until the first bind.
         */
        public Integer packageId;

        public ViewHolder(View v) {
            super(v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, DetailViewActivity.class);
                        // With REORDER_TO_FRONT, a DetailViewActivity already in the task is moved
                        // to the front and receives this intent, instead of a new instance being
                        // created.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        intent.putExtra("packageId", packageId);
		        context.startActivity(intent);
                }
            });
            // The view lookups can follow the listener setup because the handler reads holder
            // fields only when tapped.
            icon = (ImageView) v.findViewById(R.id.download_history_icon);
            title = (TextView) v.findViewById(R.id.download_history_title);
            dLCount = (TextView) v.findViewById(R.id.download_history_dl_count_value);
            dataCapacity = (TextView) v.findViewById(R.id.download_history_data_capacity_value);
            status = (TextView) v.findViewById(R.id.download_history_download_status);
            downloadDate = (TextView) v.findViewById(R.id.download_history_download_date_value);
            dLCountString = (TextView) v.findViewById(R.id.download_history_dl_count_label);
            dataCapacityString = (TextView) v.findViewById(R.id.download_history_data_capacity_label);
            downloadDateString = (TextView) v.findViewById(R.id.download_history_download_date_label);
            packageTitle = (TextView) v.findViewById(R.id.download_history_package_title);
        }
    }
}
