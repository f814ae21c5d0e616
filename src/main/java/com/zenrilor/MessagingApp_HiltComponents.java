/*
 * Declares one abstract class per scope of the app's dependency graph, each listing the injector
 * and entry-point interfaces its concrete implementation must provide. The scopes nest by
 * lifetime: singleton, activity-retained, then activity and view-model, then fragment and view,
 * with views inside fragments last. The runtime managers reach each lower scope through the
 * builder entry point on its parent. A newly injected Android class needs its injector interface
 * on the scope that matches its kind.
 */
package com.zenrilor;

import com.zenrilor.messaging.ui.acquire_number.AcquireNumberActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberFragment_GeneratedInjector;
import com.zenrilor.messaging.ui.autopilot.AutopilotSettingsActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.createmessage.CreateMessageFragment_GeneratedInjector;
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderEntryPoint;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.messagelist.MessageListFragmentLegacy_GeneratedInjector;
import com.zenrilor.messaging.ui.messagelist.MessageListFragment_GeneratedInjector;
import com.zenrilor.messaging.ui.popupreply.PopupReplyActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.profile.ProfileHubActivity_GeneratedInjector;
import com.zenrilor.messaging.ui.views.ComposeViewBase_GeneratedInjector;
import com.zenrilor.messaging.ui.views.ComposeView_GeneratedInjector;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The component hierarchy of MessagingApp. DaggerMessagingApp_HiltComponents_SingletonC implements
 * each of these; the entry points that each component implements are what the Hilt_* bases and
 * the runtime managers cast it to.
 */
public final class MessagingApp_HiltComponents {
  /**
   * Private constructor: the class only groups the nested component types.
   */
  private MessagingApp_HiltComponents() {
  }

  /**
   * Application scope: injects MessagingApp, exposes MeiReminderEntryPoint to callers that fetch
   * bindings from the component directly, and supplies the builder for activity-retained
   * components.
   */
  public abstract static class SingletonC implements MessagingApp_GeneratedInjector,
      MeiReminderEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Outlives configuration changes of one activity; supplies activity component builders and the
   * retained lifecycle.
   */
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
  }

  /**
   * One per activity: injects the six listed activities, supplies default ViewModel factories and
   * builds the fragment and view components beneath it.
   */
  public abstract static class ActivityC implements AcquireNumberActivity_GeneratedInjector,
      AutopilotSettingsActivity_GeneratedInjector,
      CreateMessageActivity_GeneratedInjector,
      MessageListActivity_GeneratedInjector,
      PopupReplyActivity_GeneratedInjector,
      ProfileHubActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
  }

  /**
   * ViewModel bindings; the ViewModel factory reads its factories entry point when creating them.
   */
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
  }

  /**
   * Views attached directly to an activity; both compose views are injected here, with
   * activity-level bindings.
   */
  public abstract static class ViewC implements ComposeViewBase_GeneratedInjector,
      ComposeView_GeneratedInjector,
      ViewComponent,
      GeneratedComponent {
  }

  /**
   * One per fragment: injects the four listed fragments, supplies fragment ViewModel factories and
   * builds components for views inside it.
   */
  public abstract static class FragmentC implements AcquireNumberFragment_GeneratedInjector,
      CreateMessageFragment_GeneratedInjector,
      MessageListFragment_GeneratedInjector,
      MessageListFragmentLegacy_GeneratedInjector,
      FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
  }

  /**
   * Views created inside a fragment; no class of the app is injected here.
   */
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
  }
}
