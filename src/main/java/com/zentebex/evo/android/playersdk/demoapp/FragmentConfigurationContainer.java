/*
 * Maps fragment names to their multi-view configurations and merges another such map into this
 * one.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import java.util.HashMap;
import java.util.Map;

public class FragmentConfigurationContainer {

  public Map<String, FragmentMultiViewConfiguration> fragment_configuration_by_fragment_name;

  public FragmentConfigurationContainer() {
    fragment_configuration_by_fragment_name = new HashMap<>();
  }

  /**
   * Names found only in other are added as the same objects. Names in both keep the current object
   * and update it from the other. Names found only here stay unchanged.
   */
  public void merge(FragmentConfigurationContainer other) {
      for (String name : other.fragment_configuration_by_fragment_name.keySet()) {
        FragmentMultiViewConfiguration current = fragment_configuration_by_fragment_name.get(name);
        FragmentMultiViewConfiguration new_one = other.fragment_configuration_by_fragment_name.get(name);
        if (current == null) {
          fragment_configuration_by_fragment_name.put(name, new_one);
        } else {
          current.update(new_one);
        }
      }
    }
}
