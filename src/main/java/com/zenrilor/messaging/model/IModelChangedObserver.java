/*
 * Callback interface: implementers receive a changed Model and whether it is bound.
 */
package com.zenrilor.messaging.model;

public interface IModelChangedObserver {
  void onModelChanged(Model model, boolean isBound);
}
