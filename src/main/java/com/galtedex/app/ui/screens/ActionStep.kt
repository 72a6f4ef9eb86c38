/*
 * Names the stages a single-item action flow can show.
 */
package com.galtedex.app.ui.screens

internal enum class ActionStep { MENU, MOVE, SHARE, RENAME, DELETE }
