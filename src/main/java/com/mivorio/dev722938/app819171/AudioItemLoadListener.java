package com.mivorio.dev722938.app819171;

/**
 * Passes loaded audio info to the owning activity for its item and records the filename on errors
 * -1 and -3.
 */
final class AudioItemLoadListener implements RemoteMetadataTask.AudioLoadListener {
    final Audio361041 owner;

    final AudioItem item;

    AudioItemLoadListener(Audio361041 activity, AudioItem obj) {
        owner = activity;
        item = obj;
    }

    @Override
    public final void onLoaded(AudioInfo info) {
        owner.handleAudioInfo(item, info);
    }

    @Override
    public final void onError(String filename, int errorCode) {
        // Other error codes are ignored and leave failedFilename unchanged.
        if (errorCode == -3 || errorCode == -1) {
            owner.failedFilename = filename;
        }
    }
}
