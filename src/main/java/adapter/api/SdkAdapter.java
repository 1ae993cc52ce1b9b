/*
 * Declares the contract for an SDK adapter: its name, its configuration and its initialization.
 */
package adapter.api;

import config.AdapterConfig;

public interface SdkAdapter {
    String getAdapterName();
    AdapterConfig getAdapterConfig();
    void initialize();
}
