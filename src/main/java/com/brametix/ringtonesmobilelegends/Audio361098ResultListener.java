package com.brametix.ringtonesmobilelegends;

/**
 * Passes metadata for one item to the activity; on error nothing is shown, and at most the
 * item's stream URL is stored in lastBadHtml.
 */
final class Audio361098ResultListener implements StreamMetadataTask.ResultListener {
    final Audio361098 activity;
    final AudioItem item;

    Audio361098ResultListener(final Audio361098 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String text, final int errorCode) {
        // Only a bad page and an HTTP error keep the stream's URL, so its status page isn't asked for again.
        if(errorCode != StreamMetadataTask.ERROR_BAD_PAGE && errorCode != StreamMetadataTask.ERROR_HTTP) {
            return;
        }
        // Keeps only the latest URL; each matching error replaces the previous one.
        activity.lastBadHtml = item.uri;
    }

}
