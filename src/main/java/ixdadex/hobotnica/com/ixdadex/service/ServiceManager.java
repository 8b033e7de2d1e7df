/*
 * Android service that allows no binding: onBind always returns null to clients.
 */
package ixdadex.hobotnica.com.ixdadex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ServiceManager extends Service {





    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
