package com.mivorio.dev722938.app819171;

/**
 * Marker type for whatever loads or delivers track info; AudioCacheService and the screens'
 * info loaders are InfoLoaders. It declares nothing, so each user keeps its own methods.
 */
public interface InfoLoader {
}
