/*
 * Exercises the Main activity after a real login. It covers the scorecard's computed figures,
 * pull-to-refresh, sharing and the info side; the empty-data hint; the consent dialogs; the report
 * tab's pies, glucose graph and standard-day graph with their back sides and landscape layout;
 * extended bolus drawing; measurement parsing; tab switching; and the double-Back exit. Readings
 * go to the backend through reading(), timed in whole hours before now. The tests read results out
 * of the views by drawing them onto off-screen bitmaps, whose pixels are real because graphics run
 * in native mode. Many checks go through DataManager.instance, the singleton that Main fills while
 * it loads.
 */
package com.fenlevio.fenlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import app.clinic.core.data.DataEvent;
import app.clinic.model.DataManager;
import app.clinic.data.model.ProfileSetting;
import app.constants.Constants;
import app.ui.fragments.BackOfScorecardFragment;
import app.ui.fragments.ConsentDialogFragment;
import app.ui.fragments.ReportFragment;
import app.ui.fragments.ScorecardFragment;
import app.ui.fragments.StartUploadFragment;
import com.fenlevio.fenlevio.activities.Main;
import com.fenlevio.fenlevio.activities.Settings;
import com.fenlevio.fenlevio.views.GlucoseGraph;
import com.fenlevio.fenlevio.views.PieChartDetailView;
import com.fenlevio.fenlevio.views.PieChartGraph;
import com.fenlevio.fenlevio.views.ScoreCardView;
import com.fenlevio.fenlevio.views.StandardDayGraph;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Main's scorecard, consents, reports and tabs against readings on the stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainJobsTest extends AppTestBase {
  /**
   * Every test's user logs in with this password.
   */
  private static final String PASSWORD = "secret12";
  /**
   * The timestamp format sent with readings: second precision and no zone.
   */
  private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

  /** A reading on the hour, hoursAgo; glucose given in mmol/L (the stand-in keeps mg/dL). */
  private static void reading(String user, String type, int hoursAgo, double value, boolean cgm) {
    // withMinute(0) keeps the seconds, and TIMESTAMP formats the time; glucose is multiplied by
    // 18.016, so 5.0 mmol/L goes out as 90.08 mg/dL, while other types are sent unchanged.
    backend.addReading(user, type, LocalDateTime.now().minusHours(hoursAgo).withMinute(0).format(TIMESTAMP),
        type.equals("glucose") ? value * 18.016 : value, cgm);
  }

  /**
   * The graph is the first child of the root view of the fragment shown in the given container.
   */
  private static View graph(Main main, int container) {
    return ((ViewGroup) shown(main, container).getView()).getChildAt(0);
  }

  private static void draw(View v) {
    // One draw onto a bitmap of the view's size runs its drawing code, which fills the fields the
    // tests read; a view of zero width or height would make createBitmap throw.
    v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
  }

  private static void touch(View v, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Each call builds a fresh event with equal down and event times and no meta state.
    v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** Down and up at the middle of r, then 1 s passes. */
  private static void tap(View v, Rect r) {
    touch(v, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
    touch(v, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
    // The second of idle time lets the handlers and animations started by the tap finish.
    idle(1000);
  }

  /** The scorecard's average, SD and within-range figures, as it draws them. */
  private static String figures(ScoreCardView v) {
    draw(v);
    // The fields are read after the draw, because the draw is what sets them.
    return v.averageValue + " " + v.sdValue + " " + v.withinRangeValue;
  }

  /** A canvas that keeps the texts drawn on it. */
  private static final class TextCanvas extends Canvas {
    /**
     * Texts in the order this overload received them; the char-array and CharSequence overloads
     * are not recorded.
     */
    final List<String> texts = new ArrayList<>();

    TextCanvas(View v) {
      super(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
      // The view draws itself in the constructor, so texts is complete as soon as the object
      // exists.
      v.draw(this);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
      texts.add(text);
      super.drawText(text, x, y, paint);
    }
  }

  /** The rectangles drawn in each of the colours when the view is drawn once. */
  private static List<List<RectF>> rects(View v, int... colors) {
    // One list per requested colour, in argument order.
    List<List<RectF>> found = new ArrayList<>();
    for (int color : colors) found.add(new ArrayList<>());
    v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        for (int k = 0; k < colors.length; k++) {
          // Colours must match exactly, alpha included; a paint matching several listed colours
          // adds its rect to each of their lists.
          if (paint.getColor() == colors[k]) found.get(k).add(new RectF(left, top, right, bottom));
        }
        super.drawRect(left, top, right, bottom, paint);
      }
    });
    return found;
  }

  /** The pie's slices in whole degrees, once its animation is over. */
  private static String slices(PieChartGraph pie) {
    // Returns an empty string while data is missing or the animation still runs, so a waitFor
    // comparing slices keeps polling.
    if (pie.pieData == null || pie.pieData.items == null || !pie.finished) return "";
    String s = "";
    for (int i = 0; i < pie.sliceAngles.length; i++) {
      // Each angle is end minus start, rounded, and a hidden slice counts as 0; one below, two
      // within and one above out of four gives "90 180 90".
      s += (pie.sliceVisible[i] ? Math.round(pie.sliceAngles[i].y - pie.sliceAngles[i].x) : 0) + " ";
    }
    return s.trim();
  }

  @Test
  public void scorecardDrawsComputedFiguresRefreshesSharesAndFlips() {
    String user = newUser(PASSWORD);
    reading(user, "glucose", 6, 5.0, false);
    reading(user, "glucose", 5, 7.0, false);
    reading(user, "glucose", 4, 9.0, false);
    Main main = loginToMain(user, PASSWORD);
    ScorecardFragment card = (ScorecardFragment) shown(main, R.id.main_fragment_view);
    ScoreCardView view = card.scoreCardView;
    // mean, SD, % within the 4-10 goals; then the load (span of the readings) is over
    waitFor(() -> figures(view).equals("7.0 1.6 100") && DataManager.instance.endTime > 0);

    // a newer reading, then a pull on the refresh layout
    reading(user, "glucose", 1, 15.0, false);
    View pull = card.swipeRefresh;
    touch(pull, MotionEvent.ACTION_DOWN, 4, 10);
    touch(pull, MotionEvent.ACTION_MOVE, 4, 60); // taken over from the card
    // The drag far past the layout's trigger distance is what starts the reload when the finger
    // lifts.
    touch(pull, MotionEvent.ACTION_MOVE, 4, 700);
    touch(pull, MotionEvent.ACTION_UP, 4, 700);
    // With 15 added the mean is 36/4 = 9.0, the SD is sqrt(56/4) ≈ 3.74 shown as 3.7, and 3 of 4
    // are within range, giving 75.
    waitFor(() -> figures(view).equals("9.0 3.7 75"));

    // share: the storage permission is asked for, then the card's image goes to a chooser
    tap(view, view.shareBounds);
    // The share tap first asks for storage permission, and the chooser starts once
    // grantAskedPermissions answers it.
    grantAskedPermissions(main);
    Intent chooser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the SEND intent in EXTRA_INTENT, and its stream extra carries the card
    // image.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/*", send.getType());
    assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

    // the info side and back
    tap(view, new Rect(view.infoBounds));
    // The flip replaces the scorecard with its back in the same container.
    waitFor(() -> shown(main, R.id.main_fragment_view) instanceof BackOfScorecardFragment);
    click(main, R.id.scorecard_back_button);
    waitFor(() -> shown(main, R.id.main_fragment_view) instanceof ScorecardFragment);
  }

  @Test
  public void withoutReadingsTheHintLeadsToTheUploadTab() {
    Main main = loginToMain(newUser(PASSWORD), PASSWORD);
    View hint = main.findViewById(R.id.linear_helper_view);
    // A user without readings gets the helper view; clicking it moves to the upload tab and marks
    // that tab selected.
    waitFor(() -> hint.getVisibility() == View.VISIBLE);
    hint.performClick();
    waitFor(() -> shown(main, R.id.main_fragment_view) instanceof StartUploadFragment);
    assertTrue(main.uploadTab.selected);
  }

  @Test
  public void pendingRequiredConsentsAreAskedOneAtATimeAndSaved() {
    String user = newUser(PASSWORD);
    // The seeded record gives the user four consents: two required ones still open (none and
    // waiting), one required already agreed, and one optional.
    backend.seed("{\"users\":[{\"username\":\"" + user + "\",\"password\":\"" + PASSWORD + "\",\"consents\":["
        + "{\"name\":\"novo\",\"required\":true,\"consent\":\"none\"},"
        + "{\"name\":\"tandem\",\"required\":true,\"consent\":\"waiting\"},"
        + "{\"name\":\"insulet\",\"required\":true,\"consent\":\"agreed\"},"
        + "{\"name\":\"marketing\",\"required\":false,\"consent\":\"none\"}]}]}");
    Main main = loginToMain(user, PASSWORD);
    ConsentDialogFragment dialog = main.consentDialog;
    // The first open required consent in list order is shown first.
    waitFor(() -> dialog.isVisible() && dialog.consent.name.equals("novo"));
    dialog.getView().findViewById(R.id.consent_agree_button).performClick();
    DataManager.instance.broadcast("scorecard", ""); // two scorecard answers arrive together:
    DataManager.instance.broadcast("scorecard", ""); // the next consent is still shown once
    waitFor(() -> dialog.isVisible() && dialog.consent.name.equals("tandem"));
    dialog.getView().findViewById(R.id.consent_disagree_button).performClick();
    // The two asked consents now hold the answers given, while the agreed one and the optional one
    // stay as seeded.
    waitFor(() -> consents(user).equals("novo=agreed tandem=disagreed insulet=agreed marketing=none "));
    idle(1000);
    assertFalse(dialog.isAdded()); // nothing pending is left to ask
  }

  /** The consents the stand-in holds for the user, as name=answer. */
  private static String consents(String user) {
    // The pattern reads name and consent from each object and relies on the keys appearing as
    // name, required, consent with no spaces in the JSON.
    Matcher m = Pattern.compile("\"name\":\"(\\w+)\",\"required\":\\w+,\"consent\":\"(\\w+)\"")
        .matcher(backend.get(user, "patient?api_version=R2w&extended=1"));
    String s = "";
    while (m.find()) s += m.group(1) + "=" + m.group(2) + " ";
    return s;
  }

  @Test
  public void reportsDrawTheReadingsFlipToTheirBacksAndRotate() {
    String user = newUser(PASSWORD);
    reading(user, "glucose", 30, 3.0, false); // meter: one below, two within, one above 4-10
    reading(user, "glucose", 26, 6.0, false);
    reading(user, "glucose", 22, 8.0, false);
    reading(user, "glucose", 18, 12.0, false);
    // Sensor readings at 2, 4 and 6 h are 5.0 and at 8, 10 and 12 h are 11.0, so the sensor pie
    // has no below slice and two halves: "0 180 180".
    for (int h = 2; h <= 12; h += 2) {
      reading(user, "glucose", h, h < 8 ? 5.0 : 11.0, true); // sensor: three within, three above
    }
    // 18 of the 24 insulin units make 270 degrees and the other 6 make 90, the two slices expected
    // in the insulin pie.
    reading(user, "insulin_bolus", 20, 6.0, false);
    reading(user, "insulin_basal", 19, 18.0, false);
    ActivityController<Main> controller = startMain(user, PASSWORD);
    Main main = controller.get();
    click(main, R.id.button_graph);
    waitFor(() -> shown(main, R.id.main_fragment_view) instanceof ReportFragment);
    // The report tab lets the screen follow the device's orientation.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
    ReportFragment report = (ReportFragment) shown(main, R.id.main_fragment_view);
    DataManager dm = DataManager.instance;

    // the pies: slices in proportion to the counts and units; a tap opens labelled details
    waitFor(() -> main.findViewById(R.id.InsulinPieChart) != null);
    PieChartGraph bg = main.findViewById(R.id.BGPieChart);
    PieChartGraph cgm = main.findViewById(R.id.CGMPieChart);
    PieChartGraph insulin = main.findViewById(R.id.InsulinPieChart);
    // All three pies must finish animating with these angles before the tap.
    waitFor(() -> slices(bg).equals("90 180 90") && slices(cgm).equals("0 180 180") && slices(insulin).equals("270 90"));
    bg.performClick();
    idle(1000);
    PieChartDetailView details = report.bgPieDetails;
    // The details count as open once their sweep angle has passed 360.
    assertTrue(details.getIsOpen() && details.sweepAngle > 360);
    // Drawing the details once collects their labels; the fourth starting with 50% matches 2 of
    // the 4 meter readings lying within range.
    List<String> texts = new TextCanvas(details).texts;
    assertEquals(string(R.string.chart_below_target).toUpperCase(), texts.get(0));
    assertTrue(texts.get(3).startsWith("50%"));
    details.performClick();
    idle(1000);
    assertEquals(View.INVISIBLE, details.getVisibility());

    // the glucose graph: the last days' readings, sensor values flagged as such
    GlucoseGraph glucose = (GlucoseGraph) graph(main, R.id.glucose_graph_container);
    // 12 counts the ten glucose readings plus the two insulin entries.
    waitFor(() -> dm.countMeasurements() == 12);
    int sensor = 0;
    // glucoseEntries holds batches, so isCgm is summed over all of them to find the six sensor
    // values.
    for (DataEvent[] batch : dm.glucoseEntries) {
      for (DataEvent e : batch) sensor += e.isCgm ? 1 : 0;
    }
    assertEquals(6, sensor);
    draw(glucose);
    assertNotNull(glucose.centerReading);
    // the standard day: every glucose value by time of day, and the sensor's hourly profile
    StandardDayGraph day = (StandardDayGraph) graph(main, R.id.std_day_graph_section_container);
    // The standard day needs both the readings and the hourly profiles before it can build its
    // bitmaps.
    waitFor(() -> dm.readings != null && dm.profiles != null);
    draw(day);
    assertTrue(day.mGlucoseBitmap != null && day.mWaveBitmap != null);
    assertEquals(10, dm.readings.length);
    // the wave: the modal line runs through each sensor hour's value (above the shaded target band)
    Bitmap wave = day.mWaveBitmap;
    int modals = 0;
    for (ProfileSetting w : dm.profiles) {
      // Only hours whose modal is above the upper goal of 10 are checked; the three sensor hours
      // reading 11 qualify.
      if (w.modal > 10) {
        modals++;
        // x is w.time as a fraction of the width, and y runs from 20 at the top to 0 at the
        // bottom, so a modal of 11 sits 9/20 of the height down.
        int pixel = wave.getPixel(Math.round(w.time * wave.getWidth()), Math.round((float) (20 - w.modal) * wave.getHeight() / 20));
        // The pixel there must be exactly the standard_background colour.
        assertEquals(app.getColor(R.color.standard_background), pixel);
        assertTrue(Color.luminance(pixel) < 0.5f); // it shows on the wave's white ground
      }
    }
    assertEquals(3, modals);

    // the backs: glucose (with its table), standard day (AGP and modal help), pies
    tap(glucose, glucose.infoButton.getBounds());
    waitFor(() -> shown(main, R.id.glucose_graph_container) instanceof ReportFragment.GlucoseGraphBackFragment);
    click(main, R.id.glucose_info_button_expand);
    assertEquals(View.VISIBLE, main.findViewById(R.id.explanationtable_glucose).getVisibility());
    click(main, R.id.glucose_info_button_back);
    waitFor(() -> shown(main, R.id.glucose_graph_container) instanceof ReportFragment.GlucoseGraphFragment);

    tap(day, day.mInfoIcon.getBounds());
    waitFor(() -> shown(main, R.id.std_day_graph_section_container) instanceof ReportFragment.StdDayGraphBackFragment);
    click(main, R.id.std_info_button_expand);
    assertEquals(View.VISIBLE, main.findViewById(R.id.expand_buttons).getVisibility());
    click(main, R.id.modal_help_button_text);
    assertEquals(View.VISIBLE, main.findViewById(R.id.showing_modal_description).getVisibility());
    click(main, R.id.std_day_info_button_back);
    waitFor(() -> shown(main, R.id.std_day_graph_section_container) instanceof ReportFragment.StdDayGraphFragment);

    // The pie section flips through a plain button rather than a touch on a drawn icon.
    click(main, R.id.pie_chart_info_button);
    waitFor(() -> shown(main, R.id.pie_charts_section_container) instanceof ReportFragment.PieChartsBackFragment);
    click(main, R.id.pie_info_button_back);
    waitFor(() -> shown(main, R.id.pie_charts_section_container) instanceof ReportFragment.PieChartsFragment);

    // turned: the landscape report (no pies, no action bar), and a swipe up brings the standard day
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange();
    controller.visible(); // Robolectric leaves the recreated window unattached
    Main turned = controller.get();
    waitFor(() -> shown(turned, R.id.main_fragment_view) instanceof ReportFragment
        && shown(turned, R.id.glucose_graph_container) != null);
    // The extra idle time lets the recreated report lay out before its views are measured.
    idle(1000);
    assertTrue(turned.graphTab.selected);
    // The landscape layout has no pie charts at all.
    assertNull(turned.findViewById(R.id.BGPieChart));
    assertFalse(turned.getSupportActionBar().isShowing());
    View turnedGlucose = graph(turned, R.id.glucose_graph_container);
    // A down at y 400 and an up at y 50, with no moves in between, form the upward swipe.
    touch(turnedGlucose, MotionEvent.ACTION_DOWN, 100, 400);
    touch(turnedGlucose, MotionEvent.ACTION_UP, 100, 50);
    idle(1000);
    View box = turned.findViewById(R.id.glucose_graph_container);
    // The glucose box slides up by its own height plus 20 px, within one pixel.
    assertEquals(-box.getHeight() - 20, box.getTranslationY(), 1);
  }

  @Test
  public void theGlucoseGraphDrawsAnExtendedBolusOverItsDurationAndStopsWithItsScreen() {
    String user = newUser(PASSWORD);
    reading(user, "glucose", 6, 5.0, false);
    Main main = loginToMain(user, PASSWORD);
    click(main, R.id.button_graph);
    waitFor(() -> shown(main, R.id.main_fragment_view) instanceof ReportFragment
        && shown(main, R.id.glucose_graph_container) != null);
    DataManager dm = DataManager.instance;
    waitFor(() -> dm.countMeasurements() == 1 && dm.endTime > 0);
    GlucoseGraph glucose = (GlucoseGraph) graph(main, R.id.glucose_graph_container);

    // a bolus extended over an hour, and a plain one an hour after it began: the bar reaches it
    long begin = (glucose.startTime + glucose.endTime) / 2 - 3600000;
    dm.addMeasurements(new DataEvent[] {new DataEvent(Constants.EntryType.INSULIN_BOLUS, begin, 2, null, 60, 0),
        new DataEvent(Constants.EntryType.INSULIN_BOLUS, begin + 3600000, 2, null, 0, 0)});
    // Extended and plain bolus rectangles are told apart only by their paint colour.
    List<List<RectF>> bars = rects(glucose, app.getColor(R.color.insulin_bolus_extended_dark_color), app.getColor(R.color.insulin_bolus_color));
    assertEquals(1, bars.get(0).size());
    assertEquals(1, bars.get(1).size());
    // The extended bar's right edge must meet the centre of the plain bolus drawn an hour after it
    // began, within one pixel.
    assertEquals(bars.get(1).get(0).centerX(), bars.get(0).get(0).right, 1);

    // flung to the newest data, then left for the scorecard: its frames end with it
    dm.broadcast("span_updated", "");
    click(main, R.id.button_main);
    waitFor(() -> shown(main, R.id.main_fragment_view) instanceof ScorecardFragment);
    idle(1000);
    // Once the graph is detached, its handler must hold no animationTask, so its frames stop with
    // the screen.
    assertFalse(glucose.isAttachedToWindow() || glucose.handler.hasCallbacks(glucose.animationTask));
  }

  @Test
  public void eachFetchedEntryKeepsItsOwnFlagsAndAnUnknownBatchIsNotCached() throws Exception {
    DataManager dm = DataManager.getInstance(app);
    // The false flag is passed through to parseMeasurements; the first pen entry carries a flags
    // array, while the second has no flags key.
    DataEvent[] parsed = dm.parseMeasurements(new JSONArray("["
        + "{\"type\":\"insulin_pen\",\"created_at\":\"2026-12-01T08:00:00\",\"value\":4,\"flags\":[1101]},"
        + "{\"type\":\"insulin_pen\",\"created_at\":\"2026-12-01T09:00:00\",\"value\":6}]"), false);
    assertEquals(Constants.EntryType.INSULIN_PEN_BOLUS, parsed[0].entryType);
    // no flags of its own: the pen entry's kind is unknown, and nothing of the entry before stays
    assertEquals(Constants.EntryType.UNKNOWN, parsed[1].entryType);
    assertNull(parsed[1].flags);
    assertEquals(0, parsed[1].value, 0);
    // addMeasurements returns false for a batch holding only the unknown entry and caches nothing,
    // so hasData stays false.
    assertFalse(dm.addMeasurements(new DataEvent[] {parsed[1]}));
    assertFalse(dm.hasData());
  }

  @Test
  public void tabsSettingsAndBackTwiceWithinFiveSecondsLeaves() {
    Main main = loginToMain(newUser(PASSWORD), PASSWORD);
    assertTrue(main.mainTab.selected && main.footerLayout.getVisibility() == View.VISIBLE);
    // Each footer button swaps the fragment in main_fragment_view and moves the selected flag to
    // its own tab.
    click(main, R.id.button_graph);
    waitFor(() -> shown(main, R.id.main_fragment_view) instanceof ReportFragment);
    assertTrue(main.graphTab.selected && !main.mainTab.selected);
    click(main, R.id.button_upload);
    waitFor(() -> shown(main, R.id.main_fragment_view) instanceof StartUploadFragment);
    click(main, R.id.button_main);
    waitFor(() -> shown(main, R.id.main_fragment_view) instanceof ScorecardFragment);

    // the settings item is index 1 of the menu; index 0 stays hidden on Main's screens
    Menu menu = main.optionsMenu;
    assertEquals(R.id.action_settings, menu.getItem(1).getItemId());
    assertFalse(menu.getItem(0).isVisible());
    // clickMenuItem goes through Main's item handler, which starts Settings.
    shadowOf(main).clickMenuItem(R.id.action_settings);
    assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

    main.onBackPressed();
    // The first Back only shows a toast.
    assertEquals(string(R.string.press_back_again_to_leave), ShadowToast.getTextOfLatestToast());
    assertFalse(main.isFinishing());
    // Moving lastBackPress six seconds back puts it outside the five-second window, so the next
    // press counts as a first press again.
    main.lastBackPress = new Date(System.currentTimeMillis() - 6000); // that press was 6 s ago
    main.onBackPressed();
    assertFalse(main.isFinishing());
    // A press right after the previous one falls inside the window and finishes Main.
    main.onBackPressed();
    assertTrue(main.isFinishing());
  }
}
