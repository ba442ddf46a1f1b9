/*
 * Stand-in for the libraries' credential cipher, whose keys are not part of this source. decrypt
 * hands the text back unchanged: it decodes nothing.
 */
package com.eldatec.libs.core

object Cipher {

    @JvmStatic
    fun decrypt(text: String): String = text
}
