/*
 * Builds the download history screen as a RecyclerView filled once, while the view is created,
 * from DownloadService.findHistoryList for the current app user. Each history entry becomes one
 * row marked COMPLETED. The row carries the entry's title, type, rest count, size, completion date
 * and package id, plus the package title that findPackage looks up. When the service throws
 * DPException, the rows built before the failure are still shown, and an alert shows the message
 * found for an error code made from the exception's code.
 */
package jp.co.calnera.discplus.fragment.download;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.fragment.BaseFragment;
import jp.co.calnera.discplus.fragment.adapter.DownloadHistoryAdapter;
import jp.co.calnera.discplus.fragment.download.contents.DownloadHistoryViewContent;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discplus.helper.StringResourceHelper;
import jp.co.calnera.discpluslib.entity.AlertDialogEntity;
import jp.co.calnera.discpluslib.entity.views.download.DownloadEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadViewState;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.service.DownloadService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;

/**
 *
 * ダウンロード履歴画面
 *
 */
public class DownloadHisotryFragment extends BaseFragment {

    public static final String TAG = "DownloadHisotryFragment";

    /**
     * View作成時
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_download_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The history is read synchronously here, on the thread that creates the view.
        recyclerView.setAdapter(new DownloadHistoryAdapter(createHistoryData(), getActivity()));
        return recyclerView;
    }

    /**
     * ダウンロード履歴一覧作成. Every row is a finished download.
     */
    private List<DownloadHistoryViewContent> createHistoryData() {
        List<DownloadHistoryViewContent> dataSet = new ArrayList<>();
        try {
            // The service is scoped to the app user id held by CurrentUserHelper at this moment.
            DownloadService service = new DownloadService(CurrentUserHelper.getInstance().getAppUserId());
            for (DownloadEntity entity : service.findHistoryList()) {
                // Null means unlimited, as in the download list.
                String rCount = entity.isUnlimited() ? null : entity.getRestCount();
                // A package that cannot be found yields an empty package title for the row, not a
                // null one.
                DBPackageModel packageModel = service.findPackage(entity.getPackageId());
                dataSet.add(new DownloadHistoryViewContent(entity.getTitle(),
                                                           entity.getType(),
                                                           rCount,
                                                           entity.getTotalSize(),
                                                           DownloadViewState.COMPLETED,
                                                           entity.getCompleteDate(),
                                                           entity.getPackageId(),
                                                           packageModel == null ? "" : packageModel.getTitle()));
            }
        } catch (DPException e) {
            e.printStackTrace();
            // The two fixed codes and the exception's errorCode are combined into one code, which
            // getMessage then looks up together with "999".
            String dpErrorCode = ErrorMessageManager.getMessageErrorCode("05", "02", e.errorCode);
            String errorMessage = ErrorMessageManager.getMessage("999", dpErrorCode);
            // StringResourceHelper.getString returns null before LoadResrouce has run, so the
            // title can be null then.
            AlertDialogEntity entity = new AlertDialogEntity(StringResourceHelper.getString(R.string.alert_window_title), errorMessage, null, null);
            AlertUtil.showAlert(getActivity(), entity);
        }
        // Rows added before an exception stay in the list, so a failure part way through shows a
        // partial history rather than an empty one.
        return dataSet;
    }
}
