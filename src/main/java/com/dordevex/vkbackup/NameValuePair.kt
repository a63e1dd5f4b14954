/*
 * Immutable holder pairing a name string with a value string.
 */
package com.dordevex.vkbackup

class NameValuePair( val name: String,  val value: String)
