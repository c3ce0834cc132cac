/*
 * Reads a text file line by line through one static stream shared by all callers: open must
 * succeed before readln, readln returns each line without its terminator and null at end of file,
 * and close releases the stream.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

class TextFile
{
   static FileInputStream f;
   public void vcInit() {}
   private static final String eliminateNewLine(String s)
   {
   	if (s == null) return (s);
		int i;
		
		// Drops trailing \n and then trailing \r characters, so a Windows line that readln
		// collects as "ab\r" comes back as "ab".
		for (i = s.length(); i > 0 && s.charAt(i - 1) == '\n'; i--);
		for (; i > 0 && s.charAt(i - 1) == '\r'; i--);
		return s.substring(0, i);
	}
   public static boolean open (String fname)
   {
      File fin;

      fin = new File (fname);
      if (!fin.canRead ())
         return false;
      try {
         f = new FileInputStream (fin);
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }
   public static String readln ()
   {
      try {
      	char[] buffer = new char[255];
         int ch = 0;
         int i = 0;
         
         for (;;) {
            ch = f.read ();
            // A last line without a final newline is still returned; null comes only when no
            // character was read.
            if (ch < 0) { if (i > 0) break; else return null; }
            if (ch == '\n') { break; } 
            // grow the buffer for long lines
            if (i == buffer.length) buffer = Arrays.copyOf(buffer, buffer.length * 2);
 	         buffer[i++] = (char)ch;
 	      }
  	      return eliminateNewLine(new String(buffer, 0, i));
      }
      catch (IOException e) {
         return null;
      }
   }
   public static void close () { try { f.close (); } catch (Exception e) {} }
}
