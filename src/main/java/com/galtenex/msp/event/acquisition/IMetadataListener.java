package com.galtenex.msp.event.acquisition;

/**
 * Service metadata changes.
 */
public interface IMetadataListener {
	void metadataChanged(MetadataEvent event);
}
