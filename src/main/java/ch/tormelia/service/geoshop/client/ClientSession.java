/*
 * Client side of a GeoShop HTTP session: connect logs in and caches the preferences, products,
 * queries, view and optional privileges, views and icons the server returns, and builds one
 * HTTPCallClient per remote operation bound to the returned session id. Each operation then checks
 * the connected flag, fills the shared arguments Vector, executes its call object and unpacks the
 * result Vector. HTTPCallException becomes a ClientException with the same code and message, and
 * any other failure becomes code 1. disconnect sends the possibly edited preferences back and
 * clears the flag.
 */
package ch.tormelia.service.geoshop.client;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class ClientSession
{
   private final static String service="GeoShop";
   private final static String port="Client";

   /**
    * Set only at the end of a successful connect and cleared by disconnect; assertConnected relies
    * on it.
    */
   private boolean connected=false;

   /**
    * Server address with a trailing "/GeoShop" removed, used only to build image URLs.
    */
   private String baseAdr;
   private String user;
   private String passwd;
   private Random r=new Random();

   /**
    * privileges and views are never null after connect, while icons can be null.
    */
   private Vector privileges;
   private String executeProductURL;
   /**
    * orderno and orderURL hold what the latest sendOrder or executeOrder returned.
    */
   private int orderno;
   private String orderURL;

   private HTTPCallClient connectCall;
   private HTTPCallClient disconnectCall;
   private HTTPCallClient sendOrderCall;
   private HTTPCallClient getImageCall;
   private HTTPCallClient executeQueryCall;
   private HTTPCallClient calculatePriceCall;
   private HTTPCallClient getFirstLinkCall;
   private HTTPCallClient getAllLinksCall;
   private HTTPCallClient changePasswordCall;
   private HTTPCallClient executeProductCall;
   private HTTPCallClient getEventsCall;
   private HTTPCallClient searchDatasetCall;
   private HTTPCallClient executeOrderCall;
   private HTTPCallClient uploadCall;
   private HTTPCallClient cancelPortalOrderCall;
   private HTTPCallClient getOrderCall;

   /**
    * arguments and results are shared by every remote call; each method assigns a fresh arguments
    * Vector before filling it.
    */
   private Vector arguments;
   private Vector results;
   private Vector products;
   private Vector queries;
   private Hashtable preferences;
   private Vector view;
   private Vector views;
   private Hashtable icons;

   /**
    * Throws code 1002 when connect has not succeeded or disconnect has already run.
    */
   private void assertConnected() throws ClientException
   {  if (!connected) throw new ClientException(1002);
   }

   public boolean isConnected()
   {  return connected;
   }

   public int connect(String server,String user,String passwd,String client) throws ClientException
   {  if (server.endsWith("/"+service)) baseAdr=server.substring(0,server.length()-service.length()-1);
      else baseAdr=server;

      this.user=user;
      this.passwd=passwd;

      // Built with code 0 and session 0 because no session id exists yet.
      connectCall=new HTTPCallClient(server,service,port,0,0);

      arguments=new Vector(3);
      arguments.addElement(user);
      arguments.addElement(passwd);
      arguments.addElement(client);

      try
      {  results=connectCall.execute(arguments);

         // The server's result holds the session id at index 0, then preferences, products,
         // queries and the view at indices 1 to 4; a wrong type at any index throws a
         // ClassCastException, reported as code 1.
         int sessionid=((Integer)results.elementAt(0)).intValue();
         preferences=(Hashtable)results.elementAt(1);
         products=(Vector)results.elementAt(2);
         queries=(Vector)results.elementAt(3);
         view=(Vector)results.elementAt(4);

         // Indices 5 to 7 are optional: shorter results get empty privileges and views Vectors and
         // null icons.
         if (results.size()>5) privileges=(Vector)results.elementAt(5);
         else privileges=new Vector(1);

         if (results.size()>6) views=(Vector)results.elementAt(6);
         else views=new Vector(1);


         if (results.size()>7) icons=(Hashtable)results.elementAt(7);
         else icons=null;

         // Each later operation gets its own numeric code plus the session id; the getters further
         // down read the cached values from this login instead of calling the server.
         disconnectCall=new HTTPCallClient(server,service,port,1,sessionid);

         sendOrderCall=new HTTPCallClient(server,service,port,6,sessionid);
         getImageCall=new HTTPCallClient(server,service,port,8,sessionid);
         executeQueryCall=new HTTPCallClient(server,service,port,9,sessionid);
         calculatePriceCall=new HTTPCallClient(server,service,port,10,sessionid);
         getFirstLinkCall=new HTTPCallClient(server,service,port,11,sessionid);
         changePasswordCall=new HTTPCallClient(server,service,port,12,sessionid);
         executeProductCall=new HTTPCallClient(server,service,port,13,sessionid);
         getEventsCall=new HTTPCallClient(server,service,port,14,sessionid);
         searchDatasetCall=new HTTPCallClient(server,service,port,15,sessionid);
         executeOrderCall=new HTTPCallClient(server,service,port,16,sessionid);
         getAllLinksCall=new HTTPCallClient(server,service,port,17,sessionid);
         uploadCall=new HTTPCallClient(server,service,port,18,sessionid);
         cancelPortalOrderCall=new HTTPCallClient(server,service,port,19,sessionid);
         getOrderCall=new HTTPCallClient(server,service,port,20,sessionid);

         // Set only after every parse and call object succeeded, so any exception above leaves the
         // session unconnected.
         connected=true;

         return sessionid;
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw new ClientException(1);
      }
   }

   /**
    * Failures while sending are ignored so the flag is always cleared; calling it before connect
    * throws a NullPointerException on the missing call object, which is caught the same way.
    */
   public void disconnect()
   {  try
      {  arguments=new Vector(1);
         // Any change made through setPreference, or through the table getPreferences hands out,
         // reaches the server only here.
         arguments.addElement(preferences);
         disconnectCall.execute(arguments);
      }

      catch (Exception e)
      {
      }

      connected=false;
   }

   public void setPreference(String name,Object value) throws ClientException
   {  assertConnected();

      preferences.put(name,value);
   }

   public Object getPreference(String name) throws ClientException
   {  assertConnected();

      return preferences.get(name);
   }

   /**
    * Returns the cached table itself, so edits by the caller are sent back at disconnect.
    */
   public Hashtable getPreferences() throws ClientException
   {  assertConnected();

      return preferences;
   }

   /**
    * Joins the selection's parameter names with commas, for example "roads" and "rivers" give
    * "roads,rivers"; with no names the result is empty.
    */
   private String getLayers(IServerSelection s)

   {  String result="";

      Vector mods=s.getParams();

      Enumeration e=mods.elements();

      while (e.hasMoreElements())

      {  String mname=(String)e.nextElement();

         if (result.equals("")) result=mname;

         else result+=","+mname;

      }

      return result;

   }

   /**
    * Does not check the connected flag but needs connect to have run, since baseAdr, user and
    * passwd come from it; user and password are URL-encoded as UTF-8, rand takes a new random long
    * on every call, so two URLs for one selection differ, and a 400 by 300 image gives
    * "res=400x300".
    */
   public String getImageURL(IServerSelection s,int width,int height)
   {  return baseAdr+"/image?reqid=image1&rand="+r.nextLong()+"&user="+URLEncoder.encode(user,StandardCharsets.UTF_8)+"&password="+URLEncoder.encode(passwd,StandardCharsets.UTF_8)+

                     "&p1="+s.getMinX()+"/"+s.getMinY()+"&p2="+s.getMaxX()+"/"+s.getMaxY()+"&res="+width+"x"+height+

                     "&layers="+getLayers(s);

   }

   /**
    * The generic catch rethrows the ClientException from assertConnected unchanged, keeping code
    * 1002; the other operations below follow the same pattern.
    */
   public Vector getImage(IServerSelection s,int width,int height) throws ClientException

   {  try

      {  assertConnected();

         arguments=new Vector(3);
         arguments.addElement(s);
         arguments.addElement(new Integer(width));
         arguments.addElement(new Integer(height));

         // Returns the server's whole result Vector, as getAllLinks, getEvents and searchDataset
         // also do, while the other operations unwrap single elements.
         return getImageCall.execute(arguments);
      }

      catch (HTTPCallException e)

      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)

      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   public Vector executeQuery(String name,Hashtable params) throws ClientException

   {  try

      {  assertConnected();

         arguments=new Vector(2);
         arguments.addElement(name);
         arguments.addElement(params);

         results=executeQueryCall.execute(arguments);

         // Only the first result element is returned, and it must be a Vector.
         return (Vector)results.elementAt(0);
      }

      catch (HTTPCallException e)

      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)

      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   public String getFirstLink(IServerSelection s,double x,double y,String oclass) throws ClientException

   {  try

      {  assertConnected();

         arguments=new Vector(4);
         arguments.addElement(s);
         arguments.addElement(new Double(x));
         arguments.addElement(new Double(y));
         arguments.addElement(oclass);

         results=getFirstLinkCall.execute(arguments);

         // The first result element must be a String.
         return (String)results.elementAt(0);
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   public Vector getAllLinks(IServerSelection s,double x,double y) throws ClientException
   {  try
      {  assertConnected();

         arguments=new Vector(3);
         arguments.addElement(s);
         arguments.addElement(new Double(x));
         arguments.addElement(new Double(y));

         return getAllLinksCall.execute(arguments);
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   public void upload(String fname,byte[] buffer) throws ClientException
   {  try
      {  assertConnected();

         arguments=new Vector(2);
         arguments.addElement(fname);
         arguments.addElement(buffer);

         uploadCall.execute(arguments);
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   public void cancelPortalOrder(long portalorderno) throws ClientException
   {  try
      {  assertConnected();

         arguments=new Vector(1);
         arguments.addElement(new Long(portalorderno));

         cancelPortalOrderCall.execute(arguments);
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }


   public boolean changePassword(String password) throws ClientException
   {  try
      {  assertConnected();

         arguments=new Vector(1);
         arguments.addElement(password);

         results=changePasswordCall.execute(arguments);

         // The first result element must be a Boolean; any other type ends as code 1.
         return ((Boolean)results.elementAt(0)).booleanValue();
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   public Vector calculatePrice(IServerOrder o) throws ClientException
   {  try
      {  assertConnected();

         arguments=new Vector(1);
         arguments.addElement(o);

         results=calculatePriceCall.execute(arguments);

         return (Vector)results.elementAt(0);
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   /**
    * The order number comes from result element 0 and is widened to long; orderURL is replaced
    * only when a second element arrives, otherwise it keeps the value of an earlier call.
    */
   public long sendOrder(IServerOrder o) throws ClientException
   {  try
      {  assertConnected();

         arguments=new Vector(1);
         arguments.addElement(o);

         results=sendOrderCall.execute(arguments);

         orderno=((Integer)results.elementAt(0)).intValue();

         if (results.size()>=2) orderURL=(String)results.elementAt(1);

         return orderno;
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   public IServerOrder getOrder(int orderno) throws ClientException
   {  try
      {  assertConnected();

         arguments=new Vector(1);
         arguments.addElement(new Integer(orderno));

         results=getOrderCall.execute(arguments);

         return (IServerOrder)results.elementAt(0);
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   public String executeOrder(IServerOrder o) throws ClientException
   {  try
      {  assertConnected();

         arguments=new Vector(1);
         arguments.addElement(o);

         results=executeOrderCall.execute(arguments);

         // executeOrder uses the opposite layout from sendOrder: the URL first, the order number
         // second, and -1 when the number is absent.
         orderURL=(String)results.elementAt(0);

         if (results.size()>=2) orderno=((Integer)results.elementAt(1)).intValue();
         else orderno=-1;

         return orderURL;
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   /**
    * Holds the value from whichever of sendOrder or executeOrder ran last, and 0 before either.
    */
   public int getOrderNo()
   {  return orderno;
   }

   public String getOrderURL()
   {  return orderURL;
   }

   public Vector executeProduct(String p,double minx,double miny,double maxx,double maxy,Hashtable params,Vector input) throws ClientException

   {  try

      {  assertConnected();

         arguments=new Vector(7);
         arguments.addElement(p);
         arguments.addElement(new Double(minx));
         arguments.addElement(new Double(miny));
         arguments.addElement(new Double(maxx));
         arguments.addElement(new Double(maxy));
         arguments.addElement(params);
         arguments.addElement(input);

         results=executeProductCall.execute(arguments);

         // The URL is kept for getExecuteProductURL, and element 1 is what the caller receives.
         executeProductURL=(String)results.elementAt(0);

         return (Vector)results.elementAt(1);
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   public String getExecuteProductURL()
   {  return executeProductURL;
   }

   public Vector getEvents(String models,Long from,Long to) throws ClientException
   {  try
      {  assertConnected();

         arguments=new Vector(3);
         arguments.addElement(models);
         arguments.addElement(from);
         arguments.addElement(to);

         return getEventsCall.execute(arguments);
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   public Vector searchDataset(String category,String subcategory,String keyword) throws ClientException
   {  try
      {  assertConnected();

         arguments=new Vector(3);
         arguments.addElement(category);
         arguments.addElement(subcategory);
         arguments.addElement(keyword);

         return searchDatasetCall.execute(arguments);
      }

      catch (HTTPCallException e)
      {  throw new ClientException(e.getErrorCode(),e.getMessage());
      }

      catch (Exception e)
      {  throw (e instanceof ClientException)?(ClientException)e:new ClientException(1);
      }
   }

   public Vector getProducts() throws ClientException
   {  assertConnected();

      return products;
   }

   public Vector getQueries() throws ClientException
   {  assertConnected();

      return queries;
   }

   /**
    * Reads the "layers" list of a view entry and returns the names of the visible layers in
    * reverse order; a view without that key gives an empty Vector.
    */
   public Vector getLayers(Hashtable view) throws ClientException
   {  assertConnected();

      Vector ls=(Vector)view.get("layers");

      if (ls==null) return new Vector(1);

      Vector layers=new Vector(ls.size());

      // Walking from the end reverses the order, so for layers A on, B off and C without state,
      // the result is C then A.
      for (int i=ls.size()-1;i>=0;i--)
      {  Hashtable l=(Hashtable)ls.elementAt(i);

         String state=(String)l.get("state");

         // A layer with no state counts as visible, and any state other than "on" hides it.
         if (state==null) layers.addElement(l.get("name"));
         else if (state.equals("on")) layers.addElement(l.get("name"));
      }

      return layers;
   }

   public Vector getViews() throws ClientException
   {  assertConnected();

      return views;
   }

   /**
    * Can return null when the server sent fewer than eight login results.
    */
   public Hashtable getIcons() throws ClientException
   {  assertConnected();

      return icons;
   }

   public Vector getPrivileges() throws ClientException
   {  assertConnected();

      return privileges;
   }
}
