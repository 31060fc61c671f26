package com.zalrevio.plugin.downloader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The compatible logic: the same documents as CommonDataDownloadLogic, but a table or column that
 * does not exist yet is created. The tables it created are remembered until clearTableGroup()
 * drops them.
 */
public class CommonDataDownloadLogic2 extends CommonDataDownloadLogic {
    /**
     * Created tables, by database path.
     */
    private static final Map<String, Set<String>> CREATED = new HashMap<>();

    private final String dataBasePath;

    /**
     * The columns of each table this parse writes, read once: the parse holds its transaction, so
     * no other writer changes them meanwhile.
     */
    private final Map<String, Set<String>> columnsByTable = new HashMap<>();

    private CommonDataDownloadLogic2(String dataBasePath) {
        this.dataBasePath = dataBasePath;
    }

    public static CommonDataRule parseJson(String dataBasePath, JSONReader reader) throws MResponseException {
        return new CommonDataDownloadLogic2(dataBasePath).parse(dataBasePath, Collections.singletonList(reader));
    }

    public static CommonDataRule parseMultipleJson(String dataBasePath, List<JSONReader> readers) throws MResponseException {
        return new CommonDataDownloadLogic2(dataBasePath).parse(dataBasePath, readers);
    }

    /**
     * Drops every table the compatible logic created and forgets them.
     */
    public static synchronized void clearTableGroup() {
        for (Map.Entry<String, Set<String>> group : CREATED.entrySet()) {
            if (!new File(group.getKey()).exists()) {
                continue;
            }
            SQLiteDatabase db = SQLiteDatabase.openDatabase(group.getKey(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                for (String table : group.getValue()) {
                    db.execSQL("DROP TABLE IF EXISTS " + quote(table));
                }
            } finally {
                db.close();
            }
        }
        CREATED.clear();
    }

    @Override
    void prepareTable(SQLiteDatabase db, String table) {
        if (!tableExists(db, table)) {
            db.execSQL("CREATE TABLE " + quote(table) + " (_row INTEGER PRIMARY KEY AUTOINCREMENT)");
            synchronized (CommonDataDownloadLogic2.class) {
                Set<String> tables = CREATED.get(dataBasePath);
                if (tables == null) {
                    tables = new LinkedHashSet<>();
                    CREATED.put(dataBasePath, tables);
                }
                tables.add(table);
            }
        }
    }

    @Override
    void prepareColumns(SQLiteDatabase db, String table, JSONObject row) {
        Set<String> columns = columnsByTable.get(table);
        if (columns == null) {
            columns = new HashSet<>();
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null)) {
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            }
            columnsByTable.put(table, columns);
        }
        for (String column : row.keySet()) {
            if (columns.add(column)) {
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column));
            }
        }
    }
}
