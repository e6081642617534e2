/*
 * Feeds a ListView with saved favourites, one row per Favourite in the given Vector, showing its
 * icon and title. Tapping a row broadcasts "BGvideo favourite listener" with the URL. The remove
 * control asks for confirmation, deletes through a fresh FavouriteStore, shows a toast and
 * broadcasts "BGvideo favourite broadcast" so the listening screen can rebuild its list.
 */
package lanbenor.bgvideo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

public final class FavouriteAdapter extends BaseAdapter {

    Vector<Favourite> favourites;
    Context context;

    public FavouriteAdapter(Context context, Vector<Favourite> favourites) {
        this.favourites = favourites;
        this.context = context;
    }

    @Override
    public int getCount() {
        return favourites.size();
    }

    @Override
    public Object getItem(int position) {
        return favourites.elementAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are inflated and bound only when no recycled view is given; because getItemViewType
        // returns the position, any convertView handed back already belongs to this same position,
        // so its bindings still match.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.favourite_item, null);

            ImageView favImage = view.findViewById(R.id.favourite_item_icon);
            favImage.setImageBitmap(favourites.elementAt(position).icon);

            TextView favTitle = view.findViewById(R.id.favourite_item_title);
            favTitle.setText(favourites.elementAt(position).title);

            view.findViewById(R.id.remove_favourite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chain receives the confirmation text, the favourite's title, a yes label
                    // with the removal listener and a cancel label with no listener, so removal
                    // happens only on yes.
                    new android.support.v7.app.d.a(context)
                            .a(context.getString(R.string.sureToRemoveFavourite))
                            .b(favourites.elementAt(position).title)
                            .a(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removal matches by URL, deleting the first stored entry with
                                    // that URL; the toast reports whether both its descriptor and
                                    // icon files were deleted.
                                    boolean fRemoved = new FavouriteStore().removeFavourite(favourites.elementAt(position).url);
                                    Toast.makeText(context, fRemoved ? context.getString(R.string.favouriteRemoved) : context.getString(R.string.favouriteCouldNotBeRemoved), Toast.LENGTH_SHORT).show();
                                    context.sendBroadcast(new Intent("BGvideo favourite broadcast"));
                                }
                            }).b(context.getString(android.R.string.cancel), null).c();
                }
            });


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("BGvideo favourite listener");
                    intent.putExtra("url", favourites.elementAt(position).url);
                    context.sendBroadcast(intent);
                }
            });

        }

        return view;
    }

    /**
     * Every position is its own view type, so three favourites give a count of three and none
     * gives zero; OnlinePlayer attaches this adapter only when there is at least one favourite.
     */
    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

}
