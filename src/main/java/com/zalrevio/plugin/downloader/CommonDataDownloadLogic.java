package com.zalrevio.plugin.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Writes data documents into the SQLite database at a data path. A document is one JSON object,
 * read as it streams in:
 * <pre>
 * {"code": 0, "message": "",                  code 0 is success; else the document failed
 *  "rule": {"tables": ["orders"]},             the tables whose rows it replaces (before "data")
 *  "data": {"orders": [{"id": 1, "title": "a"}, ...]}}   rows by table, columns by key
 * </pre>
 * All rows go in one transaction, kept only when every document succeeded. Tables and columns
 * must exist already; CommonDataDownloadLogic2 creates missing ones.
 */
public class CommonDataDownloadLogic {

    public static CommonDataRule parseJson(String dataBasePath, JSONReader reader) throws MResponseException {
        return new CommonDataDownloadLogic().parse(dataBasePath, Collections.singletonList(reader));
    }

    public static CommonDataRule parseMultipleJson(String dataBasePath, List<JSONReader> readers) throws MResponseException {
        return new CommonDataDownloadLogic().parse(dataBasePath, readers);
    }

    /**
     * Reads every document into one transaction; the rule returned is that of the last one.
     */
    CommonDataRule parse(String dataBasePath, List<JSONReader> readers) throws MResponseException {
        File file = new File(dataBasePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        CommonDataRule rule = new CommonDataRule();
        try {
            db.beginTransaction();
            for (JSONReader reader : readers) {
                rule = parseDocument(db, reader);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        return rule;
    }

    private CommonDataRule parseDocument(SQLiteDatabase db, JSONReader reader) throws MResponseException {
        CommonDataRule rule = new CommonDataRule();
        int code = 0;
        String message = null;
        reader.startObject();
        while (reader.hasNext()) {
            String key = reader.readString();
            switch (key) {
                case "code":
                    code = reader.readInteger();
                    break;
                case "message":
                    message = reader.readString();
                    break;
                case "rule":
                    rule = reader.readObject(CommonDataRule.class);
                    for (String table : rule.tables) {
                        prepareTable(db, table);
                        db.delete(quote(table), null, null);
                    }
                    break;
                case "data":
                    reader.startObject();
                    while (reader.hasNext()) {
                        String table = reader.readString();
                        prepareTable(db, table);
                        reader.startArray();
                        while (reader.hasNext()) {
                            insert(db, table, reader.readObject(JSONObject.class));
                        }
                        reader.endArray();
                    }
                    reader.endObject();
                    break;
                default:
                    reader.readObject();
                    break;
            }
        }
        reader.endObject();
        if (code != 0) {
            throw new MResponseException(code, message);
        }
        return rule;
    }

    /**
     * Called before a table is written; this logic expects it to exist.
     */
    void prepareTable(SQLiteDatabase db, String table) {
    }

    /**
     * Called before a row is written; this logic expects its columns to exist.
     */
    void prepareColumns(SQLiteDatabase db, String table, JSONObject row) {
    }

    private void insert(SQLiteDatabase db, String table, JSONObject row) {
        prepareColumns(db, table, row);
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> column : row.entrySet()) {
            Object value = column.getValue();
            String name = quote(column.getKey());
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Number && !(value instanceof java.math.BigDecimal)) {
                values.put(name, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else {
                values.put(name, value.toString());
            }
        }
        db.insertOrThrow(quote(table), null, values);
    }

    static boolean tableExists(SQLiteDatabase db, String table) {
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * An identifier from the document, quoted for SQL.
     */
    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
