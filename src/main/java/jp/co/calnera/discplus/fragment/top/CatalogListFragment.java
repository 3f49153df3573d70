/*
 * Shows a paged grid of packages fetched from NewPackageHelper, twelve per request, in the order
 * set by sortType and orderType. getFromApi sends the current page and posts each answer onto
 * handler. A successful answer appends ContentsEntity cells, pads the last row with SpaceStub
 * cells and ends the list with a SpinnerStub. When scrolling brings that spinner into view,
 * checkVisibleSpinner asks for the next page. isLoading stops requests from overlapping, and both
 * pull-to-refresh and sort set page back to 1. An answer for a page that is no longer current is
 * dropped and the current page is requested again.
 */
package jp.co.calnera.discplus.fragment.top;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.DetailViewActivity;
import jp.co.calnera.discplus.fragment.adapter.CatalogListItemAdapter;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discplus.helper.StringResourceHelper;
import jp.co.calnera.discplus.stubview.BlankStub;
import jp.co.calnera.discplus.stubview.FooterStub;
import jp.co.calnera.discplus.stubview.SpaceStub;
import jp.co.calnera.discplus.stubview.SpinnerStub;
import jp.co.calnera.discpluslib.entity.AlertDialogEntity;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.entity.ContentsEntity;
import jp.co.calnera.discpluslib.entity.ContentsListEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageListEntity;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.api.NewPackageHelper;
import jp.co.calnera.discpluslib.helper.api.callbacks.PackageListCallbacks;
import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListMode;
import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListOrder;
import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListSort;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.service.PackageService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

/**
 * 最新・全パッケージリストのコンテンツフラグメントクラス
 */
public class CatalogListFragment extends TopBaseFragment {

  private static final String TAG = "CatalogListFragment";
  /**
   * Sent as the "count" parameter, so each page holds at most this many packages.
   */
  private static final int PKG_COUNT_LIMIT = 12;
  /**
   * First part of every error key code built in this class.
   */
  private static final String CTR_CODE = "03";

  /**
   * Bound to the Looper of the thread that constructs the fragment; both API callbacks post onto
   * it so adapter and view changes happen there.
   */
  final Handler handler = new Handler();
  private RecyclerView mListView;
  private SwipeRefreshLayout mRefreshLayout;
  private GridLayoutManager mLayoutManager;
  private CatalogListItemAdapter mAdapter;
  private ContentsListEntity mContentsListEntity;
  private ProgressBar spinner;
  /**
   * 1-based number of the next page to request; it advances only after a successful answer.
   */
  private int page = 1;
  private PackageAPIListSort sortType = PackageAPIListSort.RELEASE;
  private PackageAPIListOrder orderType = PackageAPIListOrder.DESC;

  // Stub
  private final SpinnerStub spinnerStub = new SpinnerStub();
  private final FooterStub footerStub = new FooterStub();
  private final SpaceStub spaceStub = new SpaceStub();
  private final BlankStub blankStub = new BlankStub();

  private TextView errorMessageText;

  /**
   * True from the start of getFromApi until its callback runs; it blocks getFromApi, sort and
   * checkVisibleSpinner in the meantime.
   */
  private boolean isLoading;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    page = 1;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.fragment_catalog_list, container, false);

    // Set background color
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      view.setBackgroundColor(ExtendedApplication.getContext().getResources().getColor(R.color.catalog_list_background, null));
    } else {
      view.setBackgroundColor(ExtendedApplication.getContext().getResources().getColor(R.color.catalog_list_background));
    }

    //-- Enable spinner
    spinner = (ProgressBar) view.findViewById(R.id.progressBar);
    spinner.setVisibility(View.GONE);

    //-- Error message
    errorMessageText = (TextView) view.findViewById(R.id.catalog_List_ErrorMessage);
    errorMessageText.setText(getString(R.string.network_error_message));
    errorMessageText.setVisibility(View.GONE);

    //-- Enable List View
    mListView = (RecyclerView) view.findViewById(R.id.fragment_catalog_List);
    mListView.setHasFixedSize(false);
    mContentsListEntity = new ContentsListEntity();

    // Column count comes from getSpanCount; onConfigurationChanged updates it again after
    // rotation.
    mLayoutManager = new GridLayoutManager(view.getContext(), getSpanCount());
    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // Content and space cells take one column each, while spinner, footer and blank stubs take
        // the whole row. For example, with 3 columns the spinner stub gets span 3 and sits alone
        // on the last row.
        if (mAdapter.objects.get(position) instanceof ContentsEntity || mAdapter.objects.get(position) instanceof SpaceStub) {
          return 1;
        } else {
          return getSpanCount();
        }
      }
    });

    int colorBg;
    if (Build.VERSION.SDK_INT >= 23) {
      colorBg = ExtendedApplication.getContext().getResources().getColor(R.color.catalog_list_cell_background, null);
    } else {
      colorBg = ExtendedApplication.getContext().getResources().getColor(R.color.catalog_list_cell_background);
    }

    // The adapter starts empty, which is what makes onStart run the first load.
    mAdapter = new CatalogListItemAdapter(view.getContext(), new ArrayList<>(), getSpanCount(), colorBg);

    mListView.setLayoutManager(mLayoutManager);
    mListView.setAdapter(mAdapter);

    CatalogListItemDecoration CatalogListItemDecoration = new CatalogListItemDecoration(getContext());
    mListView.addItemDecoration(CatalogListItemDecoration);

    // Only content cells open the detail screen, with the package id as an extra; taps on stub
    // cells do nothing.
    mListView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        Intent intent = new Intent(getActivity(), DetailViewActivity.class);
        if (mAdapter.objects.get(position) instanceof ContentsEntity) {
          intent.putExtra("packageId", ((ContentsEntity) mAdapter.objects.get(position)).getId());
          getActivity().startActivity(intent);
        }
      }
    }));

    mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Every scroll checks whether the trailing spinner stub has come into view, which is how
        // the next page gets loaded.
        checkVisibleSpinner();
      }
    });

    mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.catalog_list_refresh);
    mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // With page at 1, the next successful answer clears the adapter before adding items.
        page = 1;
        getFromApi();
      }
    });

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Loads only when nothing is shown yet, so coming back to the screen keeps the pages already
    // loaded.
    if (mAdapter.objects.size() <= 0) {
      getFromApi();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    spinner.setVisibility(View.GONE);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  // Get catalog list from API
  public void getFromApi() {

    // A second call while a request is pending is ignored, not queued.
    if (isLoading) {
      return;
    }
    isLoading = true;

    // The full-screen spinner appears only on a first load that is not a pull-to-refresh;
    // otherwise the refresh indicator or the spinner cell at the end of the list shows progress.
    if (mAdapter.objects.size() == 0 && !mRefreshLayout.isRefreshing()) {
      // 初回時にはローディングアイコンを表示
      spinner.setVisibility(View.VISIBLE);
      errorMessageText.setVisibility(View.GONE);
    } else {
      spinner.setVisibility(View.GONE);
    }
    Map<String, String> apiParams = new HashMap<String, String>();
    apiParams.put("count", String.valueOf(PKG_COUNT_LIMIT));
    apiParams.put("page", String.valueOf(page));
    apiParams.put("sort", sortType.toString());
    apiParams.put("order", orderType.toString());
    apiParams.put("language", DeviceUtil.getLanguage());
    apiParams.put("mode", PackageAPIListMode.ALL.toString());

    final Activity activity = getActivity();
    // Records which page was asked for, so the callbacks can tell whether a refresh or sort reset
    // page while this request was pending.
    final int requestPage = page;

    NewPackageHelper.newPackageList(apiParams, new PackageListCallbacks() {
      @Override
      public void packageListCompleted(final APIPackageListEntity entity) {

        // 成功時に実行される（コールバック）
        handler.post(new Runnable() {
          @Override
          public void run() {
            // The screen was left before the answer came, so there is nothing to show it on.
            if (getActivity() == null) {
              return;
            }
            // A refresh set the page back to 1 while this later page was loading, so the answer is
            // dropped and page 1 is requested.
            if (requestPage != page) {
              isLoading = false;
              getFromApi();
              return;
            }
            int packegeNum = entity.getPackages().size();

            // Page 1 or a pull-to-refresh replaces the list instead of appending to it.
            if (mRefreshLayout.isRefreshing() || page == 1) {
              mAdapter.clear();
            }
            spinner.setVisibility(View.GONE);
            // The old trailing spinner is removed first so that the new one added below is again
            // the last item.
            mAdapter.remove(spinnerStub);
            errorMessageText.setVisibility(View.GONE);

            for (APIPackageEntity packList : entity.getPackages()) {
              ContentsEntity contentsEntity = new ContentsEntity(packList, DeviceUtil.isSw600dp(getActivity()));
              mAdapter.add(contentsEntity);
            }

            final int SPAN_COUNT = getSpanCount();
            int spaceCount = 0;
            // Fills the rest of the last row so the spinner starts a new row. For example, 10
            // packages with 3 columns gives 10 % 3 = 1, so 2 space cells are added.
            if (packegeNum % SPAN_COUNT != 0) {
              spaceCount = SPAN_COUNT - packegeNum % SPAN_COUNT;
            }

            for (int i = 0; i < spaceCount; i++) {
              mAdapter.add(spaceStub);
            }

            // まだデータが残っているのでスピナーを表示したままにする
            mAdapter.add(spinnerStub);

            // Page advances only here, so a failed page is asked for again on the next trigger.
            incrimentPage();
            // Cleared before the refresh check below, so checkVisibleSpinner there can start the
            // next page.
            isLoading = false;

            PackageService packageService = new PackageService();
            try {
              // A failure here shows an alert on the activity captured when the request started,
              // but the list that was just built stays on screen.
              packageService.updatePackageAuditionList(entity.getPackages());
            } catch (DPException e) {
              String keyCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "02", e.errorCode);
              String msg = ErrorMessageManager.getMessage("999", keyCode);
              AlertDialogEntity alertEntity = new AlertDialogEntity(StringResourceHelper.getString(R.string.alert_window_title), msg, null, null);
              AlertUtil.showAlert(activity, alertEntity);
            }

            // A short first page can leave the spinner cell visible without any scroll, so the
            // check runs once when a refresh ends.
            if (mRefreshLayout.isRefreshing()) {
              mRefreshLayout.setRefreshing(false);
              checkVisibleSpinner();
            }
          }
        });
      }

      @Override
      public void packageListFailed(final String msgCd, final String errorNo) {

        // 失敗時に実行される（コールバック）
        handler.post(new Runnable() {
          @Override
          public void run() {

            String keyCode;
            String msg;
            // Cleared first, so the fragment accepts new requests even when the screen has already
            // gone.
            isLoading = false;
            if (getActivity() == null) {
              return;
            }
            // Stale failure: nothing is shown and the current page is requested instead.
            if (requestPage != page) {
              getFromApi();
              return;
            }
            mRefreshLayout.setRefreshing(false);
            spinner.setVisibility(View.GONE);


            // Code "901" shows an alert and the error text and replaces the list with one blank
            // stub. The adapter is then not empty, so onStart does not reload; a pull-to-refresh
            // starts over from page 1.
            if ("901".equals(msgCd)) {
              if (mRefreshLayout.isRefreshing()) {
                mRefreshLayout.setRefreshing(false);

              }

              // No network implementation
              keyCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "01", errorNo);
              msg = ErrorMessageManager.getMessage(msgCd, keyCode);
              AlertEntity alertEntity = new AlertEntity(getResources().getString(R.string.alert_window_title), msg);
              AlertUtil.showAlert(getActivity(), alertEntity);

              errorMessageText.setVisibility(View.VISIBLE);
              spinner.setVisibility(View.GONE);
              mAdapter.clear();
              mAdapter.add(blankStub);
            } else if ("696".equals(errorNo)) {
              // コンテンツ残り0件
              mAdapter.remove(spinnerStub);
              // Once the footer replaces the spinner stub, checkVisibleSpinner no longer finds a
              // spinner at the end, so no further pages are loaded.
              mAdapter.add(footerStub);
            } else {

              // Other errors only show an alert; the spinner stub stays, so a later scroll that
              // shows it tries the same page again.
              keyCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "01", errorNo);
              msg = ErrorMessageManager.getMessage(msgCd, keyCode);
              AlertEntity alertEntity = new AlertEntity(getResources().getString(R.string.alert_window_title), msg);
              AlertUtil.showAlert(getActivity(), alertEntity);
            }

          }
        });
      }
    });
  }

  // Check if spinner is displaying, if so get items from API.
  private void checkVisibleSpinner() {
    if (!mRefreshLayout.isRefreshing() && !isLoading) {
      int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
      // Loads only when the last visible position holds the spinner stub; position 0, meaning an
      // empty or one-item list, never triggers it.
      if (lastVisibleItem > 0 && mAdapter.objects.size() >= lastVisibleItem &&
          mAdapter.objects.get(lastVisibleItem) instanceof SpinnerStub) {
        getFromApi();
      }
    }
  }

  private void incrimentPage() {
    page++;
  }

  // ソート実行, Execute sort
  @Override
  public void sort(final PackageAPIListSort sort, final PackageAPIListOrder order) {
    // A sort chosen during a load is dropped, and the old sort and order stay in effect.
    if (!isLoading) {
      sortType = sort;
      orderType = order;
      // With page back at 1, the answer replaces the list in the new order.
      page = 1;

      getFromApi();
      Log.e(TAG, "sort:" + sort.toString() + "/order:" + order.toString());
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    GridLayoutManager glm = (GridLayoutManager) mListView.getLayoutManager();
    // Switches the grid to the column count for the new orientation and makes the decoration
    // measure its offsets again.
    glm.setSpanCount(getSpanCount());
    mListView.invalidateItemDecorations();
  }
}
