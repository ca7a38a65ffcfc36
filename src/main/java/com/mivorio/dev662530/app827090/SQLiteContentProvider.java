/*
 * Abstract content provider base that keeps one Boolean flag per thread.
 */
package com.mivorio.dev662530.app827090;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

} // end class SQLiteContentProvider
