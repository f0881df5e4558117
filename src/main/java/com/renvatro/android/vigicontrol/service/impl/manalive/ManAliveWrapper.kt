/*
 * Runs a repeating check-in cycle on a private background thread: it fetches the next alarm time,
 * waits for it, shows a notification and waits for the user, then fetches again. `getNextAlarm`
 * starts a `ManAliveWrapperNextAlarm` task that calls back into `scheduleAlarm` or `retry`.
 * `scheduleAlarm` posts `manAliveStart`, which posts `manAliveEnd` for the end of the user window.
 * Either `manAliveEnd` (when no signal was sent) or `publishManAlive` (when the user answered)
 * posts a new fetch. All timing runs on one `Handler`, and state is shared through two preference
 * files and the application object.
 */
package com.renvatro.android.vigicontrol.service.impl.manalive

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import androidx.core.app.NotificationCompat

import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.application.RenvaTroApplication
import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository
import com.renvatro.android.vigicontrol.helper.notifications.NotificationHelper
import com.renvatro.android.vigicontrol.model.GenericEvent
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository
import com.renvatro.android.vigicontrol.utils.AppParams

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Controlador para la alarma de MANALIVE
 */
class ManAliveWrapper(private val ctx: Context) : IManAliveNextAlarm {
    /**
     * Holds the most recent fetch task; each call to `getNextAlarm` replaces it with a new one.
     */
    private var task: ManAliveWrapperNextAlarm? = null
    /**
     * Becomes true on the first successful `scheduleAlarm` and is never set back to false here.
     */
    var isStarted: Boolean = false
        private set
    /**
     * Started in `init`, so every runnable below runs in order on this single thread rather than
     * on the main thread.
     */
    var handlerThread: HandlerThread = HandlerThread("background-thread")
    /**
     * Each of these runnables is a fixed instance, so `removeCallbacks` can cancel a pending post
     * of that exact step.
     */
    private val retryRunnable = object : Runnable {
        override fun run() {
            getNextAlarm()
        }
    }

    private val nextManAliveRunnable = object : Runnable {
        override fun run() {
            manAliveStart()
        }
    }

    private val waitForUserEnd = object : Runnable {
        override fun run() {
            manAliveEnd()
        }
    }

    private val mHandler: Handler

    init {
        handlerThread.start()
        mHandler = Handler(handlerThread.looper)
    }


    /**
     * Called back when a fetch fails; the counter lives in the offline preferences, so it survives
     * across runs. With counts 0 and 1 it schedules another fetch, and at 2 it falls back to a
     * locally chosen time.
     */
    override fun retry() {
        val prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val retries = prefs.getInt("retries", 0)

        //Ya se intentó traer la hora y falló 2 veces, para la tercera se programa según el parámetro de OFFLINE
        if (retries == 2) {
            // Clearing also drops "retries", so the next failure sequence starts again from zero.
            val prefEditor = prefs.edit()
            prefEditor.clear()
            prefEditor.putBoolean("offline", true)
            prefEditor.apply()

            LogRepository.addLog("MAN_ALIVE NEXT OFFLINE CONTROL CONFIGURED")

            val nextAlarm = Calendar.getInstance()
            val random: Random = Random()
            val ctxMin = RenvaTroApplication.getAppContext()
            //Calcular el rango desde el que volverá a iterar
            val max: Int
            // Picks the bound passed to `nextInt`. With min=max=5 the result is 5 to 9 minutes,
            // and with min=max=0 the fallback gives 0 to 9. With different values such as min=3
            // and max=8 the bound is 10, giving 3 to 12.
            if ((ctxMin.manAliveOfflineRandomMax - ctxMin.manAliveOfflineRandomMin) == 0) {
                max = if (ctxMin.manAliveOfflineRandomMax > 0)
                    ctxMin.manAliveOfflineRandomMax
                else
                //FALLBACK: si llegara a ser cero
                    10
            } else {
                max = 10
            }
            //Se obtiene el número aleatorio para la próxima alarma
            val minutes: Int = ctxMin.manAliveOfflineRandomMin + random.nextInt(max)

            nextAlarm.add(Calendar.MINUTE, minutes)
            Log.i(TAG, "OFFLINE RANDOM " + minutes)

            // Goes through the same path as a server-provided time, so the offline alarm behaves
            // exactly like a normal one.
            scheduleAlarm(nextAlarm.timeInMillis)

        } else {
            val prefEditor = prefs.edit()
            val retriesPlus1: Int = retries + 1
            prefEditor.putInt("retries", retriesPlus1)
            prefEditor.apply()
            Log.i(TAG, "empieza reintento ")

            // Retries the fetch after 20,000 ms; the count goes 0 to 1, then 1 to 2, and only the
            // third failure reaches the offline branch.
            mHandler.postDelayed(retryRunnable, 5 * 4000.toLong())
        }
    }

    override fun onError(errorCode: Int) {}


    override fun scheduleAlarm(timeL: Long) {
        setAlarms(timeL)

        // `isStarted` only records that at least one alarm has been scheduled.
        if (!isStarted) this.isStarted = true
    }

    fun getNextAlarm() {
        if (mHandler != null) {
            // Drops any pending retry so that a retry does not start a second fetch after this
            // one.
            mHandler.removeCallbacks(retryRunnable)
        }
        val ctx = RenvaTroApplication.getAppContext()

        // Without a server address and user, no task runs and nothing is rescheduled, so the cycle
        // stops until something calls this method again.
        if (ctx.ip == null || ctx.user_2 == null) return //No hay cuenta y servidor cargado

        task = ManAliveWrapperNextAlarm()
        task!!.setListener(this)
        task!!.execute()
    }


    /***************************************************
     * Functions for manage Alarms
     */
    fun setAlarms(timeL: Long) {
        // Removes pending retry and start posts and wipes the check-in preferences, including the
        // previous "manAliveSendStatus", before arming a new alarm.
        cleanAlarms()

        Log.i(TAG, "Creando alarmas")
        val startTime = Calendar.getInstance()
        startTime.setTimeInMillis(timeL)

        val endTime = startTime.clone() as Calendar
        val ctx: RenvaTroApplication = RenvaTroApplication.getAppContext()
        // The user window is `manAliveWaitForUserSeconds` long. For example, a start of 10:00:00
        // with 300 seconds gives an end of 10:05:00.
        endTime.add(Calendar.SECOND, ctx.manAliveWaitForUserSeconds)

        RenvaTroApplication.getAppContext().setManAliveConfigurationDatetime(startTime.timeInMillis, endTime.timeInMillis)

        val sdf = SimpleDateFormat("yyyyMMdd HHmmss", Locale.US)
        Log.i(TAG, "Configurado start: " + sdf.format(startTime.time).toString())
        Log.i(TAG, "Configurado end: " + sdf.format(endTime.time).toString())

        //Logica de alarma tipo 2 (con run() and post)
        if (mHandler != null) {
            val currentTime = Calendar.getInstance()
            // If the start time has already passed, this delay is negative, and `Handler` treats a
            // negative delay as zero, so the start runs at once.
            val triggerTime = startTime.timeInMillis - currentTime.timeInMillis
            Log.d(TAG, "next user Start in: " + triggerTime + " mS")
            mHandler.postDelayed(nextManAliveRunnable, triggerTime)
        }
    }

    fun cleanAlarms() {
        Log.i(TAG, "Limpiando alarmas")
        if (mHandler != null) {
            mHandler.removeCallbacks(retryRunnable)
            mHandler.removeCallbacks(nextManAliveRunnable)
        }

        val settings = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.MAN_ALIVE_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.clear()
        editor.apply()
    }


    /********************************************************************
     * Functions and callbacks
     */
    fun manAliveStart() {
        // Acts only once the current time is past the stored start, a user exists and
        // `manAliveEnabled` is 1; otherwise it returns without posting anything further.
        Log.i(TAG, "ManALive Start user action")
        if (mHandler != null)
            mHandler.removeCallbacks(nextManAliveRunnable)

        //Validamos que estemos en el horario
        val currentTime = Calendar.getInstance()
        val now = currentTime.time
        val ctx = RenvaTroApplication.getAppContext()
        val startDate = Date(ctx.manAliveStartMillis)

        val end = Calendar.getInstance()
        end.timeInMillis = ctx.manAliveEndMillis

        if (now.after(startDate)) {
            if (ctx.user_2 == null) {
                //No hay Usuario
                return
            }
            if (ctx.manAliveEnabled != 1) {
                //NO TIENE POR QUE MANDAR NADA Y ESTE PASO NO TENDERÍA QUE EJECUTARSE
                return
            }

            // Resets the flags that `manAliveEnd` and `isManAliveOn` read, so a new window begins
            // as "not sent".
            val settings = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.MAN_ALIVE_PREFERENCES_NAME, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putBoolean("manAliveSendStatus", false)//pasar a access service
            editor.putBoolean("failed_pattern", false)//pasar a access service
            editor.apply()

            LogRepository.addLog("MAN_ALIVE START")


            // Only the ENABLE_BUTTON action is broadcast, because setting `action` replaces the
            // one given to the constructor.
            val intent = Intent("com.renvatro.android.cleanapp.MAN_ALIVE_CHECK")
            intent.action = "com.renvatro.android.cleanapp.MAN_ALIVE_ENABLE_BUTTON"
            this.ctx.sendBroadcast(intent)

            Log.i(TAG, "ManALive Start Broadcast start")
            LogRepository.addLog("ManALive Start Broadcast start")


            showNotification()

            //Avisar por eventbus que empezó el hombre vivo
            EventBus.getDefault().post(GenericEvent(GenericEvent.TYPE_MAN_ALIVE))

            //Mandar a esperar a que el usuario tenga que notificar (wait for user)
            val endTime = end.timeInMillis - now.time

            Log.i(TAG, "Waiting " + endTime + "mS to user's notification")
            // Waits the rest of the window measured from now to the stored end. For example,
            // starting at 10:00:20 with an end of 10:05:00 gives 280,000 ms.
            mHandler!!.postDelayed(waitForUserEnd, endTime)


        }
    }

    /**
     * Closes the user window by disabling the button through a broadcast and removing the
     * notification.
     */
    fun manAliveEnd() {

        val intent = Intent("com.renvatro.android.cleanapp.MAN_ALIVE_CHECK")
        intent.action = "com.renvatro.android.cleanapp.MAN_ALIVE_DISABLE_BUTTON"
        this.ctx.sendBroadcast(intent)

        Log.i(TAG, "End user time")

        val newManAliveNot = NotificationHelper(ctx)
        newManAliveNot.cancellById(NotificationHelper.MAN_ALIVE_NOTIF_ID)

        if (mHandler != null)
            mHandler.removeCallbacks(waitForUserEnd)

        val settings = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.MAN_ALIVE_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val manAliveSended = settings.getBoolean("manAliveSendStatus", false)

        // Fetches again only when the user did not send the signal. The offline counters are
        // cleared first, so the next fetch gets a fresh set of retries.
        if (!manAliveSended && RenvaTroApplication.getAppContext().user_2 != null) {
            Log.i(TAG, "señal no enviada por el usuario")

            val prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, Context.MODE_PRIVATE)
            val prefEditor = prefs.edit()
            prefEditor.clear()
            prefEditor.apply()

            mHandler.postDelayed(retryRunnable, 2 * 5000.toLong())
        }
    }


    /**
     * Marks the user's answer: it cancels the pending window end, so `manAliveEnd` does not run
     * for this window, and requests the next alarm after 10 seconds.
     */
    fun publishManAlive() {
        Log.i(TAG, "User has notified")
        if (mHandler != null)
            mHandler.removeCallbacks(waitForUserEnd)
        val notPanel = NotificationHelper(ctx)
        notPanel.cancellById(NotificationHelper.MAN_ALIVE_NOTIF_ID)

        mHandler.postDelayed(retryRunnable, 2 * 5000.toLong())
    }


    /**
     * Builds the alert that sends the user into the app, with an optional sound and a configurable
     * title.
     */
    fun showNotification() {
        val startMainActivity = Intent(ctx, SplashActivity::class.java)

        startMainActivity.action = Intent.ACTION_MAIN
        startMainActivity.addCategory(Intent.CATEGORY_LAUNCHER)
        // Opens the launcher entry point, so tapping the notification starts the app as if from
        // the home screen.
        val runAppPendingIntent = PendingIntent.getActivity(ctx, 0, startMainActivity, PendingIntent.FLAG_IMMUTABLE)


        val manAliveRingtone = RenvaTroApplication.getAppContext().manAliveRingtone
        var customSound = RenvaTroApplication.getAppContext().isManAliveRingtoneCustom
        var soundUri: Uri? = null

        try {
            // A built-in tone is looked up as a lowercase raw resource of this package, while a
            // custom tone is stored as a full URI string. If parsing throws, `soundUri` stays null
            // and the notification has no sound.
            soundUri = if (!customSound)
                Uri.parse("android.resource://" + ctx.packageName + "/raw/" + manAliveRingtone.lowercase(Locale.getDefault()))
            else
                Uri.parse(manAliveRingtone)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        var NotificationTextConfig: String
        try {
            val config_parametro = JSONObject(
                SharedPreferencesRepository.getConfig()
            )
            // Uses the configured button name when it is non-empty; an empty value or JSON that
            // cannot be parsed falls back to the string resource.
            NotificationTextConfig = if (!config_parametro.optString("btnHomeHombreVivoNombre").contentEquals("")){
                config_parametro.optString("btnHomeHombreVivoNombre")
            }else{
                ctx.getString(R.string.hombre_vivo)

            }
        }catch (e: JSONException){
            NotificationTextConfig = ctx.getString(R.string.hombre_vivo)
            e.printStackTrace()
        }
        val notPanel = NotificationHelper(ctx)
        val n: NotificationCompat.Builder = notPanel.getHighPriorityNotificationChannel(ctx.getText(R.string.app_name).toString(), NotificationTextConfig)

        n.setContentIntent(runAppPendingIntent)
        if (soundUri != null)
            n.setSound(soundUri)


        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NotificationHelper.MAN_ALIVE_NOTIF_ID, n.build())

        // On Android 8 and later the channel decides the notification sound, so the tone is also
        // played directly. Any failure here, such as a null ringtone, is caught and only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                RingtoneManager.getRingtone(ctx, soundUri).play()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private const val TAG = "@_ManAliveWrapperNext"

        /**
         * Reports whether a window is open now and still waiting for the user.
         */
        fun isManAliveOn(): Boolean {
            val settings = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.MAN_ALIVE_PREFERENCES_NAME, Context.MODE_PRIVATE)

            val ctx = RenvaTroApplication.getAppContext()
            val startDate = Date(ctx.manAliveStartMillis)
            val endDate = Date(ctx.manAliveEndMillis)
            val currentDate = Date()

            // Both bounds are strict, so this is false at exactly the start or end instant, and it
            // is false as soon as the send status is true.
            return (currentDate.after(startDate)
                    && currentDate.before(endDate)
                    && !settings.getBoolean("manAliveSendStatus", false))
        }
    }
}
