/*
 * Persists a login result in two places when called: the whole result as JSON through DataHelper,
 * and selected fields as a user row through MySQLiteHelper. As a Func0 it is also a Runnable, so
 * ThreadSwitchHelper.doInBackGround can run it off the UI thread.
 */
package com.velnelia.opalyer.antiaddictionkit.data

import android.content.ContentValues
import android.content.Context
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult
import com.velnelia.opalyer.antiaddictionkit.data.MySQLiteHelper.DBConstant
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.util.Func0

/**
 * Writes the login result where other apps find it: the shared config file and the provider's row.
 */
class UpdateLoginResultTask(private val context: Context, private val loginResult: LoginResult) : Func0 {
    override fun call() {
        DataHelper.updateOrInsert(context, CgGsonUtil.toJson(loginResult))
        MySQLiteHelper.getInstance(context).insertOrUpdateUser(ContentValues().apply {
            put(DBConstant.DB_TABLE_USER_COL_UUID, loginResult.uuid)
            put(DBConstant.DB_TABLE_USER_COL_AGE, loginResult.age)
            // uid is converted to text before it goes into the row.
            put(DBConstant.DB_TABLE_USER_COL_UID, loginResult.uid.toString())
            put(DBConstant.DB_TABLE_USER_COL_USER_TIME, loginResult.time)
            put(DBConstant.DB_TABLE_USER_COL_USER_NAME, loginResult.loginName)
            put(DBConstant.DB_TABLE_USER_COL_USER_PWD, loginResult.loginPassword)
        })
    }
}
