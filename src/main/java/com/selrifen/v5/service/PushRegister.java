/*
 * Declares a start-only Android Service: onBind returns null, so clients cannot bind to it, and it
 * adds no start handling of its own.
 */
package com.selrifen.v5.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.selrifen.v5.commons.GamotaPreferencesHelper;

public class PushRegister extends Service {
    private static final String TAG = PushRegister.class.getSimpleName();
    private Context context;
    private GamotaPreferencesHelper preferenceHelper;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
