/*
 * Backs a ListView of video files whose rows show name, thumbnail, resolution and size, with play,
 * delete and info actions. getView builds a row only when handed no view. It reads resolution and
 * duration with MediaMetadataRetriever, starts a thumbnail task and wires listeners that each
 * capture that row's File. Because every position is its own view type, a view ListView hands back
 * was built for the same position and is returned unchanged.
 */
package lanbenor.bgvideo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.d;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

public final class VideoListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    Vector<File> files;

    /**
     * Divides by 1024 at most three times, stopping at GB, and prints two decimals. Example:
     * 1572864 bytes becomes 1536 KB, then 1.5 MB, printed as 1.50 MB; the # integer digit is
     * optional, so an empty file prints as .00 bytes.
     */
    private static String formatFileSize (File file) {
        double fileSize = file.length();
        String unit = "bytes";


        if (fileSize >= 1024) {
            fileSize /= 1024;
            unit = "KB";
        }

        if (fileSize >= 1024) {
            fileSize /= 1024;
            unit = "MB";
        }

        if (fileSize >= 1024) {
            fileSize /= 1024;
            unit = "GB";
        }

        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        return decimalFormat.format(fileSize) + " " + unit;

    }

    /**
     * lastIndexOf gives -1 when the name has no dot, so substring(0) returns the whole name:
     * clip.mp4 gives mp4, clip gives clip. The dash is returned only if an exception is thrown.
     */
    private static String getExtension (File file) {
        try {
            return file.getName().substring(file.getName().lastIndexOf('.') + 1);
        } catch (Exception  e){
            return "-";
        }
    }

    VideoListAdapter(Context context, Vector<String> paths) {
        this.context = context;
        files = new Vector<>(1);
        // Position i always maps to element i of paths.
        for (int i = 0; i < paths.size(); i++) files.addElement(new File(paths.elementAt(i)));
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        return files.size();
    }

    @Override
    public final Object getItem(int i) {
        return files.elementAt(i);
    }

    @Override
    public final long getItemId(int i) {
        return 0;
    }

    @Override
    public final int getItemViewType(int i) {
        return i;
    }

    @Override
    public final View getView(final int position, View view, ViewGroup viewGroup) {
        // ListView only offers a recycled view of the same type, which here means one built for
        // this same position, so it is returned as is with its text and listeners intact.
        if (view==null){
            view = inflater.inflate(R.layout.video_list_item, null);

            // Final so the listeners and dialog text below can capture it.
            final File file = files.elementAt(position);

            // These stay N/A when the retriever throws before reaching them; if only the duration
            // parse fails, the resolution is still shown.
            String resolution = "N/A";
            String duration = "N/A";

            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
                metaRetriever.setDataSource(file.getAbsolutePath());
                resolution = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + " X " + metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                int millis = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                // Example: 3725000 ms gives 3725 s, 1 hour with 125 s left, 2 minutes and 5
                // seconds, so duration becomes 1:02:05; 65000 ms gives 01:05 with no hour part.
                // Hours are not zero-padded.
                millis /= 1000;

                int hours = millis / 3600;
                millis -= hours * 3600;

                int minutes = millis /60;
                millis -= minutes * 60;

                int seconds = millis;
                duration  = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                if (hours > 0) duration = hours + ":" + duration;
            } catch (Exception e) {}
            // Released in its own try so it runs even when reading failed.
            try { metaRetriever.release(); } catch (Exception e) {}

            // Runs off the main thread; the image is set later, after this row has already been
            // returned.
            new ListThumbnailTask(view, position).execute();
            ((TextView)view.findViewById(R.id.videoName)).setText(file.getName());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The final else pairs with this SDK check, so below API 23 the service starts
                    // without an overlay check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        if (!Settings.canDrawOverlays(context)) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                            // Only opens the overlay settings for this package; playback needs
                            // another tap once granted.
                            context.startActivity(intent);
                        } else {

                            Intent serviceIntent = new Intent(context, OfflineOverlay.class);

                            serviceIntent.putExtra(context.getString(R.string.action), 1);
                            serviceIntent.putExtra("filePath", file.getAbsolutePath());
                            serviceIntent.putExtra("name", file.getName());
                            serviceIntent.putExtra("isUri", false);
                            
                            
                            // From API 26 startForegroundService is required, and the service must
                            // then call startForeground promptly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(serviceIntent);
                            } else context.startService(serviceIntent);

                            context.sendBroadcast(new Intent("BGvideo offline service started"));
                        }
                    else {

                        Intent serviceIntent = new Intent(context, OfflineOverlay.class);

                        serviceIntent.putExtra(context.getString(R.string.action), 1);
                        serviceIntent.putExtra("filePath", file.getAbsolutePath());
                        serviceIntent.putExtra("name", file.getName());
                        serviceIntent.putExtra("isUri", false);


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(serviceIntent);
                        } else context.startService(serviceIntent);

                        context.sendBroadcast(new Intent("BGvideo offline service started"));
                    }
                }
            });
            
            ImageButton delete = view.findViewById(R.id.delete);
            
            final String path = file.getAbsolutePath();
            
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final d.a alertBuilder = new d.a(context);
                    alertBuilder.a(context.getString(R.string.sureToDelete))
                    .b(context.getString(R.string.thisFileWillBeDeleted) + " " + path.substring(path.lastIndexOf('/') + 1))
                     .a(new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialogInterface, int i) {
                             Intent intent = new Intent("BGvideo file deleted");
                             // The boolean from delete is ignored; success below is recomputed
                             // from exists(), so a file that is already gone also reports success.
                             new File(path).delete();
                             intent.putExtra("success", !new File(path).exists());
                             intent.putExtra("path", path);
                             context.sendBroadcast(intent);
                         }
                     }).a();
                    alertBuilder.c();
                }
            });

            // lastModified gives milliseconds, passed to format as a Long, and a missing file
            // gives 0. The pattern uses a 12-hour clock with an AM/PM marker and the default
            // locale.
            final String str_lastModified = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a").format(file.lastModified());
            final String str_extension = getExtension(file);
            final String str_size = formatFileSize(file);

            // Built once when the row is created, so the dialog shows the file's size, date and
            // metadata as they were then.
            final String str_fileInfo = context.getString(R.string.name) + " " + file.getName() + "\n\n" +
                    context.getString(R.string.size) + " " + str_size + "\n\n" +
                    context.getString(R.string.resolution) + " " + resolution + "\n\n" +
                    context.getString(R.string.lastModified) + " " + str_lastModified + "\n\n" +
                    context.getString(R.string.filePath) + " " + path + "\n\n" +
                    context.getString(R.string.extension) + " " + str_extension + "\n\n" +
                    context.getString(R.string.duration) + " " + duration;

            // Created once per row and reused by every tap on the info button.
            final d.a alertBuilder = new d.a(context)
                    .a(context.getString(R.string.fileInfo))
                    .b(str_fileInfo)
                    .a((DialogInterface.OnClickListener) null);

            ((TextView)view.findViewById(R.id.resolution)).setText(resolution);
            ((TextView)view.findViewById(R.id.fileSize)).setText(str_size);

            ImageButton info = view.findViewById(R.id.info);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertBuilder.c();
                }
            });
        }
        return view;
    }

    // one view type per row, so row views are never reused for other files
    @Override
    public final int getViewTypeCount() {
        // Matches getCount, so position i, returned as its type, always lies in 0 to count minus
        // 1, as ListView requires.
        return getCount();
    }

    /**
     * Loads the MINI_KIND thumbnail for files[position] on a worker thread; unlike the card
     * version it neither catches exceptions nor hides the view on a null result.
     */
    final class ListThumbnailTask extends AsyncTask {
        ImageView thumbnail;
        int position;

        ListThumbnailTask(View view, int i) {
            // Looked up in the constructor, on the main thread, from the row view passed in.
            thumbnail = view.findViewById(R.id.videoThumbnail);
            position = i;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return ThumbnailUtils.createVideoThumbnail(files.elementAt(position).getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            thumbnail.setImageBitmap((Bitmap)obj);

        }
    }
}
