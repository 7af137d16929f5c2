/*
 * Shows an image taken from the conference data in a zoomable view, or an error text when it
 * cannot be shown. onCreate starts LoadImageTask, which resolves the image URL from the conference
 * repository and fetches the bitmap on a background thread. Its onPostExecute then either displays
 * the bitmap or shows a progress dialog while a ReachabilityChecker decides which error text to
 * show. The action bar gets a custom centered title with home and back buttons, and onDestroy
 * cancels the pending task.
 */
package com.velrovia.apps.android.conference.lib.ui.information;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.velrovia.apps.android.conference.api.R;
import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.ConferenceRepository;
import com.velrovia.apps.android.conference.lib.network.ReachabilityChecker;
import com.velrovia.apps.android.conference.lib.util.ViewHelper;
import com.velrovia.apps.android.conference.lib.util.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.logging.Analytics;
import com.velrovia.apps.android.conference.lib.logging.AppLogger;
import com.velrovia.apps.android.conference.lib.ui.common.widget.TouchImageView;
import com.velrovia.apps.android.conference.lib.ui.dashboard.DashboardActivity;

public class ImageViewerActivity extends Activity {

    /**
     * Kept so onDestroy can cancel a load that is still running; it is cleared there.
     */
    private LoadImageTask loadTask;

    /**
     * Resolving the URL and fetching the bitmap run off the main thread, while onPostExecute runs
     * on the UI thread and can therefore change the views.
     */
    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Stored as a field so onPostExecute can hand the same URL to ReachabilityChecker;
         * AsyncTask makes the write in doInBackground visible to onPostExecute.
         */
        private String imageUrl;

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The URL is null when no conference data could be loaded.
            imageUrl = resolveImageUrl(ImageViewerActivity.this);
            return DrawableManager.getInstance().fetchBitmap(ImageViewerActivity.this, imageUrl, true);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            final TextView emptyView = (TextView) findViewById(R.id.empty_textview);
            final TouchImageView touchView = (TouchImageView) findViewById(R.id.image_touchview);

            if (null == bitmap) {

                // The progress dialog stays up until one of the two listener callbacks below
                // removes it.
                showDialog(DIALOG_LOAD);

                final ReachabilityChecker.ReachabilityListener reachabilityListener = new ReachabilityChecker.ReachabilityListener() {

                    @Override
                    public void onReachable() {

                        // removeDialog rather than dismiss drops the dialog instance, so a later
                        // showDialog builds it again through onCreateDialog.
                        removeDialog(DIALOG_LOAD);

                        emptyView.setText(R.string.floorplan_notavailable);
                        emptyView.setVisibility(View.VISIBLE);
                        touchView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onUnreachable() {

                        removeDialog(DIALOG_LOAD);

                        emptyView.setText(R.string.noInternetConnectionError_message);
                        emptyView.setVisibility(View.VISIBLE);
                        touchView.setVisibility(View.GONE);
                    }
                };

                // A null bitmap has two causes. If the URL is reachable the floor plan itself is
                // missing, otherwise the device has no connection.
                new ReachabilityChecker(ImageViewerActivity.this, imageUrl, reachabilityListener).execute();

            } else {

                emptyView.setVisibility(View.GONE);

                touchView.setImageBitmap(bitmap);
                touchView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Opens a DAO, asks the repository for the conference and reads its image URL; returns null
     * when that chain throws NullPointerException, for example when no conference is loaded.
     */
    private String resolveImageUrl(final ImageViewerActivity context) {

        String result = null;

        final ConferenceDao conferenceDao = new ConferenceDao(context);
        try {
            result = ConferenceRepository.getInstance().loadConference(conferenceDao, context.getResources()).getImageUrl();
        } catch (NullPointerException e) {
            // No conference data available, image URL stays null
        }
        // The DAO is closed after the lookup, also when the lookup threw NullPointerException.
        conferenceDao.close();

        return result;
    }

    /* Lifecycle callbacks
     * ********************************************************************** */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Setup content view */
        setContentView(R.layout.activity_imageviewer);

        /* Start loading image and wait for result */
        loadTask = new LoadImageTask();
        // The content view must already be set, because onPostExecute looks up the empty text and
        // the touch view by id in that layout.
        loadTask.execute();
    }

    /**
     * The only dialog id handled in onCreateDialog; any other id goes to the superclass.
     */
    private static final int DIALOG_LOAD = 1;

    @Override
    protected Dialog onCreateDialog(int id) {

        if (DIALOG_LOAD == id) {
            final ProgressDialog dialog = new ProgressDialog(this);

            String message = getString(R.string.imageviewer_dialog_load);

            dialog.setMessage(message);
            // setCanceledOnTouchOutside only blocks outside touches, so the back key can still
            // cancel the dialog; cancelling does nothing else, and the reachability callback still
            // updates the views later.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // No reaction
                }
            });

            dialog.setCanceledOnTouchOutside(false);

            // Logged each time the dialog is built, which after removeDialog is every time it is
            // shown.
            AppLogger.logDialogShown("ImageViewerActivity", "", message);

            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar actionBar = getActionBar();

        // getActionBar returns null when the window has no action bar; returning false then keeps
        // the options menu from being shown.
        if (actionBar != null) {
            // Show only the custom title view
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_title_centered);

            /*
             * Adjust ActionBar Title
             */
            final TextView actionBarTitle = (TextView) findViewById(R.id.actionbar_title);
            // The title and both buttons are looked up after setCustomView because they come from
            // that custom layout.
            actionBarTitle.setText(R.string.information_floorplanButton_title);

            ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_home_button), new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent homeIntent = new Intent(v.getContext(), DashboardActivity.class);
                    // With these flags an existing dashboard in the task is reused and the
                    // activities above it, this one included, are finished instead of a new
                    // dashboard being stacked on top.
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(homeIntent);

                    Analytics.trackHomeButton("ImageViewerActivity");
                }
            });

            ViewHelper.setClickListenerWithFeedback(findViewById(R.id.actionbar_back_button), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // Returning true lets the menu be displayed; no items are inflated, so the action bar
            // setup is its only effect.
            return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        /* Cancel load task */
        if (loadTask != null) {
            // cancel(false) does not interrupt a running doInBackground, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so the views are not touched after
            // destruction.
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with trackActivityStopped in onStop, both passing the launching intent.
        Analytics.trackActivityEntered("ImageViewerActivity", getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.trackActivityStopped("ImageViewerActivity", getIntent());
    }

}
