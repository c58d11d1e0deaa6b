/*
 * Stores notifications in a local SQLite table and moves them between the server's JSON, the
 * database and Notification objects. parseNotifications turns each JSON object into a Notification
 * tagged with the logged-in user's username hash and writes it through addNotification.
 * getNotifications later reads the table back and keeps only rows whose username column matches a
 * given hash. All database access goes through the shared DbManager instance, and
 * deleteNotification relies on the id that getNotifications filled in.
 */
package com.britelin.deye.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.britelin.deye.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

    /**
     * The username column holds the user's hash rather than the plain name, since that is what
     * parseNotifications writes and getNotifications compares against.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+
            Metadata.TABLE_NAME+" ("+
            Metadata.ID+" integer primary key autoincrement, "+
            Metadata.USERNAME+" text not null, "+
            Metadata.TITLE+" text, "+
            Metadata.BODY+" text, "+
            Metadata.LINK+" text"+
            ");";

    private long id;
    private String username;
    private String title;
    private String body;
    private String link;

    public Notification() {}

    public Notification(
            String username,
            String title,
            String body,
            String link) {
        this.username = username;
        this.title = title;
        this.body = body;
        this.link = link;
    }

    public static ArrayList<Notification> getNotifications(Context context, String usernameHashed) {
        SQLiteDatabase db = DbManager.getInstance(context).getDb();
        // Loads every row with no selection, ordering or limit; filtering by user happens in the
        // loop below rather than in SQL.
        Cursor cursor = db.query(Metadata.TABLE_NAME, null, null, null, null, null, null);
        ArrayList<Notification> notifications = new ArrayList<Notification>();

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The match ignores case, so a hash stored in upper case still matches a lower-case
            // argument.
            if (usernameHashed.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(Metadata.USERNAME)))) {
                Notification u = new Notification();
                u.setId(cursor.getLong(cursor.getColumnIndex(Metadata.ID)));
                u.setUsername(cursor.getString(cursor.getColumnIndex(Metadata.USERNAME)));
                u.setTitle(cursor.getString(cursor.getColumnIndex(Metadata.TITLE)));
                u.setBody(cursor.getString(cursor.getColumnIndex(Metadata.BODY)));
                u.setLink(cursor.getString(cursor.getColumnIndex(Metadata.LINK)));
                notifications.add(u);
            }
            cursor.moveToNext();
        }
        cursor.close();

        Log.i("OPTIVIEW", "Found "+notifications.size()+" notifications");
        return notifications;
    }

    public static void addNotification(Notification u, Context c) {
        SQLiteDatabase db = DbManager.getInstance(c).getDb();
        ContentValues cv = new ContentValues();
        Log.i("OPTIVIEW", "addNotification " + u);
        cv.put(Metadata.USERNAME, u.username);
        cv.put(Metadata.TITLE, u.title);
        cv.put(Metadata.BODY, u.body);
        cv.put(Metadata.LINK, u.link);

        // The id column is not supplied, so SQLite assigns a new key and each call adds a row; the
        // REPLACE policy only matters if a constraint is hit.
        db.insertWithOnConflict(Metadata.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteNotification(Notification u, Context c) {
        SQLiteDatabase db = DbManager.getInstance(c).getDb();

        // Matches on the stored key only; a Notification built with the constructor keeps id 0,
        // which no autoincrement row has, so nothing is removed.
        db.delete(Notification.Metadata.TABLE_NAME, Notification.Metadata.ID + " = " + u.id, null);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The Context must be a MainActivity with a logged-in user, because each entry is tagged with
     * that user's username hash. Missing content, title or link keys become empty strings, and
     * content is stored as the body.
     */
    public static void parseNotifications(JSONArray array, Context c) {
        try {
            for(int i=0; i<array.length(); i++) {
                JSONObject object = (JSONObject)array.get(i);
                String content = "";
                if(object.has("content"))
                    content = object.getString("content");
                String title = "";
                if(object.has("title"))
                    title = object.getString("title");
                String link = "";
                if(object.has("link"))
                    link = object.getString("link");
                Notification notification = new Notification(
                        ((MainActivity) c).getLoggedUser().getUsernameHash(),
                        title,
                        content,
                        link);
                addNotification(notification, c);
            }
        } catch (JSONException e) {
            // Reached on a malformed entry; entries parsed before it were already inserted, since
            // each is written as soon as it is read.
            e.printStackTrace();
        }
    }

    public static class Metadata {
        static final String TABLE_NAME = "notifications";
        static final String ID = "id";
        static final String USERNAME = "username";
        static final String TITLE = "title";
        static final String BODY = "body";
        static final String LINK = "link";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
