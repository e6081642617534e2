/*
 * Foreground service that shows a web page in a BackgroundOverlay of type 101 and adds browser
 * controls to the overlay layout: refresh, stop, back, forward and a favourite toggle backed by
 * FavouriteStore. An action-1 intent loads its url extra into the overlay's WebView and enables
 * the other action codes. Five receivers registered in onCreate keep the UI in sync.
 * refreshNavigation updates the back and forward buttons, the icon, title and url broadcasts fill
 * an open favourite dialog, and the favourite broadcast redraws the star. onDestroy unregisters
 * them and closes the overlay.
 */
package lanbenor.bgvideo;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

public class OnlineOverlay extends Service implements View.OnClickListener {

    BackgroundOverlay playerTask;

    /**
     * Back and forward get their listeners only through updateNavigationButtons; the other three
     * are wired once in onCreate.
     */
    ImageButton refreshButton, stopButton, backButton, forwardButton, favouriteButton;
    FavouriteStore favourites;

    BroadcastReceiver navReceiver;
    BroadcastReceiver titleReceiver, iconReceiver, urlReceiver, favouriteReceiver;
    IntentFilter navFilter;
    IntentFilter titleFilter, iconFilter, urlFilter, favouriteFilter;

    /**
     * URL from the last action-1 intent; the refresh button reloads nothing while it is still
     * empty.
     */
    String currentUrl = "";
    /**
     * Set by the first action-1 intent; until then actions 0 and 2 to 5 are ignored.
     */
    boolean urlLoaded = false;

    /**
     * Views of the most recent add-favourite dialog, null until one is built; the icon, title and
     * url receivers touch them only when they are non-null.
     */
    ImageView pageIcon = null;
    EditText titleEditText = null, urlEditText = null;

    private void stopPageLoading(){
        playerTask.webView.stopLoading();
    }

    /**
     * Shows each of back and forward, and attaches its listener, only when the WebView has history
     * in that direction; called after each navigation click, after loading a URL and on
     * refreshNavigation broadcasts.
     */
    final void updateNavigationButtons(){
        if (!playerTask.webView.canGoBack()) {
            backButton.setVisibility(View.INVISIBLE);
            backButton.setOnClickListener(null);
        } else {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this);
        }

        if (!playerTask.webView.canGoForward()) {
            forwardButton.setVisibility(View.INVISIBLE);
            forwardButton.setOnClickListener(null);
        } else {
            forwardButton.setVisibility(View.VISIBLE);
            forwardButton.setOnClickListener(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.refreshUrl:
                // The reload target is playerTask.currentUrl, a separate field from this service's
                // currentUrl, which here only decides whether a reload happens at all.
                if (!currentUrl.equals("")) {
                    stopPageLoading();
                    playerTask.webView.removeAllViews();
                    playerTask.webView.loadUrl("about:blank");
                    playerTask.webView.loadUrl(playerTask.currentUrl);
                }
                updateNavigationButtons();
                break;
            case R.id.stopLoading:
                stopPageLoading();
                break;
            case R.id.goBack:
                // Buttons are re-evaluated right after the history move; later changes are handled
                // by the refreshNavigation receiver.
                playerTask.webView.goBack();
                updateNavigationButtons();
                break;
            case R.id.goForward:
                playerTask.webView.goForward();
                updateNavigationButtons();
                break;
            case R.id.addFavourite:
                // A URL already stored as a favourite opens a confirmation dialog to remove it;
                // otherwise an editable add dialog opens, prefilled with the page icon, title and
                // URL.
                if (favourites.isFavourite(playerTask.currentUrl)) {
                    android.support.v7.app.d.a builder = new android.support.v7.app.d.a(this,
                                                    R.style.Theme_AppCompat_Light_Dialog_Alert);
                    builder.a(getString(R.string.sureToRemoveFavourite))
                            .a(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {
                                    if (favourites.removeFavourite(playerTask.currentUrl))
                                        Toast.makeText(OnlineOverlay.this, getString(R.string.favouriteRemoved),
                                                        Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(OnlineOverlay.this, getString(R.string.favouriteCouldNotBeRemoved),
                                                        Toast.LENGTH_SHORT).show();

                                    // Sent whether or not the removal succeeded, so
                                    // favouriteReceiver redraws the star from the store's current
                                    // answer.
                                    sendBroadcast(new Intent("BGvideo favourite broadcast"));
                                }
                            })
                            .b(getString(android.R.string.cancel), null);

                    android.support.v7.app.d alert = builder.b();
                    // A service has no activity window, so the dialog must use an overlay window
                    // type: TYPE_APPLICATION_OVERLAY from API 26 and TYPE_SYSTEM_ALERT before it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    else
                        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    // However the dialog is dismissed, the overlay controls are brought back
                    // through showControls.
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialog) {
                            playerTask.showControls();
                        }
                    });
                    alert.show();
                } else {
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View addFavouriteView = layoutInflater.inflate(R.layout.favourite_dialog_view, null);

                    // The views are kept in fields so that the icon, title and url receivers can
                    // update them while the page is still loading.
                    pageIcon = addFavouriteView.findViewById(R.id.pageIcon);
                    titleEditText = addFavouriteView.findViewById(R.id.pageTitle);
                    titleEditText.setTextColor(Color.DKGRAY);
                    urlEditText = addFavouriteView.findViewById(R.id.pageUrl);
                    urlEditText.setTextColor(Color.DKGRAY);

                    pageIcon.setImageBitmap(playerTask.icon);
                    titleEditText.setText(playerTask.pageTitle);
                    urlEditText.setText(playerTask.currentUrl);
                    // When the title equals the URL, as it does right after action 1 sets
                    // pageTitle to the URL, the title field is cleared so that titleReceiver can
                    // fill in the real title once it arrives.
                    if (urlEditText.getText().toString().equals(titleEditText.getText().toString()))
                        titleEditText.setText("");

                    android.support.v7.app.d.a builder = new android.support.v7.app.d.a(this,
                            R.style.Theme_AppCompat_Light_Dialog_Alert);
                    builder.a(getString(R.string.addFavourite))
                            .a(addFavouriteView)
                            .a(new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // An empty URL or title only shows a toast; nothing is saved
                                    // and no favourite broadcast is sent.
                                    if (urlEditText.getText().toString().equals("")) {
                                        Toast.makeText(OnlineOverlay.this,
                                                        getString(R.string.urlCantBeEmpty), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (titleEditText.getText().toString().equals("")) {
                                        Toast.makeText(OnlineOverlay.this,
                                                        getString(R.string.enterTitleFirst), Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // The stored title and URL are the edited field texts, which
                                    // can differ from the page's own values, and the icon is the
                                    // overlay's current page icon.
                                    if (FavouriteStore.saveFavourite(
                                                    titleEditText.getText().toString(),
                                                    urlEditText.getText().toString(),
                                                    playerTask.icon)) {
                                        Toast.makeText(OnlineOverlay.this,
                                                        getString(R.string.favouriteAdded), Toast.LENGTH_SHORT).show();
                                        // Only a successful save broadcasts, which makes
                                        // favouriteReceiver show the filled star.
                                        sendBroadcast(new Intent("BGvideo favourite broadcast"));
                                    } else {
                                        Toast.makeText(OnlineOverlay.this, getString(R.string.favouriteCouldNotBeAdded),
                                                        Toast.LENGTH_SHORT).show();
                                    }

                                }
                            })
                            .a();

                    android.support.v7.app.d alert = builder.b();
                    // The same window-type choice as the removal dialog is needed here to show
                    // this dialog from the service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    else
                        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialog) {
                            playerTask.showControls();
                        }
                    });
                    alert.show();
                }
                break;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created with 101 where OfflineOverlay uses 100; the overlay's overlayType below also
        // serves as the foreground notification id.
        playerTask = new BackgroundOverlay(this, 101);
        playerTask.execute();

        favourites = new FavouriteStore();

        Notification notification = playerTask.buildNotification(true);
        startForeground(playerTask.overlayType, notification);

        // The control buttons belong to the overlay's own layout, so they are looked up through
        // playerTask.overlayLayout.
        refreshButton = playerTask.overlayLayout.findViewById(R.id.refreshUrl);
        refreshButton.setOnClickListener(this);

        stopButton = playerTask.overlayLayout.findViewById(R.id.stopLoading);
        stopButton.setOnClickListener(this);

        // Back and forward are only looked up here; their visibility and listeners depend on
        // WebView history.
        backButton = playerTask.overlayLayout.findViewById(R.id.goBack);
        forwardButton = playerTask.overlayLayout.findViewById(R.id.goForward);
        favouriteButton = playerTask.overlayLayout.findViewById(R.id.addFavourite);
        favouriteButton.setOnClickListener(this);

        navReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                updateNavigationButtons();
            }
        };
        // Any broadcast with this action makes the back and forward buttons be re-evaluated
        // against the current WebView history.
        navFilter = new IntentFilter("refreshNavigation");
        registerReceiver(navReceiver, navFilter);

        iconReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // The icon view exists only after an add dialog has been built; until then this
                // broadcast changes nothing.
                if (pageIcon != null)
                    pageIcon.setImageBitmap(playerTask.icon);
            }
        };
        iconFilter = new IntentFilter("BGvideo online icon received");
        registerReceiver(iconReceiver, iconFilter);

        titleReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Only an empty title field is filled, so text the user has typed or a title
                // already inserted is kept.
                if (titleEditText != null) {
                    if (titleEditText.getText().toString().equals(""))
                        titleEditText.setText(playerTask.pageTitle);
                }
            }
        };
        titleFilter = new IntentFilter("BGvideo online title received");
        registerReceiver(titleReceiver, titleFilter);

        favouriteReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // The star follows the store's answer for playerTask.currentUrl: filled when it is
                // a favourite and outlined otherwise.
                if (favourites.isFavourite(playerTask.currentUrl)){
                    favouriteButton.setImageBitmap(
                            BitmapFactory.decodeResource(getResources() , R.drawable.ic_favourite_filled));
                } else {
                    favouriteButton.setImageBitmap(
                            BitmapFactory.decodeResource(getResources() , R.drawable.ic_favourite_outline));
                }
            }
        };
        favouriteFilter = new IntentFilter("BGvideo favourite broadcast");
        registerReceiver(favouriteReceiver, favouriteFilter);

        urlReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Replaces the dialog's URL field with the newly loaded page URL, overwriting any
                // edit in progress.
                if (urlEditText != null) {
                    urlEditText.setText(playerTask.currentUrl);
                }
            }
        };
        urlFilter = new IntentFilter("BGvideo online url loaded");
        registerReceiver(urlReceiver, urlFilter);

    }

    @Override
    public void onDestroy() {
        // These five unregister calls match the five registerReceiver calls in onCreate, so the
        // two lists must change together.
        unregisterReceiver(navReceiver);
        unregisterReceiver(iconReceiver);
        unregisterReceiver(titleReceiver);
        unregisterReceiver(favouriteReceiver);
        unregisterReceiver(urlReceiver);
        playerTask.closeOverlay();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int action = 0;
        try{
            // Decoded as in OfflineOverlay: a null intent leaves 0, the close code, through the
            // catch, and a missing extra means 2, which reattaches.
            action = intent.getIntExtra(getString(R.string.action), 2);
        } catch (Exception ignored) {}

        if (action == 1){
            currentUrl = intent.getStringExtra("url");
            playerTask.webView.loadUrl(currentUrl);
            // pageTitle starts as the URL until a title arrives; the add dialog treats a title
            // equal to the URL as empty.
            playerTask.pageTitle = currentUrl;
            updateNavigationButtons();
            // Action 1 is accepted on every intent and loads a new URL each time, while the other
            // actions wait for this flag.
            urlLoaded = true;
        } else if (action == 2 && urlLoaded){
            playerTask.reattach();
        } else if (action == 3 && urlLoaded){
            playerTask.resetPosition();
        } else if (action == 4 && urlLoaded){
            playerTask.hideOverlay();
        } else if (action == 5 && urlLoaded){
            playerTask.togglePlayPause();
        } else if (action == 0 && urlLoaded){
            playerTask.closeOverlay();
        }

        // Returns the base Service result, leaving restart behaviour at the platform default.
        return super.onStartCommand(intent, flags, startId);
    }
}
