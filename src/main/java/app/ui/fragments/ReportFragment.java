/*
 * Builds a report screen of three cards: a glucose graph, a standard-day graph and a set of pie
 * charts. Each card is filled with a child fragment, and the pie charts also get three detail
 * overlays. Control arrives mostly through local broadcasts, which onResume registers and onPause
 * unregisters. The static nested card fragments send flipCard and expandExplanation broadcasts
 * from their buttons, and this fragment's receivers answer by popping the back stack, toggling
 * explanation tables, switching help panels or animating a pie detail open or closed. The
 * receivers and helpers share state through public fields: rootView, the spinner counter, the
 * currently expanded explanation table, the helper view, and each detail view's open flag and
 * source point. When the helper view changes visibility, a refreshPies broadcast is scheduled on a
 * shared background scheduler, and that broadcast comes back through this fragment's own data
 * receiver.
 */
package app.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.clinic.model.DataManager;
import app.constants.Constants;
import app.constants.Constants.DataType;
import com.fenlevio.fenlevio.R;
import com.fenlevio.fenlevio.views.PieChartDetailView;
import com.fenlevio.fenlevio.views.PieChartGraph;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import timber.log.Timber;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
import common.util.helper.AppHelper;

/**
 * The fields are public so that the static helpers showPieDetail and toggleExplanation, which
 * receive the fragment as a parameter, can read and change them. onClick reacts only to the pie
 * chart info button id.
 */
public class ReportFragment extends Fragment implements View.OnClickListener {
    

    /**
     * A single scheduler thread is shared by every instance because the field is static.
     * setHelperVisible uses it to send refreshPies 10 ms later, so that broadcast is sent from
     * this thread and not from the main thread.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Assigned in onCreateView. Every receiver finds its views through it; spinnerReceiver returns
     * early while it is still null.
     */
    public View rootView;
    /**
     * The three overlays are looked up in onCreateView and stay null if the layout lacks them.
     * Their open flags decide what closeOpenPieDetails and the showPieDetails command close.
     * Whether bgPieDetails exists also decides whether the pie chart child fragment is added.
     */
    public PieChartDetailView bgPieDetails;
    public PieChartDetailView cgmPieDetails;
    public PieChartDetailView insulinPieDetails;
    /**
     * toggleExplanation compares its clicked layout with glucoseGraphContainer to choose which
     * expand button to restyle. showGraphsRunnable reads this container's height to place the
     * standard-day graph below it.
     */
    public View glucoseGraphContainer;
    public View stdDayGraphContainer;

    /**
     * Net count of showSpinner commands minus hideSpinner commands, never below zero. For example,
     * two shows and one hide leave 1 and the spinner visible; the second hide brings it to 0 and
     * hides it.
     */
    public int spinnerCount = 0;

    /**
     * Looked up lazily on the first matching expandExplanation command and then reused.
     */
    public RelativeLayout glucoseExplanationTable;
    public RelativeLayout stdExplanationTable;

    /**
     * Adds nothing to the default creation; all view and child setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Helper panel shown when there is nothing to chart. When it is null, setHelperVisible returns
     * at once and no refreshPies broadcast is scheduled.
     */
    public LinearLayout linearHelperView;

    /**
     * Inflates the report layout, tags the detail overlays, replaces the card children in the
     * parent fragment manager, and sets the helper panel's first visibility. In landscape it also
     * posts the slide-in animation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_report, container, false);

        // Each overlay is tagged with its chart type before any tap can open it, matching the type
        // that PieChartsFragment gives the chart of the same kind.
        bgPieDetails = (PieChartDetailView) rootView.findViewById(R.id.glucose_pie_details);
        if (bgPieDetails != null) bgPieDetails.setType(DataType.PIE_CHART_BG);
        cgmPieDetails = (PieChartDetailView) rootView.findViewById(R.id.cgm_pie_details);
        if (cgmPieDetails != null) cgmPieDetails.setType(DataType.PIE_CHART_CGM);
        insulinPieDetails = (PieChartDetailView) rootView.findViewById(R.id.insulin_pie_details);
        if (insulinPieDetails != null) insulinPieDetails.setType(DataType.PIE_CHART_INSULIN);

        // Children go through the parent fragment manager rather than the child manager.
        // flipCardReceiver pops this same manager's back stack.
        FragmentManager fmanager = getParentFragmentManager();
        // Any child already in a container is removed in its own transaction before add is given
        // a new one, so each view creation ends with one newly built child per container.
        Fragment oldGlucoseGraph = fmanager.findFragmentById(R.id.glucose_graph_container);
        if (oldGlucoseGraph != null) {
            FragmentTransaction transaction = fmanager.beginTransaction();
            transaction.remove(oldGlucoseGraph);
            transaction.commit();
        }
        Fragment oldStdDayGraph = fmanager.findFragmentById(R.id.std_day_graph_section_container);
        if (oldStdDayGraph != null) {
            FragmentTransaction transaction = fmanager.beginTransaction();
            transaction.remove(oldStdDayGraph);
            transaction.commit();
        }
        Fragment oldPieCharts = fmanager.findFragmentById(R.id.pie_charts_section_container);
        if (oldPieCharts != null) {
            FragmentTransaction transaction = fmanager.beginTransaction();
            transaction.remove(oldPieCharts);
            transaction.commit();
        }

        // Each add is its own commit, and commits run later rather than inside this method. The
        // container is therefore looked up in rootView instead of through the new child.
        FragmentTransaction glucoseTransaction = fmanager.beginTransaction();
        glucoseTransaction.add(R.id.glucose_graph_container, new GlucoseGraphFragment());
        glucoseTransaction.commit();
        glucoseGraphContainer = rootView.findViewById(R.id.glucose_graph_container);

        FragmentTransaction stdDayTransaction = fmanager.beginTransaction();
        stdDayTransaction.add(R.id.std_day_graph_section_container, new StdDayGraphFragment());
        stdDayTransaction.commit();
        stdDayGraphContainer = rootView.findViewById(R.id.std_day_graph_section_container);

        // The pie chart child and the helper lookup depend on the layout having the bg detail
        // overlay.
        if (bgPieDetails != null) {
            FragmentTransaction pieTransaction = fmanager.beginTransaction();
            pieTransaction.add(R.id.pie_charts_section_container, new PieChartsFragment());
            pieTransaction.commit();
            linearHelperView = (LinearLayout) rootView.findViewById(R.id.linear_helper_view);
            if (linearHelperView != null) {
                DataManager dataManager = DataManager.getInstance(getActivity().getApplicationContext());
                // This first choice uses hasData(). updateHelperVisibility below decides again
                // with spanRequested and a zero measurement count, and schedules refreshPies only
                // if that second decision changes the visibility.
                if (!dataManager.hasData()) {
                    linearHelperView.setVisibility(View.VISIBLE);
                } else {
                    linearHelperView.setVisibility(View.GONE);
                }
            }
        }

        // The slide-in runs only when the fragment is added and the orientation is landscape.
        if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // New animation for the graphs:
            handler.post(showGraphsRunnable);
        }

        // Runs after the helper lookup above, so in a layout with the helper it can act on the
        // view just found.
        updateHelperVisibility();

        return rootView;

    }

    /**
     * Posting showGraphsRunnable through this handler delays it until after onCreateView has
     * returned, rather than running it while the views are still being built.
     */
    public final Handler handler = new Handler();

    /* Scroll-in animation for glucose graph */
    public final Runnable showGraphsRunnable = new Runnable() {
        @Override
        public void run() {

            // The runnable looks both containers up again and does nothing if either is missing
            // from the current layout.
            final View glucoseGraphSection = rootView.findViewById(R.id.glucose_graph_container);
            final View stdDayGraphSection = rootView.findViewById(R.id.std_day_graph_section_container);
            if (glucoseGraphSection == null || stdDayGraphSection == null) return;
            // The action bar offset stays 0 when there is no activity, no support action bar, or
            // the bar is hidden.
            float actionBarHeight = 0;
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = (activity != null ? activity.getSupportActionBar() : null);
            if (actionBar != null && actionBar.isShowing()) {
                actionBarHeight = actionBar.getHeight();
            }
            glucoseGraphSection.setVisibility(View.VISIBLE);
            stdDayGraphSection.setVisibility(View.VISIBLE);
            // The glucose card slides from 70% of its height above its place back to 0. For
            // example, a height of 500 starts it at -350.
            ObjectAnimator glucoseGraphAnimation = ObjectAnimator.ofFloat(glucoseGraphSection, "translationY", -0.7f*glucoseGraphSection.getHeight(), 0 );
            glucoseGraphAnimation.setDuration(400);
            glucoseGraphAnimation.setStartDelay(400);
            glucoseGraphAnimation.start();
            // The standard-day card ends 20 px plus the action bar height plus the glucose card
            // height down, and starts 70% of the glucose height short of that. With a 56 px bar
            // and a 500 px card it moves from 226 to 576. Both animations last 400 ms after a 400
            // ms delay, so they run together.
            ObjectAnimator stdGraphAnimation = ObjectAnimator.ofFloat(stdDayGraphSection, "translationY", 20 + actionBarHeight + glucoseGraphContainer.getHeight() - 0.7f*glucoseGraphContainer.getHeight(), 20 + actionBarHeight + glucoseGraphContainer.getHeight());
            stdGraphAnimation.setDuration(400);
            stdGraphAnimation.setStartDelay(400);
            stdGraphAnimation.start();
        }
    };

    /* Refresh helper visibility when new data has been received. */
    public final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        // Listens on newDataReceivedFromServer, the same action that sendCommand uses. The
        // fragment's own hidePieDetails and refreshPies broadcasts therefore also land here.
        // Because setHelperVisible schedules refreshPies only when visibility changes, a
        // refreshPies echo finds the same state and sends nothing more.
        @Override
        public void onReceive(Context context, Intent intent) {
            updateHelperVisibility();
        }
    };


    /* Code for spinner while updating the graphs
     * BC command: handleSpinnerUpdate
     * Parameter command: showSpinner / hideSpinner
     *
     * If spinner is already visible / hidden then do nothing
     */
    public final BroadcastReceiver spinnerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");

            if (rootView == null) return;

            // The counter moves only when the progress bar exists in the current layout, so
            // commands that arrive without it change nothing.
            ProgressBar animation = (ProgressBar) rootView.findViewById(R.id.glucose_graph_animation);
            if (command.compareTo("showSpinner") == 0) {
                if (animation != null) {
                    spinnerCount++;
                    // Setting the bar to visible is skipped if it is already showing; further
                    // shows only raise the count.
                    if (spinnerCount > 0 && animation.getVisibility() != View.VISIBLE)
                        animation.setVisibility(View.VISIBLE);
                }
            } else if (command.compareTo("hideSpinner") == 0) {
                if (animation != null) {
                    spinnerCount--;
                    // The count is reset to 0 so that surplus hides cannot push it negative and
                    // make a later single show fail to display the spinner.
                    if (spinnerCount < 1) {
                        animation.setVisibility(View.GONE);
                        spinnerCount = 0;
                    }
                }
            }

        }
    };



    /* Toggle explanation text for current graph */
	/* BC command: expandExplanation
	 * Parameter command: expandExplanationGlucose / expandExplanationStd
	 */
    public View expandedExplanation = null;
    /**
     * Handles expandExplanationGlucose and expandExplanationStd, sent by the expand buttons on the
     * glucose and standard-day back cards. Each branch toggles its table, positioned against its
     * own card container.
     */
    public final BroadcastReceiver expandExplanationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if (command.compareTo("expandExplanationGlucose") == 0) {
                if (glucoseExplanationTable == null)
                    glucoseExplanationTable = (RelativeLayout) rootView.findViewById(R.id.explanationtable_glucose);
                // Passing the card container lets toggleExplanation pick the glucose expand button
                // and size the table to start below that card.
                toggleExplanation(ReportFragment.this, glucoseGraphContainer, glucoseExplanationTable);
            } else if (command.compareTo("expandExplanationStd") == 0) {
                if (stdExplanationTable == null)
                    stdExplanationTable = (RelativeLayout) rootView.findViewById(R.id.explanationtable_std);
                    // Records, before the toggle, whether the table was INVISIBLE. If so, the
                    // expand buttons are shown and the header hidden; otherwise the reverse.
                    boolean visible = stdExplanationTable.getVisibility() == View.INVISIBLE;
                    toggleExplanation(ReportFragment.this, stdDayGraphContainer, stdExplanationTable);
                    LinearLayout expand_buttons = (LinearLayout)rootView.findViewById(R.id.expand_buttons);
                    TextView expand_header = (TextView)rootView.findViewById(R.id.expand_header);
                    if (visible) {
                        expand_buttons.setVisibility(View.VISIBLE);
                        expand_header.setVisibility(View.INVISIBLE);
                    } else {
                        expand_buttons.setVisibility(View.INVISIBLE);
                        expand_header.setVisibility(View.VISIBLE);
                    }
            }

        }
    };

    /**
     * Closes any open pie detail first, then posts the pie card runnable on the main looper so it
     * runs after this click returns.
     */
    @Override
    public void onClick(View v) {

        // User tapped the info button of the pie charts
        if (v.getId() == R.id.pie_chart_info_button) {
            closeOpenPieDetails();
            final Runnable runnable = new ShowPieChartsRunnable(this);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }

    }

    /* BC command: reportCommand
     * Parameter command: showAGPInfo / showModalInfo
     */
    public final BroadcastReceiver reportCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");

            if (command.compareTo("showAGPInfo") == 0) {
                View agp_info = rootView.findViewById(R.id.showing_agp_description);
                View modal_info = rootView.findViewById(R.id.showing_modal_description);
                TextView clickedButton = (TextView) rootView.findViewById(R.id.agp_help_button_text);
                TextView modal_button = (TextView) rootView.findViewById(R.id.modal_help_button_text);

                agp_info.setVisibility(View.VISIBLE);
                modal_info.setVisibility(View.GONE);
                clickedButton.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
                modal_button.setTextColor(ContextCompat.getColor(context, R.color.back_of_graph_explaination_table_bgcolor));
            }
            else if (command.compareTo("showModalInfo") == 0) {
                View agp_info = rootView.findViewById(R.id.showing_agp_description);
                View modal_info = rootView.findViewById(R.id.showing_modal_description);
                TextView agp_button = (TextView) rootView.findViewById(R.id.agp_help_button_text);
                TextView clickedButton = (TextView) rootView.findViewById(R.id.modal_help_button_text);

                agp_info.setVisibility(View.GONE);
                modal_info.setVisibility(View.VISIBLE);
                agp_button.setTextColor(ContextCompat.getColor(context, R.color.back_of_graph_explaination_table_bgcolor));
                clickedButton.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
            }
        }
    };

    /* BC command: flipCard
     * Parameter command: glucose / stdday / pie / reset / showPieDetails
     */
    public final BroadcastReceiver flipCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");

            FragmentManager fmanager = getParentFragmentManager();
            // Loops until the back stack is empty, popping it on each pass. Only the first pass can
            // close an open explanation table, because toggling clears expandedExplanation; the
            // null layout is fine here because the table being closed is always the expanded one.
            while (fmanager.getBackStackEntryCount() > 0) {

                // Hide open explanation tables:
                if (expandedExplanation != null)
                    toggleExplanation(ReportFragment.this, null, expandedExplanation);
                // The immediate pop finishes before returning, so the back stack count drops on
                // each pass and the loop ends.
                fmanager.popBackStackImmediate();
            }

            // glucose, stdday and pie each post a runnable built with this fragment on the main
            // looper. The runnable therefore runs after the back stack has been emptied and after
            // this receiver returns.
            if (command.compareTo("glucose")==0) {
                final Runnable runnable = new ShowGlucoseGraphRunnable(ReportFragment.this);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(runnable);
            }
            else if (command.compareTo("stdday")==0) {
                final Runnable runnable = new ShowDayGraphRunnable(ReportFragment.this);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(runnable);
            }
            else if (command.compareTo("pie")==0) {
                closeOpenPieDetails();
                final Runnable runnable = new ShowPieChartsRunnable(ReportFragment.this);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(runnable);
            }
            else if (command.compareTo("reset")==0) {
                // For reset, emptying the back stack above is the whole effect; the back card
                // buttons send this command.
                Timber.d("Reset comand received");
            }
            else if (command.compareTo("showPieDetails")==0) {
                // positionInWindow is read at indexes 0 to 3 (left, top, width, height in
                // showPieDetail's arithmetic) and viewLocationOnScreen at 0 and 1.
                int[] positionInWindow = intent.getIntArrayExtra("positionInWindow");
                int[] viewLocationOnScreen = intent.getIntArrayExtra("viewLocationOnScreen");
                DataType type = (DataType)intent.getSerializableExtra("type");

                /* Close any open pie chart detail views before opening the selected one */
                    if (bgPieDetails != null && bgPieDetails.getIsOpen()) {
                        closePieDetail(bgPieDetails);
                        sendCommand("hidePieDetails", "bg");
                        if (type == DataType.PIE_CHART_BG) return;
                    }

                    if (cgmPieDetails != null && cgmPieDetails.getIsOpen()) {
                        closePieDetail(cgmPieDetails);
                        sendCommand("hidePieDetails", "cgm");
                        if (type == DataType.PIE_CHART_CGM) return;
                    }

                    if (insulinPieDetails != null && insulinPieDetails.getIsOpen()) {
                        closePieDetail(insulinPieDetails);
                        sendCommand("hidePieDetails", "insulin");
                        if (type == DataType.PIE_CHART_INSULIN) return;
                    }

                // At most one type matches; showPieDetail does nothing when the matching overlay
                // is null.
                if (type == DataType.PIE_CHART_BG)
                  showPieDetail(ReportFragment.this, bgPieDetails, positionInWindow, viewLocationOnScreen);
                if (type == DataType.PIE_CHART_CGM)
                  showPieDetail(ReportFragment.this, cgmPieDetails, positionInWindow, viewLocationOnScreen);
                if (type == DataType.PIE_CHART_INSULIN)
                  showPieDetail(ReportFragment.this, insulinPieDetails, positionInWindow, viewLocationOnScreen);

            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the same receivers that onResume registers with their action filters. A
        // receiver added to onResume should also be added here.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(flipCardReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(reportCommandReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(dataReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(spinnerReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(expandExplanationReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity's application context selects the process-wide LocalBroadcastManager, the
        // same instance that onPause and sendCommand use.
        Context context = getActivity();
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(flipCardReceiver, new IntentFilter("flipCard"));
        // The same receiver is registered a second time for showPieDetails; its command extra is
        // expected to be showPieDetails.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(flipCardReceiver, new IntentFilter("showPieDetails"));
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(reportCommandReceiver, new IntentFilter("reportCommand"));
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(dataReceiver, new IntentFilter("newDataReceivedFromServer"));
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(spinnerReceiver, new IntentFilter("handleSpinnerUpdate"));
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(expandExplanationReceiver, new IntentFilter("expandExplanation"));
        // Recomputed on each onResume, because data may have changed while these receivers were not
        // paired with filters.
        updateHelperVisibility();
    }


    /* Close any open pie chart detail views */
    public final void closeOpenPieDetails() {
        if (bgPieDetails != null && bgPieDetails.getIsOpen()) {
            closePieDetail(bgPieDetails);
            sendCommand("hidePieDetails", "bg");
        }
        if (cgmPieDetails != null && cgmPieDetails.getIsOpen()) {
            closePieDetail(cgmPieDetails);
            sendCommand("hidePieDetails", "cgm");
        }
        if (insulinPieDetails != null && insulinPieDetails.getIsOpen()) {
            closePieDetail(insulinPieDetails);
            sendCommand("hidePieDetails", "insulin");
        }
    }

    /* Show / hide helper text in pie charts */
    public final void updateHelperVisibility(){
        // Called from onCreateView, onResume and dataReceiver. The helper is shown only when a
        // span was requested and there are no measurements; without an activity it is hidden.
        Activity activity =  getActivity(); /* Can be null */
        Context appcontext = ( activity != null ? activity.getApplicationContext() : null);
        if (appcontext != null) {
            DataManager dataManager = DataManager.getInstance(appcontext);
            setHelperVisible(dataManager.spanRequested && dataManager.countMeasurements() == 0);
        } else {
            setHelperVisible(false);
        }
    }

    /**
     * Changes visibility only when it differs from the requested state. Only a real change
     * schedules the refreshPies broadcast, which stops the broadcast loop through dataReceiver.
     */
    public final void setHelperVisible(Boolean visible){

        if (linearHelperView == null) return;

        boolean doUpdate = false;
        if (visible) {
            if (linearHelperView.getVisibility() != View.VISIBLE) {
                linearHelperView.setVisibility(View.VISIBLE);
                doUpdate = true;
            }
        } else {
            if (linearHelperView.getVisibility() != View.GONE) {
                linearHelperView.setVisibility(View.GONE);
                doUpdate = true;
            }
        }

        if (doUpdate) {
            final Runnable refresh = new Runnable() {
                @Override
                public void run() {
                    sendCommand("refreshPies", "");
                }
            };
            // The 10 ms task runs on the shared scheduler thread, so getActivity() inside
            // sendCommand is read when the task runs, not when it was scheduled.
            scheduler.schedule(refresh, 10, TimeUnit.MILLISECONDS);

        }

    }



    /**
     * Every command from this fragment goes out on the newDataReceivedFromServer action with
     * command and message extras. The message is a chart short name for hidePieDetails and empty
     * for refreshPies.
     */
    public final void sendCommand(String command, String message) {
        Intent intent = new Intent("newDataReceivedFromServer");
        intent.putExtra("command", command);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
    }

    /* Animation when a pie chart is tapped */
    public static void showPieDetail(ReportFragment fragment, PieChartDetailView detailView, int[] positionInWindow, int[] viewLocationOnScreen) {
        if (detailView != null) {

            detailView.setIsOpen(true);

            Display display = ((WindowManager)fragment.getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Sets the right edge straight to the display width taken from the default display
            // size.
            detailView.setRight(size.x);

            // Reads the theme's actionBarSize in pixels, falling back to 0 if it is missing; the
            // typed array is recycled even if the read throws.
            TypedArray tr = fragment.getActivity().getApplicationContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            int actionBarHeight = 0;
            try {
                actionBarHeight = tr.getDimensionPixelSize(0, 0);
            }
            finally {
                tr.recycle();
            }
            // Orientation is decided by comparing the display's width and height, not from the
            // configuration.
            boolean portrait = (size.x < size.y);
            if (portrait) {
                // Portrait bottom is screen y minus chart top minus bar height; landscape adds the
                // chart height instead. For example, with y 300, top 100, height 200 and bar 56,
                // portrait gives 144 and landscape gives 444.
                detailView.setBottom(viewLocationOnScreen[1] - positionInWindow[1] - actionBarHeight);
            } else {
                detailView.setBottom(viewLocationOnScreen[1] + positionInWindow[3] - actionBarHeight);
            }
            detailView.setVisibility(View.VISIBLE);
            detailView.setOnClickListener(new PieChartClickListener(fragment, detailView));

            detailView.setAlpha(1.0f);
            /* Calculated start position */
            float x0 = viewLocationOnScreen[0] + positionInWindow[0] + positionInWindow[2] / 2.0f - detailView.getWidth() / 2.0f;
            float y0;
            // The overlay starts half its height above the chart top in portrait and a quarter of
            // its height above it in landscape.
            if (portrait) {
                y0 = viewLocationOnScreen[1] + positionInWindow[1] - detailView.getHeight() / 2.0f;
            } else {
                y0 = viewLocationOnScreen[1] + positionInWindow[1] - detailView.getHeight() / 4.0f;
            }

            // The property names resolve to the View setters setScaleX, setScaleY, setX and setY.
            // The four animators move the overlay from (x0, y0) to (0, 0) while scaling it from 0
            // to 1.
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(detailView, "ScaleX", 0.0f, 1.0f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(detailView, "ScaleY", 0.0f, 1.0f);
            ObjectAnimator transLatX = ObjectAnimator.ofFloat(detailView, "X", x0, 0.0f);
            ObjectAnimator transLatY = ObjectAnimator.ofFloat(detailView, "Y", y0, 0.0f);

            // The start point is truncated to whole pixels when stored, so the close animation may
            // end up to one pixel away from the open start.
            Point src = new Point(); /* Used a reference when closing the pie detail */
            src.x = (int)x0;
            src.y = (int)y0;
            detailView.setSourceCoord(src);

            // All four animators run together for 300 ms, and the listener is attached before the
            // set starts.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleXAnim, scaleYAnim, transLatX, transLatY);
            animatorSet.setDuration(300);
            animatorSet.addListener(new PieDetailOpenListener(fragment, detailView));
            animatorSet.start();

        }
    }

    /* Close/shrink pie chart detail view */
	public final void closePieDetail(PieChartDetailView detailView) {

        // A null overlay is ignored. The open flag is cleared at once, before the animation
        // finishes, so getIsOpen checks made while it shrinks already see it as closed.
        if (detailView == null) return;

        detailView.setIsOpen(false);
        Display display = ((WindowManager)getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

		// The stored source point from showPieDetail is the target, so the overlay shrinks back
		// toward the chart it grew from.
		float x0 = detailView.getSource().x;
		float y0 = detailView.getSource().y;

        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(detailView, "ScaleX", 1.0f, 0.0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(detailView, "ScaleY", 1.0f, 0.0f);
        ObjectAnimator transLatX = ObjectAnimator.ofFloat(detailView, "X", 0.0f, x0);
        ObjectAnimator transLatY = ObjectAnimator.ofFloat(detailView, "Y", 0.0f, y0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnim, scaleYAnim, transLatX, transLatY);
        // Closing takes 400 ms, slightly longer than the 300 ms opening.
        animatorSet.setDuration(400);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator a) {}
            @Override
            public void onAnimationCancel(Animator a) {}
            @Override
            public void onAnimationRepeat(Animator a) {}

            @Override
            public void onAnimationEnd(Animator a) {
                // The overlay is hidden only after the shrink finishes, so the scale-down stays
                // visible until it ends.
                detailView.setVisibility(View.INVISIBLE);
            }
        });
        animatorSet.start();
        detailView.invalidate();
    }

    /**
     * Toggles an explanation table, judging open or closed only by whether it is the one stored in
     * expandedExplanation. An expand button is chosen only when a clicked layout is given: the
     * glucose container selects the glucose expand button, and any other layout selects the
     * standard-day one. The opening path reads currClickedLayout's position, so a null layout is
     * used only to close the expanded table, as flipCardReceiver does.
     */
    public static void toggleExplanation(ReportFragment fragment, View currClickedLayout, View explanationTable) {
        if (explanationTable != null) {
            ImageButton glucose_info_button = null;
            ImageButton std_info_button = null;
            if (currClickedLayout != null) {
                if (currClickedLayout.equals(fragment.glucoseGraphContainer)) {
                    glucose_info_button = (ImageButton) currClickedLayout.findViewById(R.id.glucose_info_button_expand);
                } else {
                    std_info_button = (ImageButton) currClickedLayout.findViewById(R.id.std_info_button_expand);
                }
            }
            // Closing makes the table invisible and fully transparent, clears the stored table,
            // and sets the button icon back to expand.
            if (fragment.expandedExplanation == explanationTable) {
                explanationTable.setVisibility(View.INVISIBLE);
                explanationTable.setAlpha(0);
                fragment.expandedExplanation = null;
                if (glucose_info_button != null)
                    glucose_info_button.setImageResource(R.drawable.expand);
                if (std_info_button != null)
                    std_info_button.setImageResource(R.drawable.expand);

            } else {

                if (glucose_info_button != null)
                    glucose_info_button.setImageResource(R.drawable.hide);
                if (std_info_button != null)
                    std_info_button.setImageResource(R.drawable.hide);
                // Stored before positioning, so a second toggle of the same table takes the
                // closing path above.
                fragment.expandedExplanation = explanationTable;

                int[] positionInRoot = new int[2];
                currClickedLayout.getLocationOnScreen(positionInRoot);
                int[] dim = new int[4];
                dim[0] = currClickedLayout.getLeft();
                dim[1] = currClickedLayout.getTop();
                dim[2] = currClickedLayout.getWidth();
                dim[3] = currClickedLayout.getHeight();

                // The table is as wide as the card and fills from the card's bottom to the bottom
                // of the root view. For example, root height 1600, card top 200 and card height
                // 500 give a 900 px table with a 700 px top margin; both side margins equal the
                // card's left offset.
                int explaination_height = (fragment.rootView.getHeight() - dim[1] - dim[3]);
                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(dim[2], explaination_height);
                lParams.leftMargin = dim[0];
                lParams.rightMargin = dim[0];
                lParams.topMargin = dim[1] + dim[3];
                explanationTable.setLayoutParams(lParams);
                explanationTable.setVisibility(View.VISIBLE);
                explanationTable.setAlpha(1);

            }

        }
    }

    /* Back side of the pie charts card */
    public static class PieChartsBackFragment extends Fragment {
        @Override
        @SuppressLint("SetTextI18n")
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Back face of the pie card. Its texts depend on whether pen use is recorded; it also
            // enlarges the back button's touch area, sends flipCard reset from that button, and
            // shows the report period.
            View view = inflater.inflate(R.layout.fragment_pie_charts_back, container, false);
            final ImageButton backButton = (ImageButton) view.findViewById(R.id.pie_info_button_back);
            TextView explanation = (TextView) view.findViewById(R.id.piecharts_explanation);
            TextView explanation2 = (TextView) view.findViewById(R.id.piecharts_explanation2);
            TextView explanation3 = (TextView) view.findViewById(R.id.piecharts_explanation3);
            // Makes sure the data manager is initialised
            DataManager.getInstance(getActivity().getApplicationContext());
            // Reads the static instance directly, which relies on the getInstance call just above
            // having created it.
            if (DataManager.instance.stats.usesPen) {
                explanation.setText(R.string.piecharts_pen_explanation);
                explanation2.setText(R.string.piecharts_pen_explanation_2);
                explanation3.setVisibility(View.VISIBLE);
            } else {
                explanation.setText(R.string.piecharts_explanation);
                explanation2.setText(R.string.piecharts_explanation_2);
                explanation3.setVisibility(View.GONE);
            }
            // The enlarged hit area is computed in a posted runnable, after layout has given the
            // button its bounds. getHitRect gives the rect in the parent's coordinates, which is
            // what a TouchDelegate set on that parent expects.
            final View parent = (View) backButton.getParent();
            // Enlarge the touch area of the info button
            parent.post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    backButton.getHitRect(rect);
                    Rect hitRect = AppHelper.enlargeHitRect(rect,
                            PieChartsBackFragment.this.getResources().getInteger(R.integer.info_button_hit_size_increase_factor));
                    parent.setTouchDelegate(new TouchDelegate(hitRect, backButton));
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.pie_info_button_back) {
                        // The reset command only empties the back stack in flipCardReceiver.
                        Intent intent = new Intent("flipCard");
                        intent.putExtra("command", "reset");
                        LocalBroadcastManager.getInstance(PieChartsBackFragment.this.getActivity().getApplicationContext()).sendBroadcast(intent);
                    }
                }
            });
            TextView periodView = (TextView) view.findViewById(R.id.pie_chart_back_period);
            Date endDate = new Date(DataManager.getInstance(getActivity().getApplicationContext()).getEndTime());
            // The period ends at the data manager's end time and starts PERIOD_LENGTH milliseconds
            // earlier. Both dates are formatted with the device's locale date format.
            Date startDate = new Date(endDate.getTime() - Constants.PERIOD_LENGTH);
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
            periodView.setText(getResources().getString(R.string.period) + ": " + dateFormat.format(startDate) + " - "
                    + dateFormat.format(endDate));
            return view;
        }
    }

    /* Back side of the glucose graph card */
    public static class GlucoseGraphBackFragment extends Fragment {
        @Override
        @SuppressLint("SetTextI18n")
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Back face of the glucose card. Its back button flips the card back, and its expand
            // button opens the glucose explanation table in ReportFragment.
            View view = inflater.inflate(R.layout.fragment_back_of_glucuse_graph, container, false);
            final ImageButton backButton = (ImageButton) view.findViewById(R.id.glucose_info_button_back);
            ImageButton expandButton = (ImageButton) view.findViewById(R.id.glucose_info_button_expand);
            final View parent = (View) backButton.getParent();
            // Enlarge the touch area of the info button
            parent.post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    backButton.getHitRect(rect);
                    // The enlarged rect is used only when isAdded() holds, otherwise the plain hit
                    // rect.
                    Rect hitRect = GlucoseGraphBackFragment.this.isAdded()
                            ? AppHelper.enlargeHitRect(rect,
                            GlucoseGraphBackFragment.this.getResources().getInteger(R.integer.info_button_hit_size_increase_factor))
                            : rect;
                    parent.setTouchDelegate(new TouchDelegate(hitRect, backButton));
                }
            });
            TextView description = (TextView) view.findViewById(R.id.timeline_back_description);
            // The two description strings replace the layout's text only when isAdded() holds.
            if (isAdded()) {
                description.setText(getResources().getString(R.string.glucose_description_1) + "\n\n"
                        + getResources().getString(R.string.glucose_description_3));
            }
            // One listener serves both buttons and dispatches on the button id. Back sends
            // flipCard reset; expand sends expandExplanationGlucose, which
            // expandExplanationReceiver handles.
            View.OnClickListener buttonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageButton button = (ImageButton) v;
                    if (button.getId() == R.id.glucose_info_button_back) {
                        Intent intent = new Intent("flipCard");
                        intent.putExtra("command", "reset");
                        LocalBroadcastManager.getInstance(GlucoseGraphBackFragment.this.getActivity().getApplicationContext()).sendBroadcast(intent);
                    } else if (button.getId() == R.id.glucose_info_button_expand) {
                        Intent intent = new Intent("expandExplanation");
                        intent.putExtra("command", "expandExplanationGlucose");
                        LocalBroadcastManager.getInstance(GlucoseGraphBackFragment.this.getActivity().getApplicationContext()).sendBroadcast(intent);
                    }
                }
            };
            backButton.setOnClickListener(buttonListener);
            expandButton.setOnClickListener(buttonListener);
            return view;
        }
    }

    /**
     * Front face of the glucose card, added to its container in ReportFragment.onCreateView; it
     * only inflates its layout.
     */
    public static class GlucoseGraphFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_glucose_graph, container, false);
        }
    }

    /* Back side of the standard day graph card */
    public static class StdDayGraphBackFragment extends Fragment {
        @Override
        @SuppressLint("SetTextI18n")
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Back face of the standard-day card. Its expand button sends expandExplanationStd,
            // and the period line has no label, unlike the pie card's "Period:" prefix.
            View view = inflater.inflate(R.layout.fragment_std_day_graph_back, container, false);
            ImageButton expandButton = (ImageButton) view.findViewById(R.id.std_info_button_expand);
            // The listeners, touch area and period text are set only with an activity and isAdded()
            // holds. Otherwise the buttons get no click listener.
            if (getActivity() != null && isAdded()) {
                final ImageButton backButton = (ImageButton) view.findViewById(R.id.std_day_info_button_back);
                final View parent = (View) backButton.getParent();
                // Enlarge the touch area of the info button
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect rect = new Rect();
                        backButton.getHitRect(rect);
                        Rect hitRect = StdDayGraphBackFragment.this.isAdded()
                                ? AppHelper.enlargeHitRect(rect,
                                StdDayGraphBackFragment.this.getResources()
                                .getInteger(R.integer.info_button_hit_size_increase_factor)) : rect;
                        parent.setTouchDelegate(new TouchDelegate(hitRect, backButton));
                    }
                });
                // Same id-based dispatch as the glucose back card, but for the standard-day ids
                // and the expandExplanationStd command.
                View.OnClickListener buttonListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageButton button = (ImageButton) v;
                        if (button.getId() == R.id.std_day_info_button_back) {
                            Intent intent = new Intent("flipCard");
                            intent.putExtra("command", "reset");
                            LocalBroadcastManager.getInstance(StdDayGraphBackFragment.this.getActivity().getApplicationContext()).sendBroadcast(intent);
                        } else if (button.getId() == R.id.std_info_button_expand) {
                            Intent intent = new Intent("expandExplanation");
                            intent.putExtra("command", "expandExplanationStd");
                            LocalBroadcastManager.getInstance(StdDayGraphBackFragment.this.getActivity().getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                };
                backButton.setOnClickListener(buttonListener);
                expandButton.setOnClickListener(buttonListener);
                TextView periodView = (TextView) view.findViewById(R.id.std_day_graph_back_period_info);
                Date endDate = new Date(DataManager.getInstance(getActivity().getApplicationContext()).getEndTime());
                // Same period arithmetic as the pie back card: the end time minus PERIOD_LENGTH
                // milliseconds gives the start.
                Date startDate = new Date(endDate.getTime() - Constants.PERIOD_LENGTH);
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
                periodView.setText(dateFormat.format(startDate) + " - " + dateFormat.format(endDate));
            }
            return view;
        }
    }

    /**
     * Front face of the standard-day card; it only inflates its layout.
     */
    public static class StdDayGraphFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_std_day_graph, container, false);
        }
    }

    /**
     * Front face of the pie card. It tags its three charts with the same types as ReportFragment's
     * detail overlays, and its info button sends flipCard pie, which closes any open detail before
     * the pie runnable is posted.
     */
    public static class PieChartsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_pie_charts, container, false);
            ((PieChartGraph) view.findViewById(R.id.BGPieChart)).setType(DataType.PIE_CHART_BG);
            ((PieChartGraph) view.findViewById(R.id.CGMPieChart)).setType(DataType.PIE_CHART_CGM);
            ((PieChartGraph) view.findViewById(R.id.InsulinPieChart)).setType(DataType.PIE_CHART_INSULIN);
            // The listener checks the id itself even though it is attached only to the info
            // button.
            View.OnClickListener infoListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.pie_chart_info_button) {
                        Intent intent = new Intent("flipCard");
                        intent.putExtra("command", "pie");
                        LocalBroadcastManager.getInstance(PieChartsFragment.this.getActivity().getApplicationContext()).sendBroadcast(intent);
                    }
                }
            };
            final ImageButton infoButton = (ImageButton) view.findViewById(R.id.pie_chart_info_button);
            final View parent = (View) infoButton.getParent();
            // Enlarge the touch area of the info button
            parent.post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    infoButton.getHitRect(rect);
                    // As on the back cards, the enlarged rect is used only while the fragment is
                    // still added when the posted runnable runs; otherwise the plain hit rect
                    // becomes the delegate area.
                    Rect hitRect = PieChartsFragment.this.isAdded()
                            ? AppHelper.enlargeHitRect(rect,
                            PieChartsFragment.this.getResources().getInteger(R.integer.info_button_hit_size_increase_factor))
                            : rect;
                    parent.setTouchDelegate(new TouchDelegate(hitRect, infoButton));
                }
            });
            infoButton.setOnClickListener(infoListener);
            return view;
        }
    }


}
