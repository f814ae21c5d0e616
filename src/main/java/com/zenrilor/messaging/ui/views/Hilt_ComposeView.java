/*
 * Injects a ComposeView's fields through Hilt while it is being constructed. The constructor calls
 * inject, which lazily creates the view component manager, asks it for the generated component,
 * casts that to ComposeView_GeneratedInjector and injects this view as a ComposeView. The injected
 * flag turns later calls into no-ops. Because super runs first, the injected fields are not yet
 * set while ComposeViewBase's constructor runs.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * A generated base class to be extended by the @dagger.hilt.android.AndroidEntryPoint annotated
 * class. If using the Gradle plugin, this is swapped as the base class via bytecode transformation.
 */
public abstract class Hilt_ComposeView extends ComposeViewBase implements GeneratedComponentManagerHolder {
  private ViewComponentManager componentManager;

  private boolean injected;

  Hilt_ComposeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    inject();
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ViewComponentManager createComponentManager() {
    // Passing false builds the component without fragment bindings, so this view can be injected
    // outside a fragment.
    return new ViewComponentManager(this, false /* hasFragmentBindings */);
  }

  @Override
  public final ViewComponentManager componentManager() {
    // Created on first use, because inject reaches here from the constructor before any other
    // caller.
    if (componentManager == null) {
      componentManager = createComponentManager();
    }
    return componentManager;
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((ComposeView_GeneratedInjector) this.generatedComponent()).injectComposeView(UnsafeCasts.<ComposeView>unsafeCast(this));
    }
  }
}
