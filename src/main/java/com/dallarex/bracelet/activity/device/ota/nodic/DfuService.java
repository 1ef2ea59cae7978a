/*
 * Extends the Nordic DFU base service so its notification opens NrfOtaActivity, with debug mode
 * reported as off.
 */
package com.dallarex.bracelet.activity.device.ota.nodic;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nodic OTA 的一个内部Service
 */
public class DfuService extends DfuBaseService {

    @Override
    public Class<? extends Activity> getNotificationTarget() {
        return NrfOtaActivity.class;
    }

    @Override
    public boolean isDebug() {
        return false;
    }
}
