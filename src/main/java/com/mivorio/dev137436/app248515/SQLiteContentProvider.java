/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean flag.
 */
package com.mivorio.dev137436.app248515;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<Boolean>();

}
