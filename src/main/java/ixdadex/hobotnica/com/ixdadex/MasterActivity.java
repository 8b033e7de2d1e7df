/*
 * Keeps one running screen in a static field, declines every drawer menu selection, and reports
 * whether the device has a connected active network.
 */
package ixdadex.hobotnica.com.ixdadex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the main screen: it holds the running screen as a shared Context and answers the
 * drawer's menu, which has no items of its own.
 */
public abstract class MasterActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so it outlives any single activity; AppHarness.reset sets it back to null between
     * tests.
     */
    public static MasterActivity instance;

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false tells the NavigationView the tap was not handled, so no item is marked
        // as checked.
        return false;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as offline, and so does a network that exists but is not yet
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
