/*
 * Shows two pictures fetched over the network from a "/gallery/" path on a server whose protocol,
 * host and port come from the application context. onCreate copies up to four string extras into
 * fields, and only then calls findAndInitViews, which reads those fields. For each picture, an
 * empty path shows a default drawable, and any other path starts a background AsyncTask that
 * downloads and decodes the image and sets it on its ImageView. SwitchPicture later reuses the
 * account ImageView to show a second image and reveals a text label.
 */
package com.renvatro.android.vigicontrol.features.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;

import java.io.InputStream;
import java.util.Objects;

public class PictureActivity extends RenvaTroActivity {

    /**
     * Keys for the intent extras read in onCreate; the value of ACCOUNT_PHOTO is not the same text
     * as its name, so senders must use the constant rather than a literal.
     */
    public static final String ACCOUNT_PHOTO = "PHOTO_ACCOUNT";
    public static final String ACCOUNT_USER_PHOTO = "ACCOUNT_USER_PHOTO";
    public static final String ACCOUNT_USER_PATENT = "ACCOUNT_USER_PATENT";
    public static final String ACCOUNT_USER_PHOTO_PATENT = "ACCOUNT_USER_PHOTO_PATENT";

    /**
     * Image paths relative to the gallery base URL; the empty string means "not supplied" and is
     * what findAndInitViews tests for.
     */
    private String photoPath = "";
    private String patentPath = "";
    private String patent="";
    private String photoPathUser="";
    /**
     * Holds the URL most recently built by getUrlBase, which rebuilds it on every call.
     */
    private String urlBase="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);

        if(getIntent().getExtras() != null){
            // Each field is overwritten only when its extra is present, so an absent key keeps the
            // "" default and later leads to the default-picture branch.
            if(!Objects.equals(getIntent().getExtras().getString(ACCOUNT_PHOTO), null))
                photoPath = getIntent().getExtras().getString(ACCOUNT_PHOTO);

            if(!Objects.equals(getIntent().getExtras().getString(ACCOUNT_USER_PHOTO), null))
                photoPathUser = getIntent().getExtras().getString(ACCOUNT_USER_PHOTO);

            if(!Objects.equals(getIntent().getExtras().getString(ACCOUNT_USER_PHOTO_PATENT), null))
                patentPath = getIntent().getExtras().getString(ACCOUNT_USER_PHOTO_PATENT);

            if(!Objects.equals(getIntent().getExtras().getString(ACCOUNT_USER_PATENT), null))
                patent = getIntent().getExtras().getString(ACCOUNT_USER_PATENT);
        }


        // Has to stay after the extras are copied, because it builds the download URLs from these
        // fields.
        findAndInitViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void findAndInitViews() {
        setBackgroundImage();

        if(Objects.equals(photoPath,""))
            ((ImageView)findViewById(R.id.accountPic)).setImageResource( R.drawable.ic_default_photo);
        else
            new PictureActivity.DownloadImageTask((ImageView) findViewById(R.id.accountPic))
            .execute(getUrlBase()+ photoPath);

        if(!Objects.equals(photoPathUser, ""))
            new PictureActivity.DownloadUserImageTask((ImageView) findViewById(R.id.accountUserPic)).execute(getUrlBase()+ photoPathUser);
        else{
            // A missing user photo also shows a long toast before falling back to the default
            // icon.
            Toast.makeText(PictureActivity.this,R.string.no_user_photo, Toast.LENGTH_LONG).show();
            ((ImageView)findViewById(R.id.accountUserPic)).setImageResource( R.drawable.ic_default_photo);
        }
    }

    /**
     * Same download logic as DownloadImageTask; only the logged message differs.
     */
    private class DownloadUserImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadUserImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Runs off the UI thread; try-with-resources closes the stream, and any exception from the
         * URL, the connection or decoding is logged and leaves the result null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                LogRepository.addLog("Error al obtener imagen del usuario");
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Runs on the UI thread; a null bitmap from a failed download leaves the view with no
         * image.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                LogRepository.addLog("Error al obtener imagen de la cuenta");
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Hides the switch button after one tap, shows the patent text, and downloads the patent image
     * into the same accountPic view, replacing the account photo; unlike findAndInitViews, an
     * empty patentPath is not checked and the bare base URL is requested.
     */
    public void SwitchPicture(View view){
        //listener para cambiar el estado de las fotos y tambien su lbl

        ((Button)findViewById(R.id.btnSwitchPicture)).setVisibility(View.GONE);

        TextView aux = (TextView)findViewById(R.id.lblPatente);
        aux.setText(patent);
        aux.setVisibility(View.VISIBLE);

        new PictureActivity.DownloadImageTask((ImageView) findViewById(R.id.accountPic)).execute(getUrlBase()+ patentPath);
    }

    /**
     * Reads protocol, ip and port from the application context on each call, so a change there is
     * picked up by the next download; the port is turned into text with String.valueOf.
     */
    private String getUrlBase(){
        String protocol = "";
        protocol = RenvaTroApplication.getAppContext().getProtocol();

        String port="";
        port = String.valueOf(RenvaTroApplication.getAppContext().getPort());

        urlBase = protocol + "://" + RenvaTroApplication.getAppContext().getIp() + ":" + port +"/gallery/";
        return urlBase;
    }
}
