/*
 * Append-only UTF-8 text sink. The constructor creates missing parent folders and opens the file
 * without truncating it. addData writes and flushes each string, and done closes the writer, after
 * which addData fails.
 */
package tordarel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Text file opened for appending (logs, error answers, the service's answer in tmp/temp.xml);
 * its folder is created when missing and each addData is written at once.
 */
public class Response {

    private final Writer writer;

    public Response(String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
    }

    public void addData(String data) throws IOException {
        writer.write(data);
        // Flushing on every call puts each line on disk at once, even if done is never called.
        writer.flush();
    }

    public void done() throws IOException {
        writer.close();
    }
}
