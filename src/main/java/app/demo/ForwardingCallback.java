/*
 * Completes a zip download for ContentUpdater. On success it marks the content valid and records
 * which of the two URLs supplied it; on any result it clears the owner's updating flag for the
 * type.
 */
package app.demo;

import java.net.URL;

public final class ForwardingCallback implements ContentUpdater.DownloadCallback {
    public final int type;
    public final URL[] urls;
    public final ContentUpdater owner;

    public ForwardingCallback(ContentUpdater owner, URL[] urls, int type) {
        this.owner = owner;
        this.urls = urls;
        this.type = type;
    }

    @Override
    public final void onResult(int status, URL url) {
        int type = this.type;
        // A negative status, or a URL not in the pair, leaves valid and the index unchanged.
        if (status >= 0) {
            for (int index = 0; index < 2; ++index) {
                if (url != null && this.urls[index].toString().equals(url.toString())) {
                    if (type == 0) {
                        ContentUpdater.medicineValid = true;
                        ContentUpdater.medicineIndex = index;
                    } else if (type == 1) {
                        ContentUpdater.knowledgeValid = true;
                        ContentUpdater.knowledgeIndex = index;
                    }
                    break;
                }
            }
        }

        if (type == 0) {
            this.owner.medicineUpdating = false;
        } else if (type == 1) {
            this.owner.knowledgeUpdating = false;
        }
    }
}
