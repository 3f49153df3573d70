/*
 * Shows the current user's downloads as a RecyclerView list, with one row per entry returned by
 * DownloadService. onAttach takes the host activity as the DownloadFragmentListener. onCreateView
 * then builds the rows with createDownloadData and wraps them in a DownloadAdapter that receives
 * that listener. updateProgress changes one row in place and redraws only that item, while
 * notifyDataSetChanged rebuilds the rows and the adapter from the service. View creation and both
 * update paths run under the lock on the fragment instance. Both update paths read mRecyclerView
 * and list, so they must only be called after onCreateView.
 */
package jp.co.calnera.discplus.fragment.download;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.fragment.BaseFragment;
import jp.co.calnera.discplus.fragment.adapter.DownloadAdapter;
import jp.co.calnera.discplus.fragment.download.contents.DownloadViewContent;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discplus.helper.StringResourceHelper;
import jp.co.calnera.discpluslib.entity.AlertDialogEntity;
import jp.co.calnera.discpluslib.entity.views.download.DownloadEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.service.DownloadService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;

/**
 *
 * ダウンロード画面
 *
 */
public class DownloadFragment extends BaseFragment{

    /**
     * Root view inflated in onCreateView and returned as the fragment's view; updateProgress and
     * notifyDataSetChanged dereference it.
     */
    private RecyclerView mRecyclerView;
    /**
     * Replaced together with list on each rebuild, so it always wraps the current list object.
     */
    private RecyclerView.Adapter mAdapter;

    /**
     * Owned by this fragment instance. It is replaced on each rebuild and changed in
     * place by updateProgress, both under the lock on the fragment instance.
     */
    private List<DownloadViewContent> list = null;

    public static final String TAG = "DownloadFragment";

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so each
     * DownloadAdapter built here receives it.
     */
    private DownloadFragmentListener listener = null;

    /**
     * 生成時
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * View作成時
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Holding the instance lock keeps a concurrent updateProgress or notifyDataSetChanged from
        // seeing list and mAdapter half assigned.
        synchronized (this) {
            mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_download_list, container, false);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            list = createDownloadData();
            mAdapter = new DownloadAdapter(list, getActivity(), listener);
            mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
        return mRecyclerView;
    }

    /**
     * ダウンロード一覧作成
     */
    private List<DownloadViewContent> createDownloadData(){
        // Never returns null; if the service throws a DPException, an alert is shown and the
        // method returns the rows built before the failure, which may be none.
        List<DownloadViewContent> dataSet = new ArrayList<>();
        try {
            DownloadService service= new DownloadService(CurrentUserHelper.getInstance().getAppUserId());

            List<DownloadEntity> downloendListt = service.findDownloadList();
            for (DownloadEntity entity : downloendListt) {
                // Stays null for unlimited entries, so those rows carry no remaining count.
                String rCount = null;
                if(!entity.isUnlimited())
                    rCount = entity.getRestCount();

                // The content record supplies the package id, which is then used to look up the
                // package title for the row.
                DBContentsModel contentsModel = service.findContents(entity.getContentId());
                DBPackageModel packageModel = service.findPackage(contentsModel.getPackageId());

                //プログレスバー％
                int progressPersent = progress(entity.getLoadSize(), entity.getFileTotalSize());

                //Mbyteに変換
                double progress = (double) entity.getLoadSize() / (entity.getTotalSize()*1024L*1024L);
                // The divisor converts getTotalSize from megabytes to bytes; for example, loadSize
                // 52428800 with totalSize 100 gives 0.5, so the row's capacity becomes 100 * 0.5 =
                // 50; the clamp keeps the fraction within 0..1.
                if(progress < 0)
                    progress = 0;
                else if(progress > 1)
                    progress=1;

                // Argument order matches the DownloadViewContent constructor, with type before
                // title; getFileTotalSize becomes progressTotalCapacity, the divisor that
                // updateProgress later uses.
                dataSet.add(new DownloadViewContent(entity.getId(),
                                                    entity.getType(),
                                                    entity.getTitle(),
                                                    rCount,
                                                    entity.getTotalSize(),
                                                    entity.getState(),
                                                    entity.getTotalSize()*progress,
                                                    entity.getFileTotalSize(),
                                                    progressPersent,
                                                    contentsModel.getPackageId(),
                                                    packageModel.getTitle()
                                                    ));
            }

        } catch (DPException e) {
            e.printStackTrace();
            // The alert text is looked up from the exception's errorCode combined with the fixed
            // screen codes shown here.
            String dpErrorCode = ErrorMessageManager.getMessageErrorCode("05", "01", e.errorCode);
            String errorMessage = ErrorMessageManager.getMessage("999", dpErrorCode);
            AlertDialogEntity entity = new AlertDialogEntity(StringResourceHelper.getString(R.string.alert_window_title), errorMessage, null, null);
            AlertUtil.showAlert(getActivity(), entity);
        }
        return dataSet;
    }

    /**
     * イベント設定
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // A context that is not an Activity leaves this null, which falls through to the exception
        // below.
        Activity activity = null;
        if(context instanceof Activity) {
            activity = (Activity) context;
        }

        // The host must be an Activity that implements DownloadFragmentListener, or attaching
        // fails.
        if(activity instanceof DownloadFragmentListener) {
            //イベントを設定
            listener = (DownloadFragmentListener) activity;
        }else{
            throw new UnsupportedOperationException("Listener is not Implementation.");
        }
    }

    /**
     * ダウンロード操作リスナー
     */
    public interface DownloadFragmentListener{
        //ダウンロード一時停止
        void onPauseDownload(int targetId);

        //ダウンロード再開
        void onReStartDownload(int targetId);

        //ダウンロードキャンセル
        void onDeleteDownload(int targetId);
    }

    /**
     * Returns a truncated integer percent, for example 333 of 1000 gives 33; it returns 0 when
     * either value is 0, which also avoids dividing by zero.
     */
    private int progress(long size, long totalSize){

        //プログレスバー％
        int per=0;
        if(totalSize != 0 && size !=0)
            per = (int)(((double)size / totalSize) * 100);

        return per;
    }

    /**
     * プログレスバー更新
     */
    public void updateProgress(int targetDCID, int loadSize){
        // Performs a linear search by download id and updates only the first match; an id that is
        // not in the list changes nothing.
        synchronized (this) {
            //ターゲットのダウンロードID 画面の何番目か
            for(int i=0; i < list.size();i++){
                DownloadViewContent target = list.get(i);
                if(target.getDownloadId() == targetDCID){
                    //動画で総容量が2000未満なら一覧を再作成
                    if(ContentType.MOVIE.equals(target.getType()) && target.getProgressTotalCapacity()<2000){
                        notifyDataSetChanged();
                    }else{
                        //プログレスバー％
                        int progressPersent = progress(loadSize, target.getProgressTotalCapacity());
                        target.setProgressBar(progressPersent);

                        //進捗率
                        double progress = (double) loadSize / (target.getProgressTotalCapacity());
                        if(progress < 0)
                            progress = 0;
                        else if(progress > 1)
                            progress=1;

                        // The capacity is only rescaled when the row already shows a positive
                        // value; for example, dataCapacity 100 at fraction 0.25 becomes 25.
                        if(target.getProgressCapacity()>0 && progress > 0)
                            target.setProgressCapacity(target.getDataCapacity()*progress);

                        // target is the same object that was just mutated, so this keeps the list
                        // entry pointing at it.
                        list.set(i,target);

                        //変更アニメーションを無効化
                        ((DefaultItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                        mAdapter.notifyItemChanged(i);
                    }
                    break;
                }
            }
        }
    }

    /**
     * ダウンロード更新
     */
    public void notifyDataSetChanged() {
        synchronized (this) {
            // Replacing the list and the adapter discards all in-place progress changes and
            // reloads every row from the service.
            list = createDownloadData();
            mAdapter = new DownloadAdapter(list, getActivity(), listener);
            mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 区切り線
     */
    public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Loaded once in the constructor and reused for every child on every draw pass.
         */
        private Drawable mDivider;

        public SimpleDividerItemDecoration(Context context) {
            mDivider = context.getResources().getDrawable(R.drawable.divider_item);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The divider spans the parent's width inside its horizontal padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                //Android6以降
                if(Build.VERSION.SDK_INT >=23 ) {
                    child.setBackgroundColor(ExtendedApplication.getContext().getResources().
                                             getColor(R.color.downloading_cell_background, null));
                }else{
                    child.setBackgroundColor(ExtendedApplication.getContext().getResources().
                                             getColor(R.color.downloading_cell_background));
                }

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Each divider starts below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
