/*
 * Single-method callback LoadHostsTask uses to hand its Object[] result to OnlinePlayer.
 */
package lanbenor.bgvideo;

public interface ResultCallback {
    public void onResult(Object[] result);
}
