/*
 * Shows a list of rounds in one of two modes chosen by isGrouped. Ungrouped, rounds go into a
 * SortedList ordered by start hour and then minute, and its adapter callback notifies this adapter
 * as items arrive. Grouped, they are appended in the given order to rondaGroupedList, where
 * entries flagged isHeader draw as separators. onBindViewHolder and getItemCount both branch on
 * isGrouped, so the flag must match the list that was filled. Each bind reloads the localized
 * schedule strings that getDescriptionText reads, and tapping a non-header row passes its Ronda,
 * kept in the view tag, to the optional listener.
 */
package com.renvatro.android.vigicontrol.features.roundmap

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.features.roundmap.model.Ronda
import java.util.Calendar

/**
 * [RecyclerView.Adapter] that can display a [Ronda] and makes a call to the
 * specified [OnListFragmentInteractionListener].
 */
class MyRoundRecyclerViewAdapter
(private val mListener: RoundListFragment.OnListFragmentInteractionListener?) : RecyclerView.Adapter<MyRoundRecyclerViewAdapter.ViewHolder>() {

    // Set this before addRondas, since it decides which list receives the rounds as well as which
    // list is counted and bound.
    var isGrouped = false
    // Holds the last sorted position whose start time today is already past; addRondas returns it
    // when not grouped.
    private var itemInTime = 0
    val rondaGroupedList = ArrayList<Ronda>()
    // These stay empty until the first bind fills them from resources, so getDescriptionText
    // returns usable text only after onBindViewHolder has run.
    private var allDays: String = ""
    private var allWeek: String = ""
    private var everyDate: String = ""
    private var monday: String = ""
    private var tuesday: String = ""
    private var wednesday: String = ""
    private var thursday: String = ""
    private var friday: String = ""
    private var saturday: String = ""
    private var sunday: String = ""
    private var onDate: String = ""

    private val mOnClickListener: View.OnClickListener

    init {
        // Reads the Ronda from the clicked view's tag, so every clickable row must have its tag
        // set before it gets this listener.
        mOnClickListener = View.OnClickListener { v ->

            // Notify the listener that an item has been selected.
            val item = v.tag as Ronda
            mListener?.onListFragmentInteraction(item)
        }
    }

    // The SortedListAdapterCallback forwards inserts and changes to this adapter's notify methods,
    // so the sorted path needs no manual notification.
    private val rondaSortedList: SortedList<Ronda> = SortedList(Ronda::class.java, object : SortedListAdapterCallback<Ronda>(this) {

        // Orders by hour and then minute, both parsed with toInt(); for example 08:30 against
        // 08:15 has equal hours, and minutes 30 > 15 give 1. If either starthour is null the two
        // rounds compare as equal.
        override fun compare(o1: Ronda, o2: Ronda): Int {

            if(o1.starthour != null && o2.starthour != null){
                if(o1.starthour!!.toInt() > o2.starthour!!.toInt()){
                    return 1
                }else if(o1.starthour!!.toInt() < o2.starthour!!.toInt()){
                    return -1
                }

                if(o1.startminutes!!.toInt() > o2.startminutes!!.toInt()){
                    return 1
                }else if(o1.startminutes!!.toInt() < o2.startminutes!!.toInt()){
                    return -1
                }
            }

            return 0
        }

        override fun areContentsTheSame(oldItem: Ronda, newItem: Ronda): Boolean {
            return oldItem == newItem
        }

        // Rounds with the same id count as the same item, and areContentsTheSame then decides
        // whether the row needs rebinding.
        override fun areItemsTheSame(item1: Ronda, item2: Ronda): Boolean {
            return item1.id == item2.id
        }
    })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_round, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The strings are loaded here because the adapter has no Context of its own; they must be
        // set before getDescriptionText is called below.
        allDays = holder.itemView.context.getString(R.string.every_day)
        allWeek = holder.itemView.context.getString(R.string.every_week)
        everyDate = holder.itemView.context.getString(R.string.every_moth_day)
        monday = holder.itemView.context.getString(R.string.monday_day)
        tuesday = holder.itemView.context.getString(R.string.tuesday_day)
        wednesday = holder.itemView.context.getString(R.string.wednesday_day)
        thursday=holder.itemView.context.getString(R.string.thursday_day)
        friday=holder.itemView.context.getString(R.string.friday_day)
        saturday=holder.itemView.context.getString(R.string.saturday_day)
        sunday=holder.itemView.context.getString(R.string.sunday_day)
        onDate=holder.itemView.context.getString(R.string.in_the_date)

        if(isGrouped){
            val myRonda = rondaGroupedList[position]

            // Header entries show only the separator and get no click listener, so their tag is
            // never passed to the listener.
            if(myRonda.isHeader){
                val layoutSeparator = holder.mView.findViewById<View>(R.id.layoutSeparator)
                layoutSeparator.visibility = View.VISIBLE

                val roundItem = holder.mView.findViewById<View>(R.id.roundItem)
                roundItem.visibility = View.INVISIBLE
                holder.mView.tag = myRonda
                holder.mView.setOnClickListener(null)

            }else{
                //No header
                val layoutSeparator = holder.mView.findViewById<View>(R.id.layoutSeparator)
                layoutSeparator.visibility = View.INVISIBLE

                val roundItem = holder.mView.findViewById<View>(R.id.roundItem)
                roundItem.visibility = View.VISIBLE

                // The non-null assertions mean a non-header round missing programtype, dayofweek
                // or dayofmonth throws during bind.
                holder.mDescriptionView.text = getDescriptionText(myRonda.programtype!!.toInt(), myRonda.dayofweek!!.toInt(), myRonda.dayofmonth!!.toInt())
                holder.mContentView.text = myRonda.usuCnombre
                // With starthour "9" and startminutes "5" this shows "9:05"; only the minutes are
                // padded.
                holder.mTime.text = "${myRonda.starthour}:${getMinutes(myRonda.startminutes!!)}"
                holder.mView.tag = myRonda
                holder.mView.setOnClickListener(mOnClickListener)
            }

        }else{
            val myRonda = rondaSortedList[position]

            holder.mDescriptionView.text = getDescriptionText(myRonda.programtype!!.toInt(), myRonda.dayofweek!!.toInt(), myRonda.dayofmonth!!.toInt())
            // The ungrouped mode shows the round's name, where the grouped mode shows usuCnombre.
            holder.mContentView.text = myRonda.name
            holder.mTime.text = "${myRonda.starthour}:${getMinutes(myRonda.startminutes!!)}"
            holder.mView.tag = myRonda
            holder.mView.setOnClickListener(mOnClickListener)
        }


    }

    fun addRonda(ronda: Ronda) {
        rondaSortedList.add(ronda)
    }

    fun addRondas(rondas: List<Ronda>):Int {

        // The grouped path only appends, sends no change notification of its own, and returns the
        // new list size.
        if(isGrouped){
            rondas.indices.forEach{
                rondaGroupedList.add(rondas[it])
            }
            return rondaGroupedList.size
        }else{
            rondaSortedList.addAll(rondas)
            (0 until rondaSortedList.size()).forEach {
                checkTimeRonda(rondaSortedList[it], it)
            }
            return itemInTime
        }


    }


    // Only hour and minute are set on today's Calendar, so the round counts as past when its time
    // of day is earlier than now; rounds with a null hour or minute leave itemInTime unchanged.
    private fun checkTimeRonda(myRonda: Ronda, pos: Int){

        if(myRonda.starthour != null && myRonda.startminutes != null) {

            val time = Calendar.getInstance()
            val rondaTime = Calendar.getInstance()
            val rondaTomorrowTime = Calendar.getInstance()
            rondaTime.set(Calendar.HOUR_OF_DAY, myRonda.starthour!!.toInt())
            rondaTime.set(Calendar.MINUTE, myRonda.startminutes!!.toInt())

            if(rondaTime.before(time)){
                itemInTime = pos
            }
        }
    }

    // Program type 1 gives every-day text and 2 every-week text. Type 3 appends the weekday, so
    // dayOfWeek 2 yields the month text followed by the Tuesday string. Type 4 appends the raw day
    // number, for example onDate plus " 15". Any other type yields an empty string.
    private fun getDescriptionText(programType: Int, dayOfWeek: Int, dayOfMonth: Int): String? {
        when(programType){
            1 -> return allDays

            2 -> return allWeek

            3 -> return everyDate + " " + getRepeatDay(dayOfWeek)

            4 -> return onDate + " " + dayOfMonth

            else -> return ""
        }
    }

    // Days are numbered from 0 for Sunday up to 6 for Saturday, and any other value yields an
    // empty string.
    private fun getRepeatDay(dayOfWeek: Int): String? {

        when(dayOfWeek){
            0 -> return sunday
            1 -> return monday
            2 -> return tuesday
            3 -> return wednesday
            4 -> return thursday
            5 -> return friday
            6 -> return saturday
            else -> return ""
        }

    }

    // Pads single-digit minutes, turning "5" into "05" while "15" is returned unchanged.
    private fun getMinutes(startminutes: String): String {
        if(startminutes.length == 1){
            return "0$startminutes"
        }
        return startminutes

    }

    override fun getItemCount(): Int {

        if(isGrouped) {
            return rondaGroupedList.size
        }else {
            return rondaSortedList.size()
        }
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mDescriptionView: TextView = mView.findViewById(R.id.txtDescription)
        val mContentView: TextView = mView.findViewById(R.id.content)
        val mTime: TextView = mView.findViewById(R.id.txtTime)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
