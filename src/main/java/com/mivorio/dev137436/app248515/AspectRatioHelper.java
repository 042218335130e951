/*
 * Adapts a cursor of feed rows to a RecyclerView: each row inflates the list item layout, and
 * binding reads the title, pubdate, thumb and video_id columns, handing the first three to the
 * activity's ItemBindingUtils. The aspect ratio string is parsed once into a height-to-width
 * factor applied to every thumbnail. Each holder keeps its row's video id, so a tap builds the
 * watch URL without touching the cursor.
 */
package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The video list's adapter: a row per feed entry with its title, date and thumbnail, the
 * thumbnail shown at the given aspect ratio ("width:height"). A tap opens the video.
 */
public class AspectRatioHelper extends RecyclerView.Adapter<AspectRatioHelper.ViewHolder> {
    private final YouTubeActivityBase activity;
    private final float ratio;
    private Cursor cursor;

    public AspectRatioHelper(Context context, String aspectRatio) {
        // The context must be a YouTubeActivityBase; any other context throws ClassCastException
        // here.
        activity = (YouTubeActivityBase) context;
        String[] parts = aspectRatio.split(":");
        // Height over width: "16:9" gives 9 / 16 = 0.5625. A string without a colon throws
        // ArrayIndexOutOfBoundsException, a non-number NumberFormatException.
        ratio = Float.parseFloat(parts[1]) / Float.parseFloat(parts[0]);
    }

    /** Shows the rows of this cursor; the loader that made it keeps ownership. */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        // Rebinds every visible row against the new cursor; null empties the list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A cursor closed elsewhere counts as empty instead of throwing when the list asks for its
        // size.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.youtube_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The one cursor is moved before every column read; a position it can't reach leaves the
        // holder's old contents.
        if (!cursor.moveToPosition(position))
            return;
        ItemBindingUtils bindings = activity.getItemBindingUtils();
        bindings.bindText(holder.title, cursor.getString(cursor.getColumnIndexOrThrow("title")));
        bindings.bindDate(holder.date, cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        bindings.bindImage(holder.thumb, cursor.getString(cursor.getColumnIndexOrThrow("thumb")), ratio);
        // Kept on the holder because the cursor will have moved by the time the row is tapped.
        holder.videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView date;
        final ImageView thumb;
        String videoId;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            thumb = (ImageView) view.findViewById(R.id.thumbnail);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The id is appended unencoded after the site URL string and "watch?v=".
            Uri video = Uri.parse(activity.getString(R.string.youtube_site_url) + "watch?v=" + videoId);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, video));
        }
    }
}
