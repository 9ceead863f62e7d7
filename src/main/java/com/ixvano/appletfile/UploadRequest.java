package com.ixvano.appletfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * OutputStream that builds a multipart/form-data body. With a target it writes and counts; with no
 * target it only counts, so a dry run gives the exact body length.
 */
public class UploadRequest extends OutputStream {
  private OutputStream target;
  private String boundary;
  private ZipOutputStream zip;
  private FileOutputStream tempStream;
  private long bytesWritten = 0;
  private long fileBytesRead = 0;
  private FileUpload upload;
  private ProgressDialog progress;
  private Object lock;
  private float javaVersion;
  private int fileIndex = 0;
  private Messages settings;

  // properties
  private boolean macOs;
  private boolean includeDate;
  private boolean includeMD5;
  private boolean autoZip;
  private int timeoutMillis;

  /** write a form field as a multipart part */
  public void writeFormField(String fieldName, String fieldValue)
      throws IOException {
    // constants
    final String formdata = "Content-Disposition: form-data; name=";
    final String twoHyphens = "--";
    final String quote = "\"";
    final String newLine = "\r\n";
    final String endHeader = newLine + newLine;

    // Produces: --boundary CRLF, Content-Disposition: form-data; name="field" CRLF CRLF, value,
    // CRLF. A null or empty value gives an empty part.
    String part = twoHyphens + boundary + newLine;

    fieldName = quote + fieldName + quote;

    // Write the boundary string, field name, and an empty line
    writeString(part);
    writeString(formdata);
    writeString(fieldName);
    writeString(endHeader);

    // Write the field value if any
    if (fieldValue != null && fieldValue.length() > 0) {
      writeString(fieldValue);
    }
    writeString(newLine);
  }

  /**
   * Order matters: end the zip, add the cancel field, write the closing boundary, then flush.
   */
  public synchronized void finish()
      throws Exception {
    // constants
    final String twoHyphens = "--";
    final String newLine = "\r\n";

    // closing boundary
    final String lastBoundary = twoHyphens + boundary + twoHyphens + newLine;

    // finish the zip part
    if (autoZip && zip != null) {
      // finish writes the zip directory without closing the stream beneath it, so the multipart
      // body can continue.
      zip.finish();

      if (tempStream != null) {
        tempStream.flush();
        tempStream.close();

        // In temp-file mode the zip bytes went to disk, not through this stream, so they are
        // counted here; the file list is then replaced by the one zip file and autoZip is switched
        // off.
        bytesWritten += upload.tempFile.length();

        tempStream = null;
        upload.uploadFiles.removeAllElements();
        upload.uploadFiles.addElement(upload.tempFile.getPath());
        upload.setAutoZip(false);
      }

      // CRLF ending the zip part's body.
      this.writeString(newLine);

      // no zip written: drop any temp file and its folder
    } else {
      if (upload.tempFile != null) {
        // The folder delete succeeds only if the folder is empty.
        upload.tempFile.delete();
        new File(upload.tempFile.getParent()).delete();
        // the temp zip is sent: zip mode is back for the next upload
        upload.setAutoZip(true);
      }
      upload.tempFile = null;
    }

    // Reports the 1-based number of the file being sent when cancelled.
    if (progress.isCancelled())
      this.writeFormField("FILE_CANCELED", "" + (fileIndex + 1));

    this.writeString(lastBoundary);
    // http connect & transfer
    if (this.target != null) {
      // On cancel the body is still completed, then padded with zero bytes after the closing
      // boundary: 70000 bytes written gives 70000 % 65536 = 4464, so 61072 bytes are added, 131072
      // in all.
      if (progress.isCancelled()) {
        progress.start();
        // Ten waits of 200 ms, about two seconds; wait is legal because finish is synchronized. An
        // interrupt only ends one wait early.
        int attempt = 0;
        do
          try {
            this.wait(200);
          } catch (InterruptedException ex) {
          }
        while (++attempt < 10);

        // pad the body to a multiple of 64 KB
        if (bytesWritten % 65536 != 0)
          this.write(new byte[65536 - (int) (bytesWritten % 65536)]);
      }

      progress.setMessage(settings.getString("WaitingForResponseMessage"));
      progress.start();
      try {
        // Flush failures are ignored here.
        target.flush();
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Constructs a new Request object.
   */
  public UploadRequest(FileUpload up, Messages msgs, ProgressDialog dlg, String bdy) {
    this(up, msgs, dlg, bdy, null, null);
  }

  /**
   * Constructs a new Request object.
   */
  public UploadRequest(
      FileUpload up,
      Messages msgs,
      ProgressDialog dlg,
      String bdy,
      OutputStream out,
      Object lck) {

    upload = up;
    settings = msgs;
    target = out;
    boundary = bdy;
    lock = lck;
    progress = dlg;

    // Request properties
    autoZip = upload.getAutoZip();
    // MD5 and date fields are off in zip mode, also when the zip made in a temp file is sent.
    includeDate = (autoZip || upload.tempFile != null) ? false : upload.getIncludeDate();
    includeMD5 = (autoZip || upload.tempFile != null) ? false : upload.getIncludeMD5();
    // timeOut is in seconds.
    timeoutMillis = up.timeOut * 1000;

    // platform properties
    macOs = System.getProperty("os.name").startsWith("Mac OS");
    // The leading number, e.g. "1.4.2" gives 1.4, "17.0.15" gives 17.0 and "17" or "17-ea" give 17.
    String version = System.getProperty("java.version");
    int end = version.indexOf('.') + 1;
    while (end < version.length() && Character.isDigit(version.charAt(end)))
      end++;
    javaVersion = (new Float(version.substring(0, end))).floatValue();
  }

  /** return the number of bytes written so far */
  public long getBytesWritten() {
    return bytesWritten;
  }

  /** convert string to bytes then write to target */
  public void writeString(String content)
      throws IOException {
    // Uses the platform default charset.
    write(content.getBytes());
  }

  public void write(int b)
      throws IOException {
    byte[] buf = new byte[1];
    buf[0] = (byte) b;
    // All writes go through write(byte[], int, int), the one place bytes are counted.
    write(buf, 0, 1);
  }

  public void write(byte[] buf)
      throws IOException {
    write(buf, 0, buf.length);
  }

  /** write to the http-stream, or just count bytes if there is no target */
  public void write(byte[] buf, int off, int len)
      throws IOException {
    // no target: count only
    if (target == null) {
      bytesWritten += len;

      // http connect & transfer
    } else {
      target.write(buf, off, len);
      bytesWritten += len;
    }
  }

  /** add to the byte counter without writing */
  public void addBytesWritten(long newbytes) {
    // For content counted but not sent through this stream.
    bytesWritten += newbytes;
  }

  /** content of a file - it generates a zip on autoZip */
  public synchronized void writeFile(File file, int index, ProgressDialog progress)
      throws IOException {
    // Writes one file as a part named FILE<index+1>. In zip mode the first call opens a single
    // upload.zip part and each file becomes an entry; later calls add entries only.
    int length;
    int bufsize = 4096;
    byte[] buffer = new byte[bufsize];

    // string-constants
    final String formdata = "Content-Disposition: form-data; name=";
    final String twoHyphens = "--";
    final String quote = "\"";
    final String newLine = "\r\n";
    final String endHeader = newLine + newLine;

    String part = twoHyphens + boundary + newLine;

    String extraPath = upload.directory;
    // A trailing separator makes the prefix strip yield a relative entry name: directory
    // "C:\data", file "C:\data\a\b.txt" gives "a\b.txt".
    if (extraPath.length() > 0 && !extraPath.endsWith(File.separator))
      extraPath += File.separator;

    fileIndex = index;

    // in zip mode the part header is written only for the first entry
    if (!autoZip || index == 0) {
      String fileNamePart;
      String fieldName = quote + "FILE" + (index + 1) + quote;
      if (autoZip) {
        if (upload.getBooleanParameter("autoZipToTempFile", false)) {
          // create temp folder & file
          File cwd = new File(System.getProperty("user.dir"));
          // Folder beside the working directory, named with the current time in ms so separate
          // runs get separate folders.
          File tempFolder = new File(cwd.getParent() + File.separator + "aftmp" + (new Date()).getTime());
          if (!tempFolder.exists())
            tempFolder.mkdir();

          // create temp file, replacing an old one
          upload.tempFile = new File(tempFolder, "upload.zip");
          if (upload.tempFile.exists())
            upload.tempFile.delete();

          // create a new zip file
          tempStream = new FileOutputStream(upload.tempFile);
          zip = new ZipOutputStream(tempStream);
        } else
          zip = new ZipOutputStream(this);

        // Without a temp file the zip streams through this object, so compressed bytes are counted
        // and sent as they are produced.
        fileNamePart = "; filename=\"upload.zip\"";
      } else
        // the temp zip is sent under the name that was counted
        fileNamePart = "; filename=\"" + (file.equals(upload.tempFile) ? file.getName() : file.getPath()) + "\"";

      // part header
      String contentType = "Content-Type: " + MimeTypes.guessMimeType(autoZip ? "upload.zip" : file.getName());
      this.writeString(part);
      this.writeString(formdata);
      this.writeString(fieldName);
      this.writeString(fileNamePart);
      this.writeString(newLine);
      this.writeString(contentType);
      this.writeString(endHeader);
    }

    // write the zip-header
    OutputStream currOut = this;
    if (autoZip) {
      currOut = zip;
      ZipEntry entry;
      if (extraPath.length() > 0 && file.getPath().startsWith(extraPath))
        entry = new ZipEntry(file.getPath().substring(extraPath.length()));
      else
        entry = new ZipEntry(file.getName());
      entry.setTime(upload.getFileTime(file));
      // The uncompressed length of the file.
      entry.setSize(file.length());
      zip.putNextEntry(entry);
    }

    FileInputStream in = null;

    // read the file content
    if (autoZip || target != null) {
      // Content is read only when zipping or sending; a plain counting pass uses file.length()
      // below.
      if (target != null)
        progress.setPathMessage("UploadingMessage", file.getPath());
      else
        progress.setPathMessage("ProcessingMessage", file.getPath());

      // Open file
      in = new FileInputStream(file);

      // MD5 checksum
      Checksum checksum = null;

      if (includeMD5) {
        checksum = new Checksum();
        checksum.reset();
      }

      // Write to stream
      while (!progress.isCancelled() && (length = in.read(buffer)) != -1) {
        currOut.write(buffer, 0, length);
        // Cumulative over all files, so progress covers the whole upload.
        fileBytesRead += length;
        if (target != null)
          progress.setProgress(fileBytesRead);

        if (includeMD5)
          checksum.update(buffer, 0, length);
      }

      // end of body
      if (!autoZip)
        this.writeString(newLine);
      else
        zip.closeEntry();

      in.close();

      // Write the MD5 checksum and date
      if (includeMD5) {
        String md5sig = checksum.digestHex().toUpperCase();
        this.writeFormField("MD5_" + (index + 1), md5sig);
      }
      if (includeDate)
        this.writeFormField("DATE" + (index + 1), upload.formatDate(file));

      // just count bytes - write a dummy MD5 signature and date
    } else {
      // Counting pass: placeholders must be as long as the real values for the count to match the
      // body; 32 is the length of an MD5 digest in hex, and the date placeholder must match the
      // length of formatDate's output.
      addBytesWritten(file.length());
      this.writeString(newLine);

      if (includeMD5) {
        String fakemd5 = "12345678901234567890123456789012";
        this.writeFormField("MD5_" + (index + 1), fakemd5);
      }
      if (includeDate)
        this.writeFormField("DATE" + (index + 1), "DDD, dd mmm yyyy HH:MM:SS GMT");
    }
  }
}
