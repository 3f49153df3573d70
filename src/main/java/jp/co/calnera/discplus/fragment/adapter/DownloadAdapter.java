/*
 * Feeds a RecyclerView with one row per DownloadViewContent from the list given to the
 * constructor, using the download_list_item layout. onBindViewHolder copies each entry's text,
 * progress and status into a reused ViewHolder, styles every text with a size, colour and font
 * family from resources, and stores the row's download id, package id, state, context and listener
 * on the holder. The holder's click handlers read those stored fields only when tapped, so they
 * act on whatever row was bound to that holder last. A row tap opens DetailViewActivity for the
 * package. The menu icon shows an action sheet whose restart, pause and delete choices call the
 * DownloadFragmentListener with the download id.
 */
package jp.co.calnera.discplus.fragment.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raizlabs.android.dbflow.StringUtils;

import java.util.Arrays;
import java.util.List;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.DetailViewActivity;
import jp.co.calnera.discplus.fragment.download.DownloadFragment;
import jp.co.calnera.discplus.fragment.download.contents.DownloadViewContent;
import jp.co.calnera.discpluslib.entity.AlertActionChildEntity;
import jp.co.calnera.discpluslib.entity.AlertActionEntity;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadViewState;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.callbacks.AlertActionCallback;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    /**
     * Kept as the caller's list, not a copy; getItemCount and onBindViewHolder read it live, so
     * changes by the owner appear only after this adapter is notified.
     */
    private List<DownloadViewContent> mDataSet;
    /**
     * Used for resources and colours while binding, and handed to every holder; the menu handler
     * casts it to Activity.
     */
    private Context ctx;
    /**
     * May be null; every menu callback checks it before calling.
     */
    private DownloadFragment.DownloadFragmentListener listener;


    public DownloadAdapter(List<DownloadViewContent> myDataset, Context ctx, DownloadFragment.DownloadFragmentListener listener) {
        mDataSet = myDataset;
        this.ctx = ctx;
        this.listener = listener;
    }

    // 行のレイアウト（R.layout.download_list_item）を生成する
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_list_item, parent, false);
        return new ViewHolder(v);
    }

    // 表示するデータを取得し、ViewHolder の各 View に内容を当てはめる
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DownloadViewContent entity = mDataSet.get(position);
        // Only the first row can get this flag, and only while its status is DOWNLOADING; this is
        // the only place the flag is assigned.
        if (position == 0 && DownloadViewState.DOWNLOADING.equals(entity.getStatus())) {
            // 一番上がダウンロード中の場合だけフラグを立てる。
            holder.isDownload = true;
        }

        // Picks the icon by content type; for a type other than MOVIE, MUSIC or BOOKLET no image
        // call is made and the holder keeps its current image.
        if (ContentType.MOVIE.equals(entity.getType())) {
            holder.icon.setImageResource(R.drawable.ic_movie);
        } else if (ContentType.MUSIC.equals(entity.getType())) {
            holder.icon.setImageResource(R.drawable.ic_music);
        } else if (ContentType.BOOKLET.equals(entity.getType())) {
            holder.icon.setImageResource(R.drawable.ic_booklet);
        }
        // Stored because the menu callbacks pass it to the listener at tap time, long after this
        // bind.
        holder.downloadId =  entity.getDownloadId();
        holder.title.setText(entity.getTitle());
        // The size is a string resource parsed as a float in the TextView's default sp unit; a
        // resource that is not a number throws NumberFormatException while binding.
        holder.title.setTextSize(Float.parseFloat(ctx.getResources().getString(R.string.download_list_title_size)));
        holder.title.setTextColor(getColor(R.color.download_list_title_color));
        holder.title.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_list_title_family), Typeface.NORMAL));
        holder.dLCount.setText(entity.getDLCount());
        holder.dLCount.setTextSize(Float.parseFloat(ctx.getResources().getString(R.string.download_list_count_size)));
        holder.dLCount.setTextColor(getColor(R.color.download_list_count_color));
        holder.dLCount.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_list_count_family), Typeface.NORMAL));
        // A null or empty count hides both the value and its label. The explicit VISIBLE branch
        // brings them back on a recycled holder that an earlier row had hidden.
        if (!StringUtils.isNotNullOrEmpty(entity.getDLCount())) {
            holder.dLCount.setVisibility(View.GONE);
            holder.dLCountString.setVisibility(View.GONE);
        } else {
            holder.dLCount.setVisibility(View.VISIBLE);
            holder.dLCountString.setVisibility(View.VISIBLE);
        }
        // The unit suffix from size_format_mb is appended straight after the value, with no
        // separator added here.
        holder.dataCapacity.setText(
                entity.getDataCapacity()
                + ctx.getString(R.string.size_format_mb));
        holder.dataCapacity.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_list_data_capacity_size)));
        holder.dataCapacity.setTextColor(getColor(R.color.download_list_data_capacity_color));
        holder.dataCapacity.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_list_data_capacity_family), Typeface.NORMAL));
        // The status text comes from the state's own getString, not from a resource looked up
        // here.
        holder.status.setText(entity.getStatus().getString());
        holder.status.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_list_status_size)));
        holder.status.setTextColor(getColor(R.color.download_list_status_color));
        holder.status.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_list_status_family), Typeface.NORMAL));
        // Saved for the menu handler, which picks the enabled actions from the state at tap time.
        holder.state = entity.getStatus();
        // Zero shows the fixed "0.00MB" with no space. Any other value uses two decimals and a
        // space, for example 3.456 gives "3.46 MB". String.format uses the default locale, so the
        // decimal mark can differ.
        String progressCapacity = "0.00MB";
        if (entity.getProgressCapacity() != 0) {
            progressCapacity = String.format("%.2f MB", entity.getProgressCapacity());
        }
        holder.progressCapacity.setText(progressCapacity);
        holder.progressCapacity.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_list_progress_capacity_size)));
        holder.progressCapacity.setTextColor(getColor(R.color.download_list_progress_capacity_color));
        holder.progressCapacity.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_list_progress_capacity_family), Typeface.NORMAL));
        // Progress is read as a percentage of 100. Primary and secondary progress get the same
        // value, so they draw as one bar.
        holder.progressBar.setMax(100);
        holder.progressBar.setProgress(entity.getProgressBar());
        holder.progressBar.setSecondaryProgress(entity.getProgressBar());
        // ラベルの文言をリソースから取得してセット
        holder.dLCountString.setText(ctx.getResources().getString(R.string.download_list_count_label));
        holder.dLCountString.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_list_count_size)));
        holder.dLCountString.setTextColor(getColor(R.color.download_list_count_color));
        holder.dLCountString.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_list_count_family), Typeface.NORMAL));
        holder.dataCapacityString.setText(ctx.getResources().getString(R.string.download_list_data_capacity_label));
        holder.dataCapacityString.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_list_data_capacity_size)));
        holder.dataCapacityString.setTextColor(getColor(R.color.download_list_data_capacity_color));
        holder.dataCapacityString.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_list_data_capacity_family), Typeface.NORMAL));
        // ViewHolderにコンテキストとイベントハンドラを設定
        holder.context = ctx;
        // Context and listener are reassigned on every bind, so the handlers always use this
        // adapter's current ones.
        holder.listener = listener;
        // Read by the row click to open the detail screen for this package.
        holder.packageId = entity.getPackageId();
        holder.packageTitle.setText(entity.getPackageTitle());
        holder.packageTitle.setTextSize(
                Float.parseFloat(ctx.getResources().getString(R.string.download_list_package_title_size)));
        holder.packageTitle.setTextColor(getColor(R.color.download_list_package_title_color));
        holder.packageTitle.setTypeface(
                Typeface.create(ctx.getResources().getString(R.string.download_list_package_title_family), Typeface.NORMAL));
    }

    /**
     * Returns the default, so every row shares one view type and one layout.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }


    // データの長さを返す
    @Override
    public int getItemCount() {
        // The row count follows the current size of the shared list; an empty list shows no rows.
        return mDataSet.size();
    }

    /**
     * Android5-対応のgetColor
     */
    @SuppressWarnings("deprecation")
    public int getColor(int id) {

        // From API 23 ContextCompat.getColor is used; below that the deprecated
        // Resources.getColor(int), which the annotation silences. Both return the resolved colour
        // int for the resource id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return ContextCompat.getColor(ctx, id);
        } else {
            return ctx.getResources().getColor(id);
        }
    }

    // 1行分の View とダウンロード情報を保持しておくクラス
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled in by onBindViewHolder, not by the constructor, so they stay null until the
         * holder is first bound.
         */
        public Context context;
        public DownloadFragment.DownloadFragmentListener listener;
        public ImageView icon;
        public TextView title;
        public TextView dLCount;
        public TextView dataCapacity;
        public TextView status;
        public ProgressBar progressBar;
        public TextView progressCapacity;
        public TextView dLCountString;
        public TextView dataCapacityString;
        public TextView packageTitle;
        /**
         * The id that the restart, pause and delete callbacks send to the listener.
         */
        public int downloadId;
        /**
         * Private, yet written by the enclosing adapter during binding, which Java allows for a
         * nested class.
         */
        private DownloadViewState state;
        public boolean isDownload = false;
        public int packageId;


        public ViewHolder(View v) {
            super(v);

            // リストのアイテムをクリックされた時の処理
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Navigation is skipped only when the tag is the Integer 1. A null tag or any
                    // other Integer navigates, and a tag of another type makes the cast throw
                    // ClassCastException.
                    Object tag = view.getTag();

                    if (tag == null || (Integer) tag != 1) {
                        // Uses the context and packageId as they are at tap time, which is the
                        // last row bound to this holder.
                        Intent intent = new Intent(context, DetailViewActivity.class);
                        intent.putExtra("packageId", packageId);
                        context.startActivity(intent);
                    }
                }
            });

            // 右側のメニューを押したときの処理
            ImageView image = (ImageView) v.findViewById(R.id.download_menu);
            // Both flags start as true, and the branches below only narrow them for known states.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                   // Resumeの可不可
                    boolean resumeFlg = true;
                    // Pauseの可不可
                    boolean pauseFlg = true;

                    // DOWNLOADING and WAITING allow pause only, PAUSING allows resume only, and
                    // FAILED allows both. Any other state, including null, keeps both defaults of
                    // true.
                    if (DownloadViewState.DOWNLOADING.equals(state)) {
                        // ダウンロード中の場合、Resumeは押せない
                        resumeFlg = false;
                        pauseFlg = true;
                    } else if (DownloadViewState.WAITING.equals(state)) {
                        // 順番待ちの場合、Resumeは押せない
                        resumeFlg = false;
                        pauseFlg = true;
                    } else if (DownloadViewState.PAUSING.equals(state)) {
                        // 一時停止の場合、Pauseは押せない。
                        resumeFlg = true;
                        pauseFlg = false;
                    } else if (DownloadViewState.FAILED.equals(state)) {
                        resumeFlg = true;
                        pauseFlg = true;
                    }
                    // 再ダウンロード、一時停止、削除 の３つの選択肢を出してあげる
                    List<AlertActionChildEntity> actions =
                            Arrays.asList(
                                new AlertActionChildEntity(
                                        context.getString(R.string.download_action_restart),
                                        resumeFlg,
                                        new AlertActionCallback() {
                                            @Override
                                            public void execute(Object o) {
                                                // Each callback checks the listener at tap time and
                                                // passes this holder's downloadId, so a recycled
                                                // holder reports the row it now shows.
                                                if (listener != null) {
                                                    listener.onReStartDownload(downloadId);
                                                }
                                            }
                                        }
                                ),
                                new AlertActionChildEntity(
                                        context.getString(R.string.download_action_pause),
                                        pauseFlg,
                                        new AlertActionCallback() {
                                            @Override
                                            public void execute(Object o) {
                                                if (listener != null) {
                                                   listener.onPauseDownload(downloadId);
                                                }
                                            }
                                        }
                                ),
                                new AlertActionChildEntity(
                                        context.getString(R.string.download_action_delete),
                                        true,
                                        android.R.color.holo_red_light,
                                        new AlertActionCallback() {
                                            @Override
                                            public void execute(Object o) {
                                                if (listener != null) {
                                                    listener.onDeleteDownload(downloadId);
                                                }
                                            }
                                        }
                                )
                            );
                    // Delete is always enabled and carries android.R.color.holo_red_light. The
                    // sheet's title is whatever text the title view holds from the last bind.
                    AlertActionEntity entity = new AlertActionEntity(title.getText().toString(), actions);
                    // The context is cast to Activity, so an adapter built with a non-Activity
                    // Context throws ClassCastException here on tap.
                    AlertUtil.showAction((Activity) context, entity);
                }
            });

            // The lookups can follow the listener setup because the handlers read these fields
            // only when tapped, never during construction.
            icon = (ImageView) v.findViewById(R.id.download_icon);
            title = (TextView) v.findViewById(R.id.download_title);
            dLCount = (TextView) v.findViewById(R.id.download_dl_count_value);
            dataCapacity = (TextView) v.findViewById(R.id.download_data_capacity_value);
            status = (TextView) v.findViewById(R.id.download_download_status);
            progressBar = (ProgressBar) v.findViewById(R.id.download_progress_bar);
            progressCapacity = (TextView) v.findViewById(R.id.download_progress_capacity);
            dLCountString = (TextView) v.findViewById(R.id.download_dl_count_label);
            dataCapacityString = (TextView) v.findViewById(R.id.download_data_capacity_label);
            packageTitle = (TextView) v.findViewById(R.id.download_package_title);
        }
    }
}
