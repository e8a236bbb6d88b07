/*
 * Static helpers that copy text to the clipboard or hand text, images and app links to other apps
 * through Android intents. Each method builds an ACTION_SEND or ACTION_VIEW intent and starts it
 * from the given Activity. A failure to start is shown as an ExtToast message instead of being
 * thrown. The share methods wrap their intent in a system chooser, while openReport and
 * openPlaystore start theirs directly. No state is kept between calls.
 */
package handwriting.to.text.convert.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.view.ExtToast;

import java.io.File;

public class AppUtils {
    /**
     * The "Copied" toast appears only when the context is an Activity, because ExtToast takes one;
     * with any other context the copy happens silently.
     */
    public static void copyTextToClipboard(Context context, String labelText, String copyText) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(labelText, copyText);
        clipboardManager.setPrimaryClip(clipData);
        if (context instanceof Activity) {
            ExtToast.showMessage((Activity) context, "Copied");
        }
    }

    public static void openShare(Activity mActivity) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");

        // The store link is built from this app's package name, so it follows whatever package id
        // the app is installed under.
        String message = mActivity.getString(R.string.app_name) + ". \n\n" + " http://play.google.com/store/apps/details?id=" + mActivity.getApplicationContext().getPackageName();

        i.putExtra(Intent.EXTRA_SUBJECT, "Try " + mActivity.getString(R.string.app_name));
        i.putExtra(Intent.EXTRA_TEXT, message);

        // Only ActivityNotFoundException is caught here, so any other launch error reaches the
        // caller.
        try {
            mActivity.startActivity(Intent.createChooser(i, "Share via"));
        } catch (android.content.ActivityNotFoundException ex) {
            ExtToast.showMessage(mActivity, "here are no email applications installed..");
        }
    }

    public static void openReport(Activity mActivity) {

        // Leading blank lines leave room for the user's text above a separator line; the body ends
        // with the device's Android release.
        String body = "\n\n\n\n\n--------------------------\n" + "Android " + Build.VERSION.RELEASE;

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        // EXTRA_EMAIL expects an array of recipients, so the single address from resources is
        // wrapped in a one-element array.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mActivity.getString(R.string.report_email)});
        i.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.report_caption));
        i.putExtra(Intent.EXTRA_TEXT, body);

        try {
            // No chooser is used here, so the system resolves the handler or asks the user itself.
            mActivity.startActivity(i);
        } catch (android.content.ActivityNotFoundException ex) {
            ExtToast.showMessage(mActivity, "here are no email applications installed..");
        }
    }

    public static void shareLabelItem(Activity mActivity, String key, String value) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // For example, key "A" and value "5" give the text "A equals 5".
        String message = key + " equals " + value;

        i.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name));
        i.putExtra(Intent.EXTRA_TEXT, message);

        try {
            mActivity.startActivity(Intent.createChooser(i, "Share"));
        } catch (Exception ex) {
            ex.printStackTrace();
            ExtToast.showMessage(mActivity, "Can not share this.");
        }
    }

    public static void shareText(Activity mActivity, String text) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name));
        i.putExtra(Intent.EXTRA_TEXT, text);

        try {
            mActivity.startActivity(Intent.createChooser(i, "Share"));
        } catch (Exception ex) {
            ex.printStackTrace();
            ExtToast.showMessage(mActivity, "Can not share this.");
        }
    }

    public static void shareImage(Activity mActivity, String imagePath) {
        imagePath = imagePath.replace("file://", "");
        imagePath = imagePath.replace("content://", "");
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the paths
            // configured for this provider authority, and the catch below turns that into the
            // toast.
            Uri fileUri = FileProvider.getUriForFile(mActivity, "handwriting.to.text.convert.provider", new File(imagePath));
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("image/*");

            i.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name));
            i.putExtra(Intent.EXTRA_STREAM, fileUri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            mActivity.startActivity(Intent.createChooser(i, "Share"));
        } catch (Exception ex) {
            ex.printStackTrace();
            ExtToast.showMessage(mActivity, "Can not share this.");
        }
    }

    public static void openPlaystore(final Activity mContext) {
        // The market: scheme needs a store app to handle it; when none is installed, startActivity
        // throws ActivityNotFoundException, which is caught below.
        Uri uri = Uri.parse("market://details?id=" + mContext.getApplicationContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ExtToast.showMessage(mContext, "Couldn't find PlayStore on this device");
        }
    }
}
