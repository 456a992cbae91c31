/*
 * Runs the in-app feedback page under Robolectric against a local DC server stub that records each
 * body posted to it. Each test opens the activity with a feedback type, drives the fragment's
 * views, and checks the page state or the JSON that reached the stub. open, answer, counter and
 * submit are shared helpers. Submit waits on the stub from the test thread and then drains the
 * main looper, because the upload finishes away from that thread. Types 0 and 3 write the primary
 * collection with a status, and type 1 writes the secondary one.
 */
package com.bridato.syncdrive.android.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.ui.R;

import dc.DcServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppFeedbackTest {
    /**
     * Gives each test a fresh folder for the stub's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private DcServerStub server;

    @Before
    public void startDcServer() throws Exception {
        // The port comes from the same dc_port resource the app reads, so the page's upload
        // reaches this stub.
        server = new DcServerStub(Integer.parseInt(context.getString(R.string.dc_port)), folder.getRoot());
    }

    @After
    public void stopDcServer() {
        // Stops the stub so the next test can bind the port again.
        server.stop();
    }

    /** Opens the page as InAppFeedbackAsyncTask does: the host activity's intent. */
    private InAppFeedbackCommentsFragment open(int feedbackType) {
        Intent intent = new Intent(context, InAppFeedbackActivity.class).putExtra("feedback_type", feedbackType);
        InAppFeedbackActivity activity = Robolectric.buildActivity(InAppFeedbackActivity.class, intent).setup().get();
        // Draining the main looper runs pending fragment work, so the tagged fragment exists when
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (InAppFeedbackCommentsFragment) activity.getSupportFragmentManager().findFragmentByTag(InAppFeedbackCommentsFragment.TAG);
    }

    /**
     * Searches only the list's current children, so the answer must be on screen. A missing text
     * fails the test with its name.
     */
    private static CompoundButton answer(InAppFeedbackCommentsFragment fragment, String text) {
        ListView list = fragment.getView().findViewById(R.id.answer_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.answer_text)).getText().toString())) {
                return row.findViewById(R.id.answer_button);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String counter(InAppFeedbackCommentsFragment fragment) {
        return ((TextView) fragment.getView().findViewById(R.id.counter_text)).getText().toString();
    }

    /** Submits, and returns the merged collection the DC server received. */
    private JSONObject submit(InAppFeedbackCommentsFragment fragment) throws Exception {
        // Counts the bodies already received, so the new body is the first one after them.
        int before = server.bodies().size();
        fragment.getView().findViewById(R.id.feedback_submit).performClick();
        // Polls every 20 ms for up to 10 s. If nothing arrives, get(before) below fails.
        for (long end = System.currentTimeMillis() + 10000; server.bodies().size() == before && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // The short pause lets the upload's completion be posted before the looper is drained, so
        // effects such as finishing the activity are in place.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(server.bodies().get(before));
    }

    @Test
    public void stoppedSummaryFeedbackIsSubmittedToTheDcServer() throws Exception {
        // Sets the package version name, which the test expects to read back as app_version.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "3.1";
        // Called before the page opens. The assertions compare against its session id.
        DataCollectorHandler.getInstance();
        InAppFeedbackCommentsFragment fragment = open(0);
        InAppFeedbackActivity activity = (InAppFeedbackActivity) fragment.getActivity();
        String[] answers = context.getResources().getStringArray(R.array.feedback_answers);
        // The comment limit is 250. "Quick and easy" has 14 characters, which leaves 236.
        assertEquals("250 characters left", counter(fragment));

        answer(fragment, answers[1]).performClick();
        fragment.commentInput.setText("Quick and easy");
        assertEquals("236 characters left", counter(fragment));
        // Moving the start back 95,400 ms gives an exit time of about 95 s, checked below within
        // 3.
        fragment.startTime -= 95400;
        JSONObject body = submit(fragment);

        JSONObject feedback = body.getJSONObject("collection").getJSONObject("feedback");
        // Each answer is written as "0", its position in the array plus one, and T or F. Here only
        // answers[1] was chosen, so the second one reads T.
        assertEquals("01F02T03F04F", feedback.getString("answers"));
        assertEquals("Quick and easy", feedback.getString("comment"));
        // Type 0 records status Complete. Type 3 records Cancel, and type 1 records no status.
        assertEquals("Complete", feedback.getString("status"));
        assertEquals("3.1", feedback.getString("app_version"));
        assertEquals(DataCollectorHandler.getSessionId(), feedback.getString("session_id"));
        assertEquals(DataCollectorHandler.getSessionId(), body.getJSONObject("header").getString("session_id"));
        assertEquals(95, feedback.getInt("survey_app_exit_time"), 3);
        assertEquals(context.getString(R.string.feedback_token), body.getJSONObject("collection").getString("token"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelRecordsTheActionClosesAndWritesStatusZero() throws Exception {
        InAppFeedbackCommentsFragment fragment = open(0);
        InAppFeedbackActivity activity = (InAppFeedbackActivity) fragment.getActivity();
        // Set to 5 first so the test shows that cancelling writes 0 over it.
        fragment.mPreferencesEndPoint.putInt("feedback_status", 5);

        fragment.getView().findViewById(R.id.feedback_cancel).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(0, fragment.mPreferencesEndPoint.getInt("feedback_status", -1));
        JSONObject primary = fragment.mDataCollectionWrapper.getPrimaryCollection().toJson();
        // Cancelling records the action under the page name and sends nothing to the server.
        assertEquals("Cancel", primary.getJSONObject("user_actions").getString("MCT_FeedbackPage"));
        assertTrue(server.bodies().isEmpty());
    }

    @Test
    public void radioAnswersKeepTheirIdsAndSubmitNeedsAnAnswerAndOthersComment() throws Exception {
        // Type 3 draws its rows from the cancel answers array.
        InAppFeedbackCommentsFragment fragment = open(3);
        List<String> answers = Arrays.asList(context.getResources().getStringArray(R.array.feedback_cancel_answers));
        String other = context.getString(R.string.feedback_other);
        View submit = fragment.getView().findViewById(R.id.feedback_submit);
        // Submit stays off with no answer chosen, even when a comment is present.
        assertFalse(submit.isEnabled());
        fragment.commentInput.setText("x");
        assertFalse(submit.isEnabled());
        fragment.commentInput.setText("");

        // Choosing "other" alone is not enough. It needs a non-empty comment, and clearing the
        // comment turns submit off again.
        answer(fragment, other).performClick();
        assertFalse(submit.isEnabled());
        fragment.commentInput.setText("Wrong phone");
        assertTrue(submit.isEnabled());
        fragment.commentInput.setText("");
        assertFalse(submit.isEnabled());
        // A regular answer enables submit without a comment and unchecks "other", because only one
        // answer can be checked at a time.
        answer(fragment, answers.get(1)).performClick();
        assertTrue(submit.isEnabled());
        assertFalse(answer(fragment, other).isChecked());
        // 300 characters are cut to the 250 limit, so the counter reads 0 and the stored comment
        // is 250 long.
        fragment.commentInput.setText(new String(new char[300]).replace('\0', 'a'));
        assertEquals("0 characters left", counter(fragment));

        StringBuilder expected = new StringBuilder();
        ListView list = fragment.getView().findViewById(R.id.answer_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = ((TextView) list.getChildAt(i).findViewById(R.id.answer_text)).getText().toString();
            // Built in on-screen order. Each answer's id comes from its place in the array, so the
            // expected string holds whatever order the list shows.
            expected.append("0").append(answers.indexOf(text) + 1).append(text.equals(answers.get(1)) ? "T" : "F");
        }
        JSONObject feedback = submit(fragment).getJSONObject("collection").getJSONObject("feedback");
        assertEquals(expected.toString(), feedback.getString("answers"));
        assertEquals("Cancel", feedback.getString("status"));
        assertEquals(250, feedback.getString("comment").length());
    }

    /**
     * Runs for types 0 and 3. Each opens its own activity.
     */
    @Test
    public void aReusedRowMarksTheAnswerItShows() throws Exception {
        for (int type : new int[] {0, 3}) {
            InAppFeedbackCommentsFragment fragment = open(type);
            ListView list = fragment.getView().findViewById(R.id.answer_list);
            // scrolled away, the first row is handed to the last answer
            View row = list.getAdapter().getView(3, list.getChildAt(0), list);
            ((CompoundButton) row.findViewById(R.id.answer_button)).performClick();
            // A row first shown for answer 0 and then rebound to answer 3 must mark item 3 when
            // clicked, not the answer it showed before.
            assertTrue(fragment.adapter.items.get(3).isSelected());
            assertFalse(fragment.adapter.items.get(0).isSelected());
        }
    }

    @Test
    public void typeOneFeedbackGoesInTheSecondaryCollection() throws Exception {
        // Type 1 writes into the secondary collection and leaves the primary feedback section
        // empty.
        InAppFeedbackCommentsFragment fragment = open(1);
        answer(fragment, context.getResources().getStringArray(R.array.feedback_answers)[0]).performClick();
        JSONObject feedback = submit(fragment).getJSONObject("collection").getJSONObject("feedback");

        // Only answers[0] was chosen, so the first id reads T.
        assertEquals("01T02F03F04F", feedback.getString("answers"));
        assertFalse(feedback.has("status"));
        assertEquals(feedback.toString(), fragment.mDataCollectionWrapper.getSecondaryCollection().toJson().getJSONObject("feedback").toString());
        assertEquals(0, fragment.mDataCollectionWrapper.getPrimaryCollection().toJson().getJSONObject("feedback").length());
    }

    /**
     * xhdpi fixes the density, so dpToPx(110) is a known pixel height.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void keyboardListenerResizesTheInput() {
        InAppFeedbackCommentsFragment fragment = open(0);
        View root = fragment.getView();
        View input = root.findViewById(R.id.input_layout);
        View container = root.findViewById(R.id.feedback_container);
        // Lifting a touch on the input hides the container, which sets its alpha to 0.
        fragment.commentInput.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(0f, container.getAlpha(), 0f);

        View decor = root.getRootView();
        // Making the decor 600 px taller makes the layout listener see an open keyboard: the input
        // drops to 110 dp and the container shows again.
        decor.setBottom(decor.getBottom() + 600);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(fragment.dpToPx(110), input.getLayoutParams().height);
        assertEquals(1f, container.getAlpha(), 0f);

        // Restoring the decor height makes the listener see the keyboard as closed, and it resizes
        // the input again.
        decor.setBottom(decor.getBottom() - 600);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // keyboard gone: the input takes the window less the buttons, the counter, the header and the action bar
        TypedArray bar = fragment.getContext().getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        // Expected height is the decor height minus the button bar, counter, header and action
        // bar. The check allows 6 px of rounding.
        int free = decor.getHeight() - root.findViewById(R.id.button_bar).getHeight() - root.findViewById(R.id.counter_text).getHeight()
                - root.findViewById(R.id.feedback_header).getHeight() - (int) bar.getDimension(0, 0f);
        assertEquals(free, input.getLayoutParams().height, 6);
    }
}
