/*
 * Stores camera names per orchestrator name in fixed 20-entry arrays, creating an orchestrator's
 * array on its first put.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import java.util.HashMap;

public class SlotMapping
{

    static final int N_STRINGS_IN_MAP = 20;
    HashMap<String, String[]> slot_mapping;

    public SlotMapping()
    {
        slot_mapping = new HashMap<String, String[]>();
    }

    public HashMap<String, String[]> getSlot_mapping()
    {
        return slot_mapping;
    }

    public void setSlot_mapping(HashMap<String, String[]> slot_mapping)
    {
        this.slot_mapping = slot_mapping;
    }

    public void put(String orch_name, String name, int idx)
    {
        String[] map = slot_mapping.get(orch_name);

        if(map == null)
        {
            map = new String[N_STRINGS_IN_MAP];
            slot_mapping.put(orch_name, map);
        }

        // An idx outside 0 to 19 throws ArrayIndexOutOfBoundsException; for example, put("A",
        // "cam", 3) followed by get("A", 3) gives "cam".
        map[idx] = name;
    }

    public String get(String orch_name, int idx)
    {
        String[] map = slot_mapping.get(orch_name);

        // Returns null for an unknown orchestrator or an index of 20 and above, while a negative
        // index still throws.
        if(map == null || idx >= N_STRINGS_IN_MAP)
        {
            return null;
        }


        return map[idx];
    }



}
