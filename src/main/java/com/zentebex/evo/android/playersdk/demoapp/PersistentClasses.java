/*
 * Holds the application state that is saved as one JSON document with Jackson: the fragment
 * configurations, the orchestrator provider, the fragment state container and a loaded flag. The
 * main file is application_state.json in the app's files directory, and a ".tmp" variant of the
 * same name holds a downloaded copy. read parses a file into a new instance and returns it, or
 * null; write serialises the current instance. Jackson maps the object through its public
 * no-argument constructor and its getter/setter pairs, so each persisted member needs both.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

class PersistentClasses {
    private final String TAG = PersistentClasses.class.getSimpleName();

    private static final String FILENAME="application_state.json";

    private boolean externalConfigurationLoaded = false;

    /**
     * Store persistent
     */
    private FragmentConfigurationContainer fragmentConfigurationContainer= new FragmentConfigurationContainer();
    private OrchestratorConfigurationProvider orchestratorConfigurationProvider = new OrchestratorConfigurationProvider();
    private FragmentMultiViewStateContainer fragmentStateContainer = new FragmentMultiViewStateContainer();

    /**
     * Public no-argument constructor that Jackson's readValue uses to create the instance before
     * calling the setters.
     */
    public PersistentClasses( ) {}


    public boolean isExternalConfigurationLoaded() {
        return externalConfigurationLoaded;
    }

    public void setExternalConfigurationLoaded(boolean externalConfigurationLoaded) {
        this.externalConfigurationLoaded = externalConfigurationLoaded;
    }

    /**
     * Builds "<filesDir>/application_state.json"; read, write and the provisioning download add
     * ".tmp" or ".backup" to this same path.
     */
    public static String getPersistencyFileName(Context context) {
        return  context.getFilesDir() + "/" + FILENAME;
    }

    /**
     * Serialisation of persistent classes using Jackson.
     * On failure to read the persistency file it is renamed to a backup file.
     */
    public PersistentClasses read(Context context, boolean isTemp) {

        // A null context gives null, the same result as a failed parse, so callers cannot tell the
        // two apart.
        if( context == null) return null;
        PersistentClasses retval = null;

        try {
            File persistencyFile = null;
            if( ! isTemp ) {
                persistencyFile = new File(getPersistencyFileName(context));
            } else {
                persistencyFile = new File(getPersistencyFileName(context) +".tmp");
            }

            ObjectMapper mapper = new ObjectMapper();
            // readValue returns a new instance; the fields of the object this is called on stay
            // unchanged, so callers must use the returned value.
            retval = mapper.readValue(persistencyFile, PersistentClasses.class);
        } catch (Exception ex) {
            SmlLogger.e(TAG, "could not read file", ex);
            // Any exception, including a missing file, ends here. For a main read, an existing
            // application_state.json is renamed to application_state.json.backup, so the next read
            // finds no file and returns null again. A failed temp read touches neither file.
            File persistency = new File((getPersistencyFileName(context)));
            File backup = new File((getPersistencyFileName(context))+".backup");
            if(!isTemp && persistency.exists()) {
                persistency.renameTo(backup);
            }
        }
        return retval;
    }

    /**
     * Serialisation of persistent classes using Jackson.
     */
    public boolean write(Context context, boolean tempFile) {

        // Returns true only after writeValue has finished without an exception; a null context or
        // any exception gives false.
        if( context == null) return false;
        boolean retval = false;
        try {
            String filename = PersistentClasses.getPersistencyFileName(context);
            if( tempFile) filename += ".tmp";

            File persistencyFile = new File(filename);
            ObjectMapper mapper = new ObjectMapper();
            // Jackson serialises this instance through its getters, which includes
            // externalConfigurationLoaded via isExternalConfigurationLoaded.
            mapper.writeValue(persistencyFile, this);
            retval = true;
        } catch (Exception ex) {
            SmlLogger.e(TAG, "could not write file", ex);
        }
        return retval;
    }

    public FragmentConfigurationContainer getFragmentConfigurationContainer() {
        return fragmentConfigurationContainer;
    }

    public void setFragmentConfigurationContainer(FragmentConfigurationContainer fragmentConfigurationContainer) {
        this.fragmentConfigurationContainer = fragmentConfigurationContainer;
    }

    public OrchestratorConfigurationProvider getOrchestratorConfigurationProvider() {
        return orchestratorConfigurationProvider;
    }

    public void setOrchestratorConfigurationProvider(OrchestratorConfigurationProvider orchestratorConfigurationProvider) {
        this.orchestratorConfigurationProvider = orchestratorConfigurationProvider;
    }

    public FragmentMultiViewStateContainer getFragmentStateContainer() {
        return fragmentStateContainer;
    }

    public void setFragmentStateContainer(FragmentMultiViewStateContainer fragmentStateContainer) {
        this.fragmentStateContainer = fragmentStateContainer;
    }
}
