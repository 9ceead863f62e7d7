/*
 * Maps a file name to a MIME type string. It first asks the JDK content-type table through
 * URLConnection, then falls back to a fixed chain of file-ending checks, and ends at
 * "application/unknown".
 */
package com.ixvano.appletfile;

import java.net.URLConnection;

/** provides a lookup for mimetypes of various file extensions
 **/
public abstract class MimeTypes
    extends URLConnection {

  /**
   * Needed only because URLConnection has no constructor without a URL; the class is abstract and
   * its lookup is static, so callers never need an instance.
   */
  public MimeTypes() {
    super(null);
  }

  /** Provides a lookup for mimetypes of various file extensions
   @param pFileName the name of the file whose extension is to be checked for its mime type
   @return the mime type of the file or &quot;application/unknown&quot; if no match is found
   **/
  public static String guessMimeType(String pFileName) {
    // Stays null when the JDK table has no entry, which selects the fallback chain.
    String retn = null;

    try {
      // Any exception from the JDK lookup is swallowed and treated like no match.
      retn = URLConnection.guessContentTypeFromName(pFileName);
    } catch (Exception e) {};

    // The checks run in order and the first matching ending wins. They are case-sensitive, so
    // "report.pdf" maps to "application/pdf" when the JDK has no entry, but "REPORT.PDF" does not
    // match here. A null name reaches endsWith and throws NullPointerException.
    if (retn == null) {
      if (pFileName.endsWith(".txt"))
        retn = "text/plain";
      else if (pFileName.endsWith(".htm"))
        retn = "text/html";
      else if (pFileName.endsWith(".asa"))
        retn = "text/asa";
      else if (pFileName.endsWith(".asp"))
        retn = "text/asp";
      else if (pFileName.endsWith(".aif"))
        retn = "audio/aiff";
      else if (pFileName.endsWith(".aifc"))
        retn = "audio/aiff";
      else if (pFileName.endsWith(".bmp"))
        retn = "image/bmp";
      else if (pFileName.endsWith(".css"))
        retn = "text/css";
      else if (pFileName.endsWith(".dif"))
        retn = "video/x-dv";
      else if (pFileName.endsWith(".dv"))
        retn = "video/x-dv";
      else if (pFileName.endsWith(".doc"))
        retn = "application/msword";
      else if (pFileName.endsWith(".dot"))
        retn = "application/msword";
      else if (pFileName.endsWith(".gif"))
        retn = "image/gif";
      else if (pFileName.endsWith(".jav"))
        retn = "application/x-javascript";
      else if (pFileName.endsWith(".java"))
        retn = "text/java";
      else if (pFileName.endsWith(".jfif"))
        retn = "image/jpeg";
      else if (pFileName.endsWith(".jpe"))
        retn = "image/jpeg";
      else if (pFileName.endsWith(".jpeg"))
        retn = "image/jpeg";
      else if (pFileName.endsWith(".jpg"))
        retn = "image/jpeg";
      else if (pFileName.endsWith(".js"))
        retn = "application/x-javascript";
      else if (pFileName.endsWith(".mac"))
        retn = "image/x-macpaint";
      else if (pFileName.endsWith(".pntg"))
        retn = "image/x-macpaint";
      else if (pFileName.endsWith(".miv"))
        retn = "video/mpeg";
      else if (pFileName.endsWith(".mpzv"))
        retn = "video/mpeg";
      else if (pFileName.endsWith(".mpa"))
        retn = "video/mpeg";
      else if (pFileName.endsWith(".mpe"))
        retn = "video/mpeg";
      else if (pFileName.endsWith(".mpeg"))
        retn = "video/mpeg";
      else if (pFileName.endsWith(".pct"))
        retn = "image/pict";
      else if (pFileName.endsWith(".pic"))
        retn = "image/pict";
      else if (pFileName.endsWith(".pict"))
        retn = "image/pict";
      else if (pFileName.endsWith(".pl"))
        retn = "application/x-perl";
      else if (pFileName.endsWith(".qti"))
        retn = "image/x-quicktime";
      else if (pFileName.endsWith(".qtif"))
        retn = "image/x-quicktime";
      else if (pFileName.endsWith(".qt"))
        retn = "video/quicktime";
      else if (pFileName.endsWith(".ra"))
        retn = "audio/vnd.rn-realaudio";
      else if (pFileName.endsWith(".rf"))
        retn = "image/vnd.rn-realflash";
      else if (pFileName.endsWith(".rmp"))
        retn = "application/vnd.rn-rn_music_package";
      else if (pFileName.endsWith(".rm"))
        retn = "application/vnd.rn-realmedia";
      else if (pFileName.endsWith(".rp"))
        retn = "image/vnd.rn-realpix";
      else if (pFileName.endsWith(".rp"))
        retn = "image/vnd.rn-realpix";
      else if (pFileName.endsWith(".ram"))
        retn = "audio/x-pn-realaudio";
      else if (pFileName.endsWith(".rmm"))
        retn = "audio/x-pn-realaudio";
      else if (pFileName.endsWith(".rnx"))
        retn = "application/vnd.rn-realplayer";
      else if (pFileName.endsWith(".rsml"))
        retn = "application/vnd.rn-rsml";
      else if (pFileName.endsWith(".rmx"))
        retn = "application/vnd.rn-realsystem";
      else if (pFileName.endsWith(".rmx"))
        retn = "application/vnd.rn-realsystem";
      else if (pFileName.endsWith(".rjs"))
        retn = "application/vnd.rn-realsystem-rjs";
      else if (pFileName.endsWith(".rt"))
        retn = "text/vnd.rn-realtext";
      else if (pFileName.endsWith(".rv"))
        retn = "video/vnd.rn-realvideo";
      else if (pFileName.endsWith(".tif"))
        retn = "image/tiff";
      else if (pFileName.endsWith(".tiff"))
        retn = "image/tiff";
      else if (pFileName.endsWith(".vdo"))
        retn = "video/vdo";
      else if (pFileName.endsWith(".xls"))
        retn = "application/msexcel";
      else if (pFileName.endsWith(".pdf"))
        retn = "application/pdf";
      else if (pFileName.endsWith(".mdb"))
        retn = "application/msaccess";
      else if (pFileName.endsWith(".ppt"))
        retn = "application/x-mspowerpoint";
      else if (pFileName.endsWith(".pps"))
        retn = "application/vnd.ms-powerpoint";
      else if (pFileName.endsWith(".xml"))
        retn = "text/xml";
      else if (pFileName.endsWith(".xsl"))
        retn = "text/xml";
      else if (pFileName.endsWith(".xls"))
        retn = "application/msexcel";
      else if (pFileName.endsWith(".xlt"))
        retn = "application/msexcel";

      else
        retn = "application/unknown";
    }
    // Never null when it returns: a name no ending matches gets "application/unknown".
    return retn;

  }
}
