/*
 * Holds one EVO core instance built from the orchestrator settings of a named profile, and
 * rebuilds it when a different profile is requested. The settings come from ApplicationState's
 * orchestrator provider. The current Connectivity flags switch off the delivery mode that the
 * active link cannot use.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import com.zentebex.evo.android.coresdk.EVO;
import com.zentebex.evo.android.coresdk.EVOConfiguration;
import com.zentebex.evo.android.coresdk.LogLevel;

class EVOProvider {

    private final EVO evo;
    private static EVOProvider INSTANCE;

    private String profileName;
    
    /**
     * Read only at construction, so setDeviceId must run before getInstance builds an instance for
     * the value to take effect.
     */
    private static String deviceId = "unknown";

    public static void setDeviceId(String deviceId) {
        EVOProvider.deviceId = deviceId;
    }


    private EVOProvider(String profile){

        OrchestratorConfigurationProvider provider = ApplicationState.instance(null).getOrchestratorConfigurationProvider();
        OrchestratorConfigurationProvider.OrchestratorConfig orchestratorConfig = provider.findOrchestratorConfig(profile);

        this.profileName=profile;

        EVOConfiguration evoConfiguration = new EVOConfiguration();
        evoConfiguration.setUrl(orchestratorConfig.url);
        evoConfiguration.setUsername(orchestratorConfig.username);
        evoConfiguration.setPassword(orchestratorConfig.password);
        evoConfiguration.setEnableWifiMulticast(orchestratorConfig.isWifiMulticast());
        evoConfiguration.setEnableEmbms(orchestratorConfig.isEmbms());
        evoConfiguration.setDeviceId(deviceId);

        // With Wi-Fi connected, eMBMS is forced off. With LTE connected, Wi-Fi multicast is forced
        // off. With neither, both follow the profile.
        if(Connectivity.isIsWifiConnected()) {
            evoConfiguration.setEnableEmbms(false);
        }
        if(Connectivity.isIsLTEConnected()){
            evoConfiguration.setEnableWifiMulticast(false);
        }


        evo = new EVO(evoConfiguration);
        evo.setEvoLogLevel(LogLevel.DEBUG);

    }

    static EVOProvider getInstance(String activeProfile) {
        // Example: after getInstance("a"), a second getInstance("a") returns the same object,
        // while getInstance("b") builds a new one.
        if(INSTANCE==null || !INSTANCE.profileName.contentEquals(activeProfile)) {
            INSTANCE = new EVOProvider(activeProfile);
        }
        return INSTANCE;
    }

    static void destroy(String activeProfile) {
        INSTANCE=null;
    }
    static void destroy() {
        INSTANCE=null;
    }

    EVO getEvo() {
        return evo;
    }

}
