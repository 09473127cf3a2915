package com.zentebex.evo.android.playersdk.demoapp;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * A class containing mapping FragmentName -> FragmentMultiViewInstanceState
 * where a specific FragmentMultiViewInstanceState represents one instance of the
 * FragmentMultiView class
 *
 */

public class FragmentMultiViewStateContainer {

    /**
     * Keyed by fragment name. The map is public and mutable, and a name with no entry returns
     * null.
     */
    public Map<String, FragmentMultiViewInstanceState> fragment_state_by_fragment_name;

    /**
     * Constructor, initializes fragment_state_by_fragment_name to an empty HashMap.
     */
    public FragmentMultiViewStateContainer() {
        fragment_state_by_fragment_name =  new HashMap<>();
    }

}
