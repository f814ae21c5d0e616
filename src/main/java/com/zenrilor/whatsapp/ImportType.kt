/*
 * Two import sources, each mapped by toTag to a bracketed tag string such as "[LINE Import]".
 */
package com.zenrilor.whatsapp

enum class ImportType constructor(val str: String)
{
    WhatsApp("WhatsApp"),
    LINE("LINE");

    fun toTag(): String
    {
        return when(this)
        {
            WhatsApp -> "[WhatsApp Import]"
            LINE -> "[LINE Import]"
        }
    }
}
