// Stand-in for the support library's CursorLoader, written for this project: queries the content
// resolver off the main thread (AsyncTask) and queries again when the URI's content changes.
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class CursorLoader extends Loader<Cursor> {
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };
    private boolean observing;
    private Cursor cursor;
    private AsyncTask<Void, Void, Cursor> task;

    public CursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    protected void onStartLoading() {
        if (!observing) {
            // Watches the URI through the resolver, where the library's CursorLoader registers its
            // observer on each cursor it loads.
            getContext().getContentResolver().registerContentObserver(uri, true, observer);
            observing = true;
        }
        if (cursor != null) {
            deliverResult(cursor);
        } else {
            onForceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        if (task != null) {
            // cancel(false) lets a running query finish and hands its cursor to onCancelled; the
            // library also cancels the query itself through a CancellationSignal.
            task.cancel(false);
        }
        task = new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... none) {
                Cursor c = getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
                if (c != null) {
                    c.getCount();
                }
                return c;
            }

            @Override
            protected void onPostExecute(Cursor c) {
                task = null;
                if (isReset()) {
                    if (c != null) {
                        c.close();
                    }
                    return;
                }
                Cursor old = cursor;
                cursor = c;
                deliverResult(c);
                if (old != null && old != c) {
                    old.close();
                }
            }

            @Override
            protected void onCancelled(Cursor c) {
                if (c != null) {
                    c.close();
                }
            }
        };
        task.execute();
    }

    @Override
    protected void onReset() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        if (observing) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observing = false;
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
