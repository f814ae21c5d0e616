/*
 * Draws a contact's messaging history as charts: a balance line chart or a mood line chart, with
 * two mirrored bar charts for the "me" and "them" sides underneath, and an optional list of
 * messages or journal entries linked to the charts. History comes in through getHistoryData or
 * setData and is held in data. Each redraw runs through initChart, which builds line and bar data
 * for the current GraphOption, aligns the bar charts to the balance chart's viewport, sets axis
 * ranges and attaches markers. Outside ChartActivity a tap copies data, number and option into
 * static fields and opens ChartActivity, whose own HistoryView takes them back with useCachedData.
 * Picking a chart point scrolls the list to the same date, and scrolling the list highlights the
 * matching point; isScrolling and isMoving are set during each side's programmatic move and
 * checked by the other side.
 */
package com.zenrilor.messaging.crushh.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.common.utils.Units;
import com.zenrilor.messaging.crushh.adapters.JournalAdapter;
import com.zenrilor.messaging.crushh.models.GraphHistory;
import com.zenrilor.messaging.crushh.models.GraphHistoryRecord;
import com.zenrilor.messaging.crushh.models.UserDetail;
import com.zenrilor.messaging.crushh.utillities.CoupleChartGestureListener;
import com.zenrilor.messaging.data.Message;
import com.zenrilor.messaging.ui.activities.ChartActivity;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.messagelist.MessageColumns;
import com.zenrilor.messaging.ui.messagelist.MessageListAdapterLegacy;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.utils.Utils;

import java.util.TimeZone;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The view is its own spinner listener, so a dropdown choice changes curOption and redraws the
 * charts in place.
 */
public class HistoryView extends androidx.constraintlayout.widget.ConstraintLayout
        implements AdapterView.OnItemSelectedListener {

    private LineChart chartBalance;
    private BarChart chartMe;
    private BarChart chartThem;
    private LineChart chartMood;
    /**
     * One-slot hand-off between two instances: cacheState fills these before ChartActivity starts,
     * and useCachedData reads them once and sets them back to null.
     */
    private static GraphHistory lastData;
    private static String lastNumber;
    private static GraphOption lastOption;
    /**
     * The instance that last restored cached data; updateData forwards later history to it while
     * it is attached, so the full-screen copy keeps receiving updates that arrive in the view that
     * started the load.
     */
    private static HistoryView chartInstance;
    /**
     * Background colour, the theme colour enhanced by 0.1 in init; also used as the bar chart
     * background and as the balance chart background when no bars are shown.
     */
    private int proposedColor;
    private CATextView me;
    private CATextView them;
    private CATextView balance;
    private RecyclerView messageView;
    private Spinner dropdown;
    ProgressBar loading;
    private String number;
    /**
     * Comes from getGraphHistory's return value and then from GraphHistory.isUserDetails; it
     * selects the dropdown string array and the position-to-option mapping.
     */
    private boolean isUser = false;
    private boolean isNationalNumber = false;
    /**
     * Set to false only for the one initData run after a cache restore, so the full-screen copy
     * appears without replaying the animation; initData then sets it back to true.
     */
    private boolean shouldAnimate = true;
    private GraphOption curOption = GraphOption.balance;
    /**
     * Shared bar-axis bounds computed in initData; when they are equal, the bar charts are hidden
     * and the balance chart gets its own grid, background and symmetric axis.
     */
    private float max = 0;
    private float min = 0;
    /**
     * isScrolling is true while list scrolling highlights a chart point, and isMoving is true
     * while a chart selection scrolls the list; each flag blocks the other direction.
     */
    private boolean isScrolling = false;
    private boolean isMoving = false;
    private ImageButton graphsHelp;

    public HistoryView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    private GraphHistory data;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // With no selected view there is nothing to recolour, and curOption stays unchanged as
        // well.
        if (view == null) return;
        ((TextView) view).setTextColor(ThemeManager.getTextOnColorPrimary());
        // Redraws only when history is already loaded, because initChart reads data without a null
        // check.
        curOption = getGraphOptionForPos(position);
        if (data != null) {
            initChart();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Starts a load for number and returns immediately; callbacks are posted to the main looper
     * because they touch views. The first success goes through setData and hides the progress bar.
     * Later successes, tracked by the init flag, go through updateData so that newer history
     * refreshes the charts.
     */
    public void getHistoryData(String number, boolean isNationalNumber) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        isUser = GraphHistory.getGraphHistory(number, new GraphHistory.GraphHistoryResultsListener() {
            boolean init = false;

            @Override
            public void onSuccess(final GraphHistory history) {
                mHandler.post(() -> {
                    if (!init) {
                        setData(history);
                        loading.setVisibility(GONE);
                        init = true;
                    } else {
                        updateData(history);
                    }
                });
            }

            @Override
            public void onFailure(String errorStr) {
                mHandler.post(() -> {
                    loading.setVisibility(GONE);
                    Snackbar.make(HistoryView.this, errorStr, Snackbar.LENGTH_LONG).show();
                });
            }

            @Override
            public void onFailure() {
                // The failure without a message reuses the message path with a fixed text.
                onFailure("Error getting graph data");
            }
        }, isNationalNumber);
        this.number = number;
        // The option list follows the isUser result returned by the load call; setData replaces
        // the adapter again once history arrives.
        dropdown.setAdapter(ArrayAdapter.createFromResource(mContext, isUser ? R.array.graph_user : R.array.graph_array, android.R.layout.simple_spinner_dropdown_item));
    }

    /**
     * A null result is ignored and the current charts are kept. While the mood chart is shown, no
     * redraw happens here, because mood points come from user details rather than from records.
     */
    public void updateData(final GraphHistory dta) {
        if (dta == null) return;
        this.data = dta;
        isUser = data.isUserDetails();
        if (!isMood()) {
            initChart();
        }
        // Forwards only to another instance that is still attached, which keeps the full-screen
        // copy in step without calling itself again.
        if (chartInstance != null && chartInstance != this && chartInstance.isAttachedToWindow()) {
            chartInstance.updateData(dta);
        }
    }

    public static boolean hasCachedData() {
        return lastData != null;
    }

    /**
     * Rebuilds the state that goToActivity left behind in another instance. setData runs before
     * setOption because setData replaces the dropdown adapter that setOption searches. Clearing
     * the static slots afterwards means the same cache can be restored only once.
     */
    public void useCachedData() {
        if (lastData == null) return;
        number = lastNumber;
        shouldAnimate = false;
        setData(lastData);
        setOption(lastOption);
        loading.setVisibility(GONE);
        chartInstance = this;
        lastData = null;
        lastNumber = null;
        lastOption = null;
    }

    /**
     * Scans the current adapter's positions for one that maps to option and selects it; if no
     * position matches, curOption keeps its previous value.
     */
    private void setOption(GraphOption option) {
        for(int i = 0; i < dropdown.getAdapter().getCount(); i++) {
            if (getGraphOptionForPos(i) == option) {
                curOption = option;
                dropdown.setSelection(i);
                return;
            }
        }
        dropdown.getAdapter().getDropDownView(0, null, null);
    }

    private Context mContext;
    /**
     * The list is created outside this view; binding it attaches an adapter at once if history
     * suitable for a list is already loaded.
     */
    public void bindRecyclerView(RecyclerView v) {
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        messageView = v;
        messageView.setBackgroundColor(ThemeManager.getBackgroundColor());
        messageView.setLayoutManager(llm);
        generateJournalView();
    }

    /**
     * Inflates the layout into this view and sets the fixed styling of all four charts. Per-data
     * settings such as visibility, ranges and backgrounds are applied later in initData and
     * shapeChart.
     */
    private void init(Context context) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_relationship_graphs, this, true);
        chartBalance = view.findViewById(R.id.chart);
        chartMe = view.findViewById(R.id.chartMe);
        chartThem = view.findViewById(R.id.chartThem);
        chartMood = view.findViewById(R.id.chartMood);
        graphsHelp = view.findViewById(R.id.graphs_help);
        graphsHelp.setOnClickListener(v -> showHelp());
        graphsHelp.setColorFilter(ThemeManager.getBackgroundColor());
        dropdown = view.findViewById(R.id.graph_selection);
        loading = view.findViewById(R.id.progress_bar);
        loading.getIndeterminateDrawable().setColorFilter(ThemeManager.getColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
        me = findViewById(R.id.me_lbl);
        them = findViewById(R.id.them_lbl);
        balance = findViewById(R.id.balance_lbl);
        dropdown.setOnItemSelectedListener(this);
        dropdown.setAdapter(ArrayAdapter.createFromResource(context, R.array.graph_array, android.R.layout.simple_spinner_dropdown_item));
        // A single derived colour is shared by this view, the inner graph layout and, in initData,
        // the bar charts, so that they read as one surface.
        proposedColor = ColorUtils.autoEnhance(ThemeManager.getColor(), .1f);
        setBackgroundColor(proposedColor);
        view.findViewById(R.id.graph_layout).setBackgroundColor(proposedColor);
        chartBalance.setGridBackgroundColor(ColorUtils.isDark(proposedColor) ? R.color.theme_dark_text_primary : R.color.theme_light_text_primary);
        chartMood.setGridBackgroundColor(ColorUtils.isDark(proposedColor) ? R.color.theme_dark_text_primary : R.color.theme_light_text_primary);
        chartMe.setGridBackgroundColor(ColorUtils.isDark(proposedColor) ? R.color.theme_dark_text_primary : R.color.theme_light_text_primary);

        chartMe.setNoDataText("");
        chartThem.setNoDataText("");
        chartBalance.setNoDataText("");
        chartMood.setNoDataText("");
        chartBalance.getLegend().setEnabled(false);
        chartMe.getLegend().setEnabled(false);
        chartThem.getLegend().setEnabled(false);
        chartMood.getLegend().setEnabled(false);

        chartBalance.setDescription("");
        chartMe.setDescription("");
        chartThem.setDescription("");
        chartMood.setDescription("");

        chartBalance.getAxisRight().setEnabled(false);
        chartMe.getAxisRight().setEnabled(false);
        chartThem.getAxisRight().setEnabled(false);
        chartMood.getAxisRight().setEnabled(false);

        chartBalance.getAxisLeft().setGridColor(ThemeManager.getTextOnColorSecondary());
        chartBalance.getXAxis().setGridColor(ThemeManager.getTextOnColorSecondary());

        chartThem.getAxisLeft().setDrawGridLines(false);
        chartThem.getXAxis().setDrawGridLines(false);
        chartThem.getAxisLeft().setDrawAxisLine(false);
        chartThem.getXAxis().setDrawAxisLine(false);
        chartMe.getXAxis().setDrawLabels(false);
        chartMe.getAxisLeft().setDrawLabels(false);
        chartMe.getAxisLeft().setDrawAxisLine(false);
        chartMe.getXAxis().setDrawAxisLine(false);
        chartMe.getXAxis().setDrawGridLines(false);
        chartThem.getXAxis().setDrawLabels(false);
        chartThem.getAxisLeft().setDrawLabels(false);
        chartThem.getAxisLeft().setDrawAxisLine(false);
        chartThem.getXAxis().setDrawAxisLine(false);
        chartThem.getAxisLeft().setDrawGridLines(false);
        chartThem.getXAxis().setDrawGridLines(false);
        // The me axis is inverted, so its bars hang down from the top while the them bars rise
        // from the bottom.
        chartMe.getAxisLeft().setInverted(true);
        chartThem.setDrawMarkerViews(false);
        chartMe.setDrawMarkerViews(false);
        chartThem.setDrawValueAboveBar(false);
        chartMe.setDrawValueAboveBar(false);
        chartThem.setHighlightFullBarEnabled(false);
        chartThem.setHighlightPerTapEnabled(false);
        chartThem.setHighlightPerDragEnabled(false);
        chartMe.setHighlightFullBarEnabled(false);
        chartMe.setHighlightPerTapEnabled(false);
        chartMe.setHighlightPerDragEnabled(false);

        // The balance axis must be able to go below zero, because getHistoryValue shifts values
        // down by 1.
        chartBalance.getAxisLeft().setStartAtZero(false);
        chartBalance.getAxisLeft().setTextColor(ThemeManager.getTextOnColorPrimary());
        chartBalance.getAxisLeft().setDrawLabels(false);
        chartBalance.getXAxis().setDrawLabels(true);
        chartBalance.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chartBalance.getXAxis().setLabelRotationAngle(-90);
        chartBalance.getXAxis().setTextColor(ThemeManager.getTextOnColorPrimary());
        chartMood.getXAxis().setTextColor(ThemeManager.getTextOnColorPrimary());
        chartMood.getAxisLeft().setTextColor(ThemeManager.getTextOnColorPrimary());
        chartBalance.setDoubleTapToZoomEnabled(false);
        chartMe.setDoubleTapToZoomEnabled(false);
        chartThem.setDoubleTapToZoomEnabled(false);
        chartMood.setDoubleTapToZoomEnabled(false);
        // Charts respond to touch only inside ChartActivity; elsewhere, configureTouchListener
        // turns a tap into opening that screen.
        chartBalance.setTouchEnabled(isInActivity());
        chartMood.setTouchEnabled(isInActivity());
        chartThem.setTouchEnabled(isInActivity());
        chartMe.setTouchEnabled(isInActivity());
        // Only horizontal zoom is allowed, so the x window can change while the fixed y ranges
        // from shapeChart stay in place.
        chartBalance.setScaleYEnabled(false);
        chartThem.setScaleYEnabled(false);
        chartMe.setScaleYEnabled(false);
        // Gestures on the balance chart go to a listener that is also given both bar charts.
        chartBalance.setOnChartGestureListener(new CoupleChartGestureListener(chartBalance,
                new Chart[]{chartMe, chartThem}, chartBalance));
        configureTouchListener();
    }

    /**
     * The context is cast to CACompatActivity, so this dialog works only when the view is hosted
     * in one.
     */
    private void showHelp() {
        CADialog cadDialog = new CADialog();
        cadDialog.setContext(((CACompatActivity) mContext));
        cadDialog.setTitle(mContext.getString(R.string.graphs_help_title));
        cadDialog.setMessage(mContext.getString(R.string.graphs_explainer));
        cadDialog.setPositiveButton(R.string.got_it, null);
        cadDialog.show();
    }

    private boolean isInActivity() {
        return mContext instanceof ChartActivity;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void configureTouchListener() {
        // Outside the chart screen a tap opens it; inside, the chart handles the touch itself
        OnTouchListener listener = (v, event) -> {
            // DOWN is consumed so that the matching UP is delivered to this listener, and UP opens
            // the chart screen. Inside the activity, the parent is told not to intercept, so a
            // scrolling container does not take horizontal drags away from the chart.
            if (event.getAction() == MotionEvent.ACTION_UP && !isInActivity()) {
                goToActivity();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN && !isInActivity()) {
                return true;
            } else if (isInActivity()) {
                getParent().requestDisallowInterceptTouchEvent(true);
                return v.onTouchEvent(event);
            }
            return false;
        };
        // Only the balance and mood charts get this listener.
        chartBalance.setOnTouchListener(listener);
        chartMood.setOnTouchListener(listener);

    }

    /**
     * Does nothing inside ChartActivity or before any history exists. State is cached before
     * startActivity because the new screen's HistoryView reads it through useCachedData. The
     * shared-element transition requires mContext to be an Activity.
     */
    private void goToActivity() {
        if (isInActivity() || data == null) return;
        cacheState();
        Intent i = new Intent(mContext, ChartActivity.class);
        ActivityOptionsCompat compat = ActivityOptionsCompat
                .makeSceneTransitionAnimation(((Activity) mContext), this, mContext.getString(R.string.transition_graph));
        mContext.startActivity(i, compat.toBundle());
    }

    /**
     * Stores references, not copies, so the restored view shows exactly the history held here.
     */
    private void cacheState() {
        lastData = data;
        lastNumber = number;
        lastOption = curOption;
    }

    /**
     * Removes all data and resets zoom on every chart so that a new dataset starts at the default
     * scale.
     */
    private void clearChart() {
        chartBalance.clear();
        chartBalance.fitScreen();
        chartMe.clear();
        chartMe.fitScreen();
        chartThem.clear();
        chartThem.fitScreen();
        chartMood.clear();
        chartMood.fitScreen();

    }

    private void initChart() {
        // While record history is still loading, only an empty balance chart and the progress bar
        // are shown. Mood skips this check because its points come from user details.
        if (!isMood() && !data.isFinished()) {
            loading.setVisibility(VISIBLE);
            chartMood.setVisibility(View.GONE);
            chartBalance.setVisibility(VISIBLE);
            chartThem.setVisibility(View.GONE);
            chartMe.setVisibility(View.GONE);
            chartBalance.setData(null);
            return;
        }
        loading.setVisibility(GONE);
        // The order matters: initData sets the data and computes max and min, fitCharts reads the
        // balance viewport, and both shapeChart and gradient depend on max and min.
        LineData lineData = generateLineData();
        List<BarData> barData = generateBarData();
        initData(lineData, barData);
        fitCharts();
        shapeChart();

        gradient();
        // Markers take the x labels and viewport edges so that they can show the date of a point
        // and stay inside the drawing area.
        CustomMarker mv = new CustomMarker(mContext, R.layout.marker_layout, data, lineData.getXVals(), curOption,
                chartBalance.getViewPortHandler().contentTop());
        chartBalance.setMarkerView(mv);
        chartMood.setMarkerView(new MoodMarker(mContext, R.layout.marker_layout_mood, lineData.getXVals(),
                chartBalance.getViewPortHandler().contentRight()));
        // The dashed line at 0 is where a raw value of 1 lands after getHistoryValue subtracts 1.
        LimitLine upper_limit = new LimitLine(0f);
        upper_limit.enableDashedLine(24, 24, 1);
        upper_limit.setLineColor(ThemeManager.getTextOnColorPrimary());
        chartBalance.getAxisLeft().addLimitLine(upper_limit);
        // Scrolls to the newest point; with 30 records the view moves to x index 29.
        chartBalance.moveViewToX(lineData.getXValCount() - 1);
        chartMe.moveViewToX(lineData.getXValCount() - 1);
        chartThem.moveViewToX(lineData.getXValCount() - 1);
        chartBalance.invalidate();
        chartMe.invalidate();
        chartThem.invalidate();
        generateJournalView();
        invalidate();
    }

    /**
     * Puts a vertical gradient on the balance renderer's paint. When max equals min, it runs from
     * the content centre to twice that height and mirrors; otherwise, for a centre y of 200, it
     * runs from 80 to 320 and clamps beyond that.
     */
    private void gradient() {
        Paint paint = chartBalance.getRenderer().getPaintRender();

        float height = chartBalance.getViewPortHandler().getChartHeight();

        float contentCenter = chartBalance.getViewPortHandler().getContentCenter().y;
        Shader shader = max == min ? new LinearGradient(0, contentCenter, 0, contentCenter * 2,
                ThemeManager.getReceivedBubbleColor(),
                ColorUtils.autoContrast(ThemeManager.getThemeColor(), .2f), Shader.TileMode.MIRROR) :
                new LinearGradient(0, contentCenter * .4f, 0, contentCenter * 1.6f,
                        ThemeManager.getReceivedBubbleColor(), ColorUtils.autoContrast(ThemeManager.getThemeColor(), .2f),
                        Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    /**
     * Line data goes to the mood chart or the balance chart depending on isMood, while bar data
     * always goes to chartMe (index 0) and chartThem (index 1).
     */
    private void initData(LineData lineData, List<BarData> barData) {
        clearChart();
        if (!isMood()) {
            chartBalance.setData(lineData);
        }else {
            chartMood.setData(lineData);
        }
        chartMe.setData(barData.get(0));
        chartThem.setData(barData.get(1));
        // Mood uses a longer animation on both axes; the other charts animate only along x.
        if (shouldAnimate) {
            chartMood.animateXY(2000, 2000);
            chartBalance.animateX(500);
            chartMe.animateX(500);
            chartThem.animateX(500);
        } else {
            shouldAnimate = true;
        }
        chartMe.fitScreen();
        chartThem.fitScreen();

        float maxMe = barData.get(0).getYMax();
        float minMe = barData.get(0).getYMin();
        float maxThem = barData.get(1).getYMax();
        float minThem = barData.get(1).getYMin();
        // Example: me peaks at 10 and them at 6, so max = 21 and min = 0. The tallest bar then
        // fills under half the axis, so the inverted me bars and the upright them bars do not
        // meet.
        max = Math.max(maxMe, maxThem) * 2.1f;
        min = Math.min(minMe, minThem) * 2.1f;

        // For options with no per-side values every bar is 0, so 0 × 2.1 gives max == min == 0 and
        // both bar charts are hidden.
        chartMe.setVisibility(max == min ? View.GONE : VISIBLE);
        chartThem.setVisibility(max == min ? View.GONE : VISIBLE);
        chartBalance.setVisibility(isMood() ? View.GONE : VISIBLE);
        chartBalance.setGridBackgroundColor(max == min ?
                ColorUtils.isDark(proposedColor) ? R.color.theme_dark_text_primary : R.color.theme_light_text_primary :
                0x00000000);
        chartBalance.setBackgroundColor(max == min ? proposedColor : 0x00000000);
        chartMe.setBackgroundColor(proposedColor);
        // Balance grid and axis lines are drawn only when no bars are shown; otherwise the bars
        // sit behind the line.
        chartBalance.getAxisLeft().setDrawGridLines(max == min);
        chartBalance.getAxisLeft().setDrawAxisLine(max == min);
        chartBalance.getXAxis().setDrawGridLines(false);
        chartBalance.getXAxis().setDrawAxisLine(false);

        chartMood.setVisibility(isMood() ? View.VISIBLE : View.GONE);
    }

    /**
     * Attaches a fresh adapter and links the list to the charts in both directions. Nothing is
     * linked when there is no list or when getAdapter returns null.
     */
    private void generateJournalView() {
        if (messageView == null) return;
        messageView.setAdapter(getAdapter());
        // getAdapter returns null for user data outside mood, for empty history and for unfinished
        // user details.
        if (messageView.getAdapter() == null) return;
        messageView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the first visible row drives the chart, and NO_POSITION (no rows laid out)
                // is skipped.
                int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (firstVisibleItem != RecyclerView.NO_POSITION) {
                    onListScrolling(firstVisibleItem);
                }
            }
        });
        OnChartValueSelectedListener selectedListener = new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // A selection caused by onListScrolling's own highlight is ignored here because
                // isScrolling is still true.
                if (!isScrolling && messageView != null && messageView.isAttachedToWindow() && messageView.getAdapter() != null) {
                    int messagePosition;
                    if (isMood()) {
                        // The selected x index is a user-detail index in mood and a record index
                        // otherwise; the adapter maps that entry's timestamp to a list row.
                        messagePosition = ((JournalAdapter) messageView.getAdapter()).getPositionWithDate(data.getUserDetails().get(e.getXIndex()).getTs());
                    } else if (!isUser()) {
                        messagePosition = ((MessageListAdapterLegacy) messageView.getAdapter()).getPositionWithDate(data.get(e.getXIndex()).getTimestamp());
                    } else return;
                    if (messagePosition == RecyclerView.NO_POSITION) return;
                    isMoving = true;
                    messageView.scrollToPosition(messagePosition);
                    try {
                        // A row whose journal entry has notes is shown pressed for 200 ms to mark
                        // the entry the point refers to.
                        if (isMood() && !data.getUserDetails().get(e.getXIndex()).getNotes().isEmpty()) {
                            final RecyclerView.ViewHolder holder = messageView.findViewHolderForAdapterPosition(messagePosition);
                            holder.itemView.setPressed(true);
                            new Handler().postDelayed(() -> {
                                        try {
                                            if (holder != null && holder.itemView.isAttachedToWindow())
                                                holder.itemView.setPressed(false);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    , 200);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    isMoving = false;
                }
            }

            @Override
            public void onNothingSelected() {

            }
        };
        chartMood.setOnChartValueSelectedListener(selectedListener);
        chartBalance.setOnChartValueSelectedListener(selectedListener);
    }

    /**
     * Returns the list adapter for the current mode, or null when there is nothing to list.
     */
    private RecyclerView.Adapter getAdapter() {
        if (data == null) return null;
        if (isMood()) {
            if (data.getUserDetails() == null || !data.getUserDetails().isFinished()) return null;
            // Mood lists journals only after the user details report that they are finished.
            return new JournalAdapter(data.getUserDetails().getJournals());
        } else if (isUser()) {
            return null;
        } else {
            if (data.size() == 0) return null;
            MessageListAdapterLegacy adapter;
            // An existing message adapter is reused and only its cursor is swapped when the option
            // changes.
            if (messageView.getAdapter() != null && messageView.getAdapter() instanceof MessageListAdapterLegacy) {
                adapter = ((MessageListAdapterLegacy) messageView.getAdapter());
            } else {
                adapter = new MessageListAdapterLegacy(((CACompatActivity) getContext()), null);
            }
            // The query reads the whole thread for number from the MMS/SMS provider, oldest first,
            // so list order runs the same way as the chart's x indices.
            Cursor cursor = getContext().getContentResolver().query(Uri.withAppendedPath(Message.MMS_SMS_CONTENT_PROVIDER, String.valueOf(Utils.getThreadId(mContext, number))),
                    MessageColumns.getProjectionForUri(Uri.withAppendedPath(Message.MMS_SMS_CONTENT_PROVIDER, String.valueOf(Utils.getThreadId(mContext, number)))), null, null,
                    "normalized_date ASC");
            adapter.changeCursor(cursor);
            return adapter;
        }

    }

    /**
     * Moves the chart to the entry whose timestamp matches the first visible row.
     */
    private void onListScrolling(int firstItemPos) {
        // Skipped while a chart selection is scrolling the list, so the list does not send the
        // chart back.
        if (isMoving) return;
        long size;
        long timestamp = -1;
        if (isMood()) {
            size = data.getUserDetails().size();
            timestamp = ((JournalAdapter) messageView.getAdapter()).getItem(firstItemPos).getTimestamp();
        } else if (!isUser()) {
            size = data.size();
            timestamp = ((MessageListAdapterLegacy) messageView.getAdapter()).getItem(firstItemPos).mDate;
        } else {
            return;
        }
        // -1 is the starting value; a row that also reports -1 is not matched to any point.
        if (timestamp == -1) return;
        isScrolling = true;
        if (isMood()) {
            // A linear scan highlights every detail with the same timestamp; the last match
            // decides where the view ends up.
            for (int i = 0; i < size; i++) {
                UserDetail userDetail = data.getUserDetails().get(i);
                if (userDetail.getTs() == timestamp) {
                    chartMood.highlightValue(i, 0);
                    chartMood.moveViewToAnimated(i, i, YAxis.AxisDependency.LEFT, 200);

                }
            }
        } else if (!isUser()) {
            // Record lookup by timestamp is delegated to the history, which returns the point's x
            // index.
            int pos = data.getPositionWithDate(timestamp);
            chartBalance.highlightValue(pos, 0);
            chartBalance.moveViewToAnimated(pos, pos, YAxis.AxisDependency.LEFT, 200);
        }
        isScrolling = false;
    }

    @SuppressLint("SetTextI18n")
    private void shapeChart() {
        float maxV;
        float minV;
        // Mood, or a chart with bars shown, uses a fixed range of -1.6 to 1.6 on the balance axis.
        if (isMood() || max != min) {
            maxV = 1.6f;
            minV = -1.6f;
        } else {
            // Keep the balance axis symmetric around zero
            minV = Math.min(-0.6f, chartBalance.getYMin());
            maxV = Math.max(0.6f, chartBalance.getYMax());
            if (Math.abs(minV) > maxV) {
                maxV = Math.abs(minV);
            } else {
                minV = -1.0f * maxV;
            }
        }
        chartBalance.getAxisLeft().setAxisMaxValue(maxV);
        chartBalance.getAxisLeft().setAxisMinValue(minV);
        chartBalance.getAxisLeft().calculate(minV, maxV);

        if (!isMood()) {
            // At least 8 points are visible and at most all of them; with 5 points, dif is 8, so
            // the range is 8 to 8.
            int dif = Math.max(chartBalance.getXValCount(), 8);
            chartBalance.setVisibleXRange(8, dif);
            chartMe.setVisibleXRange(8, dif);
            chartThem.setVisibleXRange(8, dif);
        }
        me.setVisibility(isMood() ? View.GONE : VISIBLE);
        them.setVisibility(me.getVisibility());
        balance.setVisibility(me.getVisibility());
        me.setTextColor(ThemeManager.getTextOnColorPrimary());
        them.setTextColor(ThemeManager.getTextOnColorPrimary());
        balance.setTextColor(ThemeManager.getTextOnColorPrimary());
        // For user data the other side is everyone rather than a single contact.
        if (isUser()) {
            them.setText(getContext().getString(R.string.everyone));
        }
        // Scrolling the balance chart is turned off when no bars are shown.
        if (max == min) {
            chartBalance.disableScroll();
        } else {
            chartBalance.enableScroll();
        }
        // Both bar charts share the same min and max, so mirrored bars of equal value reach equal
        // height.
        chartMe.getAxisLeft().setAxisMinValue(min);
        chartThem.getAxisLeft().setAxisMinValue(min);
        chartMe.getAxisLeft().setAxisMaxValue(max);
        chartThem.getAxisLeft().setAxisMaxValue(max);
        chartMe.getAxisLeft().calculate(min, max);
        chartThem.getAxisLeft().calculate(min, max);
        chartMe.getAxisLeft().setSpaceTop(110);
        chartThem.getAxisLeft().setSpaceTop(110);

    }

    /**
     * Copies the balance chart's content offsets, converted from px to sp, and its size into both
     * bar charts so that the bar x positions line up under the line points.
     */
    private void fitCharts() {
        ViewPortHandler bound = chartBalance.getViewPortHandler();
        chartThem.resetViewPortOffsets();
        chartThem.setExtraOffsets(Units.pxToSp(mContext, (int) bound.offsetLeft()),
                Units.pxToSp(mContext, (int) bound.offsetTop()),
                Units.pxToSp(mContext, (int) bound.offsetRight()),
                Units.pxToSp(mContext, (int) bound.offsetBottom()));
        chartThem.getViewPortHandler().setChartDimens(bound.getChartWidth(), bound.getChartHeight());
        chartMe.resetViewPortOffsets();
        chartMe.setExtraOffsets(Units.pxToSp(mContext, (int) bound.offsetLeft()),
                Units.pxToSp(mContext, (int) bound.offsetTop()),
                Units.pxToSp(mContext, (int) bound.offsetRight()),
                Units.pxToSp(mContext, (int) bound.offsetBottom()));
        chartMe.getViewPortHandler().setChartDimens(bound.getChartWidth(), bound.getChartHeight());
        // The labels are placed from the balance chart's offsets. Example: a chart height of 600
        // with offsetTop 20 and offsetBottom 30 moves me by -120, them by 130 and balance by 230.
        me.setTranslationX(-bound.offsetTop() + -(bound.getChartHeight() / 6f));
        them.setTranslationX(bound.offsetBottom() + (bound.getChartHeight() / 6f));
        balance.setTranslationX(bound.offsetBottom() + (bound.getChartHeight() / 3f));
        balance.setVisibility(VISIBLE);
        findViewById(R.id.label_layout).setVisibility(VISIBLE);
    }

    /**
     * A null history is reported to Crashlytics and ignored, so the previous data stays on screen.
     */
    public void setData(final GraphHistory historyList) {
        if(historyList == null) {
            FirebaseCrashlytics.getInstance().recordException(
                    new IllegalArgumentException("HistoryView.setData called with null GraphHistory"));
            return;
        }
        data = historyList;
        isUser = historyList.isUserDetails();
        // The option list is rebuilt for the new isUser value before redrawing.
        dropdown.setAdapter(ArrayAdapter.createFromResource(mContext,
                isUser() ? R.array.graph_user : R.array.graph_array, android.R.layout.simple_spinner_dropdown_item));
        initChart();
    }

    /**
     * Builds one entry per user detail (mood) or per record, using the list position as the x
     * index and a locale date string in UTC as its label.
     */
    public LineData generateLineData() {
        List<Entry> lineEntries = new ArrayList<>();
        List<String> xDates = new ArrayList<>();
        int dataLength = isMood() ? data.getUserDetails().size() : data.size();
        for (int i = 0; i < dataLength; i++) {
            if (isMood()) {
                UserDetail item = data.getUserDetails().get(i);
                float val = getHistoryValue(i);
                Date mDate = new Date(item.getTs());
                @SuppressLint("SimpleDateFormat") final DateFormat dateFormat = android.text.format.DateFormat
                        .getDateFormat(mContext);
                // Formatting in UTC matches the FORMAT_UTC flag used for the bar labels, so both
                // charts show the same day for a timestamp.
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedDate = dateFormat.format(mDate);
                xDates.add(formattedDate);
                lineEntries.add(new Entry(val, i));
            } else {
                GraphHistoryRecord item = data.get(i);
                float val = getHistoryValue(i);
                Date mDate = new Date(item.getTimestamp());
                @SuppressLint("SimpleDateFormat") final DateFormat dateFormat = android.text.format.DateFormat
                        .getDateFormat(mContext);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedDate = dateFormat.format(mDate);
                xDates.add(formattedDate);
                lineEntries.add(new Entry(val, i));
            }
        }
        LineDataSet lineDataSet = new LineDataSet(lineEntries, "");
        lineDataSet.setDrawCircles(false);
        lineDataSet.setLineWidth(3.2f);
        lineDataSet.setColor(ColorUtils.autoContrast(ThemeManager.getThemeColor(), .2f));
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        // The horizontal highlight line appears only on the mood chart.
        if (!isMood())
            lineDataSet.setDrawHorizontalHighlightIndicator(false);
        LineData data = new LineData(xDates, lineDataSet);
        data.setDrawValues(false);
        data.setHighlightEnabled(true);
        return data;
    }

    /**
     * Builds one me entry and one them entry per record, with shared date labels. Index 0 is me
     * and index 1 is them, and initData relies on that order.
     */
    public List<BarData> generateBarData() {

        List<BarEntry> entriesMe = new ArrayList<>();
        List<BarEntry> entriesThem = new ArrayList<>();
        List<String> xDates2 = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            GraphHistoryRecord item = data.get(i);
            float valMe = getHistoryMe(i);
            float valThem = getHistoryThem(i);
            String formattedDate = DateUtils.formatDateTime(mContext, item.getTimestamp(),
                    DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_YEAR);
            xDates2.add(formattedDate);
            entriesMe.add(new BarEntry(valMe, i));
            entriesThem.add(new BarEntry(valThem, i));
        }
        List<BarData> barData = new ArrayList<>();
        BarDataSet barDataSetMe = new BarDataSet(entriesMe, getContext().getString(R.string.me));
        BarDataSet barDataSetThem = new BarDataSet(entriesThem, getContext().getString(R.string.them));
        barDataSetMe.setColor(ColorUtils.autoContrast(ThemeManager.getSentBubbleColor(), .2f));
        barDataSetThem.setColor(ThemeManager.getReceivedBubbleColor());
        barDataSetMe.setDrawValues(false);
        barDataSetThem.setDrawValues(false);
        barData.add(new BarData(xDates2, barDataSetMe));
        barData.add(new BarData(xDates2, barDataSetThem));
        return barData;
    }

    /**
     * Mood applies only to user data, so a non-user history never takes the mood branches.
     */
    public boolean isMood() {
        return isUser() && curOption == GraphOption.mood;
    }

    public boolean isUser() {
        return isUser;
    }

    /**
     * Positions must follow the string arrays' order. The user list starts with mood, maps 1 and
     * unknown positions to balance, and has no responseTime entry. Example: position 3 gives
     * questionCount for a user and responseTime otherwise.
     */
    public GraphOption getGraphOptionForPos(int position) {
        if (isUser()) {
            switch (position) {
                case 0:
                    return GraphOption.mood;
                case 2:
                    return GraphOption.textCount;
                case 3:
                    return GraphOption.questionCount;
                case 4:
                    return GraphOption.emojiCount;
                case 5:
                    return GraphOption.textLength;
                case 1:
                default:
                    return GraphOption.balance;
            }
        } else {
            switch (position) {
                case 0:
                    return GraphOption.balance;
                case 1:
                    return GraphOption.textCount;
                case 2:
                    return GraphOption.questionCount;
                case 3:
                    return GraphOption.responseTime;
                case 4:
                    return GraphOption.emojiCount;
                case 5:
                    return GraphOption.textLength;
                default:
                    return GraphOption.balance;
            }
        }
    }

    /**
     * Non-mood values are shifted down by 1 so that a raw value of 1 sits on the zero line; a
     * balance of 1.4 plots at 0.4 and 0.7 at -0.3. Mood values are not shifted, and options
     * without a case fall back to balance.
     */
    public float getHistoryValue(int position) {
        if(isMood()){
            return data.getUserDetails().get(position).getMoodValue();
        }
        GraphHistoryRecord item = data.get(position);
        switch (curOption) {
            case engagement:
                return item.getEngagement() - 1;
            case interest:
                return item.getInterest() - 1;
            case textLength:
                return data.getTextLength(position) - 1f;
            case balance:
                return item.getBalance() - 1;
            case textCount:
                return data.getTextCount(position) - 1;
            case emojiCount:
                return data.getEmojiCount(position) - 1;
            case responseTime:
                return data.getResponseScore(position) - 1;
            case initiation:
                return data.getInitiation(position) - 1;
            case questionCount:
                return data.getQuestionCount(position) - 1;
        }
        return item.getBalance() - 1;
    }

    /**
     * Returns the raw per-side value. Balance, engagement, interest, responseTime and mood return
     * 0, which is what makes max == min in initData.
     */
    public float getHistoryMe(int position) {
        if(isMood()){
            return 0;
        }
        GraphHistoryRecord item = data.get(position);
        switch (curOption) {
            case textLength:
                return item.getTextLengthMe();
            case textCount:
                return item.getTextCountMe();
            case emojiCount:
                return item.getEmojiCountMe();
            case initiation:
                return item.getInitiationMe();
            case questionCount:
                return item.getQuestionCountMe();
        }
        return 0;
    }

    /**
     * Mirrors getHistoryMe for the other side, returning 0 for the same options.
     */
    public float getHistoryThem(int position) {
        if(isMood()){
            return 0;
        }
        GraphHistoryRecord item = data.get(position);
        switch (curOption) {
            case textLength:
                return item.getTextLengthThem();
            case textCount:
                return item.getTextCountThem();
            case emojiCount:
                return item.getEmojiCountThem();
            case initiation:
                return item.getInitiationThem();
            case questionCount:
                return item.getQuestionCountThem();
        }
        return 0;
    }

    /**
     * Spinner positions are mapped to these values only through getGraphOptionForPos, and the
     * value getters switch on them.
     */
    public enum GraphOption {
        mood, balance, engagement, interest, textLength, textCount, emojiCount, responseTime, initiation, questionCount
    }


}
