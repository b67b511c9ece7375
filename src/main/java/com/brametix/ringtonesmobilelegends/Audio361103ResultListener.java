/*
 * Bound to one item at construction, so one listener serves one item. onResult passes the metadata
 * to the owner's showTrackInfo with that item, and onError may mark the item's link.
 */
package com.brametix.ringtonesmobilelegends;

/**
 * Hands stream metadata results for one item back to the owner.
 */
final class Audio361103ResultListener implements StreamMetadataTask.ResultListener {
    final Audio361103 owner;
    final AudioItem item;

    Audio361103ResultListener(final Audio361103 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String errorText, final int errorCode) {
        // Only ERROR_BAD_PAGE and ERROR_HTTP record the stream URL on the owner, so it is not
        // asked again. All other codes are ignored.
        switch (errorCode) {
            case StreamMetadataTask.ERROR_BAD_PAGE:
            case StreamMetadataTask.ERROR_HTTP: {
                // Replaces any link stored before, so only the last failing link is kept.
                this.owner.lastBadHtml = this.item.uri;
                break;
            }
        }
    }
}
