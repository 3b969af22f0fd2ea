/*
 * Records the position of the reported URL in the text URL pair as the medicine or knowledge
 * index.
 */
package app.demo;

import java.net.URL;

public final class Listener {
    /**
     * Acts only when medicine content is ready, whatever the type; a URL with no match leaves the
     * index unchanged.
     */
    public final void notifyResult(URL[] txtUrls, URL url, int type) {
        if (ContentUpdater.isMedicineReady()) {
            for (int index = 0; index < 2; ++index) {
                if (url != null && txtUrls[index].toString().equals(url.toString())) {
                    if (type == 0) {
                        ContentUpdater.medicineIndex = index;
                    } else if (type == 1) {
                        ContentUpdater.knowledgeIndex = index;
                    }
                    break;
                }
            }

        }
    }
}
