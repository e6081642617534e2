/*
 * Plain record of one favourite: type code, icon bitmap, URL and title, filled by FavouriteStore.
 */
package lanbenor.bgvideo;

import android.graphics.Bitmap;

public final class Favourite {
    int type;
    Bitmap icon;
    String url, title;
}
