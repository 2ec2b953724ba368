/*
 * Reads the old notes database, a single SQLite file with two tables, notes and bookmarks.
 * getNotes and getBookmarks both go through readRows, which copies one whole table into a list of
 * maps, one map per row. readRows opens the readable database, walks a cursor over every row and
 * column, and closes both before returning, so each call reads the file afresh.
 */
package com.lorvetix.middle_earth

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The old modular build's database of notes and bookmarks, read once to move them into the new
 * build. Every row is given as a map of column name to text.
 */
class NotesDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Runs only when the file does not exist yet, so reading from a device that never had the old
     * build gives two empty tables rather than an error.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY, text TEXT)")
        db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, title TEXT)")
    }

    /**
     * DATABASE_VERSION has only ever been 1, so this is never reached while that holds.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getNotes(): ArrayList<MutableMap<String, String>> = readRows("notes")

    fun getBookmarks(): ArrayList<MutableMap<String, String>> = readRows("bookmarks")

    private fun readRows(table: String): ArrayList<MutableMap<String, String>> {
        val rows = ArrayList<MutableMap<String, String>>()
        // The database is closed after each read, so that the helper, used once, holds nothing open.
        readableDatabase.use { db ->
            db.query(table, null, null, null, null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val row = mutableMapOf<String, String>()
                    for (column in 0 until cursor.columnCount) {
                        // Every value is read as text, so an INTEGER id of 1 comes back as "1". A
                        // SQL NULL becomes an empty string, so a map never holds null.
                        row[cursor.getColumnName(column)] = cursor.getString(column).orEmpty()
                    }
                    rows.add(row)
                }
            }
        }
        return rows
    }

    companion object {
        const val DATABASE_NAME = "notes.db"
        const val DATABASE_VERSION = 1
    }
}
