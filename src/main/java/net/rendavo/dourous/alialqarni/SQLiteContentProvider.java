/*
 * Abstract ContentProvider base holding a per-thread Boolean, inTransaction.
 */
package net.rendavo.dourous.alialqarni;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
