/*
 * Suspend-callable check that does no work before returning.
 */
package com.galtedex.app.data.download

// 始终视为已获得存储权限
class StoragePermissionProvider {
  suspend operator fun invoke(): Boolean = true
}
