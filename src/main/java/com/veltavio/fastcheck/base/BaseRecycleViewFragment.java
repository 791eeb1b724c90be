/*
 * A base list fragment that shows paged data in a vertical RecyclerView with pull-to-refresh.
 * Above the list it can show a search box, a spinner, a date range, a count row and an
 * unuploaded-items row. onCreateView inflates the layout, runs getParams and then initViews, which
 * wires every view and, for a new adapter, may call sendRequestData. Subclasses send the request
 * in sendRequestData, usually with getResponseHandler. That handler parses with analyticalResult,
 * passes the result to executeOnLoadDataSuccess or executeOnLoadDataError, and ends with
 * executeOnLoadFinish. Paging is tracked by mCurrentPage and by mState, which this class sets to 1
 * for a first-page load, 2 for load-more and 0 once a request finishes.
 */
package com.veltavio.fastcheck.base;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.DatePicker.CustomDatePicker;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.ui.EmptyLayout;
import com.veltavio.fastcheck.ui.FixedRecyclerView;
import com.veltavio.fastcheck.ui.NiceSpinner;
import com.veltavio.fastcheck.ui.decorator.DividerItemDecoration;
import com.veltavio.fastcheck.util.SimpleTextWatcher;
import com.veltavio.fastcheck.util.TDevice;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class BaseRecycleViewFragment extends BaseFragment
        implements RecycleBaseAdapter.OnItemClickListener,
        RecycleBaseAdapter.OnItemLongClickListener,
        RecycleBaseAdapter.OnSingleViewClickListener {

    private static final String TAG = "BaseRecycleViewFragment";

    public static final String BUNDLE_KEY_CATALOG = "BUNDLE_KEY_CATALOG";

    protected EmptyLayout mErrorLayout;

    protected LinearLayoutManager mLayoutManager;

    protected SwipeRefreshLayout mSwipeRefresh;

    protected FixedRecyclerView mRecycleView;

    protected RecycleBaseAdapter mAdapter;

    /**
     * Error-layout state saved in onDestroyView and put back by initViews when the view is
     * rebuilt; -1 means nothing has been saved yet.
     */
    protected int mStoreEmptyState = -1;

    /**
     * Zero-based page index: refresh and retry reset it to 0, loadMore increments it, and a failed
     * later page decrements it again.
     */
    protected int mCurrentPage = 0;

    protected String mStoreEmptyMessage;

    /**
     * Page size used as the end-of-list test: a result with fewer than this many items means there
     * are no more pages.
     */
    protected int mCount = 15;
    protected TextView searchBtn;
    protected EditText mEditText;
    /**
     * Either empty or a "yyyy-MM-dd HH:mm:ss" string. A picked start day is stored with 00:00:00
     * and a picked end day with 23:59:59, so the range covers both whole days.
     */
    protected String startDate;
    protected String endDate;
    protected TextView dateTvStart;
    protected TextView dateTvEnd;
    protected TextView dateTvShow;
    /**
     * Both animator sets are kept so that starting one animation can cancel the other while it
     * runs.
     */
    AnimatorSet hideAnimatorSet;
    AnimatorSet backAnimatorSet;
    protected View searchView;
    /**
     * Read by initViews, so a value set before the view exists still decides whether the
     * unuploaded row starts visible.
     */
    private boolean showUnuploadFlag;
    private TextView unuplodNum;
    private TextView unuploadTitle;
    private TextView uploadBtn;
    protected View dateView;
    protected View dateLine;
    /**
     * Only the search box starts visible; the date row and the count row stay hidden unless a
     * subclass clears these flags before initViews runs.
     */
    private boolean closeSearch = false;
    private boolean closeDate = true;
    private boolean closeNum = true;

    protected TextView numTv;
    protected View numView;
    protected View numLine;
    protected ImageView ivClear;

    private CustomDatePicker datePicker1;
    private CustomDatePicker datePicker2;

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * 页面布局
     */
    protected int getLayoutRes() {
        return R.layout.fragment_swipe_refresh_recyclerview;
    }

    /**
     * 是否使用黏性header
     */
    protected boolean hasHeader() {
        // When true, initViews adds a sticky-header decoration built from the adapter and
        // refreshes its headers on every data change.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutRes(), container, false);
        // Runs before initViews, so a subclass can read its arguments here and call setters such
        // as getDate or closeNum whose values initViews reads.
        getParams();
        initViews(view);
        return view;
    }

    protected void getParams() {
    }

    //关闭搜索框
    public void closeSearch(Boolean flag) {
        // Only takes effect if called before initViews, which reads the flag once.
        this.closeSearch = flag;
    }

    //关闭日期选择器
    public void closeDateChange(boolean flag) {
        this.closeDate = flag;
    }

    //获取日期范围
    public void getDate(String startDate, String endDate) {
        // Turns null or empty input into "" for both dates, so the split calls in initViews and
        // the date pickers always get a non-null string.
        if (!TextUtils.isEmpty(startDate)) {
            this.startDate = startDate;
        } else {
            this.startDate = "";
        }

        if (!TextUtils.isEmpty(endDate)) {
            this.endDate = endDate;
        } else {
            this.endDate = "";
        }
    }

    //设置未上传
    public void showUnUpload(boolean flag) {
        // The row's views are assigned in initViews, so this must be called after the view is
        // created. The button is made clickable again because an upload click disables it.
        showUnuploadFlag = flag;
        if (showUnuploadFlag) {
            unuplodNum.setVisibility(View.VISIBLE);
            unuploadTitle.setVisibility(View.VISIBLE);
            uploadBtn.setVisibility(View.VISIBLE);
            uploadBtn.setClickable(true);
        } else {
            unuplodNum.setVisibility(View.GONE);
            unuploadTitle.setVisibility(View.GONE);
            uploadBtn.setVisibility(View.GONE);
        }
    }

    public void setUnuplodNum(int size) {
        unuplodNum.setText(size + "");
    }

    public void closeNum(boolean flag) {
        this.closeNum = flag;
    }

    private int listNum = 0;

    protected void initViews(View view) {
        //初始化头部搜索框
        searchView = view.findViewById(R.id.searchView);
        // The flag is read only here, so changing it later needs a direct change to searchView.
        if (closeSearch) {
            searchView.setVisibility(View.GONE);
        } else {
            searchView.setVisibility(View.VISIBLE);
        }
        searchBtn = (TextView) view.findViewById(R.id.searchBtn);
        uploadBtn = (TextView) view.findViewById(R.id.tv_upload);
        mEditText = (EditText) view.findViewById(R.id.mEditText);
        // The watcher shows the clear icon and the search button only while the box has text.
        mEditText.addTextChangedListener(mWatcher);
        ivClear = (ImageView) view.findViewById(R.id.ivClear);
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditText.setText("");
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until ResponseHandler's onSuccess or onFailure enables
                // it again, which stops a second search from starting while one is in flight.
                doSearch();
                searchBtn.setClickable(false);
                showWaitDialog("数据请求中...");
                TDevice.hideSoftKeyboard(mEditText);
            }
        });

        //初始化spinner
        spinner = (NiceSpinner) view.findViewById(R.id.spinner);
        List<String> spinnerList = getSpinnerList();
        // A subclass turns the spinner on by returning a non-null list from getSpinnerList; the
        // null default hides it.
        if (spinnerList == null) {
            spinner.setVisibility(View.GONE);
        } else {
            spinner.attachDataSource(spinnerList);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The wait dialog is shown here, and the request itself is left to the
                    // subclass's spinnerOnClick.
                    showWaitDialog("数据请求中...");
                    spinnerOnClick(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        //初始化日期选择
        dateView = view.findViewById(R.id.layout_date);
        dateLine = view.findViewById(R.id.v_date);
        dateTvStart = (TextView) view.findViewById(R.id.tv_date_start);
        dateTvEnd = (TextView) view.findViewById(R.id.tv_date_end);
        dateTvShow = (TextView) view.findViewById(R.id.tv_date_show);
        //当前时间
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // Keeps only the "yyyy-MM-dd" part before the space, so the comparisons below match days
        // and ignore times.
        String date = df.format(new Date()).split(" ")[0];
        // A start date on today's day shows the today label instead of the date. An empty
        // startDate splits to a single empty string, so the field simply shows nothing.
        if (startDate.split(" ")[0].equals(date)) {
            dateTvStart.setText("今天");
        } else {
            dateTvStart.setText(startDate);
        }
        if (endDate.split(" ")[0].equals(date)) {
            dateTvEnd.setText("今天");
        } else {
            dateTvEnd.setText(endDate);
        }
        if (closeDate) {
            dateView.setVisibility(View.GONE);
            dateLine.setVisibility(View.GONE);
        } else {
            dateView.setVisibility(View.VISIBLE);
            dateLine.setVisibility(View.VISIBLE);
        }

        //日期选择事件
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // Captured once when the view is built. The pickers compare against this day and use it as
        // the upper bound, so a view left open past midnight still treats the earlier day as
        // today.
        final String now = sdf.format(new Date());
        dateTvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start picker's range runs from a fixed lower bound up to the current
                // endDate, so a start after the chosen end cannot be picked.
                datePicker1 = new CustomDatePicker(activity, new CustomDatePicker.ResultHandler() {
                    @Override
                    public void handle(String time) {
                        // An empty result clears the start. Otherwise only the day is kept and
                        // midnight is appended, with the today label shown when that day is the
                        // captured current day.
                        if (TextUtils.isEmpty(time)) {
                            startDate = "";
                            dateTvStart.setText("");
                        } else if (time.split(" ")[0].contains(now.split(" ")[0])) {
                            startDate = time.split(" ")[0] + " 00:00:00";
                            dateTvStart.setText("今天");
                        } else {
                            dateTvStart.setText(time.split(" ")[0]);
                            startDate = time.split(" ")[0] + " 00:00:00";
                        }
                    }
                }, "2010-01-01 00:00:00", endDate); //选择的范围到结束时间
                datePicker1.showSpecificTime(false);
                datePicker1.setIsLoop(false);//禁止循环滚动
                // The picker opens at the field's current text, which may be the today label
                // rather than a date.
                datePicker1.show(dateTvStart.getText().toString());
            }
        });

        dateTvEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end picker's range runs from startDate up to now, so the end can be neither
                // before the start nor in the future.
                datePicker2 = new CustomDatePicker(activity, new CustomDatePicker.ResultHandler() {
                    @Override
                    public void handle(String time) {
                        if (TextUtils.isEmpty(time)) {
                            endDate = "";
                            dateTvEnd.setText("");
                        } else if (time.split(" ")[0].contains(now.split(" ")[0])) {
                            // Appending 23:59:59 makes the range include every record on the end
                            // day.
                            endDate = time.split(" ")[0] + " 23:59:59";
                            dateTvEnd.setText("今天");
                        } else {
                            endDate = time.split(" ")[0] + " 23:59:59";
                            dateTvEnd.setText(time.split(" ")[0]);
                        }
                    }
                }, startDate, now); //选择的范围到当前时间
                datePicker2.showSpecificTime(false);
                datePicker2.setIsLoop(false);//禁止循环滚动
                datePicker2.show(dateTvEnd.getText().toString());

            }
        });

        dateTvShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changeDate does the actual reload. Like the search button, this stays disabled
                // until ResponseHandler enables it again.
                changeDate();
                dateTvShow.setClickable(false);
                showWaitDialog("数据请求中...");
            }
        });

        //初始化条数
        numView = view.findViewById(R.id.layout_num);
        numLine = view.findViewById(R.id.v_num);
        numTv = (TextView) view.findViewById(R.id.tv_num);
        if (closeNum) {
            numView.setVisibility(View.GONE);
            numTv.setVisibility(View.GONE);
        } else {
            numView.setVisibility(View.VISIBLE);
            numTv.setVisibility(View.VISIBLE);
        }

        //初始化未上传
        unuploadTitle = (TextView) view.findViewById(R.id.tv_unupload_title);
        unuplodNum = (TextView) view.findViewById(R.id.tv_unupload_num);
        // Only the title and the count are set here. The upload button's visibility is left to
        // showUnUpload, which also needs these views assigned before it can run.
        if (showUnuploadFlag) {
            unuploadTitle.setVisibility(View.VISIBLE);
            unuplodNum.setVisibility(View.VISIBLE);
        } else {
            unuploadTitle.setVisibility(View.GONE);
            unuplodNum.setVisibility(View.GONE);
        }

        //初始化空页面及下拉刷新view
        mErrorLayout = (EmptyLayout) view.findViewById(R.id.error_layout);
        // A tap on the error layout retries from scratch: page 0, mState 1 and the loading
        // indicator, then a request.
        mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentPage = 0;
                mState = 1;
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
                Log.i("com.veltavio", "--mErrorLayout.setOnLayoutClickListener----->");
                requestData(true);
            }
        });

        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        mSwipeRefresh.setColorSchemeResources(R.color.main_green,
                R.color.main_gray, R.color.main_black, R.color.main_purple);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        mRecycleView = (FixedRecyclerView) view.findViewById(R.id.recycleView);
        // mScrollListener starts loadMore when the user scrolls down near the end of the list.
        mRecycleView.setOnScrollListener(mScrollListener);
        //如果需要添加item间隔
        if (isNeedListDivider()) {
            mRecycleView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        }

        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycleView.setLayoutManager(mLayoutManager);
        // Item changes are assumed not to change the RecyclerView's own size, which lets it skip
        // full relayouts.
        mRecycleView.setHasFixedSize(true);

        //填充数据
        if (mAdapter != null) {
            mRecycleView.setAdapter(mAdapter);
            mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
        } else {
            mAdapter = getListAdapter();
            mAdapter.setOnItemClickListener(this);
            mAdapter.setOnItemLongClickListener(this);
            mAdapter.setOnSingleViewClickListener(this);
            mRecycleView.setAdapter(mAdapter);

            //如果创建页面就去请求
            if (requestDataIfViewCreated()) {
                mCurrentPage = 0;
                mState = 1;

                // In single-state mode this branch only puts the adapter into its loading state
                // and sends no request.
                if (useSingleState()) {
                    mAdapter.setState(RecycleBaseAdapter.STATE_LOADING);
                } else {
                    mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
                    sendRequestData();
                }
            } else {
                mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
            }
        }

        if (hasHeader()) {
            final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
            mRecycleView.addItemDecoration(headersDecor);
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    headersDecor.invalidateHeaders();
                }
            });
        }

        // Puts back the error state saved in onDestroyView. This overrides the HIDE_LAYOUT or
        // loading type set above, so a rebuilt view shows what it showed before.
        if (!useSingleState()) {
            if (mStoreEmptyState != -1) {
                mErrorLayout.setErrorType(mStoreEmptyState);
            }
            if (!TextUtils.isEmpty(mStoreEmptyMessage)) {
                mErrorLayout.setErrorMessage(mStoreEmptyMessage);
            }
        }

        //点击上传
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWaitDialog("数据请求中...");
                // Disabled until a subclass calls showUnUpload(true) again, which makes the button
                // clickable.
                uploadBtn.setClickable(false);
                onUploadClick();
            }
        });
    }

    public void onUploadClick() {

    }

    @Override
    public void onDestroyView() {
        // The error layout's state and message are saved here because the view is about to go
        // while the fragment, its fields and its adapter remain.
        mStoreEmptyState = mErrorLayout.getErrorState();
        mStoreEmptyMessage = mErrorLayout.getMessage();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view) {
        // Turns the clicked child view into its adapter position, so subclasses override the
        // two-argument version.
        onItemClick(view, mRecycleView.getChildPosition(view));
    }

    protected void onItemClick(View view, int position) {
    }

    @Override
    public boolean onItemLongClick(View view) {
        return onItemLongClick(view, mRecycleView.getChildPosition(view));
    }

    protected boolean onItemLongClick(View view, int position) {
        return false;
    }

    @Override
    public void onSingleViewClick(View view) {
        // Restarts at page 0 from the adapter's own state view. The adapter is notified first so
        // the loading state shows before the request goes out.
        mCurrentPage = 0;
        mState = 1;
        mAdapter.setState(RecycleBaseAdapter.STATE_LOADING);
        mAdapter.notifyDataSetChanged();
        Log.i("com.veltavio", "--onSingleViewClick----->");
        requestData(true);
    }

    @Deprecated
    protected boolean requestDataFromNetWork() {
        return false;
    }

    protected boolean requestDataIfViewCreated() {
        return true;
    }

    protected abstract RecycleBaseAdapter getListAdapter();

    /**
     * 处理后台请求回来的数据，需要定义具体的实体类
     *
     * @param string
     */
    protected abstract List<?> analyticalResult(String string);

    /**
     * The returned handler holds this fragment only through a SoftReference and does the final
     * state work only while the fragment is still added.
     */
    protected BaseAsyncHttpResponseHandler getResponseHandler() {
        return new ResponseHandler(this);
    }

    protected void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 刷新
     */
    public void refresh() {
        mCurrentPage = 0;
        mState = 1;
        Log.i("com.veltavio", "--refresh----->");
        requestData(true);
    }

    /**
     * 加载下一页
     */
    public void loadMore() {
        // Runs only when no request is in flight (mState 0) and the adapter says more pages may
        // exist or the last load-more failed. The page is incremented first and is rolled back in
        // executeOnLoadDataError if that page fails.
        if (mState == 0) {
            if (mAdapter.getState() == RecycleBaseAdapter.STATE_LOAD_MORE
                    || mAdapter.getState() == RecycleBaseAdapter.STATE_NETWORK_ERROR) {
                mCurrentPage++;
                mState = 2;
                requestData(false);
                Log.i("com.veltavio", "--loadMore----->");
            }
        }
    }

    /**
     * 获取数据, 请求数据
     *
     * @param refresh 是否是刷新
     */
    protected void requestData(boolean refresh) {
        // The refresh flag is not read here; which page is fetched depends only on mCurrentPage
        // and mState as set by the caller.
        Log.i("com.veltavio", "--requestData----->");
        sendRequestData();
    }

    /**
     * 请求数据
     */
    protected void sendRequestData() {

    }

    /**
     * When true, the loading, empty and error states show in the adapter's own state row instead
     * of the full-screen EmptyLayout.
     */
    protected boolean useSingleState() {
        return false;
    }

    /**
     * 是否需要显示列表之间的间隔
     */
    protected boolean isNeedListDivider() {
        return false;
    }

    /**
     * 刷新数据成功，更新界面
     *
     * @param data 数据实体
     */
    protected void executeOnLoadDataSuccess(List<?> data) {
        //如果data为null代表解析失败
        if (data == null) {
            if (mState == 1) {
                mAdapter.setState(RecycleBaseAdapter.STATE_LESS_ONE_PAGE);
            } else {
                mAdapter.setState(RecycleBaseAdapter.STATE_NO_MORE);
            }
        } else {
            if (mState == 1) {
                // A refresh replaces the old rows, while a load-more appends to them.
                mAdapter.clear();
            }
            mAdapter.addData(data);
            mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);

            // An empty first page shows the empty state, with getEmptyTip's text when a subclass
            // supplies one.
            if (data.size() == 0 && mState == 1) {
                if (useSingleState()) {
                    mAdapter.setState(RecycleBaseAdapter.STATE_EMPTY);
                    String emptyTip = getEmptyTip();
                    if (!TextUtils.isEmpty(emptyTip)) {
                        mAdapter.setEmptyText(emptyTip);
                    }
                } else {
                    mErrorLayout.setErrorType(EmptyLayout.NODATA);
                    String emptyTip = getEmptyTip();
                    if (!TextUtils.isEmpty(emptyTip)) {
                        mErrorLayout.setErrorMessage(emptyTip);
                    }
                }

            } else if (data.size() < mCount) {
                if (mState == 1) {
                    mAdapter.setState(RecycleBaseAdapter.STATE_LESS_ONE_PAGE);
                } else {
                    mAdapter.setState(RecycleBaseAdapter.STATE_NO_MORE);
                }
            } else {
                mAdapter.setState(RecycleBaseAdapter.STATE_LOAD_MORE);
            }

        }
    }

    protected String getEmptyTip() {
        return null;
    }

    protected void onRefreshNetworkSuccess() {

    }

    protected void executeOnLoadDataError(String error) {
        // On the first page, an empty list shows the full error. If rows already exist they are
        // kept and only a toast is shown.
        if (mCurrentPage == 0) {
            if (mAdapter.getDataSize() == 0) {
                if (useSingleState()) {
                    mAdapter.setState(RecycleBaseAdapter.STATE_ERROR);
                } else {
                    mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                }
            } else {
                mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
                String message = error;
                // With no message given, the toast text depends on connectivity: a load error when
                // the device is online, a network error when it is not.
                if (TextUtils.isEmpty(error)) {
                    if (TDevice.hasInternet(context)) {
                        message = getString(R.string.tip_load_data_error);
                    } else {
                        message = getString(R.string.tip_network_error);
                    }
                }
                AppContext.showToastShort(message);
            }
        } else {
            mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
            mAdapter.setState(RecycleBaseAdapter.STATE_NETWORK_ERROR);
            // Going back one page means the next loadMore, which STATE_NETWORK_ERROR permits, asks
            // for the same page again.
            mCurrentPage--;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新数据完成，一般在请求后执行一些如隐藏下拉刷新等操作
     */
    protected void executeOnLoadFinish() {
        mSwipeRefresh.setRefreshing(false);
        // Back to idle, which lets the scroll listener and loadMore start the next page.
        mState = 0;
    }

    private class ResponseHandler extends BaseAsyncHttpResponseHandler {

        /**
         * The SoftReference keeps a pending request from holding the fragment strongly; the finish
         * steps are skipped once the reference is cleared.
         */
        private SoftReference<BaseRecycleViewFragment> mInstance;

        ResponseHandler(BaseRecycleViewFragment instance) {
            mInstance = new SoftReference<BaseRecycleViewFragment>(instance);
        }

        @Override
        public void onSuccess(String result) {
            Log.e("onSuccess-result:", result);
            // Parsing, the data update, the buttons and the dialog are handled through the
            // enclosing fragment before the isAdded check; only executeOnLoadFinish is guarded by
            // that check.
            List<?> list = analyticalResult(result);
            executeOnLoadDataSuccess(list);
            searchBtn.setClickable(true);
            dateTvShow.setClickable(true);
            dialogDismiss();
            if (mInstance != null) {
                BaseRecycleViewFragment instance = mInstance.get();
                if (instance != null) {
                    if (instance.isAdded()) {
                        instance.executeOnLoadFinish();
                    }
                }
            }
        }

        @Override
        public void onFailure(String result) {
            Log.e("onFailure-result:", result);
            searchBtn.setClickable(true);
            dateTvShow.setClickable(true);
            dialogDismiss();
            if (mInstance != null) {
                BaseRecycleViewFragment instance = mInstance.get();
                if (instance != null) {
                    if (instance.isAdded()) {
                        // A null message makes executeOnLoadDataError choose its toast text from
                        // connectivity.
                        instance.executeOnLoadDataError(null);
                        instance.executeOnLoadFinish();
                    }
                }
            }
        }
    }

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // 是否可以继续加载
            int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            int totalItemCount = mLayoutManager.getItemCount();
            mLayoutManager.findFirstVisibleItemPosition();
            // For example, with 20 items a downward scroll triggers once the last visible position
            // is 16 or more; upward scrolls (dy not above 0) never trigger.
            if (lastVisibleItem >= totalItemCount - 4 && dy > 0) {
                // 当前状态必须是空闲的
                if (mState == 0) {
                    // 适配器不为空
                    if (mAdapter != null) {
                        // A list with no data rows never pages, so an empty or failed first page
                        // does not start load-more.
                        if (mAdapter.getDataSize() > 0) {
                            loadMore();
                        }
                    }
                }

            }
        }
    };


    protected List<String> getSpinnerList() {
        return null;
    }

    public NiceSpinner spinner;
    private ArrayAdapter<String> spinnerAdapter;

    protected void spinnerOnClick(int pos) {
    }

    protected void doSearch() {
    }

    protected void clearFilter() {

    }

    /**
     * Clearing the box hides the clear icon and the search button and calls clearFilter, so
     * subclasses can reset the list without a search tap.
     */
    private TextWatcher mWatcher = new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ivClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            searchBtn.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            if (TextUtils.isEmpty(s)) {
                clearFilter();
            }
        }
    };

    protected void changeDate() {

    }

    /**
     * Cancels a running hide, then slides the search view back to translation 0 over 200 ms.
     * Nothing is started if a back animation is already running, so repeated calls do not restart
     * it.
     */
    private void animateBack() {
        if (hideAnimatorSet != null && hideAnimatorSet.isRunning()) {
            hideAnimatorSet.cancel();
        }
        if (backAnimatorSet == null || !backAnimatorSet.isRunning()) {
            backAnimatorSet = new AnimatorSet();
            ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(searchView, "translationY",
                    new float[]{searchView.getTranslationY(), 0});
            ArrayList<Animator> animators = new ArrayList<>();
            animators.add(headerAnimator);
            backAnimatorSet.setDuration(200);
            backAnimatorSet.playTogether(animators);
            backAnimatorSet.start();
        }
    }

    /**
     * Cancels a running back animation, then slides the search view up by its own height over 200
     * ms; for example, a 120 px tall view ends at -120.
     */
    private void animateHide() {
        if (backAnimatorSet != null && backAnimatorSet.isRunning()) {
            backAnimatorSet.cancel();
        }
        if (hideAnimatorSet == null || !hideAnimatorSet.isRunning()) {
            hideAnimatorSet = new AnimatorSet();
            ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(searchView, "translationY",
                    new float[]{searchView.getTranslationY(), -searchView.getHeight()});
            ArrayList<Animator> animators = new ArrayList<>();
            animators.add(headerAnimator);
            hideAnimatorSet.setDuration(200);
            hideAnimatorSet.playTogether(animators);
            hideAnimatorSet.start();
        }
    }
}
