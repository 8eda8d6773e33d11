/*
 * Downloads, reshapes and caches user avatars, and offers helpers for picking, cropping and
 * decoding images. A background task fetches each name's avatar URL and upload time from the API
 * client, and downloads the image only when the upload is no older than the cached file.
 * handleAvatar then stores a square copy, a circular copy and, for names starting with "+",
 * outlined host and follower variants. Once the downloads finish, the task refreshes the page
 * named by its updatePage string. The picking helpers tag their started activities with the
 * request codes below, so the caller's onActivityResult can tell the results apart.
 */
package com.veltatec.circo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.api.DownloadAvatar;
import com.veltatec.circo.chat.ChatPage;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.map.Map;
import com.veltatec.circo.settings.CropOption;
import com.veltatec.circo.settings.CropOptionAdapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ImageUtil {
    public static String ImageUtilLog = "ImageUtilLog";
    /**
     * Request codes for startActivityForResult: avatarDialog uses PICK_FROM_CAMERA or
     * PICK_FROM_FILE, and cropImage uses CROP_FROM_CAMERA, so the calling activity must branch on
     * these values.
     */
    public static final int PICK_FROM_CAMERA = 1;
    public static final int CROP_FROM_CAMERA = 2;
    public static final int PICK_FROM_FILE = 3;
    /**
     * Background worker that handles one list of names per run; only nameList[0] is read, so any
     * further lists passed to execute are ignored.
     */
    private static class downloadAvatarsWork extends AsyncTask<ArrayList<String>, String, String> {
        /**
         * Held for the task's whole life, and cast to Activity in handleAvatar and to MainPage or
         * ChatPage in the UI callbacks, so it must be an activity of the matching type.
         */
        private final Context context;
        final int scaleWidth;
        /**
         * Chooses the follow-up UI work: "Main" updates markers and lists, "Chat" resets the chat
         * UI, and any other value does nothing.
         */
        final String updatePage;

        public downloadAvatarsWork(Context context, int scaleWidth, String updatePage) {
            this.context = context;
            this.scaleWidth = scaleWidth;
            this.updatePage = updatePage;
        }

        @Override
        protected String doInBackground(ArrayList<String>... nameList) {
            APIClient client = UserInfo.getAPIClient(context);
            for(String name: nameList[0]) {
                boolean isCirco;
                // A leading "+" marks an account name, which uses the account avatar endpoint;
                // every other name uses the other endpoint and is flagged isCirco.
                if (!name.startsWith("+")) {
                    isCirco = true;
                } else {
                    isCirco = false;
                }
                DownloadAvatar da;
                if (isCirco) {
                    da = client.syncDownloadCheetahAvatar(name);
                } else {
                    da = client.syncDownloadAccountAvatar(name);
                }
                // The cache key replaces "+" with "_", matching the file names handleAvatar
                // writes, so needDownload compares against the same square file. Non-http or null
                // URLs skip the name entirely.
                if (da.url != null && da.url.startsWith("http")
                        && ImageUtil.needDownload(context, name.replace("+", "_") + "_avatar_square", da.uploadTime)) {
                    Log.i(ImageUtilLog, "download avatar of " + name);
                    try {
                        URL url = new URL(da.url);
                        Bitmap square = null;
                        Log.i(ImageUtilLog, url.toString());
                        // A missing remote file is only logged and leaves square null, so that
                        // name is skipped without aborting the loop; other IOExceptions are caught
                        // below, also per name.
                        try {
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            try {
                                InputStream is = con.getInputStream();
                                square = safeDecodeStream(is);
                                is.close();
                            } finally {
                                con.disconnect();
                            }
                        } catch (FileNotFoundException e) {
                            Log.w(ImageUtilLog, name + " avatar FileNotFound :" + da.url);
                        }
                        if (square != null) {
                            // The download is first scaled to the requested width, keeping its
                            // aspect ratio, before handleAvatar builds the derived images.
                            Bitmap scaleSquare = ImageUtil.scaleBitmap(square, scaleWidth);
                            if (isCirco) {
                                handleAvatar(context, scaleSquare, name, isCirco);
                            } else {
                                handleAvatar(context, scaleSquare, name.replace("+", "_"), isCirco);
                            }
                            scaleSquare.recycle();
                            square.recycle();
                            // Reported only after the files are written, so onProgressUpdate on
                            // the UI thread can reload that name's images.
                            publishProgress(name);
                            Log.i(ImageUtilLog, "finish " + url.toString());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... names) {
            // Runs on the UI thread once per published name; only the "Main" page reacts,
            // refreshing the map marker for that name.
            if (updatePage.equals("Main")) {
                ((MainPage) context).updateMarkerData(names[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs once after the whole list is processed, even if some downloads failed; on
            // "Main" it also updates an open chat room, meaning any ChatRoomId other than "0".
            if (updatePage.equals("Main")) {
                ((MainPage) context).updateCircoList();
                ((MainPage) context).unlockRefresh();
                if (!ChatPage.ChatRoomId.equals("0")) {
                    ChatPage.UpdateUI();
                }
            } else if(updatePage.equals("Chat")) {
                ((ChatPage) context).setUI();
            }
        }


    }
    /**
     * Writes the avatar files for one name. The circle is sized from the display height: for a
     * 1920-pixel-tall screen, the square is scaled to 576 pixels wide. It recycles the square it
     * is given, so callers must not draw it afterwards. If cropping returns null, only the square
     * file is written.
     */
    private static void handleAvatar(Context context, Bitmap square, String name, boolean isCirco) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        FileUtil.storeImage(context, square, name + "_avatar_square");
        Bitmap scaleBitmap = ImageUtil.scaleBitmap(square, (int) (size.y * 0.3));
        square.recycle();
        Bitmap circle = ImageUtil.getCircularCroppedBitmap(scaleBitmap);
        scaleBitmap.recycle();
        if (circle != null) {
            FileUtil.storeImage(context, circle, name + "_avatar_circle");
            // For isCirco names, marker icons are generated from the stored files, so the circle
            // is written first and can be recycled before the call.
            if (isCirco) {
                circle.recycle();
                //genMarkerIcons
                Map.genAllMarkerIcons(context, name);
            } else {
                // Account names get two extra variants, each the circle drawn centered over a
                // different outline drawable.
                Bitmap host = ImageUtil.getOutlineAvater(context, circle, R.drawable.icn_avatar_host_outline);
                FileUtil.storeImage(context, host, name + "_avatar_circle_host");
                host.recycle();
                Bitmap follower = ImageUtil.getOutlineAvater(context, circle, R.drawable.icn_avatar_follower_outline);
                FileUtil.storeImage(context, follower, name + "_avatar_circle_follower");
                follower.recycle();
                circle.recycle();
            }
        }
    }

    /**
     * Queues a single name; on Honeycomb and later, executeOnExecutor uses the thread pool so this
     * task is not serialised behind other AsyncTasks.
     */
    public static void downloadOneAvatar(Context context, String id, int scaleWidth, String updatePage) {
        ArrayList<String> works = new ArrayList<String>();
        works.add(id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new downloadAvatarsWork(context, scaleWidth, updatePage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, works);
        } else {
            new downloadAvatarsWork(context, scaleWidth, updatePage).execute(works);
        }

    }

    /**
     * Builds one work list: the given ids in order, then their followers from the database. The
     * HashSet only collapses followers repeated across ids. Progress and completion go to "Main",
     * so context must be the MainPage.
     */
    public static void downloadAvatars(Context context,  SQLiteDatabase db, String[] circoIds, int width) {
        HashSet<String> followersSet = new HashSet<String>();
        ArrayList<String> works = new ArrayList<String>();
        for(String name: circoIds) {
            works.add(name);
            String[] followers = DBUtil.getFollowers(db, name);
            for(String follower:followers) {
                followersSet.add(follower);
            }
        }

        for(String follower:followersSet) {
            works.add(follower);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new downloadAvatarsWork(context, width, "Main").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, works);
        } else {
            new downloadAvatarsWork(context, width, "Main").execute(works);
        }
    }

    /**
     * Returns true when the server's upload time is at or after the cached file's last-modified
     * time; both are compared as milliseconds, and the formatted strings are only for the log
     * line.
     */
    public static boolean needDownload(Context context, String name, long lastUpload) {
        long androidUpdateTime = FileUtil.getFileLastModified(context, name);
        SimpleDateFormat smp =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String androidUpdateTimeString = smp.format(new Date(androidUpdateTime));
        String lastUploadString = smp.format(new Date(lastUpload));
        Log.i(ImageUtilLog, name + " lastUpload " + lastUploadString + " lastDownload " + androidUpdateTimeString);
        return (lastUpload >= androidUpdateTime ? true : false);
    }

    /**
     * Places the avatar on a scaled outline image 10% larger on each axis. With a 200×200 avatar,
     * n is 20, the output is 220×220, and the avatar is drawn at (10,10), leaving a 10-pixel
     * outline border all round.
     */
    public static Bitmap getOutlineAvater(Context context, Bitmap avatar, int id) {
        int w = avatar.getWidth();
        int h = avatar.getHeight();
        int n = (int)(w * 0.1);
        Bitmap tmp = BitmapFactory.decodeResource(context.getResources(), id);
        Bitmap outline = Bitmap.createScaledBitmap(tmp, (w + n), (h + n), false);
        tmp.recycle();

        // The input avatar is not recycled here, and the caller owns the returned bitmap.
        Bitmap output = Bitmap.createBitmap((w + n), (h + n), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(outline, 0, 0, null);
        canvas.drawBitmap(avatar, n/2, n/2, null);
        outline.recycle();
        return output;
    }

    /**
     * Cuts a circle of diameter equal to the height from the horizontal centre. The circle is
     * drawn opaque first, then SRC_IN keeps the source pixels only where the circle was painted,
     * leaving the rest transparent.
     */
    public static Bitmap getCircularCroppedBitmap(Bitmap bitmap) {
        Bitmap output = null;
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        System.gc();
        Bitmap CanvasBitmap = Bitmap.createBitmap(srcWidth,
                srcHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(CanvasBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, srcWidth, srcHeight);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // Draw a circle
        canvas.drawCircle(srcWidth / 2, srcHeight / 2, srcHeight / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // Returns null when the height is zero or the width is less than the height as judged by
        // halved integers. For 300×200 the square crop starts at x=50 and is 200×200.
        if(srcHeight > 0 && (srcWidth / 2 - srcHeight / 2) >= 0) {
            output = Bitmap.createBitmap(CanvasBitmap,
                    srcWidth / 2 - srcHeight / 2, 0, srcHeight,
                    srcHeight);
            CanvasBitmap.recycle();
            System.gc();
            return output;
        } else {
            return null;
        }
    }

    /**
     * Starts a crop activity that writes its result to a file named by name. Square crops ask for
     * 1080×1080 at 1:1; otherwise the aspect is 3:1 and the output 1080×360. With one crop app it
     * launches directly, and with several it shows a chooser dialog.
     */
    public static void cropImage(final Activity activity, String name, Uri imagePickUri, boolean isSquare) {
        final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        // Resolves which installed activities answer the crop action; with none, only a toast is
        // shown and nothing is started.
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        if (list.size() == 0) {
            Toast.makeText(activity, "Can not find image crop app", Toast.LENGTH_SHORT).show();
        } else {
            Uri imageCropUri = Uri.fromFile(FileUtil.getOutputMediaFile(activity.getApplicationContext(), name));
            intent.setData(imagePickUri);
            int ratio = 3;
            if (isSquare) {
                ratio = 1;
            }
            intent.putExtra("outputX", 1080);
            intent.putExtra("outputY", 1080 / ratio);
            intent.putExtra("aspectX", ratio);
            intent.putExtra("aspectY", 1);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("scale", true);
            // return-data is false and EXTRA_OUTPUT is set, so the cropped image comes back as the
            // file at imageCropUri, not in the result intent.
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCropUri);

            if (list.size() == 1) {
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                activity.startActivityForResult(i, ImageUtil.CROP_FROM_CAMERA);
            } else {
                // Each option gets its own copy of the crop intent pinned to one component, so the
                // click handler can launch exactly the app chosen by list position.
                for (ResolveInfo res : list) {
                    final CropOption co = new CropOption();
                    co.title = activity.getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon = activity.getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    co.appIntent = new Intent(intent);
                    co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    cropOptions.add(co);
                }
                // The adapter shows each option's title and icon; list positions match cropOptions
                // indexes, which the click handler relies on.
                CropOptionAdapter adapter = new CropOptionAdapter(activity.getApplicationContext(), cropOptions);
                AlertDialog.Builder cropAppDialogBuilder = new AlertDialog.Builder(activity);
                cropAppDialogBuilder.setTitle(activity.getString(R.string.action_by));
                cropAppDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        Log.i("ImageUtil", "go to crop");
                        activity.startActivityForResult(cropOptions.get(item).appIntent, ImageUtil.CROP_FROM_CAMERA);
                    }
                });
                cropAppDialogBuilder.show();
            }
        }
    }

    /**
     * Builds but does not show a two-item dialog: position 0 captures a photo into imagePickUri,
     * and any other position opens a gallery picker. The caller must show it and handle both
     * request codes.
     */
    public static AlertDialog avatarDialog(final Activity activity, final Uri imagePickUri) {
        String[] items = new String[]{activity.getString(R.string.image_take_from_camera), activity.getString(R.string.image_select_from_gallery)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, items);
        AlertDialog.Builder avatarDialogBuilder = new AlertDialog.Builder(activity);
        avatarDialogBuilder.setTitle(activity.getString(R.string.image_select));
        avatarDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imagePickUri);
                    intent.putExtra("return-data", true);
                    try {
                        // Only the camera launch catches ActivityNotFoundException; the gallery
                        // path goes through a chooser instead.
                        activity.startActivityForResult(intent, ImageUtil.PICK_FROM_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.action_by)), ImageUtil.PICK_FROM_FILE);
                }
            }
        });
        return avatarDialogBuilder.create();
    }

    // decode bitmap
    public static Bitmap safeDecodeStream(InputStream is) {
        Bitmap tmp = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // These options let the platform purge the decoded pixels under memory pressure and share
        // the input data on older Android versions.
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        try{
            tmp = BitmapFactory.decodeStream(is, null, opts);
        }
        catch(Exception e){
            Log.e("Bitmap", e.toString());
        }
        catch(Throwable e){
            Log.e("Bitmap", e.toString());
        }
        return tmp;
    }

    public static Bitmap safeDecodeFile(String filepath, BitmapFactory.Options opts) {
        Bitmap tmp = null;
        // The caller's options object is modified in place, so these flags remain set on it after
        // the call.
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        try {
            tmp = BitmapFactory.decodeFile(filepath, opts);
        } catch(Exception e){
            Log.e("Bitmap", e.toString());
        }
        catch(Throwable e){
            Log.e("Bitmap", e.toString());
        }
        return tmp;
    }

    /**
     * Keeps the aspect ratio by scaling the height by the same factor: a 400×300 bitmap scaled to
     * width 200 gives ratio 0.5 and height 150, truncated to int. The result is a new bitmap, and
     * the source is left for the caller to recycle.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int scaleWidth){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = (float) scaleWidth / (float) width;
        int scaleHeight = (int) (height * ratio);
        return Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
    }

    /**
     * Renders text in white at 60 density-independent pixels, so density 2 gives a 120-pixel text
     * size. The bitmap is sized from the measured text bounds, and the baseline is set at -top so
     * the tallest glyph touches the top edge; the background stays transparent.
     */
    public static Bitmap getCircleTextForMap(Context context, String text) {
        Rect boundsText = new Rect();
        Paint paintText = new Paint();
        float SCALE = context.getResources().getDisplayMetrics().density;
        paintText.setTextSize(60 * SCALE);
        paintText.getTextBounds(text, 0, text.length(), boundsText);
        paintText.setColor(0xFFFFFFFF);
        Bitmap.Config conf = Bitmap.Config.ARGB_4444;
        Bitmap bmpText = Bitmap.createBitmap(boundsText.width() + boundsText.left,
                boundsText.height(), conf);
        Canvas canvasText = new Canvas(bmpText);
        canvasText.drawText(text, - boundsText.left, - boundsText.top, paintText);
        return bmpText;
    }

}
