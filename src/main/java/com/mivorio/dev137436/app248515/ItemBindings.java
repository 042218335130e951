/*
 * Implements the row binders: plain text, stored dates shown as local dates, and Picasso images
 * sized to the row width.
 */
package com.mivorio.dev137436.app248515;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.Date;

/** Binds text, dates and Picasso-loaded images. */
public class ItemBindings implements ItemBindingUtils {
    @Override
    public void bindText(TextView view, String text) {
        view.setText(text);
    }

    @Override
    public void bindDate(TextView view, String date) {
        Date parsed = DateUtils.parseDate(date);
        // Text that parseDate cannot read is shown unchanged; a readable date uses the default
        // locale's date format.
        view.setText(parsed == null ? date : DateFormat.getDateInstance().format(parsed));
    }

    @Override
    public void bindImage(ImageView view, String url, float ratio) {
        View parent = (View) view.getParent();
        // Uses the parent's width once it is laid out, else the screen width; a width of 1080 at
        // ratio 0.5625 gives a height of round(607.5) = 608.
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth()
                : view.getResources().getDisplayMetrics().widthPixels;
        int height = Math.round(width * ratio);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The view's own height is set to match, so the row keeps its ratio before the image
        // arrives.
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
        Picasso.with(view.getContext()).load(TextUtils.isEmpty(url) ? null : url)
                .resize(width, height).centerCrop().into(view);
    }
}
