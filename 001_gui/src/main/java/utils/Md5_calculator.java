/*
 * MD5 digest of a file, as 32 lower-case hex digits, for the report of the deblur window.
 */
package utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5_calculator {

   /**
    * A file that cannot be opened or read gives FileNotFoundException, the one failure the caller
    * handles besides a missing MD5 algorithm.
    */
   public static String calculator(String path) throws NoSuchAlgorithmException, FileNotFoundException {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      InputStream in = new FileInputStream(path);
      try {
         try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
               md5.update(buffer, 0, n);
         } finally {
            in.close();
         }
      } catch (IOException e) {
         FileNotFoundException unreadable = new FileNotFoundException(path + " cannot be read: " + e.getMessage());
         unreadable.initCause(e);
         throw unreadable;
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : md5.digest())
         hex.append(String.format("%02x", b));
      return hex.toString();
   }
}
