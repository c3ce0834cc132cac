/*
 * Wraps an FTPClient connection behind a few methods: connect builds the client, picks passive or
 * active mode, logs in and switches to binary transfers, and every other instance method then
 * passes its work to that client, so connect must succeed first. copy runs connect, one upload and
 * disconnect for a single transfer.
 */
package ch.tormelia.net;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.InputStream;
import java.io.OutputStream;

public class FTPClientProxy
{  private FTPClient ftpclient;

   public boolean connect(String server,int port,String user,String password,
      boolean passive) throws Exception
   {  ftpclient=new FTPClient(server,port);

      if (passive) ftpclient.setConnectMode(FTPConnectMode.PASV);
      else ftpclient.setConnectMode(FTPConnectMode.ACTIVE);

      // When login fails, the control connection is closed with quit before the original exception
      // is rethrown, so the caller is not left with a half-open client.
      try
      {  ftpclient.login(user,password);
      }

      catch (Exception e)
      {  ftpclient.quit();
         throw e;
      }

      // Binary is the default after every connect; setBinaryMode can switch to ASCII afterwards.
      ftpclient.setType(FTPTransferType.BINARY);

      return true;
   }

   public void setBinaryMode(boolean value) throws Exception
   {  if (value) ftpclient.setType(FTPTransferType.BINARY);
      else ftpclient.setType(FTPTransferType.ASCII);
   }

   public void makeRemoteDir(String dir) throws Exception
   {  ftpclient.mkdir(dir);
   }

   public void changeRemoteDir(String dir) throws Exception
   {  ftpclient.chdir(dir);
   }

   public String[] list() throws Exception
   {  return ftpclient.dir();
   }

   public void delete(String remote) throws Exception
   {  ftpclient.delete(remote);
   }

   public void send(String from,String to) throws Exception
   {  ftpclient.put(from,to);
   }

   public void send(InputStream from,String to) throws Exception
   {
      ftpclient.put(from,to);
   }

   /**
    * Both receive overloads take the remote name first and the local target second, and hand them
    * to get in the reverse order.
    */
   public void receive(String from,String to) throws Exception

   {  ftpclient.get(to,from);
   }

   public void receive(String from,OutputStream to) throws Exception
   {
      ftpclient.get(to,from);
   }

   public static void copy(String server,int port,String user,String password,
      boolean passive,String from,String to) throws Exception
   {  FTPClientProxy ftp=new FTPClientProxy();

      ftp.connect(server,port,user,password,passive);

      // disconnect sits in finally so the session is closed even when the upload throws; a failed
      // connect needs no disconnect because connect already called quit.
      try
      {  ftp.send(from,to);
      }

      finally
      {  ftp.disconnect();
      }
   }

   public void site(String command) throws Exception
   {  ftpclient.site(command);
   }

   public void disconnect() throws Exception
   {  ftpclient.quit();

      System.gc();
   }
}
