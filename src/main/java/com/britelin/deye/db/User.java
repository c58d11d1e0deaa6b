/*
 * Persists app accounts in a local SQLite table and tracks which one is logged in through a
 * boolean column. setUser upserts by comparing username hashes against every stored row, updating
 * the match in place or inserting a new row. logout clears the flag on every row, and
 * getLoggedUser returns the first row still flagged. The hash from getUsernameHash is also the key
 * that notification rows are stored under.
 */
package com.britelin.deye.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.britelin.deye.control.Utils;

import java.util.ArrayList;

public class User {

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+
            Metadata.TABLE_NAME+" ("+
            Metadata.ID+" integer primary key autoincrement, "+
            Metadata.USERNAME+" text not null, "+
            Metadata.PASSWORD+" text not null, "+
            Metadata.AUTH_TOKEN+" text not null, "+
            Metadata.EXPIRE_DATE+" long, "+
            Metadata.LOGGED_IN+" boolean"+
            ");";

    private long id;
    private String username;
    private String password;
    private String authToken;
    /**
     * Milliseconds since the epoch, since canLogin compares it with System.currentTimeMillis.
     */
    private long expireDate;
    private boolean loggedIn;

    public User() {
    }

    public User(String username, String password, String authToken, long expireDate, boolean loggedIn) {
        this.username = username;
        this.password = password;
        this.authToken = authToken;
        this.expireDate = expireDate;
        this.loggedIn = loggedIn;
    }

    /**
     * Masks password and token because addUser and updateUser write this string to the log.
     */
    @Override
    public String toString() {
        return "User { " +
                "id='" + id + '\'' +
                ", username='" + username + '\'' +
                ", password='***'" +
                ", authToken='***'" +
                ", expireDate=" + expireDate +
                ", loggedIn=" + loggedIn +
                "}";
    }

    public static ArrayList<User> getUsers(Context c) {
        SQLiteDatabase db = DbManager.getInstance(c).getDb();
        Cursor cursor = db.query(Metadata.TABLE_NAME, null, null, null, null, null, null);
        ArrayList<User> users = new ArrayList<User>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            User u = new User();
            u.setId(cursor.getLong(cursor.getColumnIndex(Metadata.ID)));
            u.setUsername(cursor.getString(cursor.getColumnIndex(Metadata.USERNAME)));
            u.setPassword(cursor.getString(cursor.getColumnIndex(Metadata.PASSWORD)));
            u.setAuthToken(cursor.getString(cursor.getColumnIndex(Metadata.AUTH_TOKEN)));
            u.setExpireDate(cursor.getLong(cursor.getColumnIndex(Metadata.EXPIRE_DATE)));
            // The boolean is written through ContentValues and read back as an integer, where 1
            // means true and any other value false.
            u.setLoggedIn(cursor.getInt(cursor.getColumnIndex(Metadata.LOGGED_IN))==1);

            users.add(u);
            cursor.moveToNext();
        }
        cursor.close();

        Log.i("OPTIVIEW", "Found "+users.size()+" users");
        return users;
    }

    /**
     * Finds an existing row by hashed username rather than by id and stops at the first match. It
     * copies that row's id into u so updateUser targets it; with no match a new row is inserted.
     * Example: saving a user with the same username as stored row 4 overwrites row 4's password,
     * token, expiry and flag.
     */
    public static void setUser(User u, Context c) {
        for(User anotherU : getUsers(c)) {
            if(u.getUsernameHash().equals(anotherU.getUsernameHash())) {
                u.setId(anotherU.getId());
                updateUser(u, c);
                return;
            }
        }
        addUser(u, c);
    }

    private static void addUser(User u, Context c) {
        SQLiteDatabase db = DbManager.getInstance(c).getDb();
        ContentValues cv = new ContentValues();
        Log.i("OPTIVIEW", "addUser " + u);
        cv.put(Metadata.USERNAME, u.username);
        cv.put(Metadata.PASSWORD, u.password);
        cv.put(Metadata.AUTH_TOKEN, u.authToken);
        cv.put(Metadata.EXPIRE_DATE, u.expireDate);
        cv.put(Metadata.LOGGED_IN, u.loggedIn);

        // USERNAME is passed as the null-column hack, which SQLite only uses when the values are
        // empty.
        db.insertWithOnConflict(Metadata.TABLE_NAME, Metadata.USERNAME, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static void updateUser(User u, Context c) {
        SQLiteDatabase db = DbManager.getInstance(c).getDb();
        ContentValues cv = new ContentValues();
        Log.i("OPTIVIEW", "update user " + u);
        cv.put(Metadata.USERNAME, u.username);
        cv.put(Metadata.PASSWORD, u.password);
        cv.put(Metadata.AUTH_TOKEN, u.authToken);
        cv.put(Metadata.EXPIRE_DATE, u.expireDate);
        cv.put(Metadata.LOGGED_IN, u.loggedIn);

        // Updates by id, so u must carry a stored id, as set by getUsers or setUser.
        db.update(Metadata.TABLE_NAME, cv, Metadata.ID + " = " + u.id, null);
    }

    public static void logout(Context c) {
        Log.i("OPTIVIEW", "Logout");
        // Each row is read, cleared and written back by its own id, one update per stored user.
        for(User u : getUsers(c)) {
            u.setLoggedIn(false);
            updateUser(u, c);
        }
    }

    /**
     * Returns the first flagged row in the table's query order, or null when none is flagged, so
     * callers must handle null.
     */
    public static User getLoggedUser(Context c) {
        for(User u : getUsers(c)) {
            Log.i("OPTIVIEW", "User "+u.getUsername()+" isLoggedIn = "+u.isLoggedIn());
            if(u.isLoggedIn())
                return u;
        }
        return null;
    }

    public boolean canLogin() {
        // True only with a non-empty token whose expiry is still ahead. Example: an expireDate
        // 1000 ms after now gives true, and one equal to now gives false.
        return !getAuthToken().isEmpty() && System.currentTimeMillis() < getExpireDate();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Recomputed from username on every call.
     */
    public String getUsernameHash() {
        return Utils.sha1Hash(username);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        this.loggedIn = isLoggedIn;
    }

    public static class Metadata {
        static final String TABLE_NAME = "users";
        static final String ID = "id";
        static final String USERNAME = "username";
        static final String PASSWORD = "password";
        static final String AUTH_TOKEN = "auth_token";
        static final String EXPIRE_DATE = "expire_date";
        static final String LOGGED_IN = "logged_in";
    }
}
