package com.renvatro.android.vigicontrol.features.qr;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner screen used by IntentIntegrator.
 */
public class CustomScannerActivity extends CaptureActivity {
}
