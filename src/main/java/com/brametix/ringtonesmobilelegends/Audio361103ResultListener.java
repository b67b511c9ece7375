package com.brametix.ringtonesmobilelegends;

/**
 * Hands stream metadata results for one item back to the owner.
 */
final class Audio361103ResultListener implements StreamMetadataTask.ResultListener {
    final Audio361103 owner;
    final AudioItem item;

    Audio361103ResultListener(final Audio361103 this$0, final AudioItem item) {
        this.owner = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String lastHtml, final int n) {
        // Only codes -3 and -1 record the stream URL on the owner, so it is not asked again. All
        // other codes are ignored.
        switch (n) {
            case -3:
            case -1: {
                this.owner.lastHtml = this.item.uri;
                break;
            }
        }
    }
}
