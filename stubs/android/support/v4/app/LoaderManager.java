// Stand-in for the support library's LoaderManager, written for this project: keeps an
// activity's loaders by id and hands their results to the callbacks.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

public class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final SparseArray<Loader<?>> loaders = new SparseArray<>();

    /** Starts the loader with this id, creating it through the callbacks the first time. */
    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        Loader<D> loader = (Loader<D>) loaders.get(id);
        if (loader == null) {
            loader = callbacks.onCreateLoader(id, args);
            loaders.put(id, loader);
        }
        // Starts the loader again on every call, where the library only swaps an existing loader's
        // callbacks and re-delivers its data.
        loader.start(id, callbacks);
        return loader;
    }

    /** Resets every loader; the owning activity calls it when destroyed. */
    public void destroy() {
        for (int i = 0; i < loaders.size(); i++) {
            loaders.valueAt(i).reset();
        }
        loaders.clear();
    }
}
