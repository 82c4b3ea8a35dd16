/*
 * Callbacks for a scan: one takes a decoded ZXing Result with a Bundle, the other an Exception.
 */
package com.syrevio.administrator.mykti.zxing;

import android.os.Bundle;

import com.google.zxing.Result;

public interface ScanListener {

    void scanResult(Result rawResult, Bundle bundle);

    void scanError(Exception e);
}
