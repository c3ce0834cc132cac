package ch.tormelia.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *   Reads or writes a text-file.
 *
 *   <p><b>Example:</b><pre><font face="Courier New" size="2">import ch.tormelia.io.*;
 *
 * public class TextFileDemo
 * {  public static void main(String[] args)
 *    {  String s;
 *       FileInputStream in=TextFile.open("c:\\Windows\\win.ini");
 *       FileOutputStream out=TextFile.create("c:\\temp\\test.ini");
 *
 *       while ((s=TextFile.readln(in))!=null) TextFile.writeln(out,s);
 *
 *       TextFile.close(in);
 *       TextFile.close(out);
 *    }
 * }</font></pre>
 */

public class TextFile
{  private static int MaxLineLength=400000;

   /**
    * Strips trailing '\n' chars, then trailing '\r' chars, so "abc\r\n" and "abc\r" both become
    * "abc". Null is returned unchanged.
    */
   private static String eliminateNewLine(String s)
   {  if (s==null) return s;

      int i;


      for (i=s.length();i>0&&s.charAt(i-1)=='\n';i--) ;

      for (;i>0&&s.charAt(i-1)=='\r';i--) ;


      return s.substring(0,i);
   }

   /**
    *  returns the maximum line length to read from a file
    */

   public static int getMaxLineLength()
   {  return MaxLineLength;
   }

   /**
    *  opens a TextFile in readonly mode
    *
    *  @param fname file-name (with full path)
    *  @return null if file could not opened
    */

   public static FileInputStream open(String fname)
   {  File fin=new File(fname);

      // A missing or unreadable file gives null without an exception.
      if (!fin.canRead()) return null;

      try
      {  return new FileInputStream(fin);
      }

      catch (Exception e)
      {  return null;
      }
   }

   /**
    *  creats a TextFile in readwrite mode
    *
    *  @param fname file-name (with full path)
    *  @return null if file could not created
    */

   public static FileOutputStream create(String fname)
   {  try
      {  return new FileOutputStream(fname);
      }

      catch (Exception e)
      {  return null;
      }
   }

   /**
    *  reads a line from an opened TextFile
    *
    *  @param f the opened TextFile (returned by open)
    *  @return the line which was read without '\n'
    *  <br>  null if end of file reached
    */

   public static String readln(InputStream f)
   {  try
      {  char[] buffer=new char[MaxLineLength];

         // The buffer starts at MaxLineLength chars and grows by that amount when full, so a
         // 400001-char line ends in an 800000-char buffer.
         int lmax=MaxLineLength;
         int ch=0;
         int i=0;

         // Each byte read becomes one char, so no charset decoding takes place.
         for (;;)
         {  ch=f.read();

            // Null only when the stream ends before any byte of this line; an empty line ending in
            // '\n' gives "".
            if (ch<0&&i<=0) return null;

            // end of file ends the last line as well
            if (ch<0||ch=='\n') break;

            if (i>=lmax)
            {  char[] b=new char[lmax];

               System.arraycopy(buffer,0,b,0,buffer.length);

               lmax+=MaxLineLength;
               buffer=new char[lmax];
               System.arraycopy(b,0,buffer,0,b.length);
            }

            buffer[i++]=(char)ch;
         }

         return eliminateNewLine(new String(buffer,0,i));
      }

      catch (IOException e)
      {  return null;
      }
   }

   /**
    *  writes a line in an opened TextFile
    *
    *  @param f the opened TextFile (returned by create)
    *  @param buffer the line to write without '\n'
    */

   public static boolean writeln(OutputStream f,String buffer)
   {  try
      {  f.write((buffer+"\r\n").getBytes());
         // Reached only after the line plus "\r\n" was written, encoded with the platform default
         // charset.
         return true;
      }

      catch (Exception e)
      {  return false;
      }
   }

   /**
    *  closes a TextFile
    *
    *  @param f the TextFile which was returned by function 'open' oder 'create'
    */

   public static void close(Object f)
   {  try
      {  if (f instanceof InputStream) ((InputStream)f).close();
         else ((OutputStream)f).close();
      }

      catch (Exception e)
      {
      }
   }
}
