/*
 * Keeps one Room database in the file databaseKapSam, with DiagnosticDAO.DiagDatabase as its only
 * entity; callers get it through getAppDatabase and query it through diagDao.
 */
package com.cyleto.kapsam.diagnostic

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [DiagnosticDAO.DiagDatabase::class], version = 5, exportSchema = true)

abstract class AppDatabase : RoomDatabase() {

    abstract fun diagDao() : DiagnosticDAO

    companion object{
        @Volatile private var INSTANCE: AppDatabase? = null

        fun getAppDatabase(context: Context): AppDatabase{
            if(INSTANCE==null){
                synchronized(this){
                    // Checked again under the lock so two threads that both saw null build just
                    // one instance.
                    if(INSTANCE==null)
                    INSTANCE = Room.databaseBuilder(context, AppDatabase::class.java, "databaseKapSam")
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .build()
                }
            }
            return INSTANCE!!
        }
        fun destroyInstance(){
            // Only clears the reference; the next getAppDatabase call builds a new instance.
            INSTANCE = null
        }
    }
}
