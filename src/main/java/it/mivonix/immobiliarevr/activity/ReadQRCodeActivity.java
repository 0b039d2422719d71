/*
 * Shows a full-size QR reader inside a container and returns the first decoded text as a RESULT_OK
 * result under "key_qr_code", then finishes. The camera follows the lifecycle: it starts in
 * onResume and stops in onPause. It is also stopped as soon as a code is read, so it is released
 * before the activity closes.
 */
package it.mivonix.immobiliarevr.activity;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import it.mivonix.immobiliarevr.R;
import it.mivonix.immobiliarevr.utils.Constants;

public class ReadQRCodeActivity extends AppCompatActivity implements
        QRCodeReaderView.OnQRCodeReadListener {

    public static final String TAG = ReadQRCodeActivity.class.getSimpleName();
    @BindView(R.id.qrdecoderview_container)
    FrameLayout qrdecoderview_container;
    private QRCodeReaderView qrCodeReaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_read_qrcode);

        ButterKnife.bind(this);


        // If building the reader throws, the activity finishes with no result, so the caller is not
        // left waiting on an empty screen.
        try {

            //create qr code reader
            qrCodeReaderView = new QRCodeReaderView(
                    qrdecoderview_container.getContext());

            //set on qr code read listener
            qrCodeReaderView.setOnQRCodeReadListener(this);

            //use back camera
            qrCodeReaderView.setBackCamera();

            //add views
            qrdecoderview_container.removeAllViews();

            // Clearing the container first leaves exactly one reader, and it fills the container
            // in both directions.
            qrdecoderview_container.addView(
                    qrCodeReaderView,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));

        } catch (final Exception ex) {

            finish();
        }
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {

        qrCodeReaderView.stopCamera();

        Intent returnIntent = new Intent();

        returnIntent.putExtra(Constants.KEY_QR_CODE, text);

        setResult(RESULT_OK, returnIntent);

        finish();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The reader is null when construction failed in onCreate.
        if (qrCodeReaderView != null) {

            qrCodeReaderView.startCamera();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (qrCodeReaderView != null) {

            qrCodeReaderView.stopCamera();
        }
    }

}
