/*
 * Keeps localized medicine and knowledge content in the app's files directory up to date.
 * updateMedicine and updateKnowledge build URL pairs, device language at index 0 and US English at
 * index 1, and pass them to checkAndDownload with type 0 or 1. That method backs up the first
 * local state file. Offline, it falls back to an existing zip. Otherwise it downloads both state
 * files through DownloadTask, compares each new state's first line with the backup, and fetches
 * the zips again when they differ or are missing. The static loaded, valid and index fields record
 * the outcome per type and are shared with ForwardingCallback and Listener.
 */
package app.demo;

import app.meter.MeterUtil;
import app.ui.ContentLoadTask;
import meter.MeterUtils;

import com.cyrobex.tdlink.bp.R;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;

public final class ContentUpdater {
    /**
     * Set from the state check: true when the state matched its backup and the text file exists,
     * or, offline, when a zip is found.
     */
    public static boolean medicineLoaded;
    public static boolean knowledgeLoaded;
    /**
     * Which entry of the URL pair supplied the content: 0 for device language, 1 for US English.
     */
    public static int medicineIndex;
    public static int knowledgeIndex;
    /**
     * True when the zip needed no new download, or once ForwardingCallback sees a zip download
     * succeed.
     */
    public static boolean medicineValid;
    public static boolean knowledgeValid;
    /**
     * Set when an update starts. It is cleared when no download is needed, when the offline path
     * ends, or when the zip callback runs; a failed state download leaves it set.
     */
    public boolean medicineUpdating;
    public boolean knowledgeUpdating;
    public final Locale locale;
    public String language;
    public final Context context;
    public final Listener listener;

    /**
     * locale is captured once here, so updates use the configuration from construction; language
     * starts as US English and is replaced by the locale's code when an update runs.
     */
    public ContentUpdater(Context context) {
        this.medicineUpdating = false;
        this.knowledgeUpdating = false;
        Listener listener = new Listener();
        this.locale = context.getResources().getConfiguration().locale;
        this.language = Locale.US.getLanguage();
        this.context = context;
        this.listener = listener;
    }

    /**
     * Reads the whole file into a growable buffer: one blocking read, then everything that
     * available() reports, until end of stream. Returns null if the file cannot be opened, and
     * whatever was read so far on a later IOException.
     */
    public static ByteArrayBuffer readFile(File file) {
        ByteArrayBuffer byteArrayBuffer = null;

        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            byteArrayBuffer = new ByteArrayBuffer(5000);

            while (true) {
                int current = bufferedInputStream.read();
                if (current == -1) {
                    return byteArrayBuffer;
                }

                byteArrayBuffer.append((byte) current);

                int available;
                while ((available = bufferedInputStream.available()) > 0) {
                    byte[] buffer = new byte[available];
                    int readLength = bufferedInputStream.read(buffer, 0, available);
                    byteArrayBuffer.append(buffer, 0, readLength);
                }
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return byteArrayBuffer;
    }

    /**
     * Maps a content URL to a local file: the part after "faq_bp/" is split on "/" and placed
     * under filesDir inside a directory named "." plus a string resource.
     * ".../faq_bp/en/medicine_en.txt" becomes filesDir/.<name>/en/medicine_en.txt. With createDirs
     * the parent directories are created.
     */
    public static File getContentFile(Context context, String urlString, boolean createDirs) {
        File contentFile = null;
        StringBuffer relativePath = new StringBuffer(urlString);
        // Drops everything up to and including "faq_bp/", seven characters; without that marker
        // the whole URL, scheme included, is split into path parts.
        int markerIndex = relativePath.indexOf("faq_bp/");
        if (markerIndex != -1) {
            relativePath.delete(0, 7 + markerIndex);
        }

        try {
            // Returns null when the external storage state is "removed", although the file itself
            // lies under the internal files directory.
            if (Environment.getExternalStorageState().equals("removed")) {
                return null;
            } else {
                contentFile = context.getFilesDir();
                List pathParts = new ArrayList(Arrays.asList(relativePath.toString().split("/")));
                pathParts.add(0, "." + context.getString(R.string.app_name_lower));

                // Every part but the last is a directory; the last is the file name and is never
                // created here.
                for (int i = 0; i < pathParts.size() - 1; i++) {
                    contentFile = new File(contentFile, (String) pathParts.get(i));

                    if (createDirs && !contentFile.exists()) {
                        contentFile.mkdirs();
                    }
                }

                contentFile = new File(contentFile, (String) pathParts.get(pathParts.size() - 1));
            }
        } catch (Exception e) {
            // On any exception the partially built path is returned.
            e.printStackTrace();
        }

        return contentFile;
    }

    /**
     * Ready needs both flags; & evaluates both sides without short-circuit, with the same result
     * as &&.
     */
    public static boolean isMedicineReady() {
        return medicineLoaded & medicineValid;
    }

    public static boolean isKnowledgeReady() {
        return knowledgeLoaded & knowledgeValid;
    }

    /**
     * Each call starts a new DownloadTask with the context as its param; the callback gets its
     * outcome from DownloadTask.onPostExecute.
     */
    public final void downloadFiles(DownloadCallback callback, URL... urls) {
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.param = context;
        Locale locale = this.context.getResources().getConfiguration().locale;
        Locale.US.getLanguage();
        MeterUtil.isNetworkConnected(context);
        downloadTask.callback = callback;
        downloadTask.execute(urls);
    }

    /**
     * If the language code is de, the pair is faq_bp/de/medicine_de.txt and
     * faq_bp/en/medicine_en.txt, with matching medicine_state_ text files and .zip archives. A URL
     * construction error is only logged and leaves medicineUpdating set.
     */
    public final void updateMedicine() {
        try {
            medicineUpdating = true;

            language = MeterUtils.getLanguageCode(locale);
            String languageDevice = String.format("medicine_%1$s", language);
            String languageContent = String.format("medicine_%1$s", Locale.US.getLanguage());

            URL deviceUrl_0 = new URL(String.format("https://content.example/app/content/faq_bp/%1$s/%2$s.txt", language, languageDevice));//device
            URL deviceUrl_1 = new URL(String.format("https://content.example/app/content/faq_bp/%1$s/%2$s.txt", Locale.US.getLanguage(), languageContent));
            String stateDevice = String.format("medicine_state_%1$s", language);
            String stateContent = String.format("medicine_state_%1$s", Locale.US.getLanguage());
            URL stateUrl_0 = new URL(String.format("https://content.example/app/content/faq_bp/%1$s/%2$s.txt", language, stateDevice));//device
            URL stateUrl_1 = new URL(String.format("https://content.example/app/content/faq_bp/%1$s/%2$s.txt", Locale.US.getLanguage(), stateContent));
            URL contentUrl_0 = new URL(String.format("https://content.example/app/content/faq_bp/%1$s/%2$s.zip", language, languageDevice));//device
            URL contentUrl_1 = new URL(String.format("https://content.example/app/content/faq_bp/%1$s/%2$s.zip", Locale.US.getLanguage(), languageContent));
            checkAndDownload(new URL[]{deviceUrl_0, deviceUrl_1}, new URL[]{stateUrl_0, stateUrl_1}, new URL[]{contentUrl_0, contentUrl_1}, 0);
        } catch (IOException ex) {
            Log.e("Medication", "URL error", ex);
        }

    }

    /**
     * Same as updateMedicine with the knowledge_ prefix and type 1.
     */
    public final void updateKnowledge() {
        try {
            knowledgeUpdating = true;
            language = MeterUtils.getLanguageCode(locale);
            String languageDevice = String.format("knowledge_%1$s", language);
            String languageContent = String.format("knowledge_%1$s", Locale.US.getLanguage());
            URL deviceUrl_0 = new URL(String.format("https://content.example/app/content/faq_bp/%1$s/%2$s.txt", language, languageDevice));//device
            URL deviceUrl_1 = new URL(String.format("https://content.example/app/content/faq_bp/%1$s/%2$s.txt", Locale.US.getLanguage(), languageContent));
            String stateDevice = String.format("knowledge_state_%1$s", language);
            String stateContent = String.format("knowledge_state_%1$s", Locale.US.getLanguage());
            URL stateUrl_0 = new URL(String.format("https://content.example/app/content/faq_bp/%1$s/%2$s.txt", language, stateDevice));//device
            URL stateUrl_1 = new URL(String.format("https://content.example/app/content/faq_bp/%1$s/%2$s.txt", Locale.US.getLanguage(), stateContent));
            URL contentUrl_0 = new URL(String.format("https://content.example/app/content/faq_bp/%1$s/%2$s.zip", language, languageDevice));//device
            URL contentUrl_1 = new URL(String.format("https://content.example/app/content/faq_bp/%1$s/%2$s.zip", Locale.US.getLanguage(), languageContent));
            checkAndDownload(new URL[]{deviceUrl_0, deviceUrl_1}, new URL[]{stateUrl_0, stateUrl_1}, new URL[]{contentUrl_0, contentUrl_1}, 1);
        } catch (IOException ex) {
            Log.e("Medication", "URL error", ex);
        }

    }

    /**
     * Arrays are indexed 0 for device language and 1 for US English. type 0 is medicine and 1 is
     * knowledge; other values change no flags.
     */
    public final void checkAndDownload(final URL[] txtUrls, final URL[] stateUrls, final URL[] zipUrls, final int type) {
        // Back up the first existing state file

        int stateUrlIndex = -1;
        for (int index = 0; index < 2; index++) {
            File stateFile = getContentFile(context, stateUrls[index].toString(), true);
            // replace swaps every ".txt" in the path, so medicine_state_en.txt becomes
            // medicine_state_en_back.txt.
            File backupStateFile = new File(stateFile.getAbsolutePath().replace(".txt", "_back.txt"));

            if (stateFile.exists()) {
                stateUrlIndex = index;
                try {
                    FileInputStream fileInputStream = new FileInputStream(stateFile);
                    FileOutputStream fileOutputStream = new FileOutputStream(backupStateFile);
                    FileChannel fileInChannel = fileInputStream.getChannel();
                    FileChannel fileOutChannel = fileOutputStream.getChannel();
                    // Copy errors are ignored, and the index is kept either way.
                    fileInChannel.transferTo(0, fileInChannel.size(), fileOutChannel);
                    fileInputStream.close();
                    fileOutputStream.close();
                } catch (IOException ex) {
                }
                break;
            }
        }

        // Offline with a local state file, nothing is downloaded and the first existing zip at or
        // after that index is used. Offline without a state file takes the download branch.
        if (!MeterUtil.isNetworkConnected(context) && stateUrlIndex != -1) {

            // Starting at stateUrlIndex means a US English state file never selects the
            // device-language zip.
            for (int index = stateUrlIndex; index < 2; index++) {
                File contentFile = getContentFile(context, zipUrls[index].toString(), true);
                if (contentFile.exists()) {
                    if (type == 0) { //Medicine
                        medicineLoaded = true;
                        medicineValid = true;
                        medicineIndex = index;
                    } else if (type == 1) {//Knowledge
                        knowledgeLoaded = true;
                        knowledgeValid = true;
                        knowledgeIndex = index;
                    }
                    break;
                }
            }

            if (type == 0) {
                medicineUpdating = false;
            } else if (type == 1) {
                knowledgeUpdating = false;
            }

        } else {
            // Downloads both state files; the callback decides for each downloaded state whether
            // to fetch the zips.
            downloadFiles(new ContentUpdater.DownloadCallback() {
                @Override
                public void onResult(int result, URL url) {
                    if (result >= 0 && url != null && !TextUtils.isEmpty(url.toString())) {
                        int index = 0;

                        // Finds which entry of the pair the downloaded URL is.
                        for (; index < 2; ++index) {
                            if (url.toString().equals(stateUrls[index].toString())) {
                                break;
                            }
                        }
                        // No matching state url: fall back to the first one
                        if (index >= 2) {
                            index = 0;
                        }

                        boolean updateContent;
                        boolean statusUpdated = true;
                        File contentFile = getContentFile(context, txtUrls[index].toString(), true);
                        File zipContentFile = getContentFile(context, zipUrls[index].toString(), true);
                        File stateFile = getContentFile(context, url.toString(), false);
                        File backupStateFile = new File(stateFile.getAbsolutePath().replace(".txt", "_back.txt"));
                        // With no backup there is no earlier state to compare, so the zip is
                        // fetched and loaded ends false.
                        if (!backupStateFile.exists()) {
                            updateContent = true;
                        } else {
                            boolean sameStatus = false;
                            try {
                                FileInputStream inFileStream = new FileInputStream(stateFile);
                                FileInputStream backInFileStream = new FileInputStream(backupStateFile);
                                InputStreamReader inFileReader = new InputStreamReader(inFileStream);
                                InputStreamReader backInFileReader = new InputStreamReader(backInFileStream);
                                BufferedReader inReader = new BufferedReader(inFileReader);
                                BufferedReader backInReader = new BufferedReader(backInFileReader);
                                String statusLine = inReader.readLine();
                                String backStatusLine = backInReader.readLine();
                                // Only the first line of each file is compared; the backup is then
                                // deleted, so the next run starts from a fresh copy.
                                sameStatus = statusLine.equals(backStatusLine);

                                inReader.close();
                                backInReader.close();
                                inFileReader.close();
                                backInFileReader.close();
                                inFileStream.close();
                                backInFileStream.close();
                                backupStateFile.delete();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }

                            // Example: a backup first line v2 and a new v3 keep both flags true,
                            // so the zips are fetched and loaded and valid are set false below.
                            // Equal lines set both false, and nothing is fetched if the files
                            // exist.
                            if (!sameStatus) {
                                backupStateFile.delete();
                                updateContent = true;
                                statusUpdated = true;
                            } else {
                                updateContent = false;
                                statusUpdated = false;
                            }
                        }

                        // A missing text file keeps loaded false even when the state is unchanged.
                        if (!statusUpdated && !contentFile.exists()) {
                            statusUpdated = true;
                        }

                        // A missing zip forces a download even when the state is unchanged.
                        if (!updateContent && !zipContentFile.exists()) {
                            updateContent = true;
                        }

                        if (updateContent) {
                            // Both zip URLs go to one task; ForwardingCallback sets valid and the
                            // index and clears the updating flag.
                            downloadFiles(new ForwardingCallback(ContentUpdater.this, zipUrls, type), zipUrls);
                        } else if (type == 0) { //Medicine
                            medicineUpdating = false;
                        } else if (type == 1) { //Knowledge
                            knowledgeUpdating = false;
                        }

                        // valid ends false while a zip download is pending, and ForwardingCallback
                        // sets it when one succeeds.
                        if (listener != null) {
                            if (type == 0) { //Medicine
                                medicineLoaded = !statusUpdated;
                                medicineValid = !updateContent;
                            } else if (type == 1) { //Knowledge
                                knowledgeLoaded = !statusUpdated;
                                knowledgeValid = !updateContent;
                            }
                            listener.notifyResult(txtUrls, url, type);
                        }
                    } else {
                        // A failed or empty state download changes no flags and leaves the
                        // updating flag set.
                        if (listener != null) {
                            listener.notifyResult(txtUrls, url, type);
                        }
                    }
                }
            }, stateUrls);
        }
    }

    /**
     * ContentLoadTask supplies param and target; this subclass stores the fetched bytes and
     * reports the outcome.
     */
    public static final class DownloadTask extends ContentLoadTask {
        public ContentUpdater.DownloadCallback callback;

        /**
         * targetPath must end with a separator, since entry names are appended directly. Existing
         * files are overwritten; an IOException stops extraction, leaves files already written,
         * deletes the zip, so it is not taken for content, and is thrown on.
         */
        public static void unzip(String targetPath, String targetFileName) throws IOException {
            try {
                FileInputStream inputStream = new FileInputStream(targetPath + targetFileName);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);

                byte[] bytes = new byte[1024];

                for (ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
                    String fileName = zipEntry.getName();
                    // Each entry path is checked by resolveEntry before anything is written.
                    File entryFile = resolveEntry(targetPath, fileName);
                    if (zipEntry.isDirectory()) {
                        entryFile.mkdirs();
                    } else {
                        // an archive may list a file without its folder
                        entryFile.getParentFile().mkdirs();
                        FileOutputStream fileOutputStream = new FileOutputStream(entryFile);
                        while (true) {
                            int read = zipInputStream.read(bytes);
                            if (read == -1) {
                                break;
                            }

                            fileOutputStream.write(bytes, 0, read);
                        }

                        fileOutputStream.close();
                        zipInputStream.closeEntry();
                    }
                }

                zipInputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                new File(targetPath + targetFileName).delete();
                throw ex;
            }
        }

        /**
         * Canonical paths resolve "..". With base /f/en, the entry ../x.txt gives /f/x.txt and is
         * rejected. The separator check also rejects ../en2/x.txt, giving /f/en2/x.txt, which a
         * plain prefix test would accept.
         */
        private static File resolveEntry(String targetPath, String entryName) throws IOException {
            File base = new File(targetPath).getCanonicalFile();
            File target = new File(targetPath + entryName).getCanonicalFile();
            if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("Zip entry is outside of the target directory: " + entryName);
            }
            return target;
        }

        @Override
        public final void onPostExecute(Object resultObject) {
            ByteArrayBuffer result = (ByteArrayBuffer) resultObject;
            super.onPostExecute(result);
            if (result != null && result.length() > 0) {
                // Builds the save path the same way getContentFile does; the two must agree, or
                // checkAndDownload looks for files in a different place.
                StringBuffer relativePath = new StringBuffer(target.toString());
                int markerIndex = relativePath.indexOf("faq_bp/");
                if (markerIndex != -1) {
                    relativePath.delete(0, 7 + markerIndex);
                }
                String saveName = relativePath.toString();
                File saveDir = null;
                Context context = (Context) param;
                try {
                    if (!Environment.getExternalStorageState().equals("removed")) {
                        saveDir = context.getFilesDir();
                        List filePath = new ArrayList(Arrays.asList(saveName.split("/")));
                        filePath.add(0, "." + context.getString(R.string.app_name_lower));
                        for (int i = 0; i < filePath.size() - 1; i++) {
                            saveDir = new File(saveDir, (String) filePath.get(i));
                            if (!saveDir.exists()) {
                                saveDir.mkdirs();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    List nameList = new ArrayList(Arrays.asList(saveName.split("/")));
                    File saveFile = new File(saveDir, (String) nameList.get(nameList.size() - 1));
                    // An older copy is deleted before the new bytes are written.
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }

                    String fileName = saveFile.getAbsolutePath();
                    boolean zipFile = fileName.endsWith(".zip");
                    FileOutputStream fileOutputStream = new FileOutputStream(saveFile);
                    fileOutputStream.write(result.toByteArray());
                    fileOutputStream.close();
                    // Archives are extracted next to the zip, which stays on disk after success;
                    // checkAndDownload tests whether that zip exists.
                    if (zipFile) {
                        unzip(saveFile.getParent() + "/", saveFile.getName());
                    }

                    // A failed extraction throws, so it reports -1 below.
                    if (callback != null) {
                        callback.onResult(0, (URL) this.target);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onResult(-1, (URL) this.target);
                    }
                }
            } else if (callback != null) {
                callback.onResult(-1, (URL) target);
            }
        }
    }

    /**
     * DownloadTask passes status 0 on success and -1 on failure; target is the URL that was
     * fetched.
     */
    public interface DownloadCallback {
        void onResult(int status, URL target);
    }
}
