/*
 * Makes JSON-RPC 2.0 calls and notifications over HTTP to one configured server. A call encodes
 * its arguments with makeJson in getCallRequestData and sends them through sendHttp and the shared
 * EwHttpClient. getCallResponseData then checks the reply and decodes its result with unmakeJson.
 * setServer must supply a URL before any call. Each instance reuses one client and one response
 * object for every request, while request ids come from a static counter shared by all instances.
 */
package com.galtenex.msp.rpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RpcHttpJson
{
   public void setConnectionStatusNotify( IConnectionStatusNotify notify )
   {
      connection_notify = notify;
   }

   protected final static String JSON_RPC_VERSION = "2.0";
   private final static String CONTENT_TYPE = "application/json-rpc";
   /**
    * Passing this id to getCallRequestData leaves the id member out, which marks the request as a
    * notification.
    */
   protected final static int ID_NOTIFICATION = -1;
   public static final int NO_TIMEOUT = 0;
   
   //--- Attributes
   
   protected volatile URL url;
   protected IConnectionStatusNotify connection_notify = null;
   protected int read_timeout = NO_TIMEOUT;
   protected int connect_timeout = NO_TIMEOUT;
   private boolean connection_closed = true;
   private final EwHttpClient ew_http_client = new EwHttpClient();
   private final EwHttpResponse ew_http_response = new EwHttpResponse();
 
   /**
    * Result of one HTTP exchange; as_expected is true when the status is 204 for a notification or
    * 200 for a call.
    */
   static class HttpResponse
   {
      boolean as_expected;
      String content;
      int http_status;
      String http_message;
      
      /**
       * Example: status 500 with message Internal Server Error gives that status line, a newline,
       * then the body.
       */
      public String getHttpMessage() { return "HTTP " + http_status + " " + http_message + "\n" + content; }
   }
   
   //--- Life cycle
   

   public RpcHttpJson()
   {
   }
   protected void closeConnection()
   {
      closeConnection( false );
   }
   /**
    * Closes the shared client; an IOException while closing is swallowed, so callers never see a
    * failed disconnect.
    */
   private void closeConnection( boolean is_new_server )
   {
      if( ew_http_client != null )
      {
         try {
            ew_http_client.close( "Disconnect CallBack" );
         } catch (IOException e) {
         }
      }
    }
   
   public URL getServerUrl() { return url; }
   public boolean setServer( URL url )
   {
      // Returns false and keeps the connection for an equal URL; a null current URL always counts
      // as a change.
      if( this.url != null && this.url.equals( url ) )
         return false;        
      closeConnection( true );
      this.url = url;
      return true;
   }
   
   //--- Static Attributes
   
   public static IDebugInternal debug_internal;
   /**
    * Starts at 0 and grows by one per call across all instances; notifications do not consume an
    * id.
    */
   static int next_rid = 0;
   
   //--- IDebug
   
   public interface IDebugInternal
   {
      void internalMessage( String msg );
      void internalJsonSend( String str );
      void internalJsonReceive( String str );
   }
 
   static void internalMessage( String msg ) { if( debug_internal != null ) debug_internal.internalMessage( msg ); }; 
   private static void internalJsonSend( String str ) { if( debug_internal != null ) debug_internal.internalJsonSend( str ); }
   private static void internalJsonReceive( String str ) { if( debug_internal != null ) debug_internal.internalJsonReceive( str ); }
   
   //--- Json
   
   static int createRequestId() { return next_rid++; }
   
   /**
    * Turns a value parsed by org.json into plain Java: JSONObject becomes a HashMap, JSONArray an
    * Object array and JSONObject.NULL null, recursing into nested values. Values that are already
    * plain pass through; any other type raises PROTOCOL_ERROR. Example: {"a":[1,null]} becomes a
    * map whose key a holds an array of 1 and null.
    */
   protected static Object unmakeJson( Object value ) throws RpcCallException, JSONException
   {
      final Object result;
      if( value == null )
         result = null;
      else if( value instanceof Map<?,?> 
              || value instanceof Object[] ||
                 value instanceof String ||
                 value instanceof Boolean ||
                 value instanceof Integer ||
                 value instanceof Long ||
                 value instanceof Double )
         result = value;
      else if( value == JSONObject.NULL )
         result = null;
      else if( value instanceof JSONArray )
      {
         final JSONArray jsonArray = (JSONArray) value;
         final Object[] array = new Object[ jsonArray.length() ];
         for( int i=0; i<array.length; i++ )
            array[ i ] = unmakeJson( jsonArray.opt( i ) );
         result = array;            
      }
      else if( value instanceof JSONObject )
      {
         final JSONObject jsonObj = (JSONObject) value;
         final Map<String, Object> map = new HashMap<String, Object>();
         Iterator<?> keys = jsonObj.keys();
         while( keys.hasNext() )
         {
            final String key = (String) keys.next();
            map.put( key, unmakeJson( jsonObj.opt( key ) ) );
         }
         result = map;
      }
      else
         throw new RpcCallException( ERpcCallErrorType.PROTOCOL_ERROR, "Invalid reponse result type" );
      return result;
   }
   

   /**
    * Inverse of unmakeJson for arguments: null becomes JSONObject.NULL, Byte an int, Character a
    * one-letter string, Map a JSONObject with String.valueOf keys, and Object or byte arrays a
    * JSONArray, recursively. Float, Short or List raise PROTOCOL_ERROR. Example: a byte array of
    * -1 and 2 becomes [-1,2].
    */
   protected static Object makeJson( Object value ) throws RpcCallException, JSONException
   {
      final Object result;
      if( value == null )
         result = JSONObject.NULL;
      else if( value instanceof JSONObject 
              || value instanceof JSONArray ||
                 value instanceof String ||
                 value instanceof Boolean ||
                 value instanceof Integer ||
                 value instanceof Long ||
                 value instanceof Double )
         result = value;
      else if( value instanceof Byte )
         result = (int) ((Byte) value).byteValue();
      else if( value instanceof Character )
         result = String.valueOf( ((Character) value).charValue() );
      else if( value instanceof Map<?,?> )
      {
         final Map<?,?> inputMap = (Map<?,?>) value;
         final JSONObject jsonObj = new JSONObject();
         for( Entry<?,?> entry : inputMap.entrySet() )
         {
            final Object entryValue = entry.getValue();
            jsonObj.put( String.valueOf( entry.getKey() ), makeJson( entryValue ) );
         }
         result = jsonObj;
      }
      else if( value instanceof Object[] )
      {
         final Object[] inputArray = (Object[]) value;
         final JSONArray array = new JSONArray();
         for( Object inputValue : inputArray )
            array.put( makeJson( inputValue ) );
         result = array;            
      }
      else if( value instanceof byte[] )
      {
         final byte[] inputArray = (byte[]) value;
         final JSONArray array = new JSONArray();
         for( byte inputByte : inputArray )
            array.put( makeJson( Byte.valueOf( inputByte ) ) );
         result = array;            
      }
      else
         throw new RpcCallException( ERpcCallErrorType.PROTOCOL_ERROR, "Invalid call argument type" );
      return result;
   }
   /**
    * params arrives as an Object array and so is sent as a JSON array: with rid 5, method add and
    * arguments 1 and 2 the object holds jsonrpc 2.0, method add, params [1,2] and id 5. A
    * RpcCallException from makeJson passes through; only JSONException is wrapped.
    */
   protected static String getCallRequestData( int rid, String method, Object... params ) throws RpcCallException
   {
      try
      {
        
         final JSONObject call_data = new JSONObject();
         
         // Output
         
         call_data.put( "jsonrpc", JSON_RPC_VERSION );
         call_data.put( "method", method );
         call_data.put( "params", makeJson( params ) );

         // Identifier
         
         if( rid != ID_NOTIFICATION )
            call_data.put( "id", rid );
         
         return call_data.toString();
      }
      catch( JSONException ex )
      {
         // Arguments could not be encoded
         throw new RpcCallException( ERpcCallErrorType.PROTOCOL_ERROR, "Invalid call arguments", ex );
      }
   }
   /**
    * Checks in a fixed order: jsonrpc must be 2.0, id must equal rid, and an error member becomes
    * a RpcRemoteException with the server's code and message. If an error was expected but none
    * came, it fails with PROTOCOL_ERROR. A missing or null result gives null; malformed data ends
    * as PROTOCOL_ERROR.
    */
   protected static Object getCallResponseData( int rid, String strData, boolean error_expected ) throws RpcCallException, RpcRemoteException
   {
      try
      {
         final JSONObject jsonData = new JSONObject( strData );
         
         // JSON check
         
         final String jsonrpc = jsonData.getString( "jsonrpc" );
         if( !jsonrpc.equals( JSON_RPC_VERSION ) )
            throw new RpcCallException( ERpcCallErrorType.PROTOCOL_ERROR, "Invalid JSON version" );

         // Request identifier check
         
         final int id = jsonData.getInt( "id" );
         if( id != rid )
            throw new RpcCallException( ERpcCallErrorType.PROTOCOL_ERROR, "Invalid response identifier" );
         
         // Returned error
         
         if( !jsonData.isNull( "error" ) )
         {
            final JSONObject error = jsonData.getJSONObject( "error" );

            // Error code
            
            final int code = error.getInt( "code" );
            final String message = error.getString( "message" );
            throw new RpcRemoteException( code, message );
         }

         if( error_expected )
            throw new RpcCallException( ERpcCallErrorType.PROTOCOL_ERROR, "Error expected" );
         
         // Returned result
         
         if( jsonData.isNull( "result" ) )
            return null;
         
         return unmakeJson( jsonData.get( "result" ) );
      }
      catch( JSONException ex )
      {
         // Malformed response
         throw new RpcCallException( ERpcCallErrorType.PROTOCOL_ERROR, "Invalid server response data format", ex );
      }
   }
  
   
   //--- Http
   
   public void setReadTimeout( int timeout )
   {
      // Both timeouts are kept in fields and also passed on to the client at once.
      read_timeout = timeout;
      if( ew_http_client != null )
         ew_http_client.setReadTimeout( timeout );
   }
   
   public void setConnectTimeout( int timeout )
   {
      connect_timeout = timeout;
      ew_http_client.setConnectTimeout( timeout );
   }
   
   public boolean isClosed() { return ew_http_client == null ? connection_closed : !ew_http_client.isConnectionOpened(); }
   /**
    * Looks the header up three ways: getHeaderField, then the exact key in the header map, then a
    * scan that also matches a null key when field is null. Non-null values of a found list are
    * joined with single spaces, so a, null and b give "a b"; no match gives null.
    */
   protected String getResponseHeaderField( HttpURLConnection conn, String field )
   {
      String value = conn.getHeaderField( field );
      if( value == null )
      {
         final Map<String, List<String>> fields = conn.getHeaderFields();
         List<String> list = fields.get( field );

         if( list == null )
         {
            for( Entry<String, List<String>> entry : fields.entrySet() )
            {
               final String key = entry.getKey();
               if( key == field || (field != null && field.equals( key )) )
               {
                  list = entry.getValue();
                  break;
               }
            }
         }
         
         if( list != null )
         {
            StringBuilder sb = new StringBuilder();
            for( String item : list )
            {
               if( item != null )
               {
                  if( sb.length() > 0 )
                     sb.append( ' ' );
                  sb.append( item );
               }
            }
            value = sb.toString();
         }
      }
      return value;
   }
   
   protected HttpResponse sendHttp( boolean as_notification, String content, String content_type ) throws RpcCallException, RpcRemoteException
   {
      return sendHttpClient( as_notification, content, content_type );
   }
   
   /**
    * Sends content, encoded with the platform default charset, with Accept and Content-Type both
    * set to content_type. Failures while opening, a response the client does not report as OK, and
    * read errors all become CONNECTION_ERROR, each with its own message.
    */
   protected HttpResponse sendHttpClient( boolean as_notification, String content, String content_type ) throws RpcCallException, RpcRemoteException
   {
      if( url == null )
         throw new RpcCallException( ERpcCallErrorType.CONFIGURATION_ERROR, "No server URL specified" );

      final HashMap<String, String> headers = new HashMap<String, String>();
      headers.put( "Accept", content_type );
      headers.put( "Content-Type", content_type );
      final byte request[] = content.getBytes();
      try
      {
         ew_http_client.open( url, request, headers );
         internalMessage( "SOCKET: " + ew_http_client.getSocketInfo() );
      }
      catch( IOException ex )
      {
         // Communication failure
         throw new RpcCallException( ERpcCallErrorType.CONNECTION_ERROR, "Communication error with MSP, cannot write data: " + ex.getMessage(), ex );
      }
      
      try
      {
         // Read response
         
         final InputStream input_stream = ew_http_client.readResponse( ew_http_response );

         final int http_code = ew_http_response.code;
         
         if( !ew_http_response.isOk() )
            throw new IOException( http_code + " " + ew_http_response.message );

         try
         {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            final byte chunk[] = new byte[ 1024 ];
            // Reads in 1024-byte chunks until read returns 0 or less; the body is decoded with the
            // platform default charset.
            for( ;; )
            {
               final int nbyte = input_stream.read( chunk );
               if( nbyte <= 0 )
                  break;
               bout.write( chunk, 0, nbyte );
            }
            final String response = new String( bout.toByteArray() ) ;
            final HttpResponse result = new HttpResponse();
            // Notifications expect an empty reply
            final int expected_http_code = as_notification ? HttpURLConnection.HTTP_NO_CONTENT : HttpURLConnection.HTTP_OK;
            result.content = response;
            // A status other than the expected one is recorded rather than thrown; call then
            // parses the body expecting an error reply.
            result.as_expected = (http_code == expected_http_code);
            result.http_status = http_code;
            result.http_message = ew_http_response.message;
            return result;
         }
         finally
         {
            input_stream.close();
         }
      }
      catch( IOException ex )
      {
         // Communication failure
         
         throw new RpcCallException( ERpcCallErrorType.CONNECTION_ERROR, "Server response error", ex );
      }
   }
   
   //--- Api

   private Object call( boolean as_notification, String method, Object... params ) throws RpcCallException, RpcRemoteException
   {
      // Notifications carry no id, so their replies cannot be matched to a request.
      final int rid = as_notification ? ID_NOTIFICATION : createRequestId();

      // JSon request data
      
            
      final String data = getCallRequestData( rid, method, params );
      internalJsonSend( data );

      // Http request
      
      final HttpResponse http_response = sendHttp( as_notification, data, CONTENT_TYPE );

      // Parse response
      
      internalJsonReceive( http_response.content );
      // A notification answered as expected (204) has no reply to parse.
      if( as_notification && http_response.as_expected )
         return null;
      // With an unexpected HTTP status, any protocol failure in the body, even a body that is not
      // JSON, is reported as CONNECTION_ERROR carrying the HTTP status, message and body; other
      // failures pass through unchanged.
      try
      {
         // error_expected is set when the HTTP status missed, so such a reply without an error
         // member is rejected.
         return getCallResponseData( rid, http_response.content, !http_response.as_expected );
      }
      catch( RpcCallException ex )
      {
         // Report connection with HTTP error message
         
         if( ex.getErrorType() == ERpcCallErrorType.PROTOCOL_ERROR && (!http_response.as_expected) )
            throw new RpcCallException(      ERpcCallErrorType.CONNECTION_ERROR, "Request failed: " + http_response.getHttpMessage() );
         
         // Other problem type
         
         throw ex;
      }
   }

   /**
    * Returns the decoded result: a Map, Object array, String, Boolean, Integer, Long, Double or
    * null.
    */
   public Object call( String method, Object... params ) throws RpcCallException, RpcRemoteException
   {
      return call(false, method, params );
   }
   
   /**
    * Sends without an id and discards any result; a 204 reply returns without parsing, while other
    * statuses still go through reply checks and can throw.
    */
   public void notify( String method, Object... params ) throws RpcCallException, RpcRemoteException
   {
      call( true, method, params );
   }
}
