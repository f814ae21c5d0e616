/*
 * Declares the checks that message content must pass: a size check and content-type checks for
 * image, video and audio, each reporting failure by throwing ContentRestrictionException.
 */
package com.zenrilor.messaging.model;

import android.content.ContentResolver;

import com.zenrilor.ContentRestrictionException;

public interface ContentRestriction {
  /**
   * Receives the added data size, the current size and a ContentResolver to check against.
   */
  public void checkMessageSize(int dataSize, int current, ContentResolver resolver)
      throws ContentRestrictionException;
  public void checkImageContentType(String contentType) throws ContentRestrictionException;
  public void checkVideoContentType(String contentType) throws ContentRestrictionException;
  public void checkAudioContentType(String contentType) throws ContentRestrictionException;

}
