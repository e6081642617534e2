/*
 * Persists favourites as file pairs in a hidden .BGvideo folder on external storage: a .bgvb text
 * file with MODE, TITLE and URL lines and a same-named .bgvi icon. saveFavourite writes both,
 * getFavourites lists and parses every .bgvb file, and isFavourite and removeFavourite re-read
 * them all and match on URL. No state is kept between calls, so each instance sees the current
 * disk contents.
 */
package lanbenor.bgvideo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

public final class FavouriteStore {

    private File[] listFavouriteFiles() {
        File[] files = new File[0];
        File primaryFavouriteDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.BGvideo/");
        File[] primaryFilesFound = primaryFavouriteDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".bgvb");
            }
        });

        // Returns an empty array instead of null when the folder is missing, unreadable or has no
        // matching files, so callers can loop without a null check.
        if ((primaryFilesFound != null) && (primaryFilesFound.length > 0)) return primaryFilesFound;
        else return files;
    }

    //Obtain the favourite from the file.
    private static Favourite readFavourite(File f) {
        Favourite retObj = null;

        try {
            retObj = new Favourite();

            FileReader fReader = new FileReader(f);
            BufferedReader fBufferedReader = new BufferedReader(fReader);

            String detail = fBufferedReader.readLine(); //MODE: 101
            // Each line keeps the text after its first space, trimmed, so "MODE: 101" yields 101.
            // A missing line or bad number throws, and the catch returns the partly filled object,
            // whose type then stays 0.
            retObj.type = Integer.parseInt((detail.substring(detail.indexOf(' ') + 1)).trim());

            detail = fBufferedReader.readLine(); //TITLE: ...
            retObj.title = (detail.substring(detail.indexOf(' ') + 1)).trim();

            detail = fBufferedReader.readLine(); // URL: ...
            // Spaces in the stored URL are turned into slashes on reading.
            retObj.url = (detail.substring(detail.indexOf(' ') + 1)).trim().replace(' ', '/');
            fBufferedReader.close();
            // The icon path swaps everything after the last dot for .bgvi.
            String iconPath = new File(f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf('.')) + ".bgvi").getAbsolutePath();
            retObj.icon = BitmapFactory.decodeFile(iconPath);
        } catch (Exception e) { e.printStackTrace(); }

        return retObj;
    }

    static boolean saveFavourite(String title, String url, Bitmap icon) {
        File f = null;
        String fPath = url;
        try {
            // File name is built from the character codes of the first 10 characters.
            do {
                // Example: for "a/b" the slash becomes a space and the codes 97, 32, 98 give
                // "973298". If that file exists, the loop repeats on the digit string itself,
                // giving "575551505756", until a free name turns up; names are cut to 20 digits.
                String shortPath = fPath.replace('/', ' ');
                if (shortPath.length() > 10) shortPath = shortPath.substring(0, 10);
                fPath = "";
                for (int i = 0; i < shortPath.length(); i++) fPath += (int) shortPath.charAt(i);
                if (fPath.length() > 20) fPath = fPath.substring(0, 20);

                f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.BGvideo/" + fPath + ".bgvb");

            } while (f.exists());

            f.getParentFile().mkdirs();
            FileWriter fWrite = new FileWriter(f);
            BufferedWriter fBufferedWrite = new BufferedWriter(fWrite);

            String detailToBeWritten = "MODE: " + 101 +
                    "\nTITLE: " + title +
                    "\nURL: " + url;

            // The icon is first written as a PNG under the title, then renamed to the numeric name
            // with .bgvi after the text file is written; a null icon leaves an empty file.
            File fBitMap = new File(f.getParentFile(), title + ".png");
            FileOutputStream out = new FileOutputStream(fBitMap);
            if (icon != null) icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            fBufferedWrite.write(detailToBeWritten);
            fBufferedWrite.close();
            fWrite.close();

            fBitMap.renameTo(new File(fBitMap.getParent(), fPath + ".bgvi"));

            return true;
        } catch (Exception e) { e.printStackTrace(); return false; }
    }

    final Vector<Favourite> getFavourites() {
        Vector<Favourite> retObj = new Vector<Favourite>(1);
        File[] fFiles = listFavouriteFiles();
        if (fFiles != null && fFiles.length != 0)
            for (int i = 0; i < fFiles.length; i++) {
                Favourite tempFav = readFavourite(fFiles[i]);
                // Only entries whose first line parsed to 101, the value saveFavourite writes, are
                // kept, so unreadable files drop out here.
                if (tempFav.type == 101) retObj.addElement(tempFav);
            }
        return retObj;
    }

    final boolean isFavourite(String url) {
        for (Favourite element : getFavourites()) {
            if (element.url.equals(url)) return true;
        }
        return false;
    }

    final boolean removeFavourite(String url) {
        File[] fFiles = listFavouriteFiles();
        for (File ff : fFiles) {
            Favourite tempFav = readFavourite(ff);
            if (url.equals(tempFav.url)) {
                File fBitMap = new File(ff.getAbsolutePath().substring(0, ff.getAbsolutePath().lastIndexOf('.')) + ".bgvi");
                // Stops at the first file with a matching URL; && means the icon is deleted only
                // if the descriptor delete succeeded, and true needs both.
                return (ff.delete() && fBitMap.delete());
            }
        }
        return false;
    }

}
