/*
 * Groups view and dialog helpers: unit conversion, dismissing fragments, screen size, keyboard
 * toggling, screenshot sharing and a one-button confirm dialog. The screenshot helper keeps the
 * path of its last file in preferences so that each new capture deletes the previous one. The
 * confirm dialogs route their button through ClickListenerWrapper, so a null listener is allowed.
 */
package app.date;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.meter.MeterUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public final class ViewUtils {
    /**
     * unit is a TypedValue unit and value is the amount to convert to pixels. Example: 16 with
     * COMPLEX_UNIT_DIP at density 2.0 gives 32.0.
     */
    public static float convertDimension(Context context, float value, int unit) {
        return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Dismisses the dialog fragment with the given tag if one is found; a missing tag does
     * nothing.
     */
    public static void dismissDialogFragment(FragmentManager fragmentManager, String alertTag) {
        DialogFragment dialogFragment = (DialogFragment)fragmentManager.findFragmentByTag(alertTag);
        if(dialogFragment != null) {
            // dismissAllowingStateLoss lets this run after the activity state has been saved, and
            // executePendingTransactions applies the removal now, so a later lookup by the same
            // tag finds nothing.
            dialogFragment.dismissAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Returns a raw map with Integer pixel values under SCREEN_WIDTH and SCREEN_HEIGHT for the
     * default display in its current rotation.
     */
    public static HashMap getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager)context.getSystemService("window")).getDefaultDisplay().getSize(size);

        int screenWidth = size.x;
        int screenHeight = size.y;

        HashMap result = new HashMap();
        result.put("SCREEN_HEIGHT", Integer.valueOf(screenHeight));
        result.put("SCREEN_WIDTH", Integer.valueOf(screenWidth));
        return result;
    }

    /**
     * visibility takes View visibility values. 0 (VISIBLE) shows the keyboard with SHOW_IMPLICIT, and 4
     * (INVISIBLE) or 8 (GONE) hide it. Any other value does nothing.
     */
    public static void toggleSoftKeyboard(FragmentActivity activity, EditText text, int visibility) {
        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService("input_method");
        switch(visibility) {
            case 0:
                inputMethodManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
                return;
            case 4:
            case 8:
                // Hiding uses the field's window token, so the field must be attached to a window.
                inputMethodManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
                return;
        }
    }

    // Captures the root view as a PNG and shares it through a send intent.
    public static void saveViewScreenshot(Context context, View view, String filePath) {
        View rootView = view.getRootView();
        rootView.setDrawingCacheEnabled(true);
        // The cache bitmap is copied before the cache is disabled, because disabling the cache
        // destroys its bitmap.
        Bitmap drawingCache = rootView.getDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(drawingCache);
        rootView.setDrawingCacheEnabled(false);
        Canvas canvas = new Canvas(bitmap);
        // Forces a remeasure at the root view's current size before drawing.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rootView.getHeight(), View.MeasureSpec.EXACTLY));
        rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
        rootView.draw(canvas);
        // With no network only an error dialog is shown, and no file is written or shared.
        if(!MeterUtil.isNetworkConnected(context))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(com.cyrobex.tdlink.bp.R.string.sync_title_error).setMessage(com.cyrobex.tdlink.bp.R.string.msg_no_internet).show();
        }
        else
        {
            if(bitmap != null && context != null)
            {
                // The path of the last shared file is kept in preferences so it can be deleted
                // here before a new file is written.
                String pathFile = String.valueOf(PrefsStore.restore(context, "SEND_TREND_CHART_FILE", ""));

                //delete previous file
                if(pathFile.length() > 0)
                {
                    File deleteFile = new File(pathFile);
                    if (deleteFile.exists()) {
                        deleteFile.delete();
                    }
                }
                File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if(!picturesDir.exists())
                {
                    picturesDir.mkdirs();
                }
                // filePath is a file name inside the app's external pictures directory, and an
                // existing file with that name is replaced.
                File outputFile = new File(picturesDir, filePath);
                if(outputFile.exists())
                {
                    outputFile.delete();
                }
                FileOutputStream fileOutputStream = null;
                try
                {
                    fileOutputStream = new FileOutputStream(outputFile);
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                    // A failed write clears outputFile, so nothing is shared or recorded.
                    outputFile = null;
                    try
                    {
                        if(fileOutputStream != null) fileOutputStream.close();
                    }
                    catch(Exception closeException)
                    {
                    }
                }
                if(outputFile != null)
                {
                    // The authority must match a FileProvider that the app declares, or
                    // getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(context, "com.cyrobex.tdlink.bp.fileprovider", outputFile);
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("*/*");
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    context.startActivity(Intent.createChooser(intent, "Send email..."));
                    // The path is recorded only after the chooser starts, so the next call deletes
                    // this file.
                    PrefsStore.save(context, "SEND_TREND_CHART_FILE", outputFile.getAbsolutePath());
                }
            }
        }
        // The bitmap is recycled on both branches, after compress has finished with it.
        bitmap.recycle();
    }

    /**
     * Resolves msgId to a string and hands off to showConfirmDialogWithMessage.
     */
    public static void showConfirmDialog(Context activity, int msgId, DialogInterface.OnClickListener listener) {
        showConfirmDialogWithMessage(activity, activity.getString(msgId), listener);
    }

    public static void showConfirmDialogWithMessage(Context activity, String alertMsg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(com.cyrobex.tdlink.bp.R.string.alert_dialog_title)
                .setMessage(alertMsg)
                .setPositiveButton(com.cyrobex.tdlink.bp.R.string.ok, new ClickListenerWrapper(listener));

        // The dialog is not cancelable, so the back key and taps outside it do not close it. Only
        // the OK button does, and it calls listener if listener is not null.
        builder.setCancelable(false).show();
    }
}
