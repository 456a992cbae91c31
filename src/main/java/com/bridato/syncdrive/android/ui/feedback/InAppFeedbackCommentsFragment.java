/*
 * Shows a feedback survey made of an answer list and a comment box limited to 250 characters, then
 * submits it. The feedback_type argument picks the page: type 3 shows shuffled radio answers with
 * submit off until an answer is picked, and types 0 and 1 show check answers with a cancel button.
 * Touching the comment box expands it over the page, while back from the box, or the keyboard
 * listener, restores the compact layout. Submit fills the Feedback of the primary or secondary
 * data collection, wraps it in a MergedCollection and uploads it through DataCollectorHandler. It
 * then asks the hosting activity to remove the fragment.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.Feedback;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.storage.preferences.PreferencesEndPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public class InAppFeedbackCommentsFragment extends AbstractBaseFragment implements TextWatcher, View.OnClickListener {
    public static String TAG = "InAppFeedbackComments";
    /**
     * Created in onCreateView only when an answer array was loaded; afterTextChanged and submit
     * both read it.
     */
    InAppFeedbackCommentsFragment$SelectionAdapter adapter;
    BackAwareEditText commentInput;
    private TextView counterText;
    /**
     * Taken from the feedback_type argument and 0 when absent; it chooses the page, the answer
     * array and which collection is filled at submit.
     */
    protected int feedbackType = 0;
    @Inject
    protected InstrumentationManager mInstrumentationManager;
    @Inject
    protected UncaughtExceptionHelper mUncaughtExceptionHelper;
    @Inject
    protected PreferencesEndPoint mPreferencesEndPoint;
    /**
     * Set in onCreate; submit reports the whole seconds since then as survey_app_exit_time.
     */
    long startTime = 0L;
    /**
     * Written by the adapter on each getView call, so it holds the holder of the last row handled.
     */
    InAppFeedbackCommentsFragment$ViewHolder viewHolder = null;
    Button submitButton;
    /**
     * Set when submit is clicked and cleared in onPostExecute; onAttach checks it to show the
     * progress dialog again.
     */
    AsyncTask<Void, Void, Void> submitTask;
    private ProgressDialog progressDialog;
    @Inject
    protected DataCollectionWrapper mDataCollectionWrapper;
    /**
     * Base answer id read from resources; answers are numbered upward from it.
     */
    int firstItemId = 0;
    public int state = 0;
    /**
     * Built at submit from the chosen collection and handed to the upload.
     */
    MergedCollection mergedCollection;
    LinearLayout questionLayout;
    LinearLayout inputLayout;
    LinearLayout containerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps submitTask and the other fields across activity
        // re-creation, which the check in onAttach depends on.
        this.setRetainInstance(true);
        this.startTime = System.currentTimeMillis();
        this.firstItemId = this.getResources().getInteger(R.integer.feedback_first_item_id);
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            // A missing key keeps the current value, 0.
            this.feedbackType = bundle.getInt("feedback_type", this.feedbackType);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A submit still in progress at re-attachment gets a new dialog, because onDetach
        // dismissed the earlier one.
        if(this.submitTask != null && !this.submitTask.isFinished()) {
            this.showProgress();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismisses any dialog so none stays tied to the activity being left.
        this.hideProgress();
    }

    /**
     * Puts the compact layout back and hides the soft keyboard. The question sits below the
     * container, and the 110 dp input sits between the question and the button bar. The view
     * fields and the activity must already be set.
     */
    final void resetLayout() {
        RelativeLayout.LayoutParams questionLayoutParams = new RelativeLayout.LayoutParams(this.questionLayout.getLayoutParams());
        RelativeLayout.LayoutParams inputLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.dpToPx(110));
        questionLayoutParams.addRule(RelativeLayout.BELOW, R.id.feedback_container);
        this.questionLayout.setLayoutParams(questionLayoutParams);
        inputLayoutParams.addRule(RelativeLayout.BELOW, R.id.question_layout);
        inputLayoutParams.addRule(RelativeLayout.ABOVE, R.id.button_bar);
        this.inputLayout.setLayoutParams(inputLayoutParams);
        this.containerLayout.setBackgroundColor(this.getResources().getColor(R.color.feedback_background));
        this.containerLayout.setAlpha(1.0F);
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.commentInput.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;
        // No container means the fragment gets no view at all.
        if(container == null) {
            result= null;
        }
        else if(this.feedbackType == 3) {
            result = inflater.inflate(R.layout.feedback_radio_page, null);
            ListView view = (ListView) result.findViewById(R.id.answer_list);
            String[] answers = this.getResources().getStringArray(R.array.feedback_cancel_answers);
            if(answers != null) {
                List<InAppFeedbackCommentsFragment$Item> data = new ArrayList<InAppFeedbackCommentsFragment$Item>();

                for(int i = 0; i < answers.length; ++i) {
                    // Ids are fixed before the shuffle, so each answer keeps firstItemId plus its
                    // array index wherever it lands; with firstItemId 1, the third answer keeps id
                    // 3 even if it is shown first.
                    data.add(new InAppFeedbackCommentsFragment$Item(this, this.firstItemId + i, answers[i]));
                }

                // The answer order is randomized each time the view is created.
                Collections.shuffle(data);
                this.adapter = new InAppFeedbackCommentsFragment$SelectionAdapter(this, this.getActivity(), data);
                view.setAdapter(this.adapter);
            }

            this.counterText = (TextView) result.findViewById(R.id.counter_text);
            // The counter starts at the same 250-character limit that the filter below puts on the
            // input.
            this.counterText.setText(this.getString(R.string.characters_left, 250));
            this.commentInput = (BackAwareEditText) result.findViewById(R.id.comment_input);
            this.commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            this.commentInput.addTextChangedListener(this);
            this.submitButton = (Button) result.findViewById(R.id.feedback_submit);
            // Starts off; the adapter's radio listener and afterTextChanged enable it once an
            // answer is given.
            this.submitButton.setEnabled(false);
            this.submitButton.setOnClickListener(this);
            this.questionLayout = (LinearLayout) result.findViewById(R.id.question_layout);
            this.inputLayout = (LinearLayout) result.findViewById(R.id.input_layout);
            this.containerLayout = (LinearLayout) result.findViewById(R.id.feedback_container);
            // Needs the three layouts above to be found first; it also hides the soft keyboard.
            this.resetLayout();
            this.commentInput.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
                @Override
                public final void onBackPressed() {
                    InAppFeedbackCommentsFragment.this.resetLayout();
                }
            });
            this.commentInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On release the input fills the space below the header, and the container is
                    // hidden by alpha 0.
                    if(MotionEvent.ACTION_UP == event.getAction()) {
                        RelativeLayout.LayoutParams questionLayoutParams = new RelativeLayout.LayoutParams(InAppFeedbackCommentsFragment.this.questionLayout.getLayoutParams());
                        RelativeLayout.LayoutParams inputLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        questionLayoutParams.addRule(RelativeLayout.BELOW, R.id.feedback_header);
                        // An anchor of 0 turns the ABOVE rule off for the question layout.
                        questionLayoutParams.addRule(RelativeLayout.ABOVE, 0);
                        InAppFeedbackCommentsFragment.this.questionLayout.setLayoutParams(questionLayoutParams);
                        inputLayoutParams.addRule(RelativeLayout.BELOW, R.id.question_layout);
                        inputLayoutParams.addRule(RelativeLayout.ABOVE, R.id.button_bar);
                        InAppFeedbackCommentsFragment.this.inputLayout.setLayoutParams(inputLayoutParams);
                        InAppFeedbackCommentsFragment.this.containerLayout.setAlpha(0.0F);
                    }

                    // Returning false lets the EditText still handle the touch, so focus and the
                    // keyboard behave as usual.
                    return false;
                }
            });
        } else {
            result = inflater.inflate(R.layout.feedback_page, null);
            ListView view = (ListView) result.findViewById(R.id.answer_list);
            String[] answers = null;
            // Types 0 and 1 load the same array; any other type leaves answers null, and then no
            // adapter is created.
            if(this.feedbackType == 0) {
                answers = this.getResources().getStringArray(R.array.feedback_answers);
            } else if(this.feedbackType == 1) {
                answers = this.getResources().getStringArray(R.array.feedback_answers);
            }

            if(answers != null) {
                List<InAppFeedbackCommentsFragment$Item> data = new ArrayList<InAppFeedbackCommentsFragment$Item>();

                for(int i = 0; i < answers.length; ++i) {
                    // Check items carry no id of their own; submit numbers them by position,
                    // starting at firstItemId.
                    data.add(new InAppFeedbackCommentsFragment$Item(this, answers[i]));
                }

                this.adapter = new InAppFeedbackCommentsFragment$SelectionAdapter(this, this.getActivity(), data);
                view.setAdapter(this.adapter);
            }

            this.counterText = (TextView) result.findViewById(R.id.counter_text);
            this.counterText.setText(this.getString(R.string.characters_left, 250));
            this.commentInput = (BackAwareEditText) result.findViewById(R.id.comment_input);
            this.commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
            this.commentInput.addTextChangedListener(this);
            Button button = (Button) result.findViewById(R.id.feedback_cancel);
            button.setOnClickListener(this);
            // This branch does not store the button in submitButton, so afterTextChanged never
            // changes its enabled state on this page.
            button = (Button) result.findViewById(R.id.feedback_submit);
            button.setOnClickListener(this);
            this.containerLayout = (LinearLayout) result.findViewById(R.id.feedback_container);
            this.questionLayout = (LinearLayout) result.findViewById(R.id.question_layout);
            this.inputLayout = (LinearLayout) result.findViewById(R.id.input_layout);
            this.resetLayout();
            this.commentInput.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
                @Override
                public final void onBackPressed() {
                    InAppFeedbackCommentsFragment.this.resetLayout();
                }
            });
            this.commentInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(MotionEvent.ACTION_UP == event.getAction()) {
                        RelativeLayout.LayoutParams questionLayoutParams = new RelativeLayout.LayoutParams(InAppFeedbackCommentsFragment.this.questionLayout.getLayoutParams());
                        RelativeLayout.LayoutParams inputLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        questionLayoutParams.addRule(RelativeLayout.BELOW, R.id.feedback_header);
                        questionLayoutParams.addRule(RelativeLayout.ABOVE, 0);
                        InAppFeedbackCommentsFragment.this.questionLayout.setLayoutParams(questionLayoutParams);
                        inputLayoutParams.addRule(RelativeLayout.BELOW, R.id.question_layout);
                        inputLayoutParams.addRule(RelativeLayout.ABOVE, R.id.button_bar);
                        InAppFeedbackCommentsFragment.this.inputLayout.setLayoutParams(inputLayoutParams);
                        InAppFeedbackCommentsFragment.this.containerLayout.setAlpha(0.0F);
                    }

                    return false;
                }
            });
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        InAppFeedbackCommentsFragment$KeyboardListener keyboardListener = new InAppFeedbackCommentsFragment$KeyboardListener();
        keyboardListener.rootView = view;
        keyboardListener.fragment = this;
        // One listener is added for each created view; it resizes the input as described in
        // KeyboardListener.
        view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.inputLayout != null) {
            // Drops any focus left on the input layout when the page resumes.
            this.inputLayout.clearFocus();
        }

    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive while no activity is attached are ignored.
        if(this.getActivity() != null) {
            if(view.getId() == R.id.feedback_cancel) {
                this.mLog.debug(TAG, "onClick called adding data collection for feedback cancel here");
                if(this.mDataCollectionWrapper != null && this.mDataCollectionWrapper.getPrimaryCollection() != null && this.mDataCollectionWrapper.getPrimaryCollection().getUserActions() != null) {
                    // The cancel is recorded only when the wrapper, the primary collection and its
                    // user actions are all present.
                    this.mDataCollectionWrapper.getPrimaryCollection().getUserActions().addAction("MCT_FeedbackPage", "Cancel");
                }

                this.closeFeedback();
                // Stores 0 in the feedback_status preference after the page is closed.
                this.mPreferencesEndPoint.putInt("feedback_status", 0);
            } else if(view.getId() == R.id.feedback_submit) {
                // doInBackground does no work. The feedback is assembled and uploadDataCollection
                // is called from onPreExecute, and onPostExecute then hides the progress, clears
                // submitTask and closes the page.
                this.submitTask = new AsyncTask<Void, Void, Void>(this.mLog) {
                    @Override
                    protected final Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected final void onPreExecute() {
                        InAppFeedbackCommentsFragment.this.showProgress();
                        DataCollection dataCollection = null;
                        // Type 0 fills the primary collection and marks it Complete, type 1 fills
                        // the secondary collection without setting a status, and type 3 fills the
                        // primary collection marked Cancel.
                        if(InAppFeedbackCommentsFragment.this.feedbackType == 0) {
                            dataCollection = InAppFeedbackCommentsFragment.this.mDataCollectionWrapper.getPrimaryCollection();
                            dataCollection.getFeedback().setStatus("Complete");
                        } else if(InAppFeedbackCommentsFragment.this.feedbackType == 1) {
                            dataCollection = InAppFeedbackCommentsFragment.this.mDataCollectionWrapper.getSecondaryCollection();
                        } else if(InAppFeedbackCommentsFragment.this.feedbackType == 3) {
                            dataCollection = InAppFeedbackCommentsFragment.this.mDataCollectionWrapper.getPrimaryCollection();
                            dataCollection.getFeedback().setStatus("Cancel");
                        } else {
                            this.log.error(InAppFeedbackCommentsFragment.TAG, "Unknown feedback type: %d", InAppFeedbackCommentsFragment.this.feedbackType);
                        }

                        Feedback feedback = dataCollection.getFeedback();

                        try {
                            // Uses the versionName of this app's own package; if the lookup fails,
                            // the version stays unset and only a warning is logged.
                            feedback.setAppVersion(InAppFeedbackCommentsFragment.this.getActivity().getPackageManager().getPackageInfo(InAppFeedbackCommentsFragment.this.getActivity().getPackageName(), 0).versionName);
                        } catch(PackageManager.NameNotFoundException e) {
                            this.log.warn(InAppFeedbackCommentsFragment.TAG, "Cannot retrieve version", e);
                        }

                        String sessionId = DataCollectorHandler.getSessionId();
                        if(sessionId == null) {
                            // A missing session id is sent as an empty string, both in the
                            // feedback and in the merged header below.
                            sessionId = "";
                        }

                        feedback.setSessionId(sessionId);
                        String token = InAppFeedbackCommentsFragment.this.getResources().getString(R.string.feedback_token);
                        feedback.setToken(token);
                        feedback.setDeviceRole("target");
                        feedback.setSurveyVersion("1.0");
                        StringBuffer sb = new StringBuffer();

                        // Builds one entry per item, in adapter order: "0", the id, then T or F
                        // for selected. Radio items use their stored id; check items use
                        // firstItemId plus the position. With firstItemId 1 and only the second of
                        // three check items selected, the result is 01F02T03F.
                        for(int i = 0; i < InAppFeedbackCommentsFragment.this.adapter.getCount(); ++i) {
                            InAppFeedbackCommentsFragment$Item item = (InAppFeedbackCommentsFragment$Item) InAppFeedbackCommentsFragment.this.adapter.getItem(i);
                            if(InAppFeedbackCommentsFragment.this.feedbackType == 3) {
                                sb.append(String.format("0%d%s", item.getId(), item.isSelected()?"T":"F"));
                            } else {
                                sb.append(String.format("0%d%s", InAppFeedbackCommentsFragment.this.firstItemId + i, item.isSelected()?"T":"F"));
                            }
                        }

                        this.log.debug(InAppFeedbackCommentsFragment.TAG, "answers: %s", sb);
                        feedback.setAnswers(sb.toString());
                        feedback.setComment(InAppFeedbackCommentsFragment.this.commentInput.getText().toString());
                        dataCollection.setToken(token);
                        // The cast is applied before the division, so the milliseconds become an
                        // int and are then divided; 95400 ms gives 95.
                        feedback.putValue("survey_app_exit_time", (int)(System.currentTimeMillis() - InAppFeedbackCommentsFragment.this.startTime) / 1000);
                        // mergedCollection has to be set before uploadDataCollection runs, because
                        // that method uploads this field.
                        InAppFeedbackCommentsFragment.this.mergedCollection = new MergedCollection(dataCollection);
                        InAppFeedbackCommentsFragment.this.mergedCollection.getHeader().setSessionId(sessionId);
                        InAppFeedbackCommentsFragment.this.uploadDataCollection();
                    }

                    @Override
                    protected final void onPostExecute(Void result) {
                        InAppFeedbackCommentsFragment.this.hideProgress();
                        InAppFeedbackCommentsFragment.this.submitTask = null;
                        InAppFeedbackCommentsFragment.this.closeFeedback();
                    }
                };
                this.submitTask.execute();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // With 40 characters typed, the counter shows 210.
        this.counterText.setText(this.getString(R.string.characters_left, 250 - this.commentInput.getText().length()));
        if(this.submitButton != null) {
            // Submit is off until an answer is given, and also while the other item is chosen with
            // an empty comment; in every other case it is on.
            if(!this.adapter.hasAnswered() || this.adapter.isOtherSelected() && this.commentInput.getText().length() == 0) {
                this.submitButton.setEnabled(false);
            } else {
                this.submitButton.setEnabled(true);
            }
        }

    }

    public final void showProgress() {
        // Each call makes a new dialog, and only hideProgress clears the field.
        this.progressDialog = new ProgressDialog(this.getActivity());
        // The dialog is not cancelable, so back cannot dismiss it during a submit.
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(this.getString(R.string.sending_feedback));
        this.progressDialog.show();
    }

    public final void hideProgress() {
        // Does nothing when no dialog exists, so onDetach and onPostExecute can both call it.
        if(this.progressDialog != null) {
            this.progressDialog.hide();
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

    }

    protected final void closeFeedback() {
        FragmentActivity activity = this.getActivity();
        // If the activity does not implement FragmentsReplaceableInterface, the page stays in
        // place.
        if(activity instanceof FragmentsReplaceableInterface) {
            ((FragmentsReplaceableInterface) activity).replaceFragment(null);
        }

    }

    // Converts dp to pixels based on the horizontal screen density.
    public final int dpToPx(int dp) {
        // With xdpi 320, the factor is 2 and 110 dp gives 220 px.
        return Math.round(this.getContext().getResources().getDisplayMetrics().xdpi / 160.0F * dp);
    }

    // Converts pixels to dp based on the horizontal screen density.
    final int pxToDp(int px) {
        // Inverse of dpToPx: at xdpi 480 the factor is 3, so 1920 px gives 640 dp.
        return Math.round(px / (this.getContext().getResources().getDisplayMetrics().xdpi / 160.0F));
    }

    /**
     * Dates the primary collection, then passes both collections, the feedback token and the host,
     * port and path resources, along with the injected instrumentation and exception helpers, to a
     * DataCollectorHandler that uploads mergedCollection.
     */
    private void uploadDataCollection() {
        Date endDate = new Date();
        this.mLog.debug(TAG, "uploading Feedback data Collection.local end_date=%s", endDate);
        String token = this.getString(R.string.feedback_token);
        String dcHost = this.getString(R.string.dc_host);
        String dcPath = this.getString(R.string.dc_feedback_path);
        String dcPort = this.getString(R.string.dc_port);
        // The end and upload dates always go on the primary collection, whichever feedback type
        // filled the merged collection.
        this.mDataCollectionWrapper.getPrimaryCollection().getSummary().setEndDate(endDate);
        this.mDataCollectionWrapper.getPrimaryCollection().getSummary().setUploadDate(new Date());
        new DataCollectorHandler(this.mLog, "", token, this.mDataCollectionWrapper.getPrimaryCollection(),
                this.mDataCollectionWrapper.getSecondaryCollection(), this.getActivity(), dcHost, dcPort, dcPath,
                this.mInstrumentationManager, this.mUncaughtExceptionHelper).upload(this.mergedCollection);
    }
}
