package com.lorrerel.joker;

final class AudioCacheService$2 implements DeleteFileTask.Callback {
    final AudioCacheService service;
    final String path;

    AudioCacheService$2(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * The result is ignored, and the merge proceeds regardless of outcome.
     */
    @Override
    public final void onResult(boolean result) {
    }
}
