/*
 * Class with no fields or members, so its instances carry no data.
 */
package com.zenrilor.whatsapp

class VerifyLINEContactEvent
