/*
 * Keeps one login record in a SQLite table and hands it out as a cursor or a LoginResult.
 * getInstance builds a single helper for the process. insertOrUpdateUser forces the row key to a
 * fixed value, so each write replaces the same row, and getUserCursor reads that row back.
 * getUserResult turns such a cursor into a LoginResult and closes it. The table is created on
 * first open, and upgrades do nothing.
 */
package com.velnelia.opalyer.antiaddictionkit.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult

/**
 * @Desc 数据库帮助类
 */
class MySQLiteHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DBConstant.DB_NAME, null, DBConstant.DB_VERSION) {

    object DBConstant {

        //------用户数据表
        const val DB_TABLE_NAME_USER = "user"
        /**
         * Fixed key value for the only row that is written and read. Because name is the primary
         * key with ON CONFLICT REPLACE, a second row with this name overwrites the first.
         */
        const val DEFAULT_DB_TABLE_NAME_USER = "default_user"
        const val DB_TABLE_USER_COL_NAME = "name"
        const val DB_TABLE_USER_COL_UUID = "uuid"
        const val DB_TABLE_USER_COL_AGE = "age"
        const val DB_TABLE_USER_COL_UID = "uid"
        const val DB_TABLE_USER_COL_USER_NAME = "loginName"
        const val DB_TABLE_USER_COL_USER_PWD = "loginPassword"
        const val DB_TABLE_USER_COL_USER_TIME = "time"
        const val DB_TABLE_USER_COL_EXPAND = "expand"

        //------创建用户数据表
        const val DB_CREATE_USER_TABLE =
            """
            CREATE TABLE IF NOT EXISTS $DB_TABLE_NAME_USER ($DB_TABLE_USER_COL_NAME varchar(15) PRIMARY KEY UNIQUE ON CONFLICT REPLACE, $DB_TABLE_USER_COL_UUID varchar(30),
$DB_TABLE_USER_COL_AGE integer, $DB_TABLE_USER_COL_UID varchar(30), $DB_TABLE_USER_COL_USER_TIME long, $DB_TABLE_USER_COL_USER_NAME varchar(30), $DB_TABLE_USER_COL_USER_PWD varchar(20), $DB_TABLE_USER_COL_EXPAND text)
        """

        const val DB_NAME = "CgAntiAddictionDB.db"
        const val DB_VERSION = 1
    }


    companion object {
        @Volatile
        private var instance: MySQLiteHelper? = null

        fun getInstance(context: Context): MySQLiteHelper {
            // The volatile field lets callers skip the lock once the helper is set. The second
            // check inside the lock stops two threads from each building a helper.
            if (instance == null) {
                synchronized(MySQLiteHelper::class.java) {
                    if (instance == null) instance =
                        MySQLiteHelper(context = context)
                }
            }
            return instance!!

        }


        /**
         * Reads only the first row. Returns null for a null or empty cursor, and closes any
         * non-null cursor before returning.
         */
        fun getUserResult(cursor: Cursor?): LoginResult? {
            if (cursor == null) return null

            if (cursor.count == 0) {
                cursor.close()
                return null
            }

            cursor.moveToFirst()
            val cursorUuid = cursor.getString(cursor.getColumnIndex(DBConstant.DB_TABLE_USER_COL_UUID))
            val cursorAge = cursor.getInt(cursor.getColumnIndex(DBConstant.DB_TABLE_USER_COL_AGE))
            val cursorUid = cursor.getString(cursor.getColumnIndex(DBConstant.DB_TABLE_USER_COL_UID))
            val cursorTime = cursor.getLong(cursor.getColumnIndex(DBConstant.DB_TABLE_USER_COL_USER_TIME))
            val cursorLoginName = cursor.getString(cursor.getColumnIndex(DBConstant.DB_TABLE_USER_COL_USER_NAME))
            val cursorLoginPassword = cursor.getString(cursor.getColumnIndex(DBConstant.DB_TABLE_USER_COL_USER_PWD))
            cursor.close()

            return LoginResult().apply {
                uuid = cursorUuid
                age = cursorAge
                // uid is stored as text. If it is null or does not parse as an Int (for example
                // "abc"), the exception is swallowed and uid keeps the value LoginResult started
                // with.
                runCatching { uid = cursorUid.toInt() }
                time = cursorTime
                loginName = cursorLoginName
                loginPassword = cursorLoginPassword
            }

        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // 创建用户表
        db?.execSQL(DBConstant.DB_CREATE_USER_TABLE)
    }

    fun insertOrUpdateUser(values: ContentValues?) {
        if (values == null) return
        values.apply {
            // This overwrites any name the caller supplied and changes the caller's ContentValues
            // object too. With CONFLICT_REPLACE, the whole previous row is replaced, so columns
            // missing from values become NULL.
            put(DBConstant.DB_TABLE_USER_COL_NAME, DBConstant.DEFAULT_DB_TABLE_NAME_USER)
        }
        writableDatabase.insertWithOnConflict(
            DBConstant.DB_TABLE_NAME_USER,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun getUserCursor(): Cursor? {
        val cursor = readableDatabase.query(
            DBConstant.DB_TABLE_NAME_USER,
            null,
            DBConstant.DB_TABLE_USER_COL_NAME + " = ?",
            arrayOf(DBConstant.DEFAULT_DB_TABLE_NAME_USER),
            null,
            null,
            null
        )
        // An empty result is closed here, so callers get either null or a cursor with the row, and
        // they must close that cursor themselves.
        if (cursor.count == 0) {
            cursor.close()
            return null
        }
        return cursor
    }


    /**
     * Empty, so raising DB_VERSION leaves the existing table and its data as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
