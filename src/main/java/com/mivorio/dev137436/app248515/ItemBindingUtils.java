/*
 * Interface for row binders, implemented by ItemBindings; bindImage's ratio is height over width,
 * so 0.5625 asks for a 16:9 image.
 */
package com.mivorio.dev137436.app248515;

import android.widget.ImageView;
import android.widget.TextView;

/** Fills the views of a list row; an activity hands its own to its list's adapter. */
public interface ItemBindingUtils {
    void bindText(TextView view, String text);

    /** Shows a stored date (DateUtils format) as a local date. */
    void bindDate(TextView view, String date);

    /** Loads the image at url into the view, sized to the view's width and height / width ratio. */
    void bindImage(ImageView view, String url, float ratio);
}
