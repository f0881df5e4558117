// Stand-in for the view properties the kotlin-android-extensions plugin generated from layout activity_round_map_legacy (the plugin is gone from current Kotlin), written from its caller RoundMapActivity.
package kotlinx.android.synthetic.main.activity_round_map_legacy

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.leinardi.android.speeddial.SpeedDialView
import com.renvatro.android.vigicontrol.R

/**
 * Each access runs findViewById again and fails with a NullPointerException when the id is
 * missing, whereas the plugin kept found views in a per-activity cache.
 */
val Activity.progress_circular get() = findViewById<ProgressBar>(R.id.progress_circular)!!
val Activity.contenedor get() = findViewById<FrameLayout>(R.id.contenedor)!!
val Activity.header get() = findViewById<View>(R.id.header)!!
val Activity.drawer get() = findViewById<View>(R.id.drawer)!!
val Activity.cl_arrive get() = findViewById<View>(R.id.cl_arrive)!!
val Activity.llmap get() = findViewById<View>(R.id.llmap)!!
val Activity.clList get() = findViewById<ConstraintLayout>(R.id.clList)!!
val Activity.recyclerview get() = findViewById<RecyclerView>(R.id.recyclerview)!!
val Activity.txtRouteTitle get() = findViewById<TextView>(R.id.txtRouteTitle)!!
val Activity.txtRouteDuration get() = findViewById<TextView>(R.id.txtRouteDuration)!!
val Activity.txtRouteRemain get() = findViewById<TextView>(R.id.txtRouteRemain)!!
val Activity.text_title get() = findViewById<TextView>(R.id.text_title)!!
val Activity.txtTitleCp get() = findViewById<TextView>(R.id.txtTitleCp)!!
val Activity.txtDetailCp get() = findViewById<TextView>(R.id.txtDetailCp)!!
val Activity.btnNumberCp get() = findViewById<TextView>(R.id.btnNumberCp)!!
val Activity.clSearch get() = findViewById<View>(R.id.clSearch)!!
val Activity.favCloseInfo get() = findViewById<View>(R.id.favCloseInfo)!!
val Activity.favStart get() = findViewById<ImageView>(R.id.favStart)!!
val Activity.iv_arrive get() = findViewById<ImageView>(R.id.iv_arrive)!!
val Activity.floatingActionButton get() = findViewById<SpeedDialView>(R.id.floatingActionButton)!!
