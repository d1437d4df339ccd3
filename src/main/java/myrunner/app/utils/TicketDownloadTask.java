/*
 * Downloads a ticket off the main thread. doInBackground copies the URL's stream in 8 KB chunks
 * into Downloads/<name>.pdf. onPostExecute then runs on the main thread and shows a toast with the
 * saved path or a failure text. Any exception, from the URL, the connection or the file, turns
 * into a null result and the failure toast.
 */
package myrunner.app.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a ticket file into the device's public Downloads folder as "<name>.pdf" and tells
 * the user where it went, or that the download failed.
 */
public class TicketDownloadTask extends AsyncTask<Void, Void, File> {

    private final Activity activity;
    private final String name;
    private final String url;

    public TicketDownloadTask(Activity activity, String name, String url) {
        this.activity = activity;
        this.name = name;
        this.url = url;
    }

    @Override
    protected File doInBackground(Void... voids) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // FileOutputStream truncates an existing file, so a second download under the same name
        // overwrites the first.
        File file = new File(dir, name + ".pdf");
        try {
            // The result of mkdirs is not checked. If the folder already exists, the call changes
            // nothing.
            dir.mkdirs();
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream. Only count bytes are written, because the
            // last chunk can be shorter than the buffer.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        Toast.makeText(activity, file != null ? "Ticket saved to " + file.getAbsolutePath()
                : "Ticket download failed", Toast.LENGTH_LONG).show();
    }
}
