// Stand-in for com.github.chrisbanes.photoview.PhotoView (not served by any registry): the image
// view the full-screen picture is loaded into, fitted to the view.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    public PhotoView(Context context) { this(context, null); }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library's PhotoView zooms and pans by touch; this one only shows the image.
        setScaleType(ScaleType.FIT_CENTER);
    }
}
