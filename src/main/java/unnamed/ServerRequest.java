/*
 * Sends one form-encoded HTTP POST on a background thread and keeps the reply for the caller to
 * poll. start3 records the action type, resets the status flags and starts a thread; run sends the
 * request and sets finished last. Callers check isFinished, then read getResponse and isSuccess,
 * and call clearBusy themselves because the thread never clears busy. All request state is static,
 * so starting a second request before the first finishes overwrites its type and status.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerRequest implements Runnable {

   /**
    * Built once at class load from the PartnerID application property, or "p000" when that is
    * absent.
    */
   private static final String url;
   private static boolean success = true;
   private static int requestType = 0;
   /**
    * Volatile so the polling thread sees the value written by the worker thread.
    */
   private static volatile boolean finished = false;
   private static String response = "";
   private static ServerRequest instance;
   private static boolean busy = false;


   public static boolean isBusy() {
      return busy;
   }

   public static void clearBusy() {
      busy = false;
   }

   public ServerRequest() {
      instance = this;
   }

   private static void sendRequest(int action) throws IOException {
      HttpConnection connection = null;
      InputStream input = null;
      OutputStream output = null;

      try {
         response = "";
         connection = (HttpConnection)Connector.open(url);
         // Every request carries the action, user name and phone.
         String params = "gid=Rush&" + "g_act=" + action + "&";
         params = params + "user_name=" + AssetUtil.urlEncode(GameMenu.login) + "&";
         params = params + "phone=" + AssetUtil.urlEncode(GameMenu.phoneNumber) + "&";
         // Cases fall through. Action 4 adds the score, its MD5 with the key as "key:score", and
         // the send time, then the table and password. Action 5 adds the table and password.
         // Actions 0 to 3 add only the password, and other actions add neither.
         switch(action) {
         case 4:
            params = params + "score=" + RaceController.totalScore + "&";
            params = params + "md5_score=" + HashUtil.md5(GameMenu.key + ":" + RaceController.totalScore) + "&";
            params = params + "date_time=" + System.currentTimeMillis() + "&";
            // falls through
         case 5:
            params = params + "table=" + GameMenu.ids[GameMenu.selectedRow] + "&";
            // falls through
         case 0:
         case 1:
         case 2:
         case 3:
            params = params + "pass=" + AssetUtil.urlEncode(GameMenu.password) + "&";
            break;
         default:
            break;
         }

         params = params + "lang=" + AssetUtil.language;
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         connection.setRequestMethod("POST");
         output = connection.openOutputStream();
         output.write(params.getBytes());
         output.flush();
         // A non-200 status stores error text 61 and returns early; the finally block still closes
         // the streams.
         if(connection.getResponseCode() != HttpConnection.HTTP_OK) {
            response = AssetUtil.textToString(AssetUtil.getText(61));
            success = false;
            return;
         }

         input = connection.openInputStream();
         // The body is decoded as UTF-8 and appended one character at a time.
         InputStreamReader reader = new InputStreamReader(input, "UTF-8");
         int read;
         while((read = reader.read()) != -1) {
            response = response + (char)read;
         }
      } catch (Exception e) {
         response = AssetUtil.textToString(AssetUtil.getText(61));
         success = false;
         e.printStackTrace();
      } finally {
         if(input != null) {
            input.close();
         }

         if(output != null) {
            output.close();
         }

         if(connection != null) {
            connection.close();
         }
      }
   }

   public final void run() {
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

      try {
         sendRequest(requestType);
      } catch (Exception e) {
         success = false;
         response = AssetUtil.textToString(AssetUtil.getText(61));
         e.printStackTrace();
      }

      // Set after response and success are written, so a poller that sees finished as true reads
      // the final values.
      finished = true;
   }

   public static final void start3(int type) {
      if(instance == null) {
         new ServerRequest();
      }

      success = true;
      requestType = type;
      finished = false;
      // The caller clears this flag with clearBusy.
      busy = true;
      (new Thread(instance)).start();
   }

   public static synchronized boolean isFinished() {
      return finished;
   }

   /**
    * Until the request completes, this returns placeholder text 18 instead of a partial response.
    */
   public static final synchronized String getResponse() {
      return finished?response:AssetUtil.textToString(AssetUtil.getText(18));
   }

   public static final synchronized int getRequestType() {
      return requestType;
   }

   public static final synchronized boolean isSuccess() {
      return success;
   }

   static {
      String partnerId;
      if((partnerId = midlet.GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam("PartnerID"))) == null) {
         partnerId = "p000";
      }

      url = "http://scores.example/" + partnerId + "-game/api.aspx";
   }
}
