package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A class for locating and extracting resources and files stored
 * with the MIDlet.
 */
public final class ResourceUtil {


  /** 
   * Reads a whole resource into a byte array.
   * 
   * @param fileName  The name of the resource
   * @return The bytes read, or null on failure
   */
  public static byte[] readBytes(String fileName) {
    try {
      InputStream is = openStream(fileName);
      try {
        Vector vector = new Vector();
        byte[] buffer = new byte[1024];
        int count = 0;
        int numRead = 0;
    // read binary data from the file
        do {
          // The previous read's count is added before the full-buffer check, so a filled 1024-byte
          // buffer is stored and a fresh one started.
          count += numRead;
          if (count == buffer.length) {
            vector.addElement(buffer);
            buffer = new byte[1024];
            count = 0;
          }
          // Reads until read returns 0 or -1; each read only fills the room left in the current
          // buffer.
          numRead = is.read(buffer, count, buffer.length - count);
        } while (numRead > 0);
        
    // at this point, Vector contains a multiple of 1024 bytes,
    // and buffer contains N*1024 + count bytes
     
        byte[] temps = new byte[(vector.size() * 1024) + count];
    // copy buffer to bytes
        int elements = vector.size();
        for (int element = 0; element < elements; ++element) {
          byte[] temp = (byte[])vector.elementAt(element);
          System.arraycopy(temp, 0, temps, element * 1024, temp.length);
        }
        if (count > 0)
          System.arraycopy(buffer, 0, temps, elements * 1024, count);  
        // Total length is 1024 per full buffer plus the tail, e.g. 2 buffers and 300 bytes give
        // 2348 bytes.
        return temps;
      } finally { is.close(); }
    } catch (Exception e) { }
    // Any failure, including a missing resource, gives null instead of throwing.
    return null;
  }


  
  /**
   * Loads a pre-rendered Image from the jar and returns it
   * 
   * @param fileName  The name of the image
   * @return The loaded image, or null on failure
   */
  public static Image loadImage(String fileName) {
    Image image = null;
    try {
      // Any failure to create the image gives null.
      image = Image.createImage(fileName);
    } catch (Exception e) { }
    return image; 
  }
  
  
  /**
   * Opens a file in the JAR and returns an InputStream
   * @param fileName  The name of the file to open
   * @return InputStream
   */
  public static final DataInputStream openStream(String fileName) {
    // Resolves the resource through the String class, so names are looked up from the JAR root and
    // should start with a slash.
    Class self = fileName.getClass();
    InputStream is = self.getResourceAsStream(fileName);
    return new DataInputStream(is);
  }
  
}
