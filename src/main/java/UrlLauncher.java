/*
 * Reads a resource of at most 1000 bytes laid out as a flag character, CR LF, then a URL. loadUrl
 * keeps the URL in url only when the flag is "t" and the text is not NULL in any letter case.
 * openUrl passes url to the platform.
 */
import java.io.InputStream;

public final class UrlLauncher {
  public static String url = "";

  public static boolean loadUrl(){
    byte[] buf = new byte[1000];
    int len = 0;

    InputStream in = null;
    try{
      in = "a".getClass().getResourceAsStream("/gmg");
      if(in != null) len = in.read(buf, 0, buf.length);
    } catch(Exception e){
      System.out.println("Exception = " + e);
    } finally{
      try{
        if(in != null) in.close();
      } catch(Exception e){
      }
    }

    // A missing resource leaves len at 0.
    if(len == 0) return false;

    int i = 0;
    url = new String(buf, i, 1);
    if(url.compareTo("t") != 0) return false;

    // the flag character must be followed by a CR LF line break
    if(buf[i+1] != '\r' || buf[i+2] != '\n') return false;

    // For the bytes "t\r\nabc", i+2+1 is 3, so url becomes the 3 characters "abc".
    url = new String(buf, i+2+1, len-(i+2+1));
    if(url.toUpperCase().compareTo("NULL") == 0) return false;

    return true;
  }

  public static void openUrl(){
    try{
      // Any failure of platformRequest is caught and ignored.
      CMIDlet.midlet.platformRequest(url);
    } catch(Exception e){
    }
  }
}
