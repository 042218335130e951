// Stand-in for the support library's Loader, written for this project: loads data for an
// activity and hands each result to its LoaderManager callbacks.
package android.support.v4.content;

import android.content.Context;
import android.support.v4.app.LoaderManager;

public class Loader<D> {
    private final Context context;
    private int id;
    private LoaderManager.LoaderCallbacks<D> callbacks;
    private boolean started;
    private boolean reset;

    public Loader(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public int getId() {
        return id;
    }

    /** Called by LoaderManager: results now go to these callbacks. */
    public void start(int id, LoaderManager.LoaderCallbacks<D> callbacks) {
        this.id = id;
        this.callbacks = callbacks;
        started = true;
        reset = false;
        onStartLoading();
    }

    /** Called by LoaderManager: tells the callbacks, then frees the data. */
    public void reset() {
        if (callbacks != null) {
            callbacks.onLoaderReset(this);
        }
        callbacks = null;
        started = false;
        reset = true;
        onReset();
    }

    public boolean isReset() {
        return reset;
    }

    public void deliverResult(D data) {
        if (started && callbacks != null) {
            callbacks.onLoadFinished(this, data);
        }
    }

    /** The data source changed: loads again while started. */
    public void onContentChanged() {
        // A change that arrives while stopped is dropped, where the library keeps a flag so the
        // next start loads again.
        if (started) {
            onForceLoad();
        }
    }

    protected void onStartLoading() {
    }

    protected void onForceLoad() {
    }

    protected void onReset() {
    }
}
