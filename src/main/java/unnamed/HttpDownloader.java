/*
 * Downloads one URL on its own low-priority thread, buffers the body in memory and, when a store
 * path is given, writes it through FileDownloader. run takes fixed steps: open a connection (POST
 * first, then follow-up GET requests until a 200 answer), open the stream, check free space, then
 * read 512-byte chunks. Each step runs only while neither the cancelled nor the failed flag is
 * set. Progress and results reach the listener as string events fired on the download thread.
 * Running downloads sit in a static table keyed by URL and are removed when run ends.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader implements Runnable {
   /**
    * Keyed by URL, so a second download of the same URL replaces the first entry, and whichever
    * finishes first removes the shared key.
    */
   private static Hashtable activeDownloads = new Hashtable();
   public FileDownloader listener;
   
   private String url;
   private String storePath;
   private int totalLength;
   private int bytesReceived;
   private byte[] data;
   private int chunkSize = 512;
   /**
    * Volatile because cancel() runs on another thread; run reads it only between steps and before
    * each chunk, so a read already in progress completes first.
    */
   private volatile boolean cancelled;
   private boolean failed;

   public static HttpDownloader start(String url, String storePath, FileDownloader listener) {
      DebugLog.logText("DOWNLOADING: " + url + ", " + storePath);
      HttpDownloader downloader = new HttpDownloader(url, storePath);
      downloader.listener = listener;
      Thread thread = new Thread(downloader);
      thread.setPriority(3);
      thread.start();
      activeDownloads.put(url, downloader);
      return downloader;
   }

   private HttpDownloader(String url, String storePath) {
      this.url = url;
      this.storePath = storePath;
      this.cancelled = false;
      this.failed = false;
   }

   public final void run() {
      HttpConnection connection = null;
      InputStream stream = null;
      ByteArrayOutputStream output = null;
      this.totalLength = 0;
      this.bytesReceived = 0;
      this.data = null;
      FileDownloader fileDownloader = FileDownloader.getInstance();
      if (!this.cancelled && !this.failed) {
         try {
            connection = this.openConnection(this.url);
            this.fireEvent("ConnectionEstablished");
         } catch (Exception e) {
            this.failed = true;
            e.printStackTrace();
            this.fireEvent("ConnectionError");
         }
      }

      if (!this.cancelled && !this.failed) {
         try {
            stream = openStream(connection);
            // getLength gives -1 when the server sends no length; the int cast keeps that -1,
            // which the read loop treats as read to end of stream.
            this.totalLength = (int)connection.getLength();
            this.fireEvent("StreamOpened");
         } catch (Exception e) {
            e.printStackTrace();
            this.failed = true;
            this.fireEvent("ConnectionError");
         }
      }

      if (!this.cancelled && !this.failed) {
         try {
            output = new ByteArrayOutputStream();
            // Keep a 10% margin and require room for twice the download size.
            long free = fileDownloader.freeSpace(this.storePath) * 9L / 10L;
            DebugLog.logText("FREE: " + free + ", TARGET:" + this.totalLength);
            // Example: 1000 bytes free gives 900 usable, so a 450-byte download fails (900 <= 900)
            // and a 449-byte one passes. An unknown length of -1 makes the right side -2. On
            // failure the loop below leaves at once without a DownloadStopped event.
            if (free <= this.totalLength * 2) {
               this.failed = true;
               this.fireEvent("FilesystemFull");
            }

            while(true) {
               // a length of -1 (none given) reads to the end of the stream
               if ((this.bytesReceived < this.totalLength || this.totalLength == -1) && !this.failed) {
                  // Only cancellation can reach here, since the enclosing test already requires
                  // failed to be false.
                  if (this.cancelled || this.failed) {
                     this.fireEvent("DownloadStopped");
                     break;
                  }

                  // A stream that ends before a declared length makes readChunk allocate new
                  // byte[-1], which throws and is reported as DownloadError.
                  byte[] buffer = this.readChunk(stream);
                  this.bytesReceived += buffer.length;
                  output.write(buffer);
                  this.fireEvent("DownloadUpdate");
                  continue;
               }

               if (!this.cancelled && !this.failed) {
                  // Pins progress at exactly 1.0 for the last DownloadUpdate.
                  this.bytesReceived = this.totalLength;
                  this.fireEvent("DownloadUpdate");
                  this.data = output.toByteArray();
                  if (this.storePath != null) {
                     fileDownloader.writeFile(this.storePath, this.data, true);
                  }

                  DebugLog.logText(this.storePath);
                  this.fireEvent("DownloadFinished");
               }
               break;
            }
         } catch (Exception e) {
            this.failed = true;
            this.fireEvent("DownloadError");
            e.printStackTrace();
         }
      }

      // Each close has its own empty catch, so a resource never opened (still null after a skipped
      // step) or a failing close does not stop the later closes or the table removal.
      try {
         connection.close();
      } catch (Exception e) {
      }

      try {
         stream.close();
      } catch (Exception e) {
      }

      try {
         output.close();
      } catch (Exception e) {
      }

      activeDownloads.remove(this.url);
      System.gc();
   }

   private void fireEvent(String eventType) {
      this.listener.onEvent(this, eventType);
   }

   public final void cancel() {
      this.cancelled = true;
   }

   public final double getProgress() {
      return (double)this.bytesReceived / this.totalLength;
   }

   private HttpConnection openConnection(String url) throws Exception {
      HttpConnection conn = null;

      try {
         conn = (HttpConnection)Connector.open(url);
         try {
            // If setting POST fails, the connection keeps its default method and the download goes
            // on.
            conn = usePost(conn);
         } catch (Exception ignored) {
         }
         Thread.sleep(250L);
         int redirectCount = 0;

         // Every non-200 answer, redirect or not, goes through followRedirects. The counter
         // reaching 5 throws ConnectionNotFoundException, and the catch closes whichever
         // connection is current before rethrowing.
         while(conn.getResponseCode() != HttpConnection.HTTP_OK) {
            conn = followRedirects(url, conn);
            ++redirectCount;
            if (redirectCount == 5) {
               throw new ConnectionNotFoundException();
            }
         }

         return conn;
      } catch (Exception e) {
         try {
            conn.close();
         } catch (Exception closeError) {
         }
         throw e;
      }
   }

   private static HttpConnection followRedirects(String url, HttpConnection connection) throws Exception {
      int responseCode = HttpConnection.HTTP_OK;
      HttpConnection conn = null;
      // For 301, 302 and 307 the Location header is opened; any other non-200 code retries the
      // original URL. Either way the old connection is closed first and the new one uses GET.
      if ((responseCode = connection.getResponseCode()) == HttpConnection.HTTP_MOVED_PERM || responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_TEMP_REDIRECT) {
         String newUrl = connection.getHeaderField("Location");
         connection.close();
         conn = (HttpConnection)Connector.open(newUrl);
         conn.setRequestMethod("GET");
      } else {
         connection.close();
         conn = (HttpConnection)Connector.open(url);
         conn.setRequestMethod("GET");
      }

      // A relative Location header is resolved against the current host.
      String host = conn.getHost();
      // This makes one more hop within the same call. Only values starting with a slash get the
      // prefix, other values are opened as given, and the prefix always uses http.
      if (conn.getResponseCode() != HttpConnection.HTTP_OK && conn.getHeaderField("Location") != null && host != null) {
         String base = "http://" + host;
         String newUrl = conn.getHeaderField("Location");
         if (newUrl.startsWith("/")) {
            newUrl = base + newUrl;
         }
         conn.close();
         conn = (HttpConnection)Connector.open(newUrl);
         conn.setRequestMethod("GET");
      }
      return conn;
   }

   private static HttpConnection usePost(HttpConnection connection) throws Exception {
      connection.setRequestMethod("POST");
      return connection;
   }

   private static InputStream openStream(HttpConnection connection) throws Exception {
      InputStream stream = null;
      try {
         stream = connection.openInputStream();
      } catch (Exception e) {
         try {
            stream.close();
         } catch (Exception closeError) {
         }
         try {
            stream = null;
         } catch (Exception resetError) {
         }
         throw e;
      }
      return stream;
   }

   private byte[] readChunk(InputStream stream) throws Exception {
      byte[] buffer = new byte[this.chunkSize];
      int count = stream.read(buffer);
      // At end of stream with no declared length, the byte count so far becomes the total and an
      // empty chunk is returned, which ends the read loop in run.
      if (count == -1 && this.totalLength == -1) {
         this.totalLength = this.bytesReceived;
         count = 0;
      }
      byte[] result = new byte[count];
      for (int i = 0; i < count; ++i) {
         result[i] = buffer[i];
      }
      return result;
   }
}
