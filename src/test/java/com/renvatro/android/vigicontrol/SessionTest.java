/*
 * Robolectric tests for login, logout and account changes, run against the test server whose
 * events() record what the app uploads. A login or logout is recognised by the event's zone value
 * through isZone. firstRunOnAccount sets the device id, associates the server, picks an account in
 * the selector and logs in, and the target-change and end-of-shift tests build on it. confirm
 * presses a dialog's positive button and runs the posted work. answerCamera plays the camera app
 * by filling the empty picture file and returning RESULT_OK.
 */
package com.renvatro.android.vigicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.home.usecase.LoginResponseListener;
import com.renvatro.android.vigicontrol.features.home.usecase.TryLoginUseCase;
import com.renvatro.android.vigicontrol.features.login.LoginActivity;
import com.renvatro.android.vigicontrol.features.selectaccount.SelectAccountActivity;
import com.renvatro.android.vigicontrol.model.Login.Login;
import com.renvatro.android.vigicontrol.features.targetchange.TargetActivity;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Jobs 1 and 3 to 7: account choice, login and its refusals, selfie, offline login, target change, end of shift. */
public class SessionTest extends AppTest {
    /** The stand-in's device with a VigiControl user: its login answer carries a userToken (awcc). */
    private static final String AWCC_IMEI = "358240051111128";

    private static boolean isZone(JsonObject event, String zone) {
        return zone.equals(event.get("eventZone").getAsString());
    }

    private static void confirm() {
        // Idling the main looper runs what the confirmation posted before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the account at the given spinner position on a selector (SelectAccount or Target) once the dealer's accounts loaded. */
    private void pickAccount(Activity selector, int position) {
        Spinner spinner = selector.findViewById(R.id.act_select_spinner_obj);
        // The selector is ready once its adapter holds exactly two accounts.
        waitFor("accounts", () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        spinner.setSelection(position);
        click(selector, R.id.act_select_btn_select);
    }

    /** Job 1 with an awcc device: server, then the account selector (2 accounts), then login as the guard. */
    private HomeActivity firstRunOnAccount(int position, String user, String password) {
        // The device id is set before association, so the server answers as it does for this
        // device.
        SharedPreferencesRepository.setUuidImei(AWCC_IMEI);
        associateServer();
        pickAccount(launch(SelectAccountActivity.class, waitForStart(SelectAccountActivity.class)), position);
        LoginActivity login = launch(LoginActivity.class, waitForStart(LoginActivity.class));
        type(login, R.id.inputUser, user);
        type(login, R.id.inputPass, password);
        click(login, R.id.buttonIngresar);
        Intent home = waitForStart(HomeActivity.class);
        // Home is launched only after the login configuration has set the application's awcc flag.
        waitFor("login config", () -> RenvaTroApplication.getAppContext().getHasAwcc());
        return launch(HomeActivity.class, home);
    }

    @Test
    public void anOfflineAccountSelectorAsksAgainWhenTheGuardTapsSelect() {
        SharedPreferencesRepository.setUuidImei(AWCC_IMEI);
        associateServer();
        Intent selector = waitForStart(SelectAccountActivity.class);
        // The server stops after the selector's start but before its launch, so its account
        // request fails and shows the connection error toast.
        server.stop();
        SelectAccountActivity screen = launch(SelectAccountActivity.class, selector);
        waitFor("the failed list", () -> screen.getString(R.string.error_conexion_login).equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toasts makes the second wait need a new toast, triggered by the select
        // button.
        ShadowToast.reset();
        click(screen, R.id.act_select_btn_select);
        waitFor("the list asked again", () -> screen.getString(R.string.error_conexion_login).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String boundAccount() {
        // The server's device record for this id gives the account it is now bound to.
        return server.devices().stream().filter(d -> AWCC_IMEI.equals(d.get("imei").getAsString()))
                .findFirst().get().get("accountId").getAsString();
    }

    @Test
    public void loginReachesHomeAndSendsTheLoginEventThenLaterStartsGoHome() {
        loginAs("guardia", "guardia123");
        assertEquals("guardia", RenvaTroApplication.getAppContext().getUser_2().getUser());
        JsonObject event = waitForEvent("USER_LOGIN", e -> isZone(e, "10"));
        assertEquals(IMEI, event.get("IMEI").getAsString());

        // With the session still stored, a fresh splash goes straight to home.
        launch(SplashActivity.class, null);
        waitForStart(HomeActivity.class);
    }

    @Test
    public void firstRunWithTwoAccountsBindsTheChosenOneAndLogsIn() {
        firstRunOnAccount(1, "nocturno", "nocturno123");
        // Spinner position 1 binds account "102".
        assertEquals("102", boundAccount());
        waitForEvent("USER_LOGIN", e -> isZone(e, "10"));
        // The account id comes from the login answer, so the test waits for it.
        waitFor("account of the login answer", () -> "102".equals(RenvaTroApplication.getAppContext().getAccountId()));
        assertEquals("nocturno", RenvaTroApplication.getAppContext().getUser_2().getUser());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() {
        associateServer();
        LoginActivity login = launch(LoginActivity.class, waitForStart(LoginActivity.class));
        type(login, R.id.inputUser, "guardia");
        // With the password empty, the attempt stops at the incomplete-data toast.
        click(login, R.id.buttonIngresar);
        assertEquals(login.getString(R.string.error_datos_incompletos_login), ShadowToast.getTextOfLatestToast());

        type(login, R.id.inputPass, "wrong");
        click(login, R.id.buttonIngresar);
        View error = login.findViewById(R.id.labelClaveError);
        // A wrong password shows the error label, sets no user and sends no event.
        waitFor("wrong password message", () -> error.getVisibility() == View.VISIBLE);
        assertNull(RenvaTroApplication.getAppContext().getUser_2());
        assertTrue(server.events().isEmpty());
    }

    @Test
    public void selfieUserTakesAPictureThatTheLoginEventNames() throws Exception {
        associateServer();
        LoginActivity login = launch(LoginActivity.class, waitForStart(LoginActivity.class));
        AutoCompleteTextView user = login.findViewById(R.id.inputUser);
        // The users list is loaded before typing, so the user field has its suggestions.
        waitFor("the account's users", () -> user.getAdapter() != null);
        type(login, R.id.inputUser, "selfie");
        type(login, R.id.inputPass, "selfie123");
        click(login, R.id.buttonIngresar);
        assertEquals(login.getString(R.string.get_selfie), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();

        // The capture request asks for the front camera.
        assertTrue(answerCamera(login).getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false));
        File[] pictures = login.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);

        HomeActivity home = launch(HomeActivity.class, waitForStart(HomeActivity.class));
        JsonObject event = waitForEvent("USER_LOGIN", e -> isZone(e, "10"));
        String name = pictures[0].getName();
        // The event's imageId is the file name between the first underscore and the last dot, so
        // "IMG_ab12.jpg" gives "ab12".
        assertEquals(name.substring(name.indexOf('_') + 1, name.lastIndexOf('.')), event.get("imageId").getAsString());

        // the end of the shift asks this user for a selfie as well
        List<?> users = (List<?>) field(home, "userAccounts");
        waitFor("the account's users", () -> !users.isEmpty());
        // Ending the shift takes a confirmation, a selfie prompt and the camera before the splash
        // starts.
        click(home, R.id.contenedorTimer);
        confirm();
        assertEquals(home.getString(R.string.end_selfie), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        answerCamera(home);
        waitForStart(SplashActivity.class);
    }

    /** The camera app answers the screen's picture request: it writes its picture where it was asked to. Returns the request. */
    private static Intent answerCamera(Activity screen) throws Exception {
        Intent camera;
        // Activities started for other reasons are skipped until the image capture request.
        do {
            camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction()));
        // Only zero-length files get a JPEG, which fills the empty file the app made for the
        // capture and leaves earlier pictures as they are.
        for (File picture : screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            if (picture.length() == 0) {
                try (FileOutputStream out = new FileOutputStream(picture)) {
                    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        return camera;
    }

    @Test
    public void offlineTheStoredLoginLetsAKnownUserIn() {
        loginAs("guardia", "guardia123");
        // After a logout, with the SMS fallback on and the server stopped, the login must go by
        // the stored credentials.
        RenvaTroApplication.getAppContext().logout();
        // the guard's SMS fallback (alarm settings): the login event goes by SMS when the server is out of reach
        SharedPreferencesRepository.setSmsEnabled(true);
        server.stop();
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.inputUser, "guardia");
        type(login, R.id.inputPass, "guardia123");
        click(login, R.id.buttonIngresar);
        waitForStart(HomeActivity.class);
        assertEquals("guardia", RenvaTroApplication.getAppContext().getUser_2().getUser());
    }

    @Test
    public void aLoginTryThatCannotReachTheServerReportsTheError() {
        associateServer();
        waitForStart(LoginActivity.class);
        server.stop();
        // A one-element array lets the anonymous listener set the flag, and only onError sets it.
        boolean[] failed = new boolean[1];
        new TryLoginUseCase(app, new LoginResponseListener() {
            @Override
            public void onManAliveCheck(Login loginData) {
            }

            @Override
            public void onUnallocatedAccount() {
            }

            @Override
            public void onError() {
                failed[0] = true;
            }
        }).tryLogin();
        waitFor("the error", () -> failed[0]);
    }

    @Test
    public void targetChangeSwitchesAccountAndLogsInAgainSilently() {
        HomeActivity home = firstRunOnAccount(0, "guardia", "guardia123");
        assertEquals("101", boundAccount());
        RecyclerView drawer = home.findViewById(R.id.list_nav);
        View targets = null;
        // The drawer row is found by its title text; if several rows match, the last one wins.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView title = drawer.getChildAt(i).findViewById(R.id.nav_item_txt);
            if (title.getText().toString().equals(home.getString(R.string.my_targets))) {
                targets = drawer.getChildAt(i);
            }
        }
        targets.performClick();
        // Confirming the target change sends a logout event in zone "11".
        confirm();
        waitForEvent("USER_LOGOUT", e -> isZone(e, "11"));

        pickAccount(launch(TargetActivity.class, waitForStart(TargetActivity.class)), 1);
        Intent next = waitForStart(HomeActivity.class);
        // The new account's id travels to home as the TargetActivity.newAccount extra.
        assertEquals("102", next.getStringExtra(TargetActivity.newAccount));
        assertEquals("102", boundAccount());
        // Logging in again silently sends a second login event.
        waitFor("second USER_LOGIN", () -> server.events().stream().filter(e -> isZone(e, "10")).count() == 2);
        assertEquals("guardia", RenvaTroApplication.getAppContext().getUser_2().getUser());
    }

    @Test
    public void endOfShiftSendsTheLogoutAndReturnsToTheAccountSelector() {
        HomeActivity home = firstRunOnAccount(1, "nocturno", "nocturno123");
        click(home, R.id.contenedorTimer);
        assertEquals(home.getString(R.string.fin_guardia), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        JsonObject logout = waitForEvent("USER_LOGOUT", e -> isZone(e, "11"));
        // The logout event carries the device id set by firstRunOnAccount.
        assertEquals(AWCC_IMEI, logout.get("IMEI").getAsString());
        Intent splash = waitForStart(SplashActivity.class);
        assertNull(RenvaTroApplication.getAppContext().getUser_2());
        assertTrue(home.isFinishing());

        // the splash opens the selector from the switch-objective extra, then again from the login-config answer
        // (logged out, awcc) with the session token and the device's account
        launch(SplashActivity.class, splash);
        // The first start of the selector is skipped and the second one is kept, since it carries
        // the account id.
        waitForStart(SelectAccountActivity.class);
        Intent selector = waitForStart(SelectAccountActivity.class);
        assertEquals("102", selector.getStringExtra(SelectAccountActivity.EXTRA_ACCOUNT_ID));
        Spinner accounts = launch(SelectAccountActivity.class, selector).findViewById(R.id.act_select_spinner_obj);
        waitFor("accounts", () -> accounts.getAdapter() != null);
        // The selector preselects the bound account "102", shown as "Deposito Sur".
        assertEquals("Deposito Sur", accounts.getSelectedItem().toString());
    }
}
