/*
 * Names the stages a single-item action flow can show, kept private to this file.
 */
package com.galtedex.app.ui.screens

private enum class ActionStep { MENU, MOVE, SHARE, RENAME, DELETE }
