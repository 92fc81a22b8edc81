package com.tortavan.yt_express;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the device's media store (the ContentProvider on MediaStore.AUTHORITY) for the tests: files it is asked
 * to scan (the camera's output) or holds (the album's pictures) get a content://media address, whose query answers
 * the file path (the _data column).
 */
public class DeviceGallery extends ContentProvider {
    static final List<String> files = new ArrayList<>();

    /** Mounts the device's external storage and registers the media store. */
    static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
    }

    /** Puts the file in the store; its content Uri. */
    static Uri add(String path) {
        files.add(path);
        return Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/" + files.size());
    }

    /** The file path of a content Uri of the store. */
    static String path(Uri uri) {
        return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
    }

    @Override
    public boolean onCreate() {
        files.clear();
        return true;
    }

    /** MediaStore.scanFile (a file Uri handed to the camera): the content Uri of that file. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) out.putParcelable(Intent.EXTRA_STREAM, add(arg));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        c.addRow(new Object[]{path(uri)});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
