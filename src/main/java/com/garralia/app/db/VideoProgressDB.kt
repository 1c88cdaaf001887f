/*
 * Persists one playback position per video URL in a single-table SQLite database, held by a
 * process-wide object. init must run before any other call, or the lateinit helper throws;
 * repeated init calls are ignored. saveProgress and getProgress both go through getDB, which
 * caches one writable connection and reopens it when it is closed, so reads and writes still work
 * after close.
 */
package com.garralia.app.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

object VideoProgressDB {

    private const val TAG = "VideoProgressDBHelper"

    private const val DB_NAME = "video_progress_db"

    private const val DB_VERSION = 1

    const val TABLE = "video_progress"
    const val URL = "video_url"
    const val POS = "position"

    private var db: SQLiteDatabase? = null
    private lateinit var helper: SQLiteOpenHelper

    fun init(context: Context) {
        // Keeps the first helper, so later init calls with other contexts change nothing.
        if (::helper.isInitialized) {
            return
        }
        // 初始化 SQLite 数据库
        helper = object: SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

            override fun onCreate(db: SQLiteDatabase) {
                val sql = """
                    CREATE TABLE $TABLE (
                        $URL TEXT PRIMARY KEY,
                        $POS INTEGER NOT NULL
                    )
                """.trimIndent()
                db.execSQL(sql)
            }

            // A version change drops and recreates the table, which discards every saved position.
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                db.execSQL("DROP TABLE IF EXISTS $TABLE")
                onCreate(db)
            }
        }

    }

    private fun getDB(): SQLiteDatabase {
        val currDB = this.db
        // The cached connection is reused only while it is open. After close(), the next call
        // opens a new one from helper.
        if (currDB != null && currDB.isOpen) {
            return currDB
        }
        val newDB = helper.writableDatabase
        this.db = newDB
        return newDB
    }

    fun saveProgress(url: String, position: Long) {

        Log.i(TAG, "saveProgress : $url = $position")

        val value = ContentValues().apply {
            put(URL, url)
            put(POS, position)
        }
        // URL is the primary key, so REPLACE overwrites the earlier position for that URL instead
        // of failing on the duplicate.
        getDB().insertWithOnConflict(TABLE, null, value, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getProgress(url: String): Long {
        val cursor = getDB().query(TABLE, arrayOf(POS), "$URL = ?", arrayOf(url), null, null, null)
        // A URL with no stored row yields 0L.
        val pos = if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        cursor.close()
        Log.i(TAG, "getProgress : $url = $pos")
        return pos
    }

    fun close() {
        db?.close()
        helper.close()
    }
}
