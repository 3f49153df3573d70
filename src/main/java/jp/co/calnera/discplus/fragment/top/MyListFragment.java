/*
 * Shows the logged-in user's packages as a grid of cards read from the local package database,
 * which is refreshed from the server. onStart decides what to load: without login it shows the
 * login message and a lone blank stub; with login and at most one list entry it shows the spinner,
 * reads the database and calls the API. A completed API call writes packages into the database and
 * then rereads it, so package cards are only ever added by getDbData, whose adapter changes run
 * through the shared handler. Sorting, pull-to-refresh and onResume reuse the same database read,
 * and rotation only changes the column count.
 */
package jp.co.calnera.discplus.fragment.top;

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
import java.util.List;
import java.util.Map;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.DetailViewActivity;
import jp.co.calnera.discplus.fragment.adapter.CatalogListItemAdapter;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discplus.stubview.BlankStub;
import jp.co.calnera.discplus.stubview.FooterStub;
import jp.co.calnera.discplus.stubview.SpaceStub;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.entity.ContentsEntity;
import jp.co.calnera.discpluslib.entity.ContentsListEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageListEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.api.UserPackageHelper;
import jp.co.calnera.discpluslib.helper.api.callbacks.PackageListCallbacks;
import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListOrder;
import jp.co.calnera.discpluslib.helper.enumerate.PackageDBListSort;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.service.PackageService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

/**
 * User Package List Fragment
 *
 */
public class MyListFragment extends TopBaseFragment {

	private static final String TAG = "MyListFragment";

	/**
	 * Screen code passed first to ErrorMessageManager.getMessageErrorCode when an API failure
	 * message is built.
	 */
	private static final String CTR_CODE = "12";
	// Loading State
	private boolean isLoading;

	private RecyclerView mListView;
	private ContentsListEntity mContentsListEntity;
	private CatalogListItemAdapter mAdapter;
	private GridLayoutManager mLayoutManager;

	private int page;

	/**
	 * Sort key and direction for the database read; sort() replaces both, and every getDbData call
	 * reads them.
	 */
	private PackageDBListSort sortType = PackageDBListSort.RELEASE;
	private PackageAPIListOrder orderType = PackageAPIListOrder.DESC;

	private SwipeRefreshLayout mRefreshLayout;
	private TextView errorMessageText;
	private ProgressBar spinner;

	/**
	 * Each stub is one shared instance, so remove(blankStub) finds the same object added earlier,
	 * and the one spaceStub may appear in the list several times.
	 */
	private SpaceStub spaceStub = new SpaceStub();
	private FooterStub footerStub = new FooterStub();
	private BlankStub blankStub = new BlankStub();

	/**
	 * Handler() binds to the looper of the thread that constructs the fragment; the callbacks post
	 * their adapter and view changes through it.
	 */
	final Handler handler = new Handler();

	public MyListFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page = 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_catalog_list, container, false);
		final int fixColumnCount;
		int spanCount;
		// The getColor overload that takes a Theme exists only from API 23 (M), so older devices
		// use the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			view.setBackgroundColor(ExtendedApplication.getContext().getResources().getColor(R.color.my_list_background, null));
		} else {
			view.setBackgroundColor(ExtendedApplication.getContext().getResources().getColor(R.color.my_list_background));
		}

		spinner = (ProgressBar) view.findViewById(R.id.progressBar);
		spinner.setVisibility(View.GONE);
		errorMessageText = (TextView) view.findViewById(R.id.catalog_List_ErrorMessage);
		errorMessageText.setText(getString(R.string.login_need_message));

		mListView = (RecyclerView) view.findViewById(R.id.fragment_catalog_List);
		mListView.setHasFixedSize(false);
		mContentsListEntity = new ContentsListEntity();

		// Set Span Count
		if (!DeviceUtil.isVertical(getContext()) && DeviceUtil.isSw600dp(getContext())) {
			// Three columns only in non-vertical orientation on an sw600dp device, otherwise two,
			// matching the rule in getSpanCount and onConfigurationChanged.
			spanCount = 3;
		} else {
			spanCount = 2;
		}
		mLayoutManager = new GridLayoutManager(view.getContext(), spanCount);
		// save fixColumnCount
		fixColumnCount = spanCount;
		// span controll. Footer cell is expanding all row.
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			// Cards and space fillers take one column, while the footer, the blank stub and
			// anything else fill a whole row. The lookup reads mAdapter only at layout time, after
			// the adapter below has been created and set.
			@Override
			public int getSpanSize(int position) {
				// is not ContentsEntity Object = All cell bound
				if (mAdapter.objects.get(position) instanceof ContentsEntity || mAdapter.objects.get(position) instanceof SpaceStub) {
					return 1;
				} else {
					return mLayoutManager.getSpanCount();
				}
			}
		});

		int bgCellColor;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			bgCellColor = ExtendedApplication.getContext().getResources().getColor(R.color.my_list_cell_background, null);
		} else {
			bgCellColor = ExtendedApplication.getContext().getResources().getColor(R.color.my_list_cell_background);
		}
		// Starts empty; rows arrive later, either as onStart's blank stub or from getDbData.
		mAdapter = new CatalogListItemAdapter(view.getContext(), new ArrayList<Object>(), 1, bgCellColor);

		mListView.setLayoutManager(mLayoutManager);
		mListView.setAdapter(mAdapter);
		// Cell Decoration, Add padding
		CatalogListItemDecoration decoration = new CatalogListItemDecoration(getContext());
		// Adds padding around cells; onConfigurationChanged invalidates it so the padding is
		// recomputed for a new column count.
		mListView.addItemDecoration(decoration);

		// Div Cell Click
		mListView.addOnItemTouchListener(
						new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener()	{
							@Override
							public void onItemClick(View view, int position) {
								// Only card rows open the detail screen, passing the package id as
								// the packageId extra; taps on space, footer or blank stubs do
								// nothing.
								Intent intent = new Intent(getActivity(), DetailViewActivity.class);
								if (mAdapter.objects.get(position) instanceof ContentsEntity) {
									intent.putExtra("packageId", ((ContentsEntity) mAdapter.objects.get(position)).getId());
									getActivity().startActivity(intent);
								}
							}
						})
		);

		// Swipe to reload
		mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.catalog_list_refresh);
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The API is only called when logged in; otherwise the animation is stopped here,
				// because no callback will run to end it.
				if (CurrentUserHelper.getInstance().isLogin()) {
					getFromApi();
				} else {
					mRefreshLayout.setRefreshing(false);
				}
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Check Login, Get From Db And Request API
		if (!CurrentUserHelper.getInstance().isLogin()) {
			// The list is reset to just the blank stub, so after a later login onStart sees a size
			// of one and triggers a full load.
			errorMessageText.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
			// Clear all Data
			mAdapter.clear();
			mAdapter.add(blankStub);
		} else if (mAdapter.objects.size() <= 1) {
			// Login & Not get DB data yet
			errorMessageText.setVisibility(View.GONE);
			// At most one entry means the list holds only the blank stub or nothing, so it has not
			// been filled yet: both the cached database rows and the server list are fetched.
			spinner.setVisibility(View.VISIBLE);
			// DB Data get
			getDbData();
			// Api Data Get
			getFromApi();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Check Login, Get From Db
		if (!CurrentUserHelper.getInstance().isLogin()) {
			errorMessageText.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
			// Clear all Data
			mAdapter.clear();
			mAdapter.add(blankStub);
		} else if (mAdapter.objects.size() > 1) {
			// Login & get DB data
			errorMessageText.setVisibility(View.GONE);
			// With the list already filled, only the database is reread, picking up local changes
			// such as download state without another API call.
			spinner.setVisibility(View.VISIBLE);
			// DB Data get
			getDbData();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Reads all of the user's packages synchronously on the calling thread, then posts the adapter
	 * rebuild to the handler. Returns true only when at least one row was found.
	 */
	private boolean getDbData() {
		boolean flag = false;
		PackageService packageService = new PackageService();
		final List<DBPackageModel> resultList = packageService.findUserPackageAllList(0, 0, sortType, orderType);

		// With no rows, only the blank stub is removed and the rest of the adapter is left as it
		// was.
		if (resultList.size() <= 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mAdapter.remove(blankStub);
				}
			});
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The screen was left before this ran, so there is nothing to show the list on.
					if (getActivity() == null) {
						return;
					}
					spinner.setVisibility(View.GONE);
					errorMessageText.setVisibility(View.GONE);
					// Clearing inside the posted runnable lets the rebuild replace the old list in
					// one step on the handler's thread.
					mAdapter.clear();
					for (DBPackageModel model : resultList) {
						String availableDate = null;
						ContentsEntity.PackageDownloadState isDownloaded = ContentsEntity.PackageDownloadState.ALL;
						// Get Available date from Download,Backup Db
						try {
							availableDate = packageService.getPackageAvailableDate(model.getId());
							isDownloaded = packageService.getPackageDownloadState(model.getId());
						} catch (DPException e) {
							e.printStackTrace();
						}
						ContentsEntity contentsEntity = new ContentsEntity(model, DeviceUtil.isSw600dp(getActivity()), availableDate, isDownloaded);
						mAdapter.add(contentsEntity);
					}
					// Fill the last row with space cells
					int countIndex = getSpanCount();
					int startNum = 0;
					int endNum = 0;
					if (resultList.size() % countIndex != 0) {
						endNum = countIndex - resultList.size() % countIndex;
					}
					for (startNum = 0; startNum < endNum; startNum++) {
						mAdapter.add(spaceStub);
					}
					mAdapter.add(footerStub);
				}
			});

			flag = true;
		}
		return flag;
	}

	private void getFromApi() {
		Map<String, String> params = new HashMap<>();
		// Requests the whole user package list in one call; the result arrives in the completion
		// or failure callback below.
		params.put("mode", "All");
		UserPackageHelper.userPackageList(params, new PackageListCallbacks() {
			@Override
			public void packageListCompleted(APIPackageListEntity data) {
				isLoading = false;
				if (data.getPackages().size() > 0) {
					PackageService packageService = new PackageService();
					// The database is written before getDbData runs below, so the reread shows the
					// server data; an empty server list leaves the cached rows unchanged.
					packageService.updatePackageContentsList(data);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The answer is in, so the loading spinner goes even when no package is listed
						spinner.setVisibility(View.GONE);
						// Finish Refresh AnimationIcon
						if (mRefreshLayout.isRefreshing()) {
							mRefreshLayout.setRefreshing(false);
						}
					}
				});
				// Db Data Get
				getDbData();
			}

			@Override
			public void packageListFailed(String msgCode, String errorNo) {
				isLoading = false;
				// A 901 message code gets an alert whose text ErrorMessageManager builds from
				// CTR_CODE, "01" and errorNo.
				if ("901".equals(msgCode)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Skips all view work once the fragment is detached, because getString
							// and getResources below need an attached fragment.
							if (getActivity() == null) {
								return;
							}
							spinner.setVisibility(View.GONE);
							// Finish Refresh AnimationIcon
							if (mRefreshLayout.isRefreshing()) {
								mRefreshLayout.setRefreshing(false);
							}
							String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "01", errorNo);
							String message = ErrorMessageManager.getMessage("901", errorCode);
							// The blank stub is re-added only if the list is now empty, so a list
							// already showing cards keeps them and only the alert appears.
							mAdapter.remove(blankStub);
							if (mAdapter.objects.size() <= 0) {
								mAdapter.add(blankStub);
								errorMessageText.setText(getString(R.string.network_error_message));
								errorMessageText.setVisibility(View.VISIBLE);
							}
							AlertEntity alertEntity = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
							AlertUtil.showAlert(getActivity(), alertEntity);
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Other failures show no alert: the spinner and refresh animation
							// stop, and the inline message is hidden when the list ends up empty.
							spinner.setVisibility(View.GONE);
							// Inline Error Message Remove an Stub Object
							mAdapter.remove(blankStub);
							if (mAdapter.objects.size() <= 0) {
								errorMessageText.setVisibility(View.GONE);
							}
							// Finish Refresh AnimationIcon
							if (mRefreshLayout.isRefreshing()) {
								mRefreshLayout.setRefreshing(false);
							}
						}
					});
				}
			}
		});

	}

	@Override
	public void sort(PackageDBListSort sort, PackageAPIListOrder order) {
		this.sortType = sort;
		this.orderType = order;
		// Rereads the database with the new order; the server is not queried.
		getDbData();
		Log.e(TAG, "sort:" + sort + "/order:" + order);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Applies the same column rule as getSpanCount for the new orientation; invalidating the
		// decorations makes the padding recompute for the new column count.
		if (DeviceUtil.isSw600dp(getContext())) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((GridLayoutManager) mListView.getLayoutManager()).setSpanCount(3);
				mListView.invalidateItemDecorations();
			} else {
				((GridLayoutManager) mListView.getLayoutManager()).setSpanCount(2);
				mListView.invalidateItemDecorations();
			}
		} else {
			((GridLayoutManager) mListView.getLayoutManager()).setSpanCount(2);
			mListView.invalidateItemDecorations();
		}
	}
}
