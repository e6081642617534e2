package lanbenor.bgvideolib;

import java.net.URI;

/**
 * Stand-in for the maker's separate library, which the app loads with a DexClassLoader: it tells
 * whether a page may keep playing in the background, by the page's host.
 */
public class CheckBackgroundable {

    /** Hosts whose pages can't play in the background; their subdomains count too. */
    private static final String[] INVALID_HOSTS = {"youtube.com", "vimeo.com", "dailymotion.com"};

    private final String url;

    public CheckBackgroundable(String url) {
        this.url = url;
    }

    public boolean isValidBackgroundSite() {
        String host;
        try {
            host = new URI(url).getHost();
        } catch (Exception e) {
            return true;
        }
        if (host == null) return true;
        host = host.toLowerCase();
        for (String invalid : INVALID_HOSTS) {
            if (host.equals(invalid) || host.endsWith("." + invalid)) return false;
        }
        return true;
    }

    public String[] getInvalidHosts() {
        return INVALID_HOSTS.clone();
    }
}
