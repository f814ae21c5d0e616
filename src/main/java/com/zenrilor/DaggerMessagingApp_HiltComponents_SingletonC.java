/*
 * Builds and wires the app's Hilt dependency graph by hand as a tree of nested components: one
 * singleton root, an activity-retained child, then activity, fragment, view, view-with-fragment
 * and view-model children. Each child keeps references to its ancestors and reaches into them for
 * shared objects. Most construction happens lazily through SwitchingProvider classes, each with an
 * integer switch that maps an id to one binding. Scoped bindings are wrapped in DoubleCheck or
 * SingleCheck so the first instance built is cached, while use cases and view models are created
 * anew on every request. The root must be built once before any child, because every child builder
 * takes the root instance.
 */
package com.zenrilor;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.zenrilor.api.apis.AutopilotAPI;
import com.zenrilor.api.apis.DraftAIAPI;
import com.zenrilor.api.apis.OpenAiApi;
import com.zenrilor.api.apis.SecondNumbersAPI;
import com.zenrilor.data.datasource.autopilot.AutopilotDataSource;
import com.zenrilor.data.datasource.draftai.DraftAIDataSource;
import com.zenrilor.data.datasource.meicommand.MeiCommandDataSource;
import com.zenrilor.data.datasource.openai.OpenAIDataSource;
import com.zenrilor.data.datasource.profilefacts.ProfileFactsDataSource;
import com.zenrilor.data.datasource.smartcompose.SmartComposeDataSource;
import com.zenrilor.data.datasource.twilio.TwilioDataSource;
import com.zenrilor.data.di.ApiModule;
import com.zenrilor.data.di.ApiModule_ProvideAutopilotAPIFactory;
import com.zenrilor.data.di.ApiModule_ProvideDraftAIAPIFactory;
import com.zenrilor.data.di.ApiModule_ProvideOpenAiAPIFactory;
import com.zenrilor.data.di.ApiModule_ProvideSecondNumbersAPIFactory;
import com.zenrilor.data.di.AppConfigurationModule;
import com.zenrilor.data.di.AppConfigurationModule_ProvidesConfiguration$data_prodReleaseFactory;
import com.zenrilor.data.di.DataModule;
import com.zenrilor.data.di.DataModule_ProvideManualRetrofitClient$data_prodReleaseFactory;
import com.zenrilor.data.di.DataModule_ProvideOpenAIRetrofitClient$data_prodReleaseFactory;
import com.zenrilor.data.di.DataModule_ProvidesMeiMoshi$data_prodReleaseFactory;
import com.zenrilor.data.di.DataModule_ProvidesOpenAIOkHttpClient$data_prodReleaseFactory;
import com.zenrilor.data.di.RepositoryModule;
import com.zenrilor.data.di.RepositoryModule_ProvidesAutopilotRepository$data_prodReleaseFactory;
import com.zenrilor.data.di.RepositoryModule_ProvidesDraftAIRepository$data_prodReleaseFactory;
import com.zenrilor.data.di.RepositoryModule_ProvidesMeiCommandRepository$data_prodReleaseFactory;
import com.zenrilor.data.di.RepositoryModule_ProvidesOpenAIRepository$data_prodReleaseFactory;
import com.zenrilor.data.di.RepositoryModule_ProvidesProfileFactsRepository$data_prodReleaseFactory;
import com.zenrilor.data.di.RepositoryModule_ProvidesSmartComposeRepository$data_prodReleaseFactory;
import com.zenrilor.data.di.RepositoryModule_ProvidesTwilioRepository$data_prodReleaseFactory;
import com.zenrilor.data.repositories.AutopilotRepositoryImpl;
import com.zenrilor.data.repositories.DraftAIRepositoryImpl;
import com.zenrilor.data.repositories.MeiCommandRepositoryImpl;
import com.zenrilor.data.repositories.OpenAIRepositoryImpl;
import com.zenrilor.data.repositories.ProfileFactsRepositoryImpl;
import com.zenrilor.data.repositories.SmartComposeRepositoryImpl;
import com.zenrilor.data.repositories.TwilioRepositoryImpl;
import com.zenrilor.domain.repositories.AutopilotRepository;
import com.zenrilor.domain.repositories.DraftAIRepository;
import com.zenrilor.domain.repositories.MeiCommandRepository;
import com.zenrilor.domain.repositories.OpenAIRepository;
import com.zenrilor.domain.repositories.ProfileFactsRepository;
import com.zenrilor.domain.repositories.SmartComposeRepository;
import com.zenrilor.domain.repositories.TwilioRepository;
import com.zenrilor.domain.usecases.autopilot.FaqKnowledgeUseCase;
import com.zenrilor.domain.usecases.autopilot.GetAutopilotConfigUseCase;
import com.zenrilor.domain.usecases.autopilot.GetPrivacyLayerUseCase;
import com.zenrilor.domain.usecases.autopilot.RequestAutopilotReplyUseCase;
import com.zenrilor.domain.usecases.autopilot.SaveAutopilotConfigUseCase;
import com.zenrilor.domain.usecases.autopilot.SavePrivacyLayerUseCase;
import com.zenrilor.domain.usecases.draftai.GetDraftAIUseCase;
import com.zenrilor.domain.usecases.meicommand.SendMeiCommandUseCase;
import com.zenrilor.domain.usecases.openai.CreateCompletionUseCase;
import com.zenrilor.domain.usecases.openai.CreateFineTuneCompletionUseCase;
import com.zenrilor.domain.usecases.profilefacts.ProfileFactsUseCase;
import com.zenrilor.domain.usecases.smartcompose.GetSmartComposeDraftUseCase;
import com.zenrilor.domain.usecases.twilio.GetMyPhoneNumbersUseCase;
import com.zenrilor.domain.usecases.twilio.GetNewPhoneNumberUseCase;
import com.zenrilor.domain.usecases.twilio.SendTwilioMessageUseCase;
import com.zenrilor.messaging.di.MeiCommandConfigModule;
import com.zenrilor.messaging.di.MeiCommandConfigModule_ProvidesMeiCommandBaseUrlFactory;
import com.zenrilor.messaging.di.MeiCommandDbModule;
import com.zenrilor.messaging.di.MeiCommandDbModule_ProvidesMeiCommandDaoFactory;
import com.zenrilor.messaging.di.MeiCommandDbModule_ProvidesMeiCommandDatabaseFactory;
import com.zenrilor.messaging.di.MeiReminderDbModule;
import com.zenrilor.messaging.di.MeiReminderDbModule_ProvidesMeiReminderDaoFactory;
import com.zenrilor.messaging.di.MeiReminderDbModule_ProvidesMeiReminderDatabaseFactory;
import com.zenrilor.messaging.di.ProfileFactsConfigModule;
import com.zenrilor.messaging.di.ProfileFactsConfigModule_ProvidesEncryptedUserIdProviderFactory;
import com.zenrilor.messaging.di.ProfileFactsConfigModule_ProvidesMeiMobileKeyFactory;
import com.zenrilor.messaging.di.ProfileFactsConfigModule_ProvidesProfileFactsBaseUrlFactory;
import com.zenrilor.messaging.di.SmartComposeConfigModule;
import com.zenrilor.messaging.di.SmartComposeConfigModule_ProvidesSmartComposeBaseUrlFactory;
import com.zenrilor.messaging.smartcompose.SmartComposeGenerator;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberActivity;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberFragment;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberViewModel;
import com.zenrilor.messaging.ui.acquire_number.AcquireNumberViewModel_HiltModules;
import com.zenrilor.messaging.ui.autopilot.AutopilotConfigSyncer;
import com.zenrilor.messaging.ui.autopilot.AutopilotSettingsActivity;
import com.zenrilor.messaging.ui.autopilot.AutopilotSettingsViewModel;
import com.zenrilor.messaging.ui.autopilot.AutopilotSettingsViewModel_HiltModules;
import com.zenrilor.messaging.ui.autopilot.PrivacyLayerViewModel;
import com.zenrilor.messaging.ui.autopilot.PrivacyLayerViewModel_HiltModules;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;
import com.zenrilor.messaging.ui.createmessage.CreateMessageFragment;
import com.zenrilor.messaging.ui.mei.MeiPanelViewModel;
import com.zenrilor.messaging.ui.mei.MeiPanelViewModel_HiltModules;
import com.zenrilor.messaging.ui.mei.history.MeiCommandDao;
import com.zenrilor.messaging.ui.mei.history.MeiCommandDatabase;
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderDao;
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderDatabase;
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderScheduler;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity_MembersInjector;
import com.zenrilor.messaging.ui.messagelist.MessageListFragment;
import com.zenrilor.messaging.ui.messagelist.MessageListFragmentLegacy;
import com.zenrilor.messaging.ui.messagelist.MessageListViewModel;
import com.zenrilor.messaging.ui.messagelist.MessageListViewModel_HiltModules;
import com.zenrilor.messaging.ui.popupreply.PopupReplyActivity;
import com.zenrilor.messaging.ui.profile.ProfileFactsViewModel;
import com.zenrilor.messaging.ui.profile.ProfileFactsViewModel_HiltModules;
import com.zenrilor.messaging.ui.profile.ProfileHubActivity;
import com.zenrilor.messaging.ui.views.ComposeView;
import com.zenrilor.messaging.ui.views.ComposeViewBase;
import com.zenrilor.messaging.ui.views.ComposeView_MembersInjector;
import com.squareup.moshi.Moshi;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.SingleCheck;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * The unchecked and rawtypes suppressions cover the (T) casts inside each SwitchingProvider and
 * the raw Provider casts in getHiltViewModelMap; the Kotlin ones cover calls to the
 * $data_prodRelease-suffixed factory methods.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DaggerMessagingApp_HiltComponents_SingletonC {
  // Entry point for creating the root; the caller must supply an ApplicationContextModule before
  // calling build, or build fails.
  public static Builder builder() {
    return new Builder();
  }

  // Collects module instances for the root; every field stays null until set or until build fills
  // in a default.
  public static final class Builder {
    private ApiModule apiModule;

    private AppConfigurationModule appConfigurationModule;

    private ApplicationContextModule applicationContextModule;

    private DataModule dataModule;

    private MeiCommandConfigModule meiCommandConfigModule;

    private MeiCommandDbModule meiCommandDbModule;

    private MeiReminderDbModule meiReminderDbModule;

    private ProfileFactsConfigModule profileFactsConfigModule;

    private RepositoryModule repositoryModule;

    private SmartComposeConfigModule smartComposeConfigModule;

    private Builder() {
    }

    /**
     * ApplicationContextModule is the only module with a setter and is required; a null argument
     * throws NullPointerException through checkNotNull rather than being stored.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Fills in every module that was not set with a fresh no-argument instance, then hands all ten
     * to SingletonCImpl, whose constructor wires the providers.
     */
    public MessagingApp_HiltComponents.SingletonC build() {
      if (apiModule == null) {
        this.apiModule = new ApiModule();
      }
      if (appConfigurationModule == null) {
        this.appConfigurationModule = new AppConfigurationModule();
      }
      // Throws IllegalStateException when applicationContextModule was never set, since it has no
      // default; the check sits between the default fills, so only this module can abort the
      // build.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      if (dataModule == null) {
        this.dataModule = new DataModule();
      }
      if (meiCommandConfigModule == null) {
        this.meiCommandConfigModule = new MeiCommandConfigModule();
      }
      if (meiCommandDbModule == null) {
        this.meiCommandDbModule = new MeiCommandDbModule();
      }
      if (meiReminderDbModule == null) {
        this.meiReminderDbModule = new MeiReminderDbModule();
      }
      if (profileFactsConfigModule == null) {
        this.profileFactsConfigModule = new ProfileFactsConfigModule();
      }
      if (repositoryModule == null) {
        this.repositoryModule = new RepositoryModule();
      }
      if (smartComposeConfigModule == null) {
        this.smartComposeConfigModule = new SmartComposeConfigModule();
      }
      return new SingletonCImpl(apiModule, appConfigurationModule, applicationContextModule, dataModule, meiCommandConfigModule, meiCommandDbModule, meiReminderDbModule, profileFactsConfigModule, repositoryModule, smartComposeConfigModule);
    }
  }

  // Root component: holds the module instances and one cached provider per scoped binding, and is
  // what every child component reaches back into for shared objects.
  private static final class SingletonCImpl extends MessagingApp_HiltComponents.SingletonC {
    /**
     * Module fields are kept, not just passed to initialize, because SwitchingProvider.get and the
     * private helper methods read them each time they build an object.
     */
    private final ApiModule apiModule;

    private final DataModule dataModule;

    private final ApplicationContextModule applicationContextModule;

    private final AppConfigurationModule appConfigurationModule;

    private final MeiCommandConfigModule meiCommandConfigModule;

    private final MeiCommandDbModule meiCommandDbModule;

    private final MeiReminderDbModule meiReminderDbModule;

    private final ProfileFactsConfigModule profileFactsConfigModule;

    private final RepositoryModule repositoryModule;

    private final SmartComposeConfigModule smartComposeConfigModule;

    /**
     * Self reference handed to every SwitchingProvider so the provider can read this component's
     * modules and other providers when get is called.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * All Provider fields stay null until initialize runs; calling any helper or provider before
     * the constructor finishes would throw NullPointerException.
     */
    private Provider<MeiReminderDatabase> providesMeiReminderDatabaseProvider;

    private Provider<MeiReminderScheduler> meiReminderSchedulerProvider;

    private Provider<Moshi> providesMeiMoshi$data_prodReleaseProvider;

    private Provider<Retrofit> provideManualRetrofitClient$data_prodReleaseProvider;

    private Provider<AutopilotAPI> provideAutopilotAPIProvider;

    private Provider<AutopilotDataSource> autopilotDataSourceProvider;

    private Provider<AutopilotRepositoryImpl> autopilotRepositoryImplProvider;

    private Provider<AutopilotConfigSyncer> autopilotConfigSyncerProvider;

    private Provider<SecondNumbersAPI> provideSecondNumbersAPIProvider;

    private Provider<TwilioDataSource> twilioDataSourceProvider;

    private Provider<TwilioRepositoryImpl> twilioRepositoryImplProvider;

    private Provider<MeiCommandDataSource> meiCommandDataSourceProvider;

    private Provider<MeiCommandRepositoryImpl> meiCommandRepositoryImplProvider;

    private Provider<MeiCommandDatabase> providesMeiCommandDatabaseProvider;

    private Provider<OkHttpClient> providesOpenAIOkHttpClient$data_prodReleaseProvider;

    private Provider<Retrofit> provideOpenAIRetrofitClient$data_prodReleaseProvider;

    private Provider<OpenAiApi> provideOpenAiAPIProvider;

    private Provider<OpenAIDataSource> openAIDataSourceProvider;

    private Provider<OpenAIRepositoryImpl> openAIRepositoryImplProvider;

    private Provider<DraftAIAPI> provideDraftAIAPIProvider;

    private Provider<DraftAIDataSource> draftAIDataSourceProvider;

    private Provider<DraftAIRepositoryImpl> draftAIRepositoryImplProvider;

    private Provider<SmartComposeDataSource> smartComposeDataSourceProvider;

    private Provider<SmartComposeRepositoryImpl> smartComposeRepositoryImplProvider;

    private Provider<SmartComposeGenerator> smartComposeGeneratorProvider;

    private Provider<ProfileFactsDataSource> profileFactsDataSourceProvider;

    private Provider<ProfileFactsRepositoryImpl> profileFactsRepositoryImplProvider;

    /**
     * Stores the modules first and calls initialize last, because initialize creates providers
     * that capture singletonCImpl and later read these module fields.
     */
    private SingletonCImpl(ApiModule apiModuleParam,
        AppConfigurationModule appConfigurationModuleParam,
        ApplicationContextModule applicationContextModuleParam, DataModule dataModuleParam,
        MeiCommandConfigModule meiCommandConfigModuleParam,
        MeiCommandDbModule meiCommandDbModuleParam,
        MeiReminderDbModule meiReminderDbModuleParam,
        ProfileFactsConfigModule profileFactsConfigModuleParam,
        RepositoryModule repositoryModuleParam,
        SmartComposeConfigModule smartComposeConfigModuleParam) {
      this.apiModule = apiModuleParam;
      this.dataModule = dataModuleParam;
      this.applicationContextModule = applicationContextModuleParam;
      this.appConfigurationModule = appConfigurationModuleParam;
      this.meiCommandConfigModule = meiCommandConfigModuleParam;
      this.meiCommandDbModule = meiCommandDbModuleParam;
      this.meiReminderDbModule = meiReminderDbModuleParam;
      this.profileFactsConfigModule = profileFactsConfigModuleParam;
      this.repositoryModule = repositoryModuleParam;
      this.smartComposeConfigModule = smartComposeConfigModuleParam;
      initialize(apiModuleParam, appConfigurationModuleParam, applicationContextModuleParam, dataModuleParam, meiCommandConfigModuleParam, meiCommandDbModuleParam, meiReminderDbModuleParam, profileFactsConfigModuleParam, repositoryModuleParam, smartComposeConfigModuleParam);

    }

    /**
     * Not cached: each call asks the module for a DAO, but the database passed in comes from the
     * DoubleCheck provider (id 1), so every DAO is backed by the same database instance.
     */
    private MeiReminderDao meiReminderDao() {
      return MeiReminderDbModule_ProvidesMeiReminderDaoFactory.providesMeiReminderDao(meiReminderDbModule, providesMeiReminderDatabaseProvider.get());
    }

    /**
     * Each call routes the cached AutopilotRepositoryImpl (id 3) through the RepositoryModule
     * binding method to get the AutopilotRepository interface type.
     */
    private AutopilotRepository autopilotRepository() {
      return RepositoryModule_ProvidesAutopilotRepository$data_prodReleaseFactory.providesAutopilotRepository$data_prodRelease(repositoryModule, autopilotRepositoryImplProvider.get());
    }

    /**
     * Builds a new use case on every call; only the repository underneath is shared, so callers
     * never hold the same use case object.
     */
    private SaveAutopilotConfigUseCase saveAutopilotConfigUseCase() {
      return new SaveAutopilotConfigUseCase(autopilotRepository());
    }

    /**
     * Same pattern as autopilotRepository, over the cached TwilioRepositoryImpl from id 8; used by
     * ViewCImpl and ViewModelCImpl for the phone-number and send-message use cases.
     */
    private TwilioRepository twilioRepository() {
      return RepositoryModule_ProvidesTwilioRepository$data_prodReleaseFactory.providesTwilioRepository$data_prodRelease(repositoryModule, twilioRepositoryImplProvider.get());
    }

    /**
     * Wraps the cached MeiCommandRepositoryImpl (id 11); only MeiPanelViewModel reaches it,
     * through sendMeiCommandUseCase.
     */
    private MeiCommandRepository meiCommandRepository() {
      return RepositoryModule_ProvidesMeiCommandRepository$data_prodReleaseFactory.providesMeiCommandRepository$data_prodRelease(repositoryModule, meiCommandRepositoryImplProvider.get());
    }

    /**
     * Like meiReminderDao, a DAO is requested per call while the MeiCommandDatabase comes from the
     * cached provider with id 13.
     */
    private MeiCommandDao meiCommandDao() {
      return MeiCommandDbModule_ProvidesMeiCommandDaoFactory.providesMeiCommandDao(meiCommandDbModule, providesMeiCommandDatabaseProvider.get());
    }

    /**
     * Wraps the cached OpenAIRepositoryImpl (id 14); both completion use cases in ViewModelCImpl
     * go through this method.
     */
    private OpenAIRepository openAIRepository() {
      return RepositoryModule_ProvidesOpenAIRepository$data_prodReleaseFactory.providesOpenAIRepository$data_prodRelease(repositoryModule, openAIRepositoryImplProvider.get());
    }

    /**
     * Wraps the cached DraftAIRepositoryImpl from id 19 for GetDraftAIUseCase.
     */
    private DraftAIRepository draftAIRepository() {
      return RepositoryModule_ProvidesDraftAIRepository$data_prodReleaseFactory.providesDraftAIRepository$data_prodRelease(repositoryModule, draftAIRepositoryImplProvider.get());
    }

    /**
     * Wraps the cached SmartComposeRepositoryImpl (id 22); used by this component's own
     * getSmartComposeDraftUseCase and by the one in ViewModelCImpl.
     */
    private SmartComposeRepository smartComposeRepository() {
      return RepositoryModule_ProvidesSmartComposeRepository$data_prodReleaseFactory.providesSmartComposeRepository$data_prodRelease(repositoryModule, smartComposeRepositoryImplProvider.get());
    }

    /**
     * Needed here, not only in ViewModelCImpl, because the singleton SmartComposeGenerator (id 24)
     * is built at root level and cannot reach a view-model component.
     */
    private GetSmartComposeDraftUseCase getSmartComposeDraftUseCase() {
      return new GetSmartComposeDraftUseCase(smartComposeRepository());
    }

    /**
     * Wraps the cached ProfileFactsRepositoryImpl (id 25) for ProfileFactsUseCase.
     */
    private ProfileFactsRepository profileFactsRepository() {
      return RepositoryModule_ProvidesProfileFactsRepository$data_prodReleaseFactory.providesProfileFactsRepository$data_prodRelease(repositoryModule, profileFactsRepositoryImplProvider.get());
    }

    /**
     * Assigns every provider field; no object is built here, because SwitchingProvider defers all
     * work to get, so the assignment order does not need to follow dependency order.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApiModule apiModuleParam,
        final AppConfigurationModule appConfigurationModuleParam,
        final ApplicationContextModule applicationContextModuleParam,
        final DataModule dataModuleParam, final MeiCommandConfigModule meiCommandConfigModuleParam,
        final MeiCommandDbModule meiCommandDbModuleParam,
        final MeiReminderDbModule meiReminderDbModuleParam,
        final ProfileFactsConfigModule profileFactsConfigModuleParam,
        final RepositoryModule repositoryModuleParam,
        final SmartComposeConfigModule smartComposeConfigModuleParam) {
      // DoubleCheck caches the first result with locking, so every get returns one
      // MeiReminderDatabase for the lifetime of this component.
      this.providesMeiReminderDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<MeiReminderDatabase>(singletonCImpl, 1));
      // Scheduler id 0 is singleton-scoped; reminderScheduler and MeiPanelViewModel both receive
      // this same instance.
      this.meiReminderSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<MeiReminderScheduler>(singletonCImpl, 0));
      // A single Moshi instance (id 7) is shared by both Retrofit clients, ids 6 and 17.
      this.providesMeiMoshi$data_prodReleaseProvider = DoubleCheck.provider(new SwitchingProvider<Moshi>(singletonCImpl, 7));
      // Retrofit id 6 serves AutopilotAPI, SecondNumbersAPI and DraftAIAPI; id 17 is a separate
      // client used only by OpenAiApi.
      this.provideManualRetrofitClient$data_prodReleaseProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 6));
      this.provideAutopilotAPIProvider = DoubleCheck.provider(new SwitchingProvider<AutopilotAPI>(singletonCImpl, 5));
      // Data sources use SingleCheck: the result is cached but built without a lock, so racing
      // first calls may each construct one before a single value is kept.
      this.autopilotDataSourceProvider = SingleCheck.provider(new SwitchingProvider<AutopilotDataSource>(singletonCImpl, 4));
      this.autopilotRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<AutopilotRepositoryImpl>(singletonCImpl, 3));
      // The syncer is singleton-scoped, so MessageListActivity and AutopilotSettingsViewModel
      // share one instance.
      this.autopilotConfigSyncerProvider = DoubleCheck.provider(new SwitchingProvider<AutopilotConfigSyncer>(singletonCImpl, 2));
      this.provideSecondNumbersAPIProvider = DoubleCheck.provider(new SwitchingProvider<SecondNumbersAPI>(singletonCImpl, 10));
      this.twilioDataSourceProvider = SingleCheck.provider(new SwitchingProvider<TwilioDataSource>(singletonCImpl, 9));
      this.twilioRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<TwilioRepositoryImpl>(singletonCImpl, 8));
      this.meiCommandDataSourceProvider = SingleCheck.provider(new SwitchingProvider<MeiCommandDataSource>(singletonCImpl, 12));
      this.meiCommandRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<MeiCommandRepositoryImpl>(singletonCImpl, 11));
      this.providesMeiCommandDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<MeiCommandDatabase>(singletonCImpl, 13));
      // The OkHttpClient id 18 is built only for the second Retrofit, id 17; the first Retrofit,
      // id 6, is given no client from this graph.
      this.providesOpenAIOkHttpClient$data_prodReleaseProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 18));
      this.provideOpenAIRetrofitClient$data_prodReleaseProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 17));
      this.provideOpenAiAPIProvider = DoubleCheck.provider(new SwitchingProvider<OpenAiApi>(singletonCImpl, 16));
      this.openAIDataSourceProvider = SingleCheck.provider(new SwitchingProvider<OpenAIDataSource>(singletonCImpl, 15));
      this.openAIRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<OpenAIRepositoryImpl>(singletonCImpl, 14));
      this.provideDraftAIAPIProvider = DoubleCheck.provider(new SwitchingProvider<DraftAIAPI>(singletonCImpl, 21));
      this.draftAIDataSourceProvider = SingleCheck.provider(new SwitchingProvider<DraftAIDataSource>(singletonCImpl, 20));
      this.draftAIRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<DraftAIRepositoryImpl>(singletonCImpl, 19));
      this.smartComposeDataSourceProvider = SingleCheck.provider(new SwitchingProvider<SmartComposeDataSource>(singletonCImpl, 23));
      this.smartComposeRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<SmartComposeRepositoryImpl>(singletonCImpl, 22));
      // SmartComposeGenerator is scoped here yet depends on an unscoped use case, so it keeps the
      // one use case it was first built with.
      this.smartComposeGeneratorProvider = DoubleCheck.provider(new SwitchingProvider<SmartComposeGenerator>(singletonCImpl, 24));
      this.profileFactsDataSourceProvider = SingleCheck.provider(new SwitchingProvider<ProfileFactsDataSource>(singletonCImpl, 26));
      this.profileFactsRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<ProfileFactsRepositoryImpl>(singletonCImpl, 25));
    }

    /**
     * Empty because the application class has no injected members in this graph.
     */
    @Override
    public void injectMessagingApp(MessagingApp messagingApp) {
    }

    /**
     * Exposes the singleton scheduler to callers outside the graph; the first call triggers
     * building the reminder database too.
     */
    @Override
    public MeiReminderScheduler reminderScheduler() {
      return meiReminderSchedulerProvider.get();
    }

    /**
     * Contributes no value to this set, so nothing here overrides Hilt's default for the fragment
     * context setting.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return Collections.<Boolean>emptySet();
    }

    /**
     * Returns a new builder each call, but every builder points at this same root, so all retained
     * components share its singletons.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * One class serves all root bindings; the id picks which object get builds, which keeps the
     * number of classes low while keeping construction lazy.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      /**
       * Must match a case label in get; ids 0 to 26 are used and anything else fails at the first
       * get.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Each case reads other providers only at call time, so asking for one binding pulls in
        // its whole chain on demand.
        switch (id) {
          // Needs the application context and a fresh DAO, which in turn forces the reminder
          // database (id 1) to be built first.
          case 0: // com.zenrilor.messaging.ui.mei.reminder.MeiReminderScheduler 
          return (T) new MeiReminderScheduler(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.meiReminderDao());

          case 1: // com.zenrilor.messaging.ui.mei.reminder.MeiReminderDatabase 
          return (T) MeiReminderDbModule_ProvidesMeiReminderDatabaseFactory.providesMeiReminderDatabase(singletonCImpl.meiReminderDbModule, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          // Example chain: get on id 2 calls saveAutopilotConfigUseCase, which reaches id 3, then
          // 4, 5, 6 and 7, so the first syncer request builds Moshi, Retrofit, the API, data
          // source and repository in that order.
          case 2: // com.zenrilor.messaging.ui.autopilot.AutopilotConfigSyncer 
          return (T) new AutopilotConfigSyncer(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.saveAutopilotConfigUseCase());

          // Repository implementations each take only their data source; the data source provider
          // decides whether a cached instance is reused.
          case 3: // com.zenrilor.data.repositories.AutopilotRepositoryImpl 
          return (T) new AutopilotRepositoryImpl(singletonCImpl.autopilotDataSourceProvider.get());

          case 4: // com.zenrilor.data.datasource.autopilot.AutopilotDataSource 
          return (T) new AutopilotDataSource(singletonCImpl.provideAutopilotAPIProvider.get());

          // The API interface is produced by the module from the shared Retrofit id 6, and is then
          // cached by DoubleCheck.
          case 5: // com.zenrilor.api.apis.AutopilotAPI 
          return (T) ApiModule_ProvideAutopilotAPIFactory.provideAutopilotAPI(singletonCImpl.apiModule, singletonCImpl.provideManualRetrofitClient$data_prodReleaseProvider.get());

          // The configuration object is not cached: providesConfiguration is called again each
          // time id 6, 17 or 18 is built.
          case 6: // retrofit2.Retrofit 
          return (T) DataModule_ProvideManualRetrofitClient$data_prodReleaseFactory.provideManualRetrofitClient$data_prodRelease(singletonCImpl.dataModule, singletonCImpl.providesMeiMoshi$data_prodReleaseProvider.get(), AppConfigurationModule_ProvidesConfiguration$data_prodReleaseFactory.providesConfiguration$data_prodRelease(singletonCImpl.appConfigurationModule));

          // Needs only the DataModule; Moshi is the leaf of both Retrofit chains.
          case 7: // com.squareup.moshi.Moshi 
          return (T) DataModule_ProvidesMeiMoshi$data_prodReleaseFactory.providesMeiMoshi$data_prodRelease(singletonCImpl.dataModule);

          case 8: // com.zenrilor.data.repositories.TwilioRepositoryImpl 
          return (T) new TwilioRepositoryImpl(singletonCImpl.twilioDataSourceProvider.get());

          // TwilioDataSource gets SecondNumbersAPI (id 10), which also sits on the shared Retrofit
          // id 6.
          case 9: // com.zenrilor.data.datasource.twilio.TwilioDataSource 
          return (T) new TwilioDataSource(singletonCImpl.provideSecondNumbersAPIProvider.get());

          case 10: // com.zenrilor.api.apis.SecondNumbersAPI 
          return (T) ApiModule_ProvideSecondNumbersAPIFactory.provideSecondNumbersAPI(singletonCImpl.apiModule, singletonCImpl.provideManualRetrofitClient$data_prodReleaseProvider.get());

          case 11: // com.zenrilor.data.repositories.MeiCommandRepositoryImpl 
          return (T) new MeiCommandRepositoryImpl(singletonCImpl.meiCommandDataSourceProvider.get());

          // Unlike the Retrofit-backed sources, this one takes a base URL plus the mobile key and
          // encrypted user id provider from ProfileFactsConfigModule; ids 23 and 26 reuse those
          // same two values with their own base URLs.
          case 12: // com.zenrilor.data.datasource.meicommand.MeiCommandDataSource 
          return (T) new MeiCommandDataSource(MeiCommandConfigModule_ProvidesMeiCommandBaseUrlFactory.providesMeiCommandBaseUrl(singletonCImpl.meiCommandConfigModule), ProfileFactsConfigModule_ProvidesMeiMobileKeyFactory.providesMeiMobileKey(singletonCImpl.profileFactsConfigModule), ProfileFactsConfigModule_ProvidesEncryptedUserIdProviderFactory.providesEncryptedUserIdProvider(singletonCImpl.profileFactsConfigModule));

          // The command database is a separate database from the reminder database at id 1, each
          // from its own module.
          case 13: // com.zenrilor.messaging.ui.mei.history.MeiCommandDatabase 
          return (T) MeiCommandDbModule_ProvidesMeiCommandDatabaseFactory.providesMeiCommandDatabase(singletonCImpl.meiCommandDbModule, ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 14: // com.zenrilor.data.repositories.OpenAIRepositoryImpl 
          return (T) new OpenAIRepositoryImpl(singletonCImpl.openAIDataSourceProvider.get());

          case 15: // com.zenrilor.data.datasource.openai.OpenAIDataSource 
          return (T) new OpenAIDataSource(singletonCImpl.provideOpenAiAPIProvider.get());

          case 16: // com.zenrilor.api.apis.OpenAiApi 
          return (T) ApiModule_ProvideOpenAiAPIFactory.provideOpenAiAPI(singletonCImpl.apiModule, singletonCImpl.provideOpenAIRetrofitClient$data_prodReleaseProvider.get());

          // Built from the shared Moshi (id 7), the dedicated OkHttpClient (id 18) and a fresh
          // configuration, so changes to id 6 do not affect this client.
          case 17: // retrofit2.Retrofit 
          return (T) DataModule_ProvideOpenAIRetrofitClient$data_prodReleaseFactory.provideOpenAIRetrofitClient$data_prodRelease(singletonCImpl.dataModule, singletonCImpl.providesMeiMoshi$data_prodReleaseProvider.get(), singletonCImpl.providesOpenAIOkHttpClient$data_prodReleaseProvider.get(), AppConfigurationModule_ProvidesConfiguration$data_prodReleaseFactory.providesConfiguration$data_prodRelease(singletonCImpl.appConfigurationModule));

          // Takes only the DataModule and configuration; no other binding here depends on this
          // client except id 17.
          case 18: // okhttp3.OkHttpClient 
          return (T) DataModule_ProvidesOpenAIOkHttpClient$data_prodReleaseFactory.providesOpenAIOkHttpClient$data_prodRelease(singletonCImpl.dataModule, AppConfigurationModule_ProvidesConfiguration$data_prodReleaseFactory.providesConfiguration$data_prodRelease(singletonCImpl.appConfigurationModule));

          case 19: // com.zenrilor.data.repositories.DraftAIRepositoryImpl 
          return (T) new DraftAIRepositoryImpl(singletonCImpl.draftAIDataSourceProvider.get());

          case 20: // com.zenrilor.data.datasource.draftai.DraftAIDataSource 
          return (T) new DraftAIDataSource(singletonCImpl.provideDraftAIAPIProvider.get());

          // DraftAIAPI shares Retrofit id 6 with the autopilot and second-numbers APIs.
          case 21: // com.zenrilor.api.apis.DraftAIAPI 
          return (T) ApiModule_ProvideDraftAIAPIFactory.provideDraftAIAPI(singletonCImpl.apiModule, singletonCImpl.provideManualRetrofitClient$data_prodReleaseProvider.get());

          case 22: // com.zenrilor.data.repositories.SmartComposeRepositoryImpl 
          return (T) new SmartComposeRepositoryImpl(singletonCImpl.smartComposeDataSourceProvider.get());

          // Same constructor shape as id 12 but with the smart compose base URL.
          case 23: // com.zenrilor.data.datasource.smartcompose.SmartComposeDataSource 
          return (T) new SmartComposeDataSource(SmartComposeConfigModule_ProvidesSmartComposeBaseUrlFactory.providesSmartComposeBaseUrl(singletonCImpl.smartComposeConfigModule), ProfileFactsConfigModule_ProvidesMeiMobileKeyFactory.providesMeiMobileKey(singletonCImpl.profileFactsConfigModule), ProfileFactsConfigModule_ProvidesEncryptedUserIdProviderFactory.providesEncryptedUserIdProvider(singletonCImpl.profileFactsConfigModule));

          // Gets the application context and a use case built through the root helper, which reads
          // the cached repository at id 22.
          case 24: // com.zenrilor.messaging.smartcompose.SmartComposeGenerator 
          return (T) new SmartComposeGenerator(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.getSmartComposeDraftUseCase());

          case 25: // com.zenrilor.data.repositories.ProfileFactsRepositoryImpl 
          return (T) new ProfileFactsRepositoryImpl(singletonCImpl.profileFactsDataSourceProvider.get());

          // Third consumer of the shared mobile key and encrypted user id provider, with the
          // profile facts base URL.
          case 26: // com.zenrilor.data.datasource.profilefacts.ProfileFactsDataSource 
          return (T) new ProfileFactsDataSource(ProfileFactsConfigModule_ProvidesProfileFactsBaseUrlFactory.providesProfileFactsBaseUrl(singletonCImpl.profileFactsConfigModule), ProfileFactsConfigModule_ProvidesMeiMobileKeyFactory.providesMeiMobileKey(singletonCImpl.profileFactsConfigModule), ProfileFactsConfigModule_ProvidesEncryptedUserIdProviderFactory.providesEncryptedUserIdProvider(singletonCImpl.profileFactsConfigModule));

          // Reached only if an id outside 0 to 26 is constructed; the error carries the bad id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Builder for the activity-retained component; the root and a SavedStateHandleHolder are both
  // required.
  private static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public MessagingApp_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  // Activity-retained component: holds a cached lifecycle object and acts as parent for activity
  // and view-model components.
  private static final class ActivityRetainedCImpl extends MessagingApp_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * Cached through DoubleCheck, so all callers of one retained component see the same
     * ActivityRetainedLifecycle.
     */
    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // Uses this component's own SwitchingProvider type, which knows only id 0.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    /**
     * A new activity builder each call, all sharing this retained component and the root.
     */
    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * The first call creates the lifecycle object; later calls return the cached one.
     */
    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Same id-switch pattern as the root's, scoped to retained-level bindings.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Delegates to Hilt's lifecycle module factory, which takes no arguments.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          // Any id other than 0 is invalid here.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Builder for an activity component; the Activity must be given before build.
  private static final class ActivityCBuilder implements ActivityComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      // Null activity throws NullPointerException through checkNotNull.
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public MessagingApp_HiltComponents.ActivityC build() {
      // Throws IllegalStateException when no activity was set.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  // Activity component: supplies the view-model factory inputs and the member injection for
  // activities, and parents fragment and view components.
  private static final class ActivityCImpl extends MessagingApp_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Builds the factory from the key map and a new ViewModelCBuilder bound to the retained
      // component, so view models created through it share that retained parent.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * Rebuilt on every call; each of the six class names maps to the Boolean from its view model's
     * KeyModule, and lookup matches a Class by its name string.
     */
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // The six strings here must match those in ViewModelCImpl.LazyClassKeyProvider exactly, or a
      // view model listed here would have no provider in getHiltViewModelMap.
      return LazyClassKeyMap.<Boolean>of(MapBuilder.<String, Boolean>newMapBuilder(6).put(LazyClassKeyProvider.com_zenrilor_messaging_ui_acquire_number_AcquireNumberViewModel, AcquireNumberViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_zenrilor_messaging_ui_autopilot_AutopilotSettingsViewModel, AutopilotSettingsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_zenrilor_messaging_ui_mei_MeiPanelViewModel, MeiPanelViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_zenrilor_messaging_ui_messagelist_MessageListViewModel, MessageListViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_zenrilor_messaging_ui_autopilot_PrivacyLayerViewModel, PrivacyLayerViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.com_zenrilor_messaging_ui_profile_ProfileFactsViewModel, ProfileFactsViewModel_HiltModules.KeyModule.provide()).build());
    }

    /**
     * New fragment builder per call, carrying this activity component as the fragment's parent.
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * New view builder per call, for views attached directly to this activity.
     */
    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Empty because this activity has no members injected by the graph.
     */
    @Override
    public void injectAcquireNumberActivity(AcquireNumberActivity acquireNumberActivity) {
    }

    @Override
    public void injectAutopilotSettingsActivity(AutopilotSettingsActivity autopilotSettingsActivity) {
    }

    @Override
    public void injectCreateMessageActivity(CreateMessageActivity createMessageActivity) {
    }

    /**
     * The only activity with injected members; work is forwarded to the private helper.
     */
    @Override
    public void injectMessageListActivity(MessageListActivity messageListActivity) {
      injectMessageListActivity2(messageListActivity);
    }

    @Override
    public void injectPopupReplyActivity(PopupReplyActivity popupReplyActivity) {
    }

    @Override
    public void injectProfileHubActivity(ProfileHubActivity profileHubActivity) {
    }

    /**
     * Sets the field through MessageListActivity_MembersInjector with the singleton syncer, so the
     * activity shares it with AutopilotSettingsViewModel.
     */
    private MessageListActivity injectMessageListActivity2(MessageListActivity instance) {
      MessageListActivity_MembersInjector.injectAutopilotConfigSyncer(instance, singletonCImpl.autopilotConfigSyncerProvider.get());
      return instance;
    }

    /**
     * Holds view-model class names as plain strings so the classes need not be loaded just to
     * build the key map.
     */
    private static final class LazyClassKeyProvider {
      static String com_zenrilor_messaging_ui_acquire_number_AcquireNumberViewModel = "com.zenrilor.messaging.ui.acquire_number.AcquireNumberViewModel";

      static String com_zenrilor_messaging_ui_autopilot_AutopilotSettingsViewModel = "com.zenrilor.messaging.ui.autopilot.AutopilotSettingsViewModel";

      static String com_zenrilor_messaging_ui_autopilot_PrivacyLayerViewModel = "com.zenrilor.messaging.ui.autopilot.PrivacyLayerViewModel";

      static String com_zenrilor_messaging_ui_mei_MeiPanelViewModel = "com.zenrilor.messaging.ui.mei.MeiPanelViewModel";

      static String com_zenrilor_messaging_ui_messagelist_MessageListViewModel = "com.zenrilor.messaging.ui.messagelist.MessageListViewModel";

      static String com_zenrilor_messaging_ui_profile_ProfileFactsViewModel = "com.zenrilor.messaging.ui.profile.ProfileFactsViewModel";
    }
  }

  // Builder for a view component; requires a non-null View.
  private static final class ViewCBuilder implements ViewComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      // Null view throws NullPointerException.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public MessagingApp_HiltComponents.ViewC build() {
      // Throws IllegalStateException when view was never set.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  // View component for views hosted by an activity; it injects ComposeView.
  private static final class ViewCImpl extends MessagingApp_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    /**
     * Creates a new SendTwilioMessageUseCase on every call over the shared TwilioRepository.
     */
    private SendTwilioMessageUseCase sendTwilioMessageUseCase() {
      return new SendTwilioMessageUseCase(singletonCImpl.twilioRepository());
    }

    /**
     * Empty because ComposeViewBase has no injected members.
     */
    @Override
    public void injectComposeViewBase(ComposeViewBase composeViewBase) {
    }

    @Override
    public void injectComposeView(ComposeView composeView) {
      injectComposeView2(composeView);
    }

    /**
     * Each injected ComposeView gets its own use case instance, though all share one repository.
     */
    private ComposeView injectComposeView2(ComposeView instance) {
      ComposeView_MembersInjector.injectSendMessageUseCase(instance, sendTwilioMessageUseCase());
      return instance;
    }
  }

  // Builder for a fragment component; a non-null Fragment is required before build.
  private static final class FragmentCBuilder implements FragmentComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      // Null fragment throws NullPointerException.
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public MessagingApp_HiltComponents.FragmentC build() {
      // Throws IllegalStateException when fragment was never set.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  // Fragment component; none of its fragments have injected members, and it mainly hands out
  // view-model factories and child view builders.
  private static final class FragmentCImpl extends MessagingApp_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    /**
     * Reuses the parent activity's factory inputs, so fragments resolve view models from the same
     * key map.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    /**
     * Passes this fragment component in so views built under it keep the full parent chain.
     */
    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }

    /**
     * The four fragment inject methods are empty because none of these fragments have injected
     * members.
     */
    @Override
    public void injectAcquireNumberFragment(AcquireNumberFragment acquireNumberFragment) {
    }

    @Override
    public void injectCreateMessageFragment(CreateMessageFragment createMessageFragment) {
    }

    @Override
    public void injectMessageListFragment(MessageListFragment messageListFragment) {
    }

    @Override
    public void injectMessageListFragmentLegacy(MessageListFragmentLegacy messageListFragmentLegacy) {
    }
  }

  // Builder for a view component hosted inside a fragment; requires a non-null View.
  private static final class ViewWithFragmentCBuilder implements ViewWithFragmentComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      // Null view throws NullPointerException.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public MessagingApp_HiltComponents.ViewWithFragmentC build() {
      // Throws IllegalStateException when no view was set.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  // Holds only parent references; it declares no injection methods, so views built through it
  // receive nothing from the graph.
  private static final class ViewWithFragmentCImpl extends MessagingApp_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  // Builder for a view-model component; both a SavedStateHandle and a ViewModelLifecycle must be
  // set.
  private static final class ViewModelCBuilder implements ViewModelComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // Null handle throws NullPointerException.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      // Null lifecycle throws NullPointerException.
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public MessagingApp_HiltComponents.ViewModelC build() {
      // SavedStateHandle is checked first, so when both are missing the error names it.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  // View-model component: builds the six view models and their use cases, reading repositories and
  // scoped objects from the root.
  private static final class ViewModelCImpl extends MessagingApp_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    /**
     * None of these providers is cached, so each get returns a new view model.
     */
    private Provider<AcquireNumberViewModel> acquireNumberViewModelProvider;

    private Provider<AutopilotSettingsViewModel> autopilotSettingsViewModelProvider;

    private Provider<MeiPanelViewModel> meiPanelViewModelProvider;

    private Provider<MessageListViewModel> messageListViewModelProvider;

    private Provider<PrivacyLayerViewModel> privacyLayerViewModelProvider;

    private Provider<ProfileFactsViewModel> profileFactsViewModelProvider;

    /**
     * Stores only the parents; initialize then creates the six providers.
     */
    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;

      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Every use-case helper in this component creates a new object per call over a shared root
     * repository.
     */
    private GetMyPhoneNumbersUseCase getMyPhoneNumbersUseCase() {
      return new GetMyPhoneNumbersUseCase(singletonCImpl.twilioRepository());
    }

    private GetNewPhoneNumberUseCase getNewPhoneNumberUseCase() {
      return new GetNewPhoneNumberUseCase(singletonCImpl.twilioRepository());
    }

    private GetAutopilotConfigUseCase getAutopilotConfigUseCase() {
      return new GetAutopilotConfigUseCase(singletonCImpl.autopilotRepository());
    }

    private FaqKnowledgeUseCase faqKnowledgeUseCase() {
      return new FaqKnowledgeUseCase(singletonCImpl.autopilotRepository());
    }

    /**
     * Only MeiPanelViewModel uses this helper.
     */
    private SendMeiCommandUseCase sendMeiCommandUseCase() {
      return new SendMeiCommandUseCase(singletonCImpl.meiCommandRepository());
    }

    private CreateCompletionUseCase createCompletionUseCase() {
      return new CreateCompletionUseCase(singletonCImpl.openAIRepository());
    }

    private CreateFineTuneCompletionUseCase createFineTuneCompletionUseCase() {
      return new CreateFineTuneCompletionUseCase(singletonCImpl.openAIRepository());
    }

    private GetDraftAIUseCase getDraftAIUseCase() {
      return new GetDraftAIUseCase(singletonCImpl.draftAIRepository());
    }

    private RequestAutopilotReplyUseCase requestAutopilotReplyUseCase() {
      return new RequestAutopilotReplyUseCase(singletonCImpl.autopilotRepository());
    }

    /**
     * Duplicates the root helper of the same name; both wrap the same cached
     * SmartComposeRepositoryImpl.
     */
    private GetSmartComposeDraftUseCase getSmartComposeDraftUseCase() {
      return new GetSmartComposeDraftUseCase(singletonCImpl.smartComposeRepository());
    }

    private SavePrivacyLayerUseCase savePrivacyLayerUseCase() {
      return new SavePrivacyLayerUseCase(singletonCImpl.autopilotRepository());
    }

    private GetPrivacyLayerUseCase getPrivacyLayerUseCase() {
      return new GetPrivacyLayerUseCase(singletonCImpl.autopilotRepository());
    }

    private ProfileFactsUseCase profileFactsUseCase() {
      return new ProfileFactsUseCase(singletonCImpl.profileFactsRepository());
    }

    /**
     * Assigns ids 0 to 5 in the same order as the cases in SwitchingProvider.get; an id assigned
     * to the wrong field would build the wrong view model type.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.acquireNumberViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.autopilotSettingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.meiPanelViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.messageListViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.privacyLayerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.profileFactsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
    }

    /**
     * Rebuilt on every call; the raw casts widen each typed provider to a Provider of ViewModel,
     * and entries are keyed by class name strings.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(MapBuilder.<String, javax.inject.Provider<ViewModel>>newMapBuilder(6).put(LazyClassKeyProvider.com_zenrilor_messaging_ui_acquire_number_AcquireNumberViewModel, ((Provider) acquireNumberViewModelProvider)).put(LazyClassKeyProvider.com_zenrilor_messaging_ui_autopilot_AutopilotSettingsViewModel, ((Provider) autopilotSettingsViewModelProvider)).put(LazyClassKeyProvider.com_zenrilor_messaging_ui_mei_MeiPanelViewModel, ((Provider) meiPanelViewModelProvider)).put(LazyClassKeyProvider.com_zenrilor_messaging_ui_messagelist_MessageListViewModel, ((Provider) messageListViewModelProvider)).put(LazyClassKeyProvider.com_zenrilor_messaging_ui_autopilot_PrivacyLayerViewModel, ((Provider) privacyLayerViewModelProvider)).put(LazyClassKeyProvider.com_zenrilor_messaging_ui_profile_ProfileFactsViewModel, ((Provider) profileFactsViewModelProvider)).build());
    }

    /**
     * Empty because none of these view models take assisted arguments.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return Collections.<Class<?>, Object>emptyMap();
    }

    /**
     * Id-switch provider for view models; holds all three components so cases can use both root
     * and view-model helpers.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Each case constructs directly; there is no caching wrapper, so repeated get calls
        // construct again.
        switch (id) {
          case 0: // com.zenrilor.messaging.ui.acquire_number.AcquireNumberViewModel 
          // Both use cases share the root's cached TwilioRepositoryImpl.
          return (T) new AcquireNumberViewModel(viewModelCImpl.getMyPhoneNumbersUseCase(), viewModelCImpl.getNewPhoneNumberUseCase());

          case 1: // com.zenrilor.messaging.ui.autopilot.AutopilotSettingsViewModel 
          // Mixes the root's save use case, two local use cases and the singleton syncer, so
          // settings changes go to the same syncer MessageListActivity holds.
          return (T) new AutopilotSettingsViewModel(singletonCImpl.saveAutopilotConfigUseCase(), viewModelCImpl.getAutopilotConfigUseCase(), viewModelCImpl.faqKnowledgeUseCase(), singletonCImpl.autopilotConfigSyncerProvider.get());

          case 2: // com.zenrilor.messaging.ui.mei.MeiPanelViewModel 
          // Gets a fresh command DAO over the cached command database, the singleton reminder
          // scheduler and the application context.
          return (T) new MeiPanelViewModel(viewModelCImpl.sendMeiCommandUseCase(), singletonCImpl.meiCommandDao(), singletonCImpl.meiReminderSchedulerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 3: // com.zenrilor.messaging.ui.messagelist.MessageListViewModel 
          // Six dependencies: five new use cases plus the singleton SmartComposeGenerator, whose
          // own use case is separate from the one passed here.
          return (T) new MessageListViewModel(viewModelCImpl.createCompletionUseCase(), viewModelCImpl.createFineTuneCompletionUseCase(), viewModelCImpl.getDraftAIUseCase(), viewModelCImpl.requestAutopilotReplyUseCase(), viewModelCImpl.getSmartComposeDraftUseCase(), singletonCImpl.smartComposeGeneratorProvider.get());

          case 4: // com.zenrilor.messaging.ui.autopilot.PrivacyLayerViewModel 
          // Both use cases wrap the shared AutopilotRepository.
          return (T) new PrivacyLayerViewModel(viewModelCImpl.savePrivacyLayerUseCase(), viewModelCImpl.getPrivacyLayerUseCase());

          case 5: // com.zenrilor.messaging.ui.profile.ProfileFactsViewModel 
          return (T) new ProfileFactsViewModel(viewModelCImpl.profileFactsUseCase());

          // Any id outside 0 to 5 fails here with the id in the error.
          default: throw new AssertionError(id);
        }
      }
    }

    /**
     * Must stay identical to the strings in ActivityCImpl.LazyClassKeyProvider, since the key map
     * and the provider map are matched by these names.
     */
    private static final class LazyClassKeyProvider {
      static String com_zenrilor_messaging_ui_acquire_number_AcquireNumberViewModel = "com.zenrilor.messaging.ui.acquire_number.AcquireNumberViewModel";

      static String com_zenrilor_messaging_ui_autopilot_AutopilotSettingsViewModel = "com.zenrilor.messaging.ui.autopilot.AutopilotSettingsViewModel";

      static String com_zenrilor_messaging_ui_autopilot_PrivacyLayerViewModel = "com.zenrilor.messaging.ui.autopilot.PrivacyLayerViewModel";

      static String com_zenrilor_messaging_ui_mei_MeiPanelViewModel = "com.zenrilor.messaging.ui.mei.MeiPanelViewModel";

      static String com_zenrilor_messaging_ui_messagelist_MessageListViewModel = "com.zenrilor.messaging.ui.messagelist.MessageListViewModel";

      static String com_zenrilor_messaging_ui_profile_ProfileFactsViewModel = "com.zenrilor.messaging.ui.profile.ProfileFactsViewModel";
    }
  }
}
