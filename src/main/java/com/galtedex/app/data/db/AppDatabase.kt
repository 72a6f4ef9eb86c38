/*
 * Declares the Room schema: a download task table, three account tables, a DAO for each, and one
 * database per process built on first request. The UI watches tasks as a Flow and the queue reads
 * them by status. Progress and status are written with narrow UPDATE statements, so the other
 * columns keep their values. Each account table is read with LIMIT 1, written by upsert on a fixed
 * id, and emptied by clear.
 */
package com.galtedex.app.data.db

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadTaskDao {
    /**
     * Room emits again after each change to the table; ordering by the generated id keeps tasks in
     * insertion order.
     */
    @Query("SELECT * FROM download_tasks ORDER BY id")
    fun observeAll(): Flow<List<DownloadTaskEntity>>

    @Query("SELECT * FROM download_tasks WHERE id = :id")
    suspend fun get(id: Long): DownloadTaskEntity?

    @Query("SELECT * FROM download_tasks WHERE status = :status ORDER BY id")
    suspend fun byStatus(status: Int): List<DownloadTaskEntity>

    /**
     * Returns the generated row id, because the entity's default id of 0 lets Room assign it.
     */
    @Insert
    suspend fun insert(task: DownloadTaskEntity): Long

    @Update
    suspend fun update(task: DownloadTaskEntity)

    /**
     * Writes only these three columns, so url, fileName, localUri and error are left as they are.
     */
    @Query("UPDATE download_tasks SET status = :status, downloaded = :downloaded, total = :total WHERE id = :id")
    suspend fun updateProgress(id: Long, status: Int, downloaded: Long, total: Long)

    @Query("UPDATE download_tasks SET status = :status, error = :error WHERE id = :id")
    suspend fun updateStatus(id: Long, status: Int, error: String?)

    @Query("DELETE FROM download_tasks WHERE id = :id")
    suspend fun delete(id: Long)
}

@Dao
interface QuarkAccountDao {
    /**
     * Emits null while the table is empty, for example after clear().
     */
    @Query("SELECT * FROM quark_account LIMIT 1")
    fun observe(): Flow<QuarkAccountEntity?>

    @Query("SELECT * FROM quark_account LIMIT 1")
    suspend fun get(): QuarkAccountEntity?

    @Upsert
    suspend fun save(account: QuarkAccountEntity)

    @Query("DELETE FROM quark_account")
    suspend fun clear()
}

@Dao
interface UCAccountDao {
    @Query("SELECT * FROM uc_account LIMIT 1")
    fun observe(): Flow<UCAccountEntity?>

    @Query("SELECT * FROM uc_account LIMIT 1")
    suspend fun get(): UCAccountEntity?

    @Upsert
    suspend fun save(account: UCAccountEntity)

    @Query("DELETE FROM uc_account")
    suspend fun clear()
}

@Dao
interface XunleiAccountDao {
    @Query("SELECT * FROM xunlei_account LIMIT 1")
    fun observe(): Flow<XunleiAccountEntity?>

    @Query("SELECT * FROM xunlei_account LIMIT 1")
    suspend fun get(): XunleiAccountEntity?

    @Upsert
    suspend fun save(account: XunleiAccountEntity)

    /**
     * Has no WHERE clause, so it rewrites the tokens of every row in the table.
     */
    @Query("UPDATE xunlei_account SET accessToken = :accessToken, refreshToken = :refreshToken")
    suspend fun updateTokens(accessToken: String, refreshToken: String)

    @Query("DELETE FROM xunlei_account")
    suspend fun clear()
}

@Database(
    entities = [DownloadTaskEntity::class, QuarkAccountEntity::class, UCAccountEntity::class, XunleiAccountEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloadTaskDao(): DownloadTaskDao
    abstract fun quarkAccountDao(): QuarkAccountDao
    abstract fun ucAccountDao(): UCAccountDao
    abstract fun xunleiAccountDao(): XunleiAccountDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database is built, and
         * the second check inside synchronized stops two threads from each building one. The
         * application context is passed, so no activity is held.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "galtedex.db")
                .build().also { instance = it }
        }
    }
}
