/*
 * Two states, ON and OFF, each holding a private lowercase label.
 */
package com.zenrilor.whatsapp

enum class ToggleType private constructor(private val str: String)
{
    ON("on"),
    OFF("off");
}
