/*
 * Content provider that exposes user rows from MySQLiteHelper under a range of authorities.
 * onCreate maps every authority to one user code. query returns the helper's user cursor whatever
 * is asked, and insert forwards values only for a matched URI. delete, update and getType do
 * nothing.
 */
package com.velnelia.opalyer.antiaddictionkit.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class CgAccountContentProvider extends ContentProvider {
    private MySQLiteHelper mySQLiteHelper;
    private UriMatcher matcher;
    @Override
    public boolean onCreate() {
        mySQLiteHelper=MySQLiteHelper.Companion.getInstance(getContext());
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The loop starts at 1 and stops before GAME_COUNT. With a GAME_COUNT of 4, for example,
        // it registers authority suffixes 1, 2 and 3, all under URI_PATH with URI_CODE_USER.
        for(int i=1;i<CgUidContentProvider.ProviderUnit.GAME_COUNT;i++)
        {
            matcher.addURI(CgUidContentProvider.ProviderUnit.URI_AUTHORITY+i,CgUidContentProvider.ProviderUnit.URI_PATH, CgUidContentProvider.ProviderUnit.URI_CODE_USER);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI, projection, selection and sort order are all ignored.
        return mySQLiteHelper.getUserCursor();
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // URIs that match no registered authority fall to the default branch and insert nothing.
        switch (matcher.match(uri)){
            case CgUidContentProvider.ProviderUnit.URI_CODE_USER:
                mySQLiteHelper.insertOrUpdateUser(contentValues);
                break;
            default:
                break;
        }
        // Returns null even after an insert.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
