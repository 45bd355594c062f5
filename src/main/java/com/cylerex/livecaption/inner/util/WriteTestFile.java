/*
 * Writes diagnostic output to a single file through three views of one FileOutputStream: a
 * buffered DataOutputStream for typed values, the stream's FileChannel for ByteBuffers, and a
 * BufferedWriter on the same descriptor for text lines. The constructor builds the file name and
 * then opens every view. If the directory can't be created, the fields stay null and each write
 * does nothing. Channel and text writes flush the data stream first, so bytes land in the order of
 * the calls. I/O errors are printed rather than thrown, and closeStream releases the views once
 * writing is done.
 */
package com.cylerex.livecaption.inner.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class WriteTestFile {

    /**
     * Final name including its extension; once the constructor returns it always contains a dot.
     */
    private String filename;
    private FileOutputStream os;
    private BufferedOutputStream bos;
    private DataOutputStream dos;
    private FileChannel fileChannel;
    private FileWriter fw;
    private BufferedWriter bfw;

    public WriteTestFile(String filename) {
        this(filename, "");
    }

    /**
     * Targets a "ts" folder under the public Documents directory.
     */
    public WriteTestFile(String filename, String suffix) {
        this(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                .getAbsolutePath() + File.separator + "ts", filename, suffix);
    }

    /**
     * For example, ("log", "txt") and ("log", ".txt") both give "log.txt", while ("log", "") gives
     * "log", which has no dot and throws.
     */
    public WriteTestFile(String path, String filename, String suffix) {

        if (TextUtils.isEmpty(suffix)) {
            this.filename = filename;
        } else if (suffix.startsWith(".")) {
            this.filename = filename + suffix;
        } else {
            this.filename = filename + "." + suffix;
        }

        if (!this.filename.contains(".")) {
            throw new IllegalArgumentException("文件没有指定后缀名╮(╯_╰)╭");
        }


        initChannel(path);

    }


    /**
     * Returns an existing directory as it is, and returns null only when it can't be created.
     */
    public static File getSharedStorageAppDir(@NonNull Context context,
                                              @NonNull String standardDir,
                                              @Nullable String appDir) {
        File sharedAppDir = getAppStandardDir(context, standardDir,
                appDir);
        if (!sharedAppDir.exists()) {
            if (!sharedAppDir.mkdirs()) {
                Log.e("LiveCaptionSdk", "无法创建共享目录下的app文件夹--->" + sharedAppDir.getAbsolutePath());
                return null;
            }
        }
        return sharedAppDir;
    }


    private  static File getAppStandardDir(@NonNull Context context, @NonNull String standardDir, @Nullable String appDir) {
        File file = Environment.getExternalStoragePublicDirectory(standardDir);
        // A null or empty appDir falls back to the package name, so the result is never the
        // standard directory itself.
        if (TextUtils.isEmpty(appDir)) {
            appDir = context.getPackageName();
        }
        return new File(file, appDir);
    }

    private void initChannel(String path) {
        File parent = new File(path);

        // Groups as (exists && isDirectory) || mkdirs, so a plain file at this path goes to
        // mkdirs, which fails, and the error is logged.
        if (parent.exists() && parent.isDirectory()
                || parent.mkdirs()) {

            File file = new File(parent, filename);
            // An existing file is never overwritten; a timestamped name is used instead, and
            // because filename holds a dot, newFilename never returns an empty name here.
            if (file.exists()) {
                file = new File(parent, newFilename(filename));
            }
            try {
                os = new FileOutputStream(file);
                bos = new BufferedOutputStream(os);
                dos = new DataOutputStream(bos);
                // The channel writes straight to os and bypasses the bos buffer, so dos is
                // flushed before each channel or text write to keep the order of the calls.
                fileChannel = os.getChannel();

                // The writer shares os's descriptor, and so its position in the file.
                fw = new FileWriter(os.getFD());
                bfw = new BufferedWriter(fw);

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            Log.e("LiveCaptionSdk", path + "目录创建失败");
        }
    }


    // Inserts a timestamp before the file extension to avoid overwriting an existing file.
    private String newFilename(String filename) {
        if (TextUtils.isEmpty(filename)) return "";
        StringBuilder builder = new StringBuilder(filename);
        int i = builder.lastIndexOf(".");
        if (i != -1) {
            // Pattern kk is hour 1–24, so "a.pcm" becomes "a.<yyyyMMddkkmmss>.pcm", with the time
            // inserted before the last dot.
            CharSequence format = DateFormat.format("yyyyMMddkkmmss", Calendar.getInstance());
            builder.insert(i, "." + format);

            return builder.toString();
        }
        return "";
    }

    /**
     * Bytes stay in the bos buffer until a later flushing call or closeStream.
     */
    public void write(byte[] b, int off, int len) {
        try {
            if (dos != null)
                dos.write(b, off, len);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flush pushes earlier buffered data to the file ahead of the channel's bytes.
     */
    public void write(ByteBuffer[] bytebuffers) {
        try {
            if (dos != null)
                dos.flush();
            if (fileChannel != null)
                fileChannel.write(bytebuffers);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(ByteBuffer bytebuffer) {
        try {
            if (dos != null)
                dos.flush();
            if (fileChannel != null)
                fileChannel.write(bytebuffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each char is written as two big-endian bytes, with no length prefix.
     */
    public void writeChars(String s) {
        try {
            if (dos != null) {
                dos.writeChars(s);
                dos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Four big-endian bytes, held in the buffer without a flush.
     */
    public void writeInt(int v) {
        try {
            if (dos != null)
                dos.writeInt(v);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeLong(long v) {
        try {
            if (dos != null)
                dos.writeLong(v);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A two-byte length prefix comes first, then modified UTF-8 that includes the appended CRLF;
     * text over 65535 encoded bytes raises UTFDataFormatException, which is caught here.
     */
    public void writeUTF(String str) {
        try {
            if (dos != null) {
                dos.writeUTF(str + "\r\n");
                dos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes with the FileWriter's charset and ends the line with the system separator; flushing
     * the writer keeps its bytes from trailing later binary writes.
     */
    public void write(String str) {
        try {
            if (dos != null)
                dos.flush();
            if (bfw != null) {
                bfw.write(str);
                bfw.newLine();
                bfw.flush();

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing dos also closes bos and os beneath it. The channel is closed before os, and the
     * writer last; it holds no pending text because each write flushes it.
     */
    public void closeStream() {

        try {
            if (dos != null) {
                dos.flush();
                dos.close();
                dos = null;
            }
            if (bos != null) {
                bos.close();
                bos = null;
            }
            if (os != null) {
                if (fileChannel != null) {
                    fileChannel.close();
                    fileChannel = null;
                }
                os.close();
                os = null;

            }
            close(bfw);
            close(fw);

            bfw = null;
            fw = null;


        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports its own failure, so a failing close doesn't stop the next one.
     */
    private void close(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
