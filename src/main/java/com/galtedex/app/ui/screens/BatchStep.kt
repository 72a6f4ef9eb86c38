/*
 * Names the stages of a batch action flow: a menu, then share, move or delete.
 */
package com.galtedex.app.ui.screens

enum class BatchStep { MENU, SHARE, MOVE, DELETE }
