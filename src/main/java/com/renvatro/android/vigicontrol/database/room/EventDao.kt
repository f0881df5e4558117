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
     * This puts every event left in progress back in standby, so all unsent events come back from
     * getPendingsEvents.
     */
    @Query("UPDATE bufferevent SET state = 'STANDBY' WHERE state = 'IN_PROGRESS'")
    fun setInProgress()

    @Query("SELECT * FROM bufferevent WHERE state != 'SENDED' ORDER BY timestamp")
    fun getPendingsEvents(): List<BufferEvent>

    /**
     * Room re-emits this LiveData whenever bufferevent changes, newest first.
     */
    @Query("SELECT *FROM bufferevent ORDER by timestamp DESC")
    fun getAllEventsAsync(): LiveData<List<BufferEvent>>

    @Delete
    fun deleteEvent(bufferEvent: BufferEvent)

    @Query("DELETE FROM bufferevent")
    fun deleteAll()
}
