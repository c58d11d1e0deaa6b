/*
 * Lets the user send an exam file or folder elsewhere through a two-item dialog. share builds the
 * dialog and dispatches the chosen index. toGallery asks the media scanner to index each media
 * file, and toEmail builds a multiple-send intent with the files attached as streams. Inside a
 * folder, both skip files named tags or note, which are the text files FileManager writes. toCloud
 * only shows an error toast.
 */
package com.britelin.deye.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.britelin.deye.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ShareController {
    public static void share(final Context context, final File file) {
        // The dialog lists two entries, so which is 0 or 1.
        String[] strings = {context.getResources().getString(R.string.camera_roll), "Email"};

        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(R.string.share);

        ad.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // Camera roll
                        toGallery(context, file);
                        break;
                    case 1: // Email
                        toEmail(context, file);
                        break;
                    case 2: // Cloud
                        toCloud(context, file);
                        break;
                }
            }
        });

        // show returns the dialog; tapping outside it dismisses it without a choice.
        ad.show().setCanceledOnTouchOutside(true);
    }

    public static void toGallery(Context context, File file) {
        if (file != null && file.exists()) {
            // A folder gets one scan broadcast per media file, and a single file gets one
            // broadcast.
            if (file.isDirectory())
                for (File img : file.listFiles()) {
                    if (img.getName().equals("tags") || img.getName().equals("note"))
                        // Skip note and tags
                        continue;

                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(Uri.fromFile(img));
                    context.sendBroadcast(scanIntent);
                }
            else {
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(file));
                context.sendBroadcast(scanIntent);
            }

            // The toast appears once all broadcasts are sent, without waiting for the scanner.
            Toast.makeText(context, context.getResources().getString(R.string.saved_on_camera_roll), Toast.LENGTH_SHORT).show();
        }
    }

    public static void toEmail(Context context, File file) {
        if (file != null && file.exists()) {
            // ACTION_SEND_MULTIPLE is used even for one file, so EXTRA_STREAM is a list in both
            // branches.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

            intent.setType("text/plain");
            // Recipient and subject are left empty for the user to fill in, and the body opens
            // with four blank lines.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n" +
                            "This examination has been performed with D-EYE.\n" +
                            "http://www.vendor.example");

            // A folder attaches all its media as a list of Uris. A single file attaches a list of
            // one Uri.
            if (file.isDirectory()) {
                ArrayList<Uri> uri = new ArrayList<>();

        for (File img : file.listFiles()) {
            if (img.getName().equals("tags") || img.getName().equals("note"))
                // Skip note and tags
                continue;
        uri.add(Uri.fromFile(img));
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
        } else
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(file))));

        // Nothing happens for a null or missing file, since the whole intent is built inside the
        // existence check.
        context.startActivity(intent);
        }
    }

public static void toCloud(Context context, File file) {
Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
}
}
