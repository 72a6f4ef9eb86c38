/*
 * Declares an empty internal class with no members, state or behavior.
 */
package com.galtedex.app.data.download

internal class BackportForwarding0
