package com.galtedex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A download task. status: 0 waiting, 1 running, 2 paused, 3 done, 4 failed.
 * fileName may hold a relative folder path ("folder/name"); the tasks are grouped by it.
 */
@Entity(tableName = "download_tasks")
data class DownloadTaskEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String,
    val fileName: String,
    val headers: String = "{}",
    val status: Int = 0,
    val downloaded: Long = 0,
    val total: Long = 0,
    val localUri: String = "",
    val error: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)

/** The one signed-in Quark account; its web cookie is the credential. */
@Entity(tableName = "quark_account")
data class QuarkAccountEntity(
    @PrimaryKey val id: Int = 0,
    val cookie: String,
    val nickname: String = "",
)

/** The one signed-in UC account; its web cookie is the credential. */
@Entity(tableName = "uc_account")
data class UCAccountEntity(
    @PrimaryKey val id: Int = 0,
    val cookie: String,
    val nickname: String = "",
)

/** The one signed-in Xunlei account with its tokens and the device id they were issued for. */
@Entity(tableName = "xunlei_account")
data class XunleiAccountEntity(
    @PrimaryKey val id: Int = 0,
    val username: String,
    val accessToken: String,
    val refreshToken: String,
    val deviceId: String,
    val captchaToken: String = "",
    val userId: String = "",
)
