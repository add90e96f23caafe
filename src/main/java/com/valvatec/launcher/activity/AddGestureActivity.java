/*
 * Lets the user draw one gesture and stores it under the entry name "privacy" in a gesture library
 * file kept in the app's private files directory. When started with the boolean "mode" extra set,
 * the screen first previews the stored gesture and hides cancel. Drawing only starts after the
 * confirm button, then labelled as modify, is pressed. Otherwise the drawing listeners are
 * attached at once. The gesture field holds whichever gesture the confirm button will save. The
 * confirm button's label also serves as the record of which state the screen is in.
 */
package com.valvatec.launcher.activity;

import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.valvatec.BaseActivity;

import java.util.List;

public class AddGestureActivity extends BaseActivity implements View.OnClickListener {
    /**
     * True only when the launching intent carries "mode" as true; then the stored gesture is shown
     * first and drawing waits for the modify press.
     */
    private boolean editMode = false;

    private GestureOverlayView gestureView;
    private GestureLibrary gestureLibrary;

    /**
     * Either the gesture loaded in edit mode or the last completed drawing; it is reset to null
     * when a new stroke starts, so confirm saves nothing until that stroke finishes.
     */
    private Gesture gesture;

    private Button confirmButton;
    private Button cancelButton;

    private ImageView gesturePreview;

    private View divider;
    private View hintView;

    @Override
    protected void onStart() {
        FlurryAgent.onStartSession(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_gesture);

        initTitleView(getString(R.string.priv_guesture_setting));
        titleView.setBackgroundColorRes(R.color.title_file_bg);

        editMode = this.getIntent().getBooleanExtra("mode", false);
        // Nothing is read from the file until load() is called below.
        gestureLibrary = GestureLibraries.fromFile(this.getFilesDir() + "/private_gesture");
        gestureView = (GestureOverlayView) findViewById(R.id.gesture_view);
        confirmButton = (Button) findViewById(R.id.confirm);
        cancelButton = (Button) findViewById(R.id.cancel);

        gesturePreview = (ImageView) findViewById(R.id.add_show_gesture);
        divider = (View) findViewById(R.id.divider);
        hintView = (View) findViewById(R.id.add_image_hint);

        if (editMode) {
            // If loading fails or there is no "privacy" entry, the hint stays visible and gesture
            // stays null.
            if (gestureLibrary.load()) {
                List<Gesture> gestureList = gestureLibrary.getGestures("privacy");
                if (gestureList != null && gestureList.size() != 0) {
                    gesture = gestureList.get(0);
                    // Renders the gesture into a 200x200 bitmap with no inset, in the same colour
                    // the overlay draws with.
                    Bitmap bitmap = gesture.toBitmap(200, 200, 0, getResources().getColor(R.color.gesture_over));
                    gesturePreview.setVisibility(View.VISIBLE);
                    hintView.setVisibility(View.GONE);
                    gesturePreview.setImageBitmap(bitmap);
                }
            }
            // onClick compares against this label to tell the preview state from the drawing
            // state.
            confirmButton.setText(R.string.modify_gesture);
            divider.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        gestureView.setGestureColor(getResources().getColor(R.color.gesture_over));
        gestureView.setGestureStrokeWidth(4);
        // In edit mode the overlay records nothing until onClick adds these listeners.
        if (!editMode) {
            addGestureListeners();
        }
    }

    private void addGestureListeners() {
        gestureView.addOnGesturingListener(new GestureOverlayView.OnGesturingListener() {

            @Override
            public void onGesturingStarted(GestureOverlayView overlay) {
                gesturePreview.setVisibility(View.GONE);
                hintView.setVisibility(View.GONE);
                // Dropping the old gesture here means a half-drawn stroke never counts as the one
                // to save.
                gesture = null;
            }

            @Override
            public void onGesturingEnded(GestureOverlayView overlay) {
            }
        });
        gestureView.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {

            @Override
            public void onGesturePerformed(GestureOverlayView overlay, Gesture ges) {
                gesture = ges;
                // Removes the stroke from the overlay without fading; the preview image shows it
                // instead.
                gestureView.clear(false);
                gesturePreview.setVisibility(View.VISIBLE);
                Bitmap bitmap = gesture.toBitmap(200, 200, 0, getResources().getColor(R.color.gesture_over));
                gesturePreview.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm:
                // Only true on the first press in edit mode; because the label is then set to ok,
                // every later press takes the save branch and the listeners are added only once.
                if (getString(R.string.modify_gesture).equals(confirmButton.getText())) {
                    addGestureListeners();
                    gesturePreview.setVisibility(View.GONE);
                    confirmButton.setText(R.string.ok);
                    divider.setVisibility(View.VISIBLE);
                    hintView.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                } else {
                    if (gesture != null) {
                        // Removing the entry first leaves the new gesture as the sole, first item
                        // under "privacy", which is the one onCreate reads back with get(0).
                        gestureLibrary.removeEntry("privacy");
                        gestureLibrary.addGesture("privacy", gesture);
                        // Writes the library to the same file that onCreate loads from.
                        gestureLibrary.save();
                        finish();
                    }
                }
                break;
            case R.id.cancel:
                this.finish();
                break;
        }
    }
}
