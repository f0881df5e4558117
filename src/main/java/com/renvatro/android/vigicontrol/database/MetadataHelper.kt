/*
 * Turns a login response into stored configuration and running services. processLoginResponse
 * parses the response into a Login and keeps it in the shared login field. It then runs
 * saveMetadata, saveManAliveData (only when user_2 is set), setProfile, getCustomImages and
 * finishSetup in that order, and each of these reads that field. Afterwards it loads checkpoints,
 * posts a UI update event and sets the Awcc flag from the user token.
 */
package com.renvatro.android.vigicontrol.database

import android.content.Context
import android.os.AsyncTask

import com.google.gson.Gson
import com.renvatro.android.vigicontrol.application.RenvaTroApplication
import com.renvatro.android.vigicontrol.features.common.CheckpointsDao
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository
import com.renvatro.android.vigicontrol.model.GenericEvent
import com.renvatro.android.vigicontrol.model.Login.Login
import com.renvatro.android.vigicontrol.model.SPImage
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository
import com.renvatro.android.vigicontrol.utils.AppParams
import com.renvatro.android.vigicontrol.utils.Constants
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTask
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTaskListener
import com.renvatro.android.vigicontrol.utils.ToolBox

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * The listener decides whether custom images are downloaded: with null, getCustomImages does
 * nothing.
 */
class MetadataHelper(
    val context: Context,
    private val isInForeground: Boolean,
    private val imageDownloadAsyncTaskListener: ImageDownloadAsyncTaskListener?
) {

    /**
     * Assigned only inside processLoginResponse, so the private helpers must run after that
     * assignment, or reading it throws UninitializedPropertyAccessException.
     */
    lateinit var login: Login

    /**
     * Returns false for a null response or a JSONException during parsing or setup, and true
     * otherwise; other exception types are not caught and propagate to the caller.
     */
    fun processLoginResponse(baseResponse: Any?): Boolean {
        val gson = Gson()
        if (baseResponse != null) {
            try {
                // Serializing with Gson and re-reading as JSONObject lets any response object be
                // parsed; a response that serializes to a non-object, such as an array, makes
                // JSONObject throw and the method returns false.
                val o = JSONObject(gson.toJson(baseResponse))
                login = Login(o)
                RenvaTroApplication.getAppContext().setLogin(login)
                saveMetadata()
                // Man-alive services are only touched for a logged-in second user; otherwise their
                // current state is left as it is.
                if (RenvaTroApplication.getAppContext().user_2 != null)
                    saveManAliveData()
                setProfile()
                getCustomImages()
                finishSetup()

                CheckpointsDao(context.applicationContext).get()

                EventBus.getDefault().post(GenericEvent(GenericEvent.TYPE_UPDATE_UI))
                // A null token leaves the Awcc flag unchanged; an empty token or one equal to
                // AppParams.OAUTH clears it, and any other token sets it.
                if (login.userToken != null) {
                    if (login.userToken.isEmpty()
                        || login.userToken == AppParams.OAUTH
                    )
                        RenvaTroApplication.getAppContext().setHasAwcc(false)
                    else
                        RenvaTroApplication.getAppContext().setHasAwcc(true)
                }

                return true
            } catch (e: JSONException) {
                e.printStackTrace()
                return false
            }

        } else {
            return false
        }
    }

    private fun saveMetadata() {
        // Copies the server's reader, alarm-code and heartbeat settings into the application in
        // one call, so all of them are replaced together on each login.
        RenvaTroApplication.getAppContext().setIpReaderConfiguration(
            login.ip,
            login.puerto,
            login.smsTel,
            login.callTel,
            login.email,
            login.sosAlarmCode,
            login.sosCancelAlarmCode,
            login.manAliveAlarmCode,
            login.testAlarmCode,
            login.newsAlarmCode,
            login.arrivalAlarmCode,
            login.departureAlarmCode,
            login.startedListeningBeaconAlarmCode,
            login.stoppedListeningBeaconAlarmCode,
            login.userLoginAlarmCode,
            login.userLogoutAlarmCode,
            login.noMoveAlarmCode,
            login.accountId,
            login.isHbControl,
            login.hbTime
        )
        RenvaTroApplication.getAppContext().setManAliveConfiguration(
            login.manAliveWaitForUserSeconds,
            login.manAliveEnabled,
            login.manAliveOfflineRandomMin,
            login.manAliveOfflineRandomMax
        )
        RenvaTroApplication.getAppContext().setCheckpointDistance(login.checkpointDistance)
        RenvaTroApplication.getAppContext().setTrackingEnabled(login.trackingEnabled)
        RenvaTroApplication.getAppContext().setTrackingDistance(login.trackingDistance)
        RenvaTroApplication.getAppContext().setTrackingTime(login.trackingTime)
        RenvaTroApplication.getAppContext().setNoMoveConfiguration(
            login.noMoveEnabled,
            login.noMoveDispersion,
            login.noMoveTimeForAlarm
        )
        SharedPreferencesRepository.setAccountId(login.accountId)
        // The stored token only changes when the new one is non-empty and different; services and
        // the Retrofit client are reset just in that case, so repeating a login with the same
        // token keeps them.
        if (login.userToken != null && login.userToken.length > 0 && login.userToken != SharedPreferencesRepository.getUserToken()) {
            ServiceGenerator.resetServices()
            SharedPreferencesRepository.setUserToken(login.userToken)
            RetrofitClient.clearClient()
        }
        SharedPreferencesRepository.setControlTiempoPrevioRonda(login.isControlTiempoPrevioRonda)
        SharedPreferencesRepository.setTiempoPrevioRonda(login.tiempoPrevioRonda)
        // Note the lowercase getversion accessor on Login, which is used as it stands.
        SharedPreferencesRepository.setPackageVersion(login.getversion())
    }

    private fun saveManAliveData() {
        // Reads the flag from the application, not from login; only 1 starts the service, and any
        // other value clears the date-time settings, cancels the service and wipes the offline
        // preferences file.
        if (RenvaTroApplication.getAppContext().manAliveEnabled == 1) {
            RenvaTroApplication.getAppContext().startManAliveConfigService()
        } else {
            RenvaTroApplication.getAppContext().clearManAliveDateTimeConfiguration()
            RenvaTroApplication.getAppContext().cancelManAliveConfigService()
            val manAliveOfflinePreferences =
                context.getSharedPreferences(
                    AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME,
                    Context.MODE_PRIVATE
                )
            val editor = manAliveOfflinePreferences.edit()
            editor.clear()
            editor.apply()
        }
    }

    private fun setProfile() {
        // Superior users get neither service; for others, tracking starts only when
        // trackingEnabled is 2 and no-move only when noMoveEnabled is 1, and neither is stopped
        // here otherwise.
        if (RenvaTroApplication.getAppContext().user_2 != null && RenvaTroApplication.getAppContext().user_2.getType() != Constants.USER_TYPE_SUPERIOR) {
            if (login.trackingEnabled == 2) {
                RenvaTroApplication.getAppContext().startGeoLocationReportService()
            }
            if (login.noMoveEnabled == 1) {
                RenvaTroApplication.getAppContext().startNoMoveService()
            }
        }
    }

    private fun getCustomImages() {
        if (imageDownloadAsyncTaskListener != null) {
            val imageBackgroundOld = SPImage(
                "",
                AppParams.PATH_IMAGE_BACKGROUND_OLD,
                login.image + AppParams.URL_IMAGE_BACKGROUND_OLD,
                0
            )
            // setDPI must return non-null here, because a null makes the !! throw a
            // NullPointerException that escapes processLoginResponse, which only catches
            // JSONException.
            val imageBackground = SPImage(
                "",
                AppParams.PATH_IMAGE_BACKGROUND,
                login.image + ToolBox.setDPI(AppParams.URL_IMAGE_BACKGROUND)!!,
                1
            )
            val imageLogo = SPImage(
                "",
                AppParams.PATH_IMAGE_LOGO,
                login.image + ToolBox.setDPI(AppParams.URL_IMAGE_LOGO)!!,
                1
            )
            // All three images go to one task on the shared thread pool, so they download off the
            // calling thread, and the result reaches the listener rather than this method.
            ImageDownloadAsyncTask(imageDownloadAsyncTaskListener).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                imageBackgroundOld,
                imageBackground,
                imageLogo
            )
        }
    }

    private fun finishSetup() {
        LogRepository.addLog("Try connection success.")
        RenvaTroApplication.getAppContext().startBeaconTrackingService()
        RenvaTroApplication.getAppContext().startHeartBeatService()
        // A missing config is stored as an empty string, so every login overwrites the config
        // saved by the previous one.
        if (login.config != null)
            SharedPreferencesRepository.setConfig(login.config.toString())
        else
            SharedPreferencesRepository.setConfig("")
    }

}
