package com.renvatro.android.vigicontrol.database.room

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.renvatro.android.vigicontrol.model.buffer.BufferEvent

@Dao
interface EventDao {
    @Insert
    fun insert(bufferEvent: BufferEvent)

    @Update
    fun updateEvent(bufferEvent: BufferEvent)

    /**
     * This clears the sending flag on every row, so all enabled events come back from
     * getPendingsEvents.
     */
    @Query("UPDATE buffer_events SET sending = 0")
    fun setInProgress()

    @Query("SELECT * FROM buffer_events WHERE isEnabled = 1 AND sending = 0")
    fun getPendingsEvents(): List<BufferEvent>

    /**
     * Room re-emits this LiveData whenever buffer_events changes, newest first.
     */
    @Query("SELECT *FROM buffer_events ORDER by timestamp DESC")
    fun getAllEventsAsync(): LiveData<List<BufferEvent>>

    @Delete
    fun deleteEvent(bufferEvent: BufferEvent)

    @Query("DELETE FROM buffer_events")
    fun deleteAll()
}
