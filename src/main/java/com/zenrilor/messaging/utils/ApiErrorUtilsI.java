/*
 * Declares an empty abstract base type that ApiErrorUtils extends.
 */
package com.zenrilor.messaging.utils;

public abstract class ApiErrorUtilsI {
}
