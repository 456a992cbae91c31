/*
 * Receiving-side transfer screen that shows per-category progress, a progress bar, an ETA,
 * free-space text and an optional bottom sheet of recommended apps. onCategoriesChanged is the
 * progress entry point: it sorts and filters the categories on the calling thread and applies all
 * view updates and broadcasts inside one runOnUiThread runnable. When every category reports
 * complete, transferComplete is set and the screen leaves at once, unless the recommendation was
 * shown; in that case finishIfReady waits until the sheet is closed through onClickNo or the
 * overlay dialog is dismissed, whichever comes second. The recommendation status and the chosen
 * app bundles and names are written to mPreferencesEndPoint. cancelTransfer stops the transfer and
 * ends the activity.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.custom.CandyStripeProgressBar;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.p2p.adapters.ApplicationRecomendationAdapter;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.ui.adapters.ContentProgressAdapter;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.storage.factory.FileFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractTargetTransferInProgressActivity extends AbstractTransferInProgressActivity {

    public static final String logTag =
            AbstractTargetTransferInProgressActivity.class.getSimpleName();
    /**
     * Static, so its value is shared by every instance of this screen and outlives any one of
     * them. While it is false, onCategoriesChanged stops pushing new categories into the list. The
     * shown code only ever sets it to true.
     */
    public static boolean autoDismiss = true;

    /**
     * Called on the UI thread from cancelTransfer with the reason passed there, just before
     * finish().
     */
    protected abstract void onTransferCancelled(int reasonToUserId);

    /**
     * Receives the same flag that setProgressViewsVisible applies to the progress layout.
     */
    protected abstract void setAppRecommendationVisible(boolean visibility);

    protected abstract void onTransferError();

    /**
     * For each completed transfer exactly one of goToHome or goToAppShortcuts runs, chosen by
     * isAppShortcutPending and guarded by finishHandled, and finish() follows it.
     */
    protected abstract void goToHome();

    protected abstract void goToAppShortcuts();

    @Inject
    public DialogFactory mDialogFactory;

    @Inject
    ApiConfigManager mApiConfigManager;

    @Inject
    FileFactory mFileFactory;

    @Inject
    PreferenceManager mPreferenceManager;

    protected ContentProgressAdapter progressAdapter;
    protected CandyStripeProgressBar progressBar;
    protected TextView statusText;
    protected TextView etaText;
    protected TextView sizeText;
    protected View progressLayout;
    protected TextView titleText;
    protected Button cancelButton;
    protected View contentLayout;
    /**
     * Category names from the transfer_category_order resource. A category's index in this list
     * sets its rank in the progress list.
     */
    protected List<String> itemOrder;
    protected long lastUpdateTime;
    protected long lastReportedBytes;
    /**
     * Byte counts from the most recent onCategoriesChanged call. calculateEta uses their
     * difference.
     */
    protected long transferred;
    protected long total;
    /**
     * Appended verbatim after the formatted duration in every ETA string that updateEta builds.
     */
    protected String etaSuffix;
    /**
     * Display names of the categories whose files and bytes are both unfinished. It is rebuilt on
     * every progress update and stays null until the first one.
     */
    protected List<String> incompleteCategories;
    /**
     * Either of these two flags lets finishIfReady proceed once the transfer has completed.
     * finishIfReady clears both.
     */
    protected boolean dialogDismissed = false;
    protected boolean recommendationSkipped = false;
    protected View recommendationView;
    /**
     * Latched so that the navigation and finish() happen once. transferComplete is set when the
     * categories report complete.
     */
    boolean finishHandled = false;
    boolean transferComplete = false;
    protected Dialog overlayDialog;
    /**
     * Latched true once any update reports that shortcuts were selected. This code never resets
     * it.
     */
    public boolean appShortcutSelected = false;
    /**
     * Used only to log the elapsed seconds at cancel and at completion. It reads 0 until set.
     */
    public long transferStartTime = 0;
    protected ImageView closeImage;
    private GridView appGrid;
    ApplicationRecomendationAdapter appAdapter;
    private boolean cancelled = false;
    /**
     * Latched true by shouldShowRecommendation. When it is true, completion waits for the user to
     * answer instead of leaving at once.
     */
    public boolean appRecommendationShown = false;
    /**
     * When true, each progress update also recalculates the ETA from the remaining bytes, and that
     * result overwrites the ETA text.
     */
    public boolean etaUpdatesEnabled = false;
    protected BottomSheetBehavior bottomSheet;
    /**
     * Parallel lists kept in step by grid taps. Each list is stored in preferences as one
     * comma-joined string.
     */
    protected ArrayList<String> selectedBundles = new ArrayList<String>();
    protected ArrayList<String> selectedAppNames = new ArrayList<String>();

    /**
     * Index 0 is a format with one argument, the category display name, shown while transferring.
     * Index 1 is the text shown on completion.
     */
    protected abstract int[] getStatusStringIds();

    protected abstract void onProgressStart();

    /**
     * proportionate selects the ETA mode: the first estimate scaled by the fraction of bytes left.
     * On a first run the shared initial_ETA is reset to 1000, so the first progress update
     * recomputes it, because onCategoriesChanged recomputes it while it is at or below 1000.
     * Otherwise the earlier estimate is kept and proportionate is forced on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources res = getResources();
        final String[] itemNames = res.getStringArray(R.array.transfer_category_order);

        itemOrder = Arrays.asList(itemNames);
        proportionate = res.getBoolean(R.bool.proportionate_eta);

        if (!hasBeenInitialized) {
            ContentTransferBaseActivity.initial_ETA = 1000;
        } else {
            mLog.d(logTag, "OTG initial_ETA:" + ContentTransferBaseActivity.initial_ETA);
            proportionate = true;
        }
    }

    /**
     * Back does nothing here. The screen is left through cancelTransfer or through the completion
     * path.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void initViews() {

        // Starts with no categories. onCategoriesChanged fills it through setCategories.
        progressAdapter = new ContentProgressAdapter(new ItemCategory[0], this, new ProgressCallback(this));
        if (mPreferencesEndPoint != null) {
            // recommend_status -1 together with recommendation_completed false resets the
            // recommendation state. With status -1, shouldShowRecommendation shows the sheet only
            // if download_app_stop is set or the show-once flag is off.
            mPreferencesEndPoint.putInt("recommend_status", -1);
        }
        mPreferencesEndPoint.putBoolean("recommendation_completed", false);
        statusText = (TextView) findViewById(R.id.status_text);
        etaText = (TextView) findViewById(R.id.eta_text);

        contentLayout = findViewById(R.id.content_layout);
        // Hidden at start. setProgressViewsVisible swaps it with progressLayout.
        contentLayout.setVisibility(View.INVISIBLE);

        progressLayout = findViewById(R.id.progress_layout);

        progressBar = (CandyStripeProgressBar) findViewById(R.id.progress_bar);

        sizeText = (TextView) findViewById(R.id.size_text);

        titleText = (TextView) findViewById(R.id.title_text);

        // The OTG title is used after an earlier initialization or when the transfer runs over
        // OTG.
        if(hasBeenInitialized || isOtgTransfer()) {
            titleText.setText(getString(R.string.transfer_in_progress_title_otg));
        }else {
            titleText.setText(getString(R.string.transfer_in_progress_title));
        }

        final ListView list = (ListView) findViewById(R.id.category_list);

        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTransfer(Constants.Event.TRANSFER_ABORTED_USER);
            }
        });

        if (getResources().getBoolean(R.bool.app_recommendation_enabled)) {

            TextView titleView = (TextView) findViewById(R.id.recommendation_title);
            if (titleView != null){
                titleView.setText(getString(R.string.app_recommendation_title, getString(R.string.app_name)));
            }
            final ImageView recommendationToggle = (ImageView) findViewById(R.id.recommendation_toggle);
            appGrid = (GridView) findViewById(R.id.app_grid);
            appAdapter = new ApplicationRecomendationAdapter(this, mLog, mApiConfigManager);

            if (appGrid != null) {
                appGrid.setAdapter(appAdapter);
                appGrid.setFocusable(true);
                appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A tap anywhere in the cell toggles its checkbox. The bundle and the name
                        // at that position are then added or removed together, and both preference
                        // strings are rewritten.
                        CheckBox checkBoxView = (CheckBox) view.findViewById(R.id.app_checkbox);
                        checkBoxView.setChecked(!checkBoxView.isChecked());
                        boolean ischecked = checkBoxView.isChecked();
                        String className = appAdapter.appBundles.get(position);
                        String appName = appAdapter.appNames.get(position);
                        if (ischecked) {
                            selectedBundles.add(className);
                            selectedAppNames.add(appName);
                        } else {
                            selectedBundles.remove(className);
                            selectedAppNames.remove(appName);
                        }
                        // List.toString gives "[a, b]". The regex strips the brackets and all
                        // whitespace, leaving "a,b".
                        String classNames = selectedBundles.toString();
                        classNames = classNames.replaceAll("[\\s\\[\\]]", "");
                        mPreferencesEndPoint.putString("download_app_bundle", classNames);
                        // The same stripping removes spaces inside app names, so "My App" is
                        // stored as "MyApp".
                        String appNames = selectedAppNames.toString();
                        appNames = appNames.replaceAll("[\\s\\[\\]]", "");
                        mPreferencesEndPoint.putString("download_app_name", appNames);
                        mLog.d(getTag().toString(), "onItemClick@@= " + classNames +
                                "Names= " + appNames);

                    }
                });
                // One column for zero or one recommended bundle, two columns for more. For
                // example, 3 bundles give 2 columns.
                int recommendationNumColumns = 1;
                if (appAdapter != null && appAdapter.appBundles.size() > 1) {
                    recommendationNumColumns = 2;
                }
                mLog.d(logTag, "app recommendation : numColumns = " + recommendationNumColumns);
                appGrid.setNumColumns(recommendationNumColumns);
                appGrid.invalidate();
            }

            recommendationView = findViewById(R.id.recommendation_view);
            // When the sheet is not to be shown, it is taken out of the layout. Otherwise its
            // setup is deferred to the first global layout pass.
            if (!shouldShowRecommendation()) {
                recommendationView.setVisibility(View.GONE);
                recommendationView.setFocusable(true);

            } else {
                recommendationView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself first so that setup runs once.
                                // removeOnGlobalLayoutListener exists from Jelly Bean on, and
                                // older versions need the deprecated name.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    recommendationView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                } else {
                                    recommendationView.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                }
                                // Checked again because the preferences it reads can change
                                // between registration and the layout pass.
                                if (shouldShowRecommendation()) {
                                    bottomSheet = BottomSheetBehavior.from(recommendationView);
                                    bottomSheet.setPeekHeight((int) getResources().getDimension(R.dimen.recommendation_peek_height));
                                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                    recommendationToggle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The toggle collapses an expanded sheet through
                                            // onClickNo, which also records the answer. From any
                                            // other state it expands the sheet.
                                            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                                onClickNo();

                                            } else {
                                                bottomSheet.setPeekHeight((int) getResources().getDimension(R.dimen.recommendation_peek_height));
                                                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                                            }
                                        }
                                    });
                                    bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                                        @Override
                                        public void onStateChanged(@android.support.annotation.NonNull View sheet,
                                                                   int newState) {
                                            // The cancel button is hidden only while the sheet is
                                            // fully expanded. Collapsing or hiding the sheet
                                            // counts as answering the recommendation.
                                            switch (newState) {
                                                case BottomSheetBehavior.STATE_DRAGGING:
                                                    mLog.d(getTag().toString(),
                                                            "Bottom Sheet Behaviour: STATE_DRAGGING");
                                                    cancelButton.setVisibility(View.VISIBLE);
                                                    break;
                                                case BottomSheetBehavior.STATE_EXPANDED: {
                                                    mLog.d(getTag().toString(),
                                                            "Bottom Sheet Behaviour: STATE_EXPANDED");
                                                    bottomSheet.setPeekHeight((int) getResources().getDimension(R.dimen.recommendation_peek_height));
                                                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                                                    cancelButton.setVisibility(View.INVISIBLE);
                                                    break;
                                                }
                                                case BottomSheetBehavior.STATE_COLLAPSED:
                                                case BottomSheetBehavior.STATE_HIDDEN:
                                                    mLog.d(getTag().toString(),
                                                            "Bottom Sheet Behaviour: STATE_COLLAPSED");
                                                    onClickNo();
                                                    cancelButton.setVisibility(View.VISIBLE);
                                                    break;
                                                case BottomSheetBehavior.STATE_SETTLING:
                                                    mLog.d(getTag().toString(),
                                                            "Bottom Sheet Behaviour: STATE_SETTLING");
                                                    cancelButton.setVisibility(View.VISIBLE);
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onSlide(@android.support.annotation.NonNull
                                                            View sheet, float slideOffset) {
                                        }
                                    });
                                }
                            }
                        });
            }
            // Whenever recommendations are enabled, the cancel button starts hidden. The sheet
            // callback makes it visible as the sheet moves.
            cancelButton.setVisibility(View.INVISIBLE);
        } else {
            // With recommendations disabled, the sheet is always removed from the layout.
            recommendationView = findViewById(R.id.recommendation_view);
            recommendationView.setVisibility(View.GONE);
        }
        closeImage = (ImageView) findViewById(R.id.close_image);

        // The close icon takes the same user-abort path as the cancel button.
        closeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mLog.d(getTag().toString(), "CancelClick@@");
                cancelTransfer(Constants.Event.TRANSFER_ABORTED_USER);
            }
        });

        list.setAdapter(progressAdapter);
    }

    /**
     * Records a skipped recommendation at most once. It acts only when recommendations are enabled
     * and neither the overlay was dismissed nor the sheet already skipped. It does not call
     * finishIfReady.
     */
    protected final void onNothingSelected() {

        mLog.d(getTag().toString(), "nothingSelected @@" + recommendationSkipped + " : " + dialogDismissed);
        if (getResources().getBoolean(R.bool.app_recommendation_enabled)
                && !dialogDismissed &&
                !recommendationSkipped) {
            recommendationSkipped = true;
            putAttribute("appRecommendation",getResources().getString(R.string.app_recommendation_skipped));
        }
    }

    /**
     * Collapses the recommendation sheet and stores whether any app was picked.
     */
    private void onClickNo() {
        // Does nothing until the layout listener has built the bottom sheet.
        if (bottomSheet != null && mPreferencesEndPoint != null) {

            recommendationSkipped = true;
            autoDismiss = true;
            mLog.d(getTag().toString(), "onClickNO@@" + recommendationSkipped);
            bottomSheet.setPeekHeight((int) getResources().getDimension(R.dimen.recommendation_peek_height_collapsed));
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            mPreferencesEndPoint.getInt("recommend_status", 0);
            int appSkipped = -1;
            // No selected app counts as skipped: status -1, completed true. Any selection gives
            // status 1 and completed false, with the names joined by commas, so Maps and Mail
            // become "Maps,Mail".
            if (selectedAppNames != null && selectedAppNames.size() == 0) {
                appSkipped = -1;
            } else {
                appSkipped = 1;
            }
            if (appSkipped == -1) {
                mPreferencesEndPoint.putInt("recommend_status", -1);
                mPreferencesEndPoint.putBoolean("recommendation_completed", true);
                putAttribute("appRecommendation", getResources().getString(R.string.app_recommendation_skipped));
            } else {
                mPreferencesEndPoint.putInt("recommend_status", 1);
                mPreferencesEndPoint.putBoolean("recommendation_completed", false);
                putAttribute("selectedapp", StringUtils.join(selectedAppNames, ','));
                putAttribute("appRecommendation", getResources().getString(R.string.app_recommendation_selected));
            }
            // recommendationSkipped is now true, so this leaves the screen if the transfer has
            // already completed.
            finishIfReady();
        }
    }

    /**
     * Shows the progress views and re-enables cancel. shouldShowRecommendation is called only for
     * its side effects: it may latch appRecommendationShown and clear download_app_stop. Its
     * return value is ignored.
     */
    @Override
    protected final void onTransferResumed() {
        super.onTransferResumed();
        setProgressViewsVisible(true);
        shouldShowRecommendation();
    }

    /**
     * Returns the latched appRecommendationShown, so once it is true it stays true even when a
     * later call's conditions fail. It becomes true only if recommendations are enabled, the
     * recommendation is not both completed and show-once, the adapter has bundles, and the status
     * is 0, an earlier run was stopped by the user, or show-once is off. For example, status -1
     * with download_app_stop false and show-once on leaves it false.
     */
    protected final boolean shouldShowRecommendation() {
        int recommendStatus = mPreferencesEndPoint.getInt("recommend_status",0);
        boolean downloadAppStop = mPreferencesEndPoint.getBoolean("download_app_stop");
        boolean recommendationCompleted =  mPreferencesEndPoint.getBoolean("recommendation_completed");
        boolean showRecommendations = getResources().getBoolean(R.bool.app_recommendation_enabled);
        boolean showPopupOnce = getResources().getBoolean(R.bool.app_recommendation_show_once);
        if (showRecommendations) {
            if (!(recommendationCompleted && showPopupOnce)) {
                if (appAdapter != null && appAdapter.appBundles.size()>0) {
                    if (recommendStatus == 0 || (downloadAppStop == true) || (!showPopupOnce)) {
                        mPreferencesEndPoint.putBoolean("download_app_stop", false);
                        appRecommendationShown = true;
                        autoDismiss = true;
                    }
                }
            }
        }

        return appRecommendationShown;
    }

    /**
     * Stops the OTG session first when the transfer is OTG, then calls stopTransfer. The cancel
     * broadcast, the subclass hook and finish() are posted to the UI thread in that order.
     */
    public final void cancelTransfer(final int reasonToUserId) {

        // Disabled first so a second tap on the button or the close icon cannot begin another
        // cancel.
        cancelButton.setEnabled(false);
        closeImage.setEnabled(false);

        if (isOtgTransfer()) {
            OTGManager otgManager = OTGManager.getInstance(getApplicationContext(), mLog, null);
            otgManager.stop();
        }
        mLog.d(logTag, "Transfer CANCEL, total_transfer_time=%d(sec)",
                (System.currentTimeMillis() - transferStartTime)/1000);
        stopTransfer();

        cancelled = true;

        // download_app_stop is recorded only for a user abort. shouldShowRecommendation treats it
        // as a reason to show the sheet again.
        if (reasonToUserId == Constants.Event.TRANSFER_ABORTED_USER) {
            mPreferencesEndPoint.putBoolean("download_app_stop", cancelled);
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                MctUpdateBroadcast.sendStatus(getApplicationContext(), 13);

                onTransferCancelled(reasonToUserId);

                finish();
            }
        });
    }

    /**
     * true shows the progress layout and hides the content. false does the reverse and also
     * disables cancel.
     */
    private void setProgressViewsVisible(boolean visible) {
        contentLayout.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        progressLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        cancelButton.setEnabled(visible);
        setAppRecommendationVisible(visible);
    }

    /**
     * Parameters are final and captured by the runnable, so the UI update uses this call's values
     * even if the fields total and transferred change before the runnable runs.
     */
    @Override
    protected final void onCategoriesChanged(final AllTransferableCategories allCategories,
            final long estimation, final TransferableCategory category,
            final long transferred, final long total) {

        final List<ItemCategory> itemCategories =
                mMobileContentTransferUtils.getItemCategories(allCategories);
        // Sorted by each name's index in itemOrder. A name missing from itemOrder gets -1 and
        // sorts first. For example, with order [a, b], the names c and b come out as c then b.
        Collections.sort(itemCategories, new ItemCategorySortComparator());

        // Latched here. A later update without shortcuts does not clear it.
        if (allCategories != null && allCategories.isAppShortcutSelected()) {
            appShortcutSelected = true;
        }
        String otgDeviceTargetName = getString(R.string.otg_device_target_name);
        String ipadDeviceName = getString(R.string.ipad_device_name);
        // When the OTG target name resource equals the iPad name, ignoring case, the settings.sync
        // category is removed from the list.
        if (otgDeviceTargetName.equalsIgnoreCase(ipadDeviceName)) {
            for (int counter = 0; counter < itemCategories.size(); counter++) {
                if (itemCategories.get(counter).getName().equalsIgnoreCase("settings.sync")) {
                    itemCategories.remove(counter);
                }
            }
        }
        incompleteCategories = new ArrayList<String>();
        for (int itemCount = 0; itemCount < itemCategories.size(); itemCount++) {
            ItemCategory currentCategory = itemCategories.get(itemCount);
            // A category is listed as incomplete only when both its file count and its byte count
            // are short. For example, 3 of 5 files with 100 of 100 bytes is not listed, and the
            // non-transferable contacts category is never listed.
            if (currentCategory.getCompletedFiles() < currentCategory.getTotalFiles() &&
                    currentCategory.getCompletedBytes() < currentCategory.getTotalBytes() &&
                    !currentCategory.getName().equalsIgnoreCase(
                            "contacts.sync.nonTransferrable")) {
                incompleteCategories.add(getCategoryDisplayName(currentCategory.getName()));
            }
            if (itemCategories.get(itemCount).getName().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                // The index is decremented so that the element shifted into this slot is still
                // checked on the next pass.
                itemCategories.remove(itemCount--);
            }
        }
        this.total = total;
        this.transferred = transferred;

        final ItemCategory[] categoryArray =
                itemCategories.toArray(new ItemCategory[itemCategories.size()]);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // While autoDismiss is false the list keeps its previous categories, and the other
                // views still update.
                if (autoDismiss) {
                    progressAdapter.setCategories(categoryArray);
                }
                if (hasBeenInitialized) {
                    sizeText.setVisibility(View.GONE);
                } else {

                    if (getResources().getBoolean(R.bool.show_available_space)) {

                        // The free space shown is the available bytes minus the bytes still to
                        // arrive, floored at zero. For example, 5 GB free with 2 GB remaining
                        // shows 3 GB.
                        long totalToBeTransferred = total - transferred;

                        String internalMemory = mMobileContentTransferUtils.getInternalStorage().getAbsolutePath();
                        String spaceRequired = getString(R.string.available_space_label);

                        if (!TextUtils.isEmpty(internalMemory)) {

                            long availableSpace =
                                    mMobileContentTransferUtils.getAvailableBytes(mFileFactory.create(
                                            internalMemory));
                            availableSpace = availableSpace - totalToBeTransferred;
                            if (availableSpace <= 0) {
                                availableSpace = 0;
                            }
                            String availableMemory =
                                    MobileContentTransferUtils.formatSize(availableSpace);

                            sizeText.setText(Html.fromHtml(spaceRequired + "  <b>"
                                    + availableMemory + "</b>"));
                        }
                    }
                }

                if (!allCategories.isComplete()) {

                    // Progress, the ETA and the broadcast are skipped until a positive total is
                    // known.
                    if (transferred >= 0 && total > 0) {

                        int progress = 0;
                        int progressTotal = 0;

                        // The progress bar takes ints, so a total above Integer.MAX_VALUE is
                        // scaled to KiB on both values, keeping their ratio. For example,
                        // 3,000,000,000 bytes becomes 2,929,687.
                        if (total > Integer.MAX_VALUE) {

                            progressTotal = (int) (total / 1024l);
                            progress = (int) (transferred / 1024l);

                        } else {

                            progressTotal = (int) total;
                            progress = (int) transferred;
                        }
                        // In proportionate mode the ETA is initial_ETA times the fraction of bytes
                        // left. initial_ETA is recomputed from the total while it is at or below
                        // 1000 and is floored at 1000. For example, 60000 with 250 of 1000 bytes
                        // done gives 0.75 × 60000 = 45000. Results under 1000 are not shown.
                        if (proportionate) {
                            if (initial_ETA <= 1000) {
                                initial_ETA =
                                        etaCalculator.calculateMilliseconds(total);

                                if (total > 0 && initial_ETA < 1000) {
                                    initial_ETA = 1000;
                                }
                            }

                            if (total > transferred) {
                                final float remainingFraction =
                                        (float) (total - transferred) / (float) total;
                                final long calculatedEta = (long) (initial_ETA * remainingFraction);
                                mLog.d(logTag,
                                        "total=%d, transf=%d, rem=%f, IE=%d, est=%d", total, transferred,
                                        remainingFraction, initial_ETA, calculatedEta);
                                if (calculatedEta >= 1000) {
                                    updateEta(calculatedEta, category.getTransferredFiles(),
                                            category.getCount());

                                }

                            }
                        } else {
                            // Otherwise the caller's estimation is shown, but only when it is at
                            // least 1000.
                            if (estimation >= 1000) {
                                updateEta(estimation, category.getTransferredFiles(),
                                        category.getCount());
                            }
                        }
                        // calculateEta also turns proportionate off for all later updates and
                        // overwrites initial_ETA. Because updateEta runs again here, this text
                        // replaces the one set above.
                        if (etaUpdatesEnabled) {
                            mLog.d(logTag, "updating New ETA");
                            long estimatedTime =
                                    calculateEta();
                            updateEta(estimatedTime, category.getTransferredFiles(),
                                    category.getCount());
                        }
                        final String categoryName = getCategoryDisplayName(category.getName());
                        final String statusFormat = getString(getStatusStringIds()[0], categoryName);
                        // The bar is updated only with positive values, so a zero reading does not
                        // reset it. Hidden categories leave both the status text and the bar as
                        // they were.
                        if (!mMobileContentTransferUtils.isStatusHidden(category.getName())) {
                            statusText.setText(statusFormat + getString(R.string.status_suffix));
                            if (progressTotal > 0) {
                                progressBar.setTotal(progressTotal);
                            }
                            if (progress > 0) {
                                progressBar.setCurrent(progress);
                            }
                        }
                        long completedBytes = 0;
                        // Stays 0 when remaining is at least the size, so the completed bytes are
                        // never negative.
                        if (category.getSizeInBytes() > category.getRemaining()) {
                            completedBytes = category.getSizeInBytes() - category.getRemaining();
                        }
                        // A snapshot holding only the current category is built and broadcast
                        // along with the progress.
                        ItemCategory transferedCategory = new ItemCategory(category.getName(),
                                category.getCount(), category.getTransferredFiles(),  0,
                                category.getSizeInBytes(), completedBytes);
                        RestoreDetails restoreDetails = new TransferDetails(AbstractTargetTransferInProgressActivity.this);
                        restoreDetails.putCategory(transferedCategory.getName(), transferedCategory);
                        MctUpdateBroadcast.sendProgress(getApplicationContext(), 11, restoreDetails, category.getName(),
                                "Transfer In Progress");
                    }
                } else {
                    // The views are swapped to the content, and the bar is filled with a total of
                    // 1 and a current of 1. The completion text and the broadcast go out before
                    // onTransferFinished.
                    setProgressViewsVisible(false);

                    transferComplete = true;
                    progressBar.setTotal(1);
                    progressBar.setCurrent(progressBar.getTotal());
                    statusText.setText(getStatusStringIds()[1]);
                    mLog.d(getTag().toString(), "UpdateProgress@@:" +
                                    " transfer COMPLETE, total_transfer_time=%d(sec)",
                            (System.currentTimeMillis() - transferStartTime)/1000);
                    MctUpdateBroadcast.sendStatus(getApplicationContext(), 12);
                    onTransferFinished();

                    // If the recommendation was shown, leaving goes through finishIfReady, either
                    // now or once the user answers. Otherwise navigation happens immediately,
                    // once, guarded by finishHandled.
                    if (appRecommendationShown) {
                        mLog.d(getTag().toString(), "UpdateProgress@@ ");
                        finishIfReady();

                    } else if (!finishHandled) {
                        finishHandled = true;
                        if (isAppShortcutPending()) {
                            goToAppShortcuts();
                        } else {
                            goToHome();
                        }
                        finish();
                    }

                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    protected final boolean isAppShortcutPending() {
        if (getResources().getBoolean(R.bool.app_shortcuts_enabled)) {

            Map.Entry<String, Item> entry = null;

            boolean appShortcutPending = false;
            if (appShortcutSelected) {
                final Map<String, Item> standardItems =
                        mMobileContentTransfer.getStandardItems();
                final Set<Map.Entry<String, Item>> items = standardItems.entrySet();
                Iterator<?> itr = items.iterator();

                while (itr.hasNext()) {
                    entry = (Map.Entry<String, Item>) itr.next();

                    if ("application_shortcuts.sync".equalsIgnoreCase(entry.getKey())) {

                        appShortcutPending = entry.getValue().getStatus()
                                .equalsIgnoreCase("pending");
                        mLog.d(logTag, "standardItems type=%s  num=%d  status=%s pending=%b",
                                entry.getKey(), entry.getValue().getCount(),
                                entry.getValue().getStatus(), appShortcutPending);
                        break;
                    }
                }
                return !appShortcutPending;
            }
        }
        return false;
    }

    /**
     * Runs the exit once the transfer has completed and the recommendation has been answered, by
     * overlay dismissal or by skipping. It is called from both sides, so whichever event comes
     * second triggers it. The flags are reset and finishHandled is latched, so later calls do
     * nothing.
     */
    final void finishIfReady() {
        if (!finishHandled && transferComplete && (dialogDismissed ||
                recommendationSkipped)) {
            finishHandled = true;
            dialogDismissed = false;
            recommendationSkipped = false;
            transferComplete = false;
            if (isAppShortcutPending()) {
                goToAppShortcuts();
            } else {
                goToHome();
            }
            finish();

        }
    }

    /**
     * Shows the overlay: its dismissal answers the recommendation, and it dismisses itself after a
     * while.
     */
    protected final void showOverlay(Dialog dialog) {
        // Kept in a field because the delayed runnable and the dismiss listener reach the dialog
        // through the activity.
        overlayDialog = dialog;
        DialogDismissListener dismissListener = new DialogDismissListener();
        dismissListener.activity = this;
        overlayDialog.setOnDismissListener(dismissListener);
        DismissOverlayRunnable dismissRunnable = new DismissOverlayRunnable();
        dismissRunnable.activity = this;
        overlayDialog.show();
        // The delay comes from overlay_dismiss_millis. A timed dismissal fires the same listener
        // as a manual one.
        getWindow().getDecorView().postDelayed(dismissRunnable,
                getResources().getInteger(R.integer.overlay_dismiss_millis));
    }

    /**
     * The text is the label, the duration and the suffix, prefixed with "done/total " (for example
     * "3/10 ") when eta_show_file_count is set. Nothing is shown when totalCount is 0. initial_ETA
     * replaces the given time when no file has finished after an earlier initialization, or when
     * proportionate mode gives an estimate above initial_ETA. So in that mode the shown ETA never
     * exceeds initial_ETA.
     */
    private void updateEta(long estimatedTime, final int currentTransferredFiles,
            final int totalCount) {
        String fileCount = "";
        if (getResources().getBoolean(R.bool.eta_show_file_count)) {
            fileCount = String.format("%d/%d ", currentTransferredFiles, totalCount);
        }
        String formattedEta =
                String.format("%s %s%s",
                        getResources().getString(R.string.eta_label),MobileContentTransferUtils.formatDuration(estimatedTime), etaSuffix);
        if (totalCount>0) {
            if ((hasBeenInitialized && currentTransferredFiles <= 0)
                    || (proportionate && estimatedTime > initial_ETA)) {
                mLog.d(logTag, "Completed files are less"
                        , estimatedTime, formattedEta);
                formattedEta =
                        String.format("%s %s%s", getResources().getString(R.string.eta_label), MobileContentTransferUtils.formatDuration(initial_ETA), etaSuffix);
            }
            this.etaText.setText(fileCount + formattedEta);

            mLog.d(logTag, "was displayed eta=%d, formatted=%s", estimatedTime, formattedEta);
        }
    }

    public final List<String> getIncompleteCategories() {
        return incompleteCategories;
    }

    /**
     * Recomputes initial_ETA from the remaining bytes and turns proportionate off for later
     * updates. Without an etaCalculator the previous initial_ETA is returned unchanged.
     */
    protected final long calculateEta() {
        final long remainingBytes =
                total - transferred;
        proportionate = false;
        if (etaCalculator != null) {
            initial_ETA = etaCalculator.calculateMilliseconds(remainingBytes);
        }
        return initial_ETA;
    }

    private class ItemCategorySortComparator implements Comparator<ItemCategory> {
        @Override
        public int compare(ItemCategory item1, ItemCategory item2) {
            return itemOrder.indexOf(item1.getName()) - itemOrder.indexOf(item2.getName());
        }
    }

    /**
     * RestoreDetails that holds categories by name, where a later put with the same name replaces
     * the earlier one. bytes stays 0 after construction, so all three byte accessors return 0.
     */
    private static class TransferDetails implements RestoreDetails {

        long bytes;
        HashMap<String, ItemCategory> categoryMap;
        private final AbstractTargetTransferInProgressActivity activity;

        TransferDetails(@NonNull AbstractTargetTransferInProgressActivity activity) {
            this.activity = activity;
            bytes = 0;
            categoryMap = new HashMap<String, ItemCategory>();
        }

        @Override
        public long getTotalBytes() {
            return bytes;
        }

        @Override
        public long getTransferredBytes() {
            return 0;
        }

        @Override
        public long getRemainingBytes() {
            return 0;
        }

        @Override
        public void putCategory(String s, ItemCategory itemCategory) {
            categoryMap.put(s, itemCategory);
        }

        @Override
        public ItemCategory[] getCategories() {

            // The array follows HashMap iteration order, not the order in which categories were
            // put.
            ItemCategory[] categories = new ItemCategory[categoryMap.size()];
            int i = 0;
            for (Map.Entry<String, ItemCategory> entry: categoryMap.entrySet()) {
                categories[i++] = entry.getValue();
            }
            return categories;
        }

        @Override
        public ItemCategory getCategory(String name) {
            return categoryMap.get(name);
        }
    }

    /**
     * Hands icon and name lookups to the activity's category helpers. The default and alternate
     * icons are fixed drawables.
     */
    private class ProgressCallback implements ContentProgressAdapter.Callback {

        private final AbstractTargetTransferInProgressActivity activity;

        ProgressCallback(@NonNull AbstractTargetTransferInProgressActivity activity) {

            this.activity = activity;
        }

        @Override
        public int getDefaultIconRes() {
            return R.drawable.progress_icon_default;
        }

        @Override
        public int getIconResFor(String name) {
            return activity.getCategoryIcon(name);
        }

        @Override
        public int getAlternateIconRes() {
            return R.drawable.progress_icon_alternate;
        }

        @Override
        public int getAlternateIconResFor(String name) {
            return activity.getCategoryAlternateIcon(name);
        }

        @Override
        public String getDisplayNameFor(String name) {

            return activity.getCategoryDisplayName(name);
        }
    }
}
