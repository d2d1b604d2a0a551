/*
 * Fabric entry point that loads the configuration once at startup and exposes it through a static
 * accessor.
 */
package eu.callatec.atlas;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgoniaAtlasMod implements ModInitializer {
    public static final String MOD_ID = "agonia_atlas";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static AgoniaAtlasConfig config;

    @Override
    public void onInitialize() {
        config = AgoniaAtlasConfig.load();
        LOGGER.info("Loaded Agonia Atlas config for {}", config.baseUrl());
    }

    /**
     * Returns null until onInitialize has run.
     */
    public static AgoniaAtlasConfig config() {
        return config;
    }
}
