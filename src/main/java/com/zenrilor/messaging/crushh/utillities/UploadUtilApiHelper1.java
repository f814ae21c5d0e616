/*
 * Declares the empty final class UploadUtilApiHelper1, which has no fields or methods.
 */
package com.zenrilor.messaging.crushh.utillities;

public final class UploadUtilApiHelper1 {
}
