/*
 * Exports the measurement samples held in MeasurementService's static lists to a CSV file in a
 * folder under the public Documents directory, or packs that folder's CSV files into one ZIP and
 * offers it through a share chooser. ExportTask runs either job on its own thread: a null
 * ShareHandler selects the CSV job and a non-null one the ZIP job. The ZIP job ends by setting the
 * handler's outputFile and posting a message. ShareHandler then closes the progress dialog, sends
 * the file out through a send intent and stores its path in preferences, so the next ZIP job
 * deletes the previously shared file first. deleteRecursive is a standalone helper that removes a
 * file or a folder tree.
 */
package app.date;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.demo.ConvertUtils;

import com.cyrobex.tdlink.bp.MeasurementService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ExportUtils {

    /**
     * Delete a file, or a folder with all its content, according to given <b>File</b> instance.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        // The tree is removed depth first: plain children are deleted in the loop, subfolders
        // recurse, and the folder itself is deleted last.
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            // Each entry name is resolved against this folder, because list() returns bare names
            // and not paths.
            for (int i = 0; i < children.length; i++) {
                File childFile = new File(fileOrDirectory, children[i]);
                if (childFile.isDirectory()) {
                    deleteRecursive(childFile);
                }
                else {
                    childFile.delete();
                }
            }
        }
        // A folder can only be deleted once it is empty, which is why this runs after the loop.
        // The boolean results of delete are not checked, so a failure anywhere passes silently.
        fileOrDirectory.delete();
    }

    /**
     * Start export thread for exporting measure data to CSV file.
     */
    public static void startExport(Context context) {
        // A null context starts no export at all.
        if (context != null) {
            // With no handler the task takes the CSV path and reports nothing when it finishes.
            ExportTask task = new ExportTask(context, null);
            task.start();
        }
    }

    /**
     * A class for exporting measure data to a CSV file, or for packing the CSV files into a ZIP file.
     */
    public static final class ExportTask extends Thread {
        /**
         * Constructor with two parameters.
         */
        public ExportTask(Context context, ShareHandler shareHandler) {
            this.context = context;
            this.resultHandler = shareHandler;
        }

        @Override
        public final void run() {
            // This step runs only in ZIP mode. It removes the file recorded by the last successful
            // share, and an empty stored path means nothing was shared yet.
            if (resultHandler != null) {
                Object cachedFile = PrefsStore.restore(context, "SEND_CMD4748_CSV_FILE", "");
                if (String.valueOf(cachedFile).length() > 0) {
                    File file = new File(String.valueOf(cachedFile));
                    if (file.exists()) file.delete();
                }
            }
            // Both modes use this one folder: the CSV job writes into it and the ZIP job reads the
            // .csv files back out of it.
            String parentFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsoluteFile() + "/sample_bp_cmd4748_data";
            File parentFile = new File(parentFilePath);
            if (parentFile.exists() == false) {
                parentFile.mkdirs();
            }
            // The fixed ZIP name means every ZIP job overwrites the same archive. In CSV mode this
            // value is replaced below.
            File outputFile = new File(parentFile, "ifora_bp_cmd4748_data.zip");
            if (resultHandler == null) {
                Calendar calendar = Calendar.getInstance();
                Locale locale = Locale.getDefault();
                Date date = calendar.getTime();
                DateFormat dateFormat = DateUtils.getDateFormat(context, locale, date, true, true);

                String timePath = dateFormat.format(date);
                // Formatted dates can contain slashes. Inside a file name a slash would be read as
                // a path separator, so each one becomes a dash.
                timePath = timePath.replace("/", "-");
                String outputFileName = ConvertUtils.concat(timePath, ".csv");
                outputFile = new File(parentFile, outputFileName);
                // An older export whose timestamp gives the same name is replaced.
                if (outputFile.exists()) outputFile.delete();

                OutputStream stream = null;
                try {
                    // The rows are gathered before the file is opened. collectRows also empties
                    // the buffered samples, so each sample set is exported once.
                    ArrayList<String> exportHeaders = collectHeaders();
                    ArrayList<String> exportRows = collectRows();
                    stream = new FileOutputStream(outputFile);
                    BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(stream, "UTF8"));
                    // The byte order mark lets spreadsheet programs detect the UTF-8 encoding.
                    bufWriter.write("\uFEFF");
                    for (int i = 0; i < exportHeaders.size(); i++) {
                        // The headers are joined with commas and none follows the last, so the 11
                        // headers give 10 commas.
                        bufWriter.write(exportHeaders.get(i) + ((i != exportHeaders.size() - 1) ? "," : ""));
                    }
                    // Lines end with CRLF, both after the header and after each row.
                    bufWriter.write("\r\n");
                    for (String row : exportRows) {
                        bufWriter.write(row);
                        bufWriter.write("\r\n");
                    }
                    bufWriter.flush();
                    // Closing the writer also closes the underlying stream. The close in the
                    // finally block matters only when writing threw first.
                    bufWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    outputFile = null;
                }
                finally {
                    try {
                        if (stream != null) stream.close();
                    } catch (IOException e) {
                    }
                }
            } else {
                String inputPath = parentFile.getAbsolutePath();
                String outputPath = outputFile.getAbsolutePath();
                FileOutputStream fos = null;
                FileInputStream fileInputStream = null;
                try {
                    // Opening the stream truncates any archive left from a previous run.
                    fos = new FileOutputStream(outputPath);
                    ZipOutputStream zos = new ZipOutputStream(fos);
                    File targetFile = new File(inputPath);
                    ExtensionFilter filter = new ExtensionFilter();
                    // Only .csv files are taken, so the ZIP being written in the same folder is
                    // never packed into itself.
                    filter.suffixes = new String[] {".csv"};
                    File[] list = targetFile.listFiles(filter);
                    for (int index = 0; index < list.length; index++) {
                        int getBytes;
                        // Each file is copied in chunks of at most 1024 bytes.
                        byte[] readByte = new byte[1024];
                        fileInputStream = new FileInputStream(list[index]);
                        // Each entry is named by the bare file name, so the archive holds no
                        // folders.
                        zos.putNextEntry(new ZipEntry(list[index].getName()));
                        // read returns -1 at end of file, which ends the copy loop.
                        while ((getBytes = fileInputStream.read(readByte)) > 0) {
                            zos.write(readByte, 0, getBytes);
                        }
                        zos.closeEntry();
                        fileInputStream.close();
                    }
                    // Closing the ZIP stream writes the archive's central directory, and without
                    // it the file cannot be opened as a ZIP.
                    zos.close();
                } catch (IOException e) {
                    // A ZIP that could not be written whole is not shared.
                    outputFile = null;
                }
                finally {
                    // Closing again does nothing after a run that closed the streams itself.
                    try {
                        if (fileInputStream != null) fileInputStream.close();
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Only ZIP mode notifies the handler. The message's what value is not read there; the
            // file travels through the handler's outputFile field, which stays null after a failure.
            if (resultHandler != null) {
                resultHandler.outputFile = outputFile;
                resultHandler.sendEmptyMessage(-1);
            }
        }

        /**
         * Collect measure record to all rows.
         */

        public static ArrayList<String> collectRows() {
            ArrayList<String> rowList = new ArrayList<String>();
            // When sampleNumbers is null the list comes back empty and the CSV holds only the
            // header line.
            if ( MeasurementService.sampleNumbers != null ) {
                // The loop runs by index i over parallel lists. Every list read here needs at
                // least sampleNumbers.size() entries, or get throws IndexOutOfBoundsException.
                for (int i = 0; i < MeasurementService.sampleNumbers.size(); i++) {
                    int sn = MeasurementService.sampleNumbers.get(i);
                    int dcPressure = MeasurementService.cuffPressures.get(i);
                    int peak = MeasurementService.peakFlags.get(i);
                    int point0 = MeasurementService.point0Values.get(i);
                    int point1 = MeasurementService.point1Values.get(i);
                    int sn1Point0 = MeasurementService.prevPoint0Values.get(i);
                    int sn1Point1 = MeasurementService.prevPoint1Values.get(i);
                    int sn2Point0 = MeasurementService.prev2Point0Values.get(i);
                    int sn2Point1 = MeasurementService.prev2Point1Values.get(i);
                    int sn3Point0 = MeasurementService.prev3Point0Values.get(i);
                    int sn3Point1 = MeasurementService.prev3Point1Values.get(i);

                    // Each field is quoted and the fields are comma separated, in the same order
                    // as collectHeaders. For sn 5, pressure 120 and peak 0 the row starts
                    // "5","120","0",… and holds 11 fields in all.
                    String rowRecord = "";
                    rowRecord = rowRecord + "\"";
                    rowRecord = rowRecord + String.valueOf(sn);
                    rowRecord = rowRecord + "\",\"";
                    rowRecord = rowRecord + String.valueOf(dcPressure);
                    rowRecord = rowRecord + "\",\"";
                    rowRecord = rowRecord + String.valueOf(peak);
                    rowRecord = rowRecord + "\",\"";
                    rowRecord = rowRecord + String.valueOf(point0);
                    rowRecord = rowRecord + "\",\"";
                    rowRecord = rowRecord + String.valueOf(point1);
                    rowRecord = rowRecord + "\",\"";
                    rowRecord = rowRecord + String.valueOf(sn1Point0);
                    rowRecord = rowRecord + "\",\"";
                    rowRecord = rowRecord + String.valueOf(sn1Point1);
                    rowRecord = rowRecord + "\",\"";
                    rowRecord = rowRecord + String.valueOf(sn2Point0);
                    rowRecord = rowRecord + "\",\"";
                    rowRecord = rowRecord + String.valueOf(sn2Point1);
                    rowRecord = rowRecord + "\",\"";
                    rowRecord = rowRecord + String.valueOf(sn3Point0);
                    rowRecord = rowRecord + "\",\"";
                    rowRecord = rowRecord + String.valueOf(sn3Point1);
                    rowRecord = rowRecord + "\"";
                    rowList.add(rowRecord);
                }
                // Once sampleNumbers is null, a later call returns no rows until the lists are
                // filled again.
                MeasurementService.sampleNumbers = null;
                MeasurementService.peakFlags = null;
                MeasurementService.point0Values = null;
                MeasurementService.point1Values = null;
                MeasurementService.prevPoint0Values = null;
                MeasurementService.prevPoint1Values = null;
                MeasurementService.prev2Point0Values = null;
                MeasurementService.prev2Point1Values = null;
                MeasurementService.prev3Point0Values = null;
                MeasurementService.prev3Point1Values = null;
            }
            return rowList;
        }
        /**
         * Build the quoted header columns of the CSV file.
         */
        public static ArrayList<String> collectHeaders() {
            // The 11 column names appear in the order in which collectRows writes its fields, so
            // each value lines up under its header.
            ArrayList<String> headerList = new ArrayList<String>();
            headerList.add("\"SN\"");
            headerList.add("\"DC_Pressure\"");
            headerList.add("\"Peak\"");
            headerList.add("\"Point_0\"");
            headerList.add("\"Point_1\"");
            headerList.add("\"SN-1_Point_0\"");
            headerList.add("\"SN-1_Point_1\"");
            headerList.add("\"SN-2_Point_0\"");
            headerList.add("\"SN-2_Point_1\"");
            headerList.add("\"SN-3_Point_0\"");
            headerList.add("\"SN-3_Point_1\"");
            return headerList;
        }


        /**
         * The context is used both for reading preferences and for the locale date format.
         */
        public final Context context;
        /**
         * The value chosen here sets the mode: null means write a CSV, and non-null means build
         * the ZIP and notify this handler.
         */
        public final ShareHandler resultHandler;
    }


    /**
     * A class that could send email with the exported ZIP attachment file.
     */
    public final static class ShareHandler extends Handler {
        /**
         * handleMessage runs on the handler's looper thread. host and fragmentManager must be set
         * before ExportTask posts its message.
         */
        @Override
        public final void handleMessage(Message msg) {
            final Context context = host;
            if (outputFile != null) {
                ViewUtils.dismissDialogFragment(fragmentManager, "FRAGMENT_PROCESS_DIALOG");
                ArrayList<Uri> uris = new ArrayList<Uri>();
                // SEND_MULTIPLE carries the file as a list of URIs in EXTRA_STREAM.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("application/csv");
                try {
                    // The file is shared as a FileProvider content URI, whose authority must match
                    // a provider declared in the manifest. The read-permission flag then lets the
                    // receiving app open it.
                    Uri uri = FileProvider.getUriForFile(context, "com.cyrobex.tdlink.bp.fileprovider", outputFile);
                    uris.add(uri);
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                } catch (Exception e) {
                    e.getMessage();
                }
                context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                // ExportTask reads this stored path in ZIP mode and deletes the file before it
                // builds the next archive.
                PrefsStore.save(context, "SEND_CMD4748_CSV_FILE", outputFile.getAbsolutePath());
            }
            else {
                // Nothing to share: only the progress dialog closes.
                ViewUtils.dismissDialogFragment(fragmentManager, "FRAGMENT_PROCESS_DIALOG");
            }
        }

        /**
         * Container for the host Activity mainly.
         */
        public FragmentActivity host;
        /**
         * Container for the ZIP file.
         */
        public File outputFile;
        /**
         * Container for Fragment manager used by this handler.
         */
        public FragmentManager fragmentManager;
    }
}
