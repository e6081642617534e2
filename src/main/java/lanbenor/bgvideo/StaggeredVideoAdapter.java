/*
 * Shows video files as RecyclerView cards with a name and a thumbnail built off the main thread.
 * Binding takes the File at the card's position, stores it in the holder and starts a thumbnail
 * task for the holder's image view. A failed thumbnail hides that view. The click listener reads
 * this visibility to choose between a toast and launching the OfflineOverlay service, asking for
 * overlay permission first where needed.
 */
package lanbenor.bgvideo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;

public final class StaggeredVideoAdapter extends RecyclerView.Adapter {
    Context context;
    LayoutInflater inflater;
    /**
     * One File per constructor path, in the same order; read both when binding and by thumbnail
     * tasks on worker threads.
     */
    Vector<File> files;

    /**
     * Paths become File objects in the same order, so adapter position i always refers to element
     * i of paths. An empty vector gives an empty list.
     */
    StaggeredVideoAdapter(Context context, Vector<String> paths) {
        this.context = context;
        files = new Vector<>(1);
        for (int i = 0; i < paths.size(); i++) {
            File f = new File(paths.elementAt(i));
            files.addElement(f);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getItemCount() {
        return files.size();
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the view itself; passing the parent
        // still lets the layout's params be resolved.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.staggered_view,viewGroup, false);

        return new StaggeredViewHolder(v);

    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        StaggeredViewHolder viewHolder = (StaggeredViewHolder) holder;

        File f = files.elementAt(i);
        // The click listener is created once per holder and reads this field at tap time, so it
        // launches whatever file is bound now.
        viewHolder.file = f;
        try {
            viewHolder.title.setText(f.getName());
        }catch (Exception e) {}

        // Thumbnail work runs on a worker thread; its result is applied later in onPostExecute.
        new StaggeredThumbnailTask(viewHolder.preview, viewHolder.d()).execute();

        // the resolution and duration are read here but not shown on the card
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(f.getAbsolutePath());
            String wxh = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + " X " + metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Duration arrives in milliseconds; a missing value makes parseInt throw, which the
            // empty catch absorbs. Example: 3725000 ms gives 3725 s, then 1 hour with 125 s left,
            // 2 minutes and 5 seconds, so time is 02:05.
            int millis = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            millis /= 1000;

            int hours = millis / 3600;
            millis -= hours * 3600;

            int minutes = millis / 60;
            millis -= minutes * 60;

            int seconds = millis;
            String time = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
            if (hours > 0) String.valueOf(hours);
        } catch (Exception e) {
        }
        // Released in its own try so the retriever is freed even after setDataSource or parsing
        // failed.
        try { metaRetriever.release(); } catch (Exception e) {}
    }

    @Override
    public final int getItemViewType(int i) {
        // Every position is its own view type, so RecyclerView's recycled pool only returns a
        // holder to the position it was created for.
        return i;
    }

    /**
     * Makes a MINI_KIND thumbnail for files[position] off the main thread and puts it in the given
     * ImageView.
     */
    final class StaggeredThumbnailTask extends AsyncTask {
        ImageView thumbnail;
        int position;

        StaggeredThumbnailTask(ImageView imageView, int i) {
            thumbnail = imageView;
            position = i;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            try {
                // createVideoThumbnail returns null for unreadable videos; thrown exceptions are
                // also mapped to null, so onPostExecute handles both alike.
                return ThumbnailUtils.createVideoThumbnail(files.elementAt(position).getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }

        @Override
        protected final void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            // Runs on the main thread; GONE is what the click listener checks before allowing
            // playback.
            if (obj != null)
                thumbnail.setImageBitmap((Bitmap) obj);
            else thumbnail.setVisibility(View.GONE);
        }
    }

    final class StaggeredViewHolder extends RecyclerView.ViewHolder{
        File file;
        ImageView preview;
        TextView title;
        StaggeredViewHolder (View view) {
            super(view);

            preview = view.findViewById(R.id.staggeredCardLargePreview);
            title = view.findViewById(R.id.staggeredCardTitle);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (StaggeredViewHolder.this.preview.getVisibility() == View.VISIBLE) {
                        // The final else below pairs with this SDK check: before API 23 overlays
                        // need no runtime grant, so the service starts directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            if (!Settings.canDrawOverlays(context)) {
                                // Opens this package's overlay settings screen; nothing plays, so
                                // the user must tap the card again after granting.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                                context.startActivity(intent);
                            } else {

                                Intent serviceIntent = new Intent(context, OfflineOverlay.class);

                                // The action key comes from a string resource; it and the
                                // filePath, name and isUri extras are the whole payload sent to
                                // OfflineOverlay.
                                serviceIntent.putExtra(context.getString(R.string.action), 1);
                                serviceIntent.putExtra("filePath", StaggeredViewHolder.this.file.getAbsolutePath());
                                serviceIntent.putExtra("name", StaggeredViewHolder.this.file.getName());
                                serviceIntent.putExtra("isUri", false);


                                // From API 26 a started service must be launched as a foreground
                                // service and then call startForeground within a few seconds.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(serviceIntent);
                                } else context.startService(serviceIntent);

                                // An implicit broadcast carrying only an action string, delivered
                                // to any receiver registered for it.
                                context.sendBroadcast(new Intent("BGvideo offline service started"));
                            }
                        else {

                            Intent serviceIntent = new Intent(context, OfflineOverlay.class);

                            serviceIntent.putExtra(context.getString(R.string.action), 1);
                            serviceIntent.putExtra("filePath", StaggeredViewHolder.this.file.getAbsolutePath());
                            serviceIntent.putExtra("name", StaggeredViewHolder.this.file.getName());
                            serviceIntent.putExtra("isUri", false);


                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(serviceIntent);
                            } else context.startService(serviceIntent);

                            context.sendBroadcast(new Intent("BGvideo offline service started"));
                        }
                    } else Toast.makeText(context, context.getString(R.string.unableToPlay), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
