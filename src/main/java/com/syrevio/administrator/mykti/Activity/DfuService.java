/*
 * Runs the Nordic DFU firmware upload; tapping its notification opens AirUpgradeActivity.
 */
package com.syrevio.administrator.mykti.Activity;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * 空中升级的服务，通知点开后回到升级界面
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return AirUpgradeActivity.class;
    }
}
