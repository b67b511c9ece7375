package com.brametix.ringtonesmobilelegends;

/**
 * Hands stream metadata results for one item back to the owner.
 */
final class Audio361103$16 implements StreamMetadataTask.ResultListener {
    final Audio361103 owner;
    final AudioItem item;

    Audio361103$16(final Audio361103 this$0, final AudioItem item) {
        this.owner = this$0;
        this.item = item;
    }

    @Override
    public final void onResultReceived(final StreamMetadata metadata) {
        Audio361103.access$3300(this.owner, this.item, metadata);
    }

    @Override
    public final void onErrorCode(final String lastHtml, final int n) {
        // Only codes -3 and -1 record the returned HTML on the owner. All other codes are ignored.
        switch (n) {
            case -3:
            case -1: {
                this.owner.lastHtml = lastHtml;
                break;
            }
        }
    }
}
