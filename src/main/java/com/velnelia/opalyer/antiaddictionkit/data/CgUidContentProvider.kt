/*
 * Shares one stored user record through a ContentProvider. onCreate gets the MySQLiteHelper
 * singleton and registers the path user under 500 numbered authorities. insert passes values for a
 * matching URI to insertOrUpdateUser, and query returns that helper's user cursor. delete, update
 * and getType do nothing.
 */
package com.velnelia.opalyer.antiaddictionkit.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.util.Log

class CgUidContentProvider : ContentProvider() {
    private lateinit var mySQLiteHelper: MySQLiteHelper
    private lateinit var matcher: UriMatcher

    object ProviderUnit {
        const val GAME_COUNT = 500
        const val URI_AUTHORITY = "com.cg.CgAntiAddictionAuthority"
        const val URI_CODE_USER = 1
        const val URI_PATH = "user"
    }


    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (matcher.match(uri) == ProviderUnit.URI_CODE_USER) {
            // 插入数据
            values?.let {
                mySQLiteHelper.insertOrUpdateUser(it)
            }
        }
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }


    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        Log.d("ZLog MyContentProvider", "query uri:$uri")
        // The uri, projection, selection and sort order are not used, so the cursor holds the
        // single default row, or is null when no row exists.
        return mySQLiteHelper.getUserCursor()
    }

    override fun onCreate(): Boolean {
        // context!! throws if the provider has no context yet.
        mySQLiteHelper = MySQLiteHelper.getInstance(context!!)

        matcher = UriMatcher(UriMatcher.NO_MATCH)
        //前缀
        for (i in 0 until ProviderUnit.GAME_COUNT) {
            //具体的添加
            matcher.addURI(ProviderUnit.URI_AUTHORITY + i, ProviderUnit.URI_PATH, ProviderUnit.URI_CODE_USER)
        }
        return true
    }


}
