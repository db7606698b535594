/*
 * A DeleteFileTask callback that stores an AudioCacheService and a path when created; its result
 * handler uses neither them nor the result.
 */
package com.lorrerel.joker;

final class MergedCacheDeleteCallback implements DeleteFileTask.Callback {
    final AudioCacheService service;
    final String path;

    MergedCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * The result is ignored, and the merge proceeds regardless of outcome.
     */
    @Override
    public final void onResult(boolean deleted) {
    }
}
