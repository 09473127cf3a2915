/*
 * Keeps one process-wide application state, created lazily by instance(context) and cleared by
 * onDestroy so that the next instance call builds it afresh. The constructor loads the stored
 * PersistentClasses, makes sure a fragment state container exists, builds the SlotContainer on a
 * MutableContextWrapper, and seeds the Connectivity flags from the current network. Fragment
 * configurations and states are kept by fragment name. readPersistentClasses merges a second read
 * into them and tells listeners when that read fails. persist, also run from onStop, writes the
 * result back.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.MutableContextWrapper;

import java.util.ArrayList;

public class ApplicationState {

  static final int MAX_NUMBER_OF_VIEWS_SUPPORTED = 10;

  public interface EventListener {
    enum Reason {
      config_file_could_not_be_read,
      config_file_could_not_be_retrieved
    }
    void onConfigFileProblem(Reason reason);
  }

  public enum ApplicationMode {
    APPLICATION_MODE_EXPERT,
    APPLICATION_MODE_CUSTOMER
  }

  @SuppressLint("StaticFieldLeak")
  private static ApplicationState instance;
  private PersistentClasses persistentClasses;
  /**
   * Static so that isInConstructor can be checked without calling instance. During construction
   * instance would still see a null singleton and start a second build.
   */
  private static boolean inConstructor;
  private ApplicationMode applicationMode;
  private boolean defaultConfigNeeded;
  /**
   * Persistence and the SlotContainer receive this wrapper, so updateContext can swap the
   * underlying context without rebuilding them.
   */
  private MutableContextWrapper context;
  private ArrayList<EventListener> eventListeners;
  private SlotContainer slots;
  private static String TAG = Application.class.getSimpleName();

  private ApplicationState(Context context) {
    inConstructor = true;
    eventListeners = new ArrayList<>(2);
    persistentClasses = new PersistentClasses();
    this.context = new MutableContextWrapper(context);
    // The false flag reads the stored copy. On a null result the freshly built default
    // PersistentClasses is kept.
    PersistentClasses read = persistentClasses.read(this.context, false);
    if (read != null) {
      persistentClasses = read;
    }
    slots = new SlotContainer(this.context);
    if (persistentClasses.getFragmentStateContainer() == null) {
      persistentClasses.setFragmentStateContainer(new FragmentMultiViewStateContainer());
    }
    if (slots == null) {
      slots = new SlotContainer(this.context);
    }
    inConstructor = false;

    // When both checks are true the mobile branch runs last, so the flags end as LTE true and
    // Wi-Fi false. When neither is true the flags are left as they were.
    if(Connectivity.isConnectedWifi(context)) {
      Connectivity.setIsWifiConnected(true);
      Connectivity.setIsLTEConnected(false);
    }
    if(Connectivity.isConnectedMobile(context)) {
      Connectivity.setIsLTEConnected(true);
      Connectivity.setIsWifiConnected(false);
    }

  }

  static boolean isInConstructor()
  {
    return inConstructor;
  }

  ApplicationMode getApplicationMode() {
    return applicationMode;
  }

  void setApplicationMode(ApplicationMode applicationMode) {
    this.applicationMode = applicationMode;
  }

  boolean isDefaultConfigNeeded() {
    return defaultConfigNeeded;
  }

  void setDefaultConfigNeeded(boolean defaultConfigNeeded) {
    this.defaultConfigNeeded = defaultConfigNeeded;
  }

  void addEventListener(EventListener newListener) {
    // Duplicates, compared by equals, are ignored, so a listener added twice is called once.
    if (eventListeners.indexOf(newListener) < 0)
      eventListeners.add(newListener);
  }

  void removeEventListener(EventListener listener) {
    eventListeners.remove(listener);
  }

  private void informConfigFileProblem(EventListener.Reason reason) {
    // An exception from one listener is logged, and the remaining listeners are not called.
    try {
      for (EventListener listener : eventListeners) {
        listener.onConfigFileProblem(reason);
      }
    }
    catch (Exception ex) {
      SmlLogger.e(TAG, "could not inform about Config File Problem", ex);
    }
  }

  void readPersistentClasses() {
    // The true flag selects the downloaded file. Its orchestrator and fragment configurations are
    // merged into the current ones rather than replacing them, and the result is written back
    // whether or not the read succeeded.
    PersistentClasses read = persistentClasses.read(context, true);
    if (read != null) {
      persistentClasses.getOrchestratorConfigurationProvider().merge(read.getOrchestratorConfigurationProvider());
      persistentClasses.getFragmentConfigurationContainer().merge(read.getFragmentConfigurationContainer());
      persistentClasses.setExternalConfigurationLoaded(true);
    } else {
      informConfigFileProblem(EventListener.Reason.config_file_could_not_be_retrieved);
      SmlLogger.e(TAG, "could not read downloaded file");
    }
    persist();
  }

  void persist() {
    if (!persistentClasses.write(context, false))
      SmlLogger.e(TAG, "could not  write merged file");
  }

  boolean isExternalConfigurationLoaded() {
    // Returns false after onDestroy has cleared the persisted classes.
    return persistentClasses != null ? persistentClasses.isExternalConfigurationLoaded() : false;
  }

  void updateContext(Context context) {
    this.context.setBaseContext(context);
  }

  SlotContainer getSlots() {
    return slots;
  }

  Slot getMainSlot() {
    return slots.getMainSlot();
  }

  /**
   * The context is used only when no instance exists. Later calls, including those passing null,
   * return the existing object.
   */
  public static ApplicationState instance(Context context){
    if(instance == null) {
      SmlLogger.e("cke:", "allocate Application state instance");
      instance = new ApplicationState(context);
    }
    return instance;
  }

  static boolean isExisting() {
    return instance != null;
  }

  void addFragmentConfiguration(String name, FragmentMultiViewConfiguration candidate) {
    persistentClasses.getFragmentConfigurationContainer().fragment_configuration_by_fragment_name.put(name, candidate);
  }

  FragmentMultiViewConfiguration getFragmentConfiguration(String fragmentName) {
    return persistentClasses.getFragmentConfigurationContainer().fragment_configuration_by_fragment_name.get(fragmentName);
  }

  void addFragmentState(String name, FragmentMultiViewInstanceState candidate) {
    persistentClasses.getFragmentStateContainer().fragment_state_by_fragment_name.put(name, candidate);
  }

  FragmentMultiViewInstanceState getFragmentState(String fragmentName) {
    return persistentClasses.getFragmentStateContainer().fragment_state_by_fragment_name.get(fragmentName);
  }

  public OrchestratorConfigurationProvider getOrchestratorConfigurationProvider() {
    return persistentClasses.getOrchestratorConfigurationProvider();
  }

  void onDestroy() {
    // Clearing the base context and then the static instance lets the next instance call construct
    // new state. Any reference still held to this old object is left with null fields.
    context.setBaseContext(null);
    slots.onDestroy();
    slots = null;
    persistentClasses = null;
    eventListeners = null;
    instance = null;
    SmlLogger.e("cke:", "destroy Application state instance");
    SmlLogger.d(TAG, "onDestroy finished");
  }

  void onStop() {
    persist();
  }
}
