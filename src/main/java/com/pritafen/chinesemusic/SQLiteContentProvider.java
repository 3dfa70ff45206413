/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean flag.
 */
package com.pritafen.chinesemusic;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<>();

}
