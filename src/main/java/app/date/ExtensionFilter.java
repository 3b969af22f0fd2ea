/*
 * Accepts file names that end with any entry in suffixes, comparing case-sensitively, so "a.csv"
 * passes and "a.CSV" does not.
 */
package app.date;

import java.io.File;
import java.io.FilenameFilter;

public final class ExtensionFilter implements FilenameFilter {

    public String[] suffixes;

    @Override
    public final boolean accept(File dir, String filename) {
        // suffixes must be set before any listing, because a null array throws here.
        for (int i = 0; i < this.suffixes.length; i++) {
            if (filename.endsWith(this.suffixes[i])) {
                return true;
            }
        }
        return false;
    }
}
