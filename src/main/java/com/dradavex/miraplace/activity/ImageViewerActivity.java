/*
 * Shows one image full screen in a zoomable AnimateImageViewTouch, taking the source from the
 * launching Intent's extras. onCreate checks the extras in a fixed order (bitmap, drawable
 * resource id, URL, temp file name) and uses only the first one present. A URL is loaded
 * asynchronously through Glide while a progress bar shows and the image view stays hidden. Tapping
 * the background or the image closes the screen with no transition animation. onDestroy detaches
 * background callbacks and empties the view tree under the image view.
 */
package com.dradavex.miraplace.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dradavex.miraplace.Cache;
import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.widget.imageviewer.AnimateImageViewTouch;

import java.io.File;
import java.security.AccessController;

public class ImageViewerActivity extends AppCompatActivity implements OnClickListener {
    Display display;
    AnimateImageViewTouch touchImgView;
    Bitmap image;

    ProgressBar pb;
    String imageURL;
    /**
     * Optional x,y point, read only with a file source, that the view zooms in on after the image
     * is set.
     */
    int[] pinLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_imageviewer);
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        pb = (ProgressBar) findViewById(R.id.pb);

        findViewById(R.id.rl_activity_imageviewer).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        touchImgView = (AnimateImageViewTouch) findViewById(R.id.touchimgview);
        touchImgView.setListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded and the viewer stays empty until dismissed.
        if (extras != null) {
            //from bitmap
            if (extras.get("image") != null) {
                image = (Bitmap) extras.getParcelable("image");
                touchImgView.setImageBitmapReset(image, 0, true);
            }
            //from resource
            else if (extras.get("imageRes") != null) {
                // The resource id is decoded without an explicit size bound, unlike the file
                // branch, which caps both dimensions.
                image = BitmapFactory.decodeResource(getResources(), extras.getInt("imageRes"));
                touchImgView.setImageBitmapReset(image, 0, true);
            }
            //from URL
            else if (extras.get("imageURL") != null) {
                // Kept invisible until the download finishes; onResourceReady makes it visible
                // again with the loaded bitmap.
                touchImgView.setVisibility(View.INVISIBLE);
                downloadImg(extras.getString("imageURL"));
            }
            //from File
            else if (extras.get("imageFile") != null) {
                File file = Cache.getTempImageFile(this, (String) extras.get("imageFile"));
                // Configure.glMaxSize bounds both width and height of the decoded bitmap.
                image = Cache.getBitmapFromFile(file, Configure.glMaxSize, Configure.glMaxSize);
                touchImgView.setImageBitmapReset(image, 0, true);

                pinLocation = extras.getIntArray("location");
                // Zooms to 1.7 centred on pinLocation[0], pinLocation[1], so the array must hold
                // at least two values.
                if (pinLocation != null) { touchImgView.zoomTo(1.7f, pinLocation[0], pinLocation[1], 400); }
            }
        }
    }

    /**
     * The progress bar is shown right after the request is queued. When the bitmap arrives, the
     * callback hides the bar, reveals the image view and resets it to the downloaded bitmap.
     */
    private void downloadImg(String imageURL_) {
        Glide.with(this).asBitmap().load(imageURL_).into(new SimpleTarget<Bitmap>() {
            @Override public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                if (AccessController.getContext() == null) return;
                if (pb != null) pb.setVisibility(View.GONE);
                touchImgView.setVisibility(View.VISIBLE);
                touchImgView.setImageBitmapReset(resource, 0, true);
            }
        });
        if (pb != null) pb.setVisibility(View.VISIBLE);
    }

    /**
     * Finishes only when the clicked view has the touchimgview id; any other id is ignored.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.touchimgview:
            finish();
            break;
        }
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.touchimgview));
        System.gc();
    }

    /**
     * Depth-first walk: it clears each background's callback and, for a group, visits every child
     * before removing them all. Each descendant is therefore processed before it is detached.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
