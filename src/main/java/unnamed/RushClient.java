/*
 * Performs one form-encoded HTTP POST to the game's web API on a background thread and exposes the
 * outcome through static state that callers poll. start2 stores the action, resets the flags and
 * starts a thread on the shared instance. run then calls sendRequest, which builds the payload
 * from MenuScreen fields, posts it and appends the UTF-8 reply to response. Any failure replaces
 * response with localized text 61 and clears success. Callers wait for isDone and then read
 * getResponse, isSuccess and getAction.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import midlet.GameMidlet;

public final class RushClient implements Runnable {
    /**
     * Built once, in the static initializer, from the partner id.
     */
    private static final String apiUrl;
    private static boolean success = true;
    private static int action = 0;
    /**
     * Volatile so the polling thread sees the worker thread set this to true.
     */
    private static volatile boolean done = false;
    private static String response = "";
    private static RushClient instance;
    private static boolean running = false;

    public static boolean isRunning() {
        return RushClient.running;
    }

    public static void stopRunning() {
        RushClient.running = false;
    }

    public RushClient() {
        RushClient.instance = this;
    }

    private static void sendRequest(int act) throws IOException {
        HttpConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        
        try {
            // Cleared first because the reply body is appended to it one character at a time.
            RushClient.response = "";
            connection = (HttpConnection) Connector.open(apiUrl);
            
            String payload = "gid=Rush&" +
                            "g_act=" + act + "&" +
                            "user_name=" + AssetUtil.urlEncode(MenuScreen.login) + "&" +
                            "phone=" + AssetUtil.urlEncode(MenuScreen.number) + "&";
            
            // Cases fall through: each action also sends the fields of the cases below it
            switch (act) {
                // For example, act 5 sends table and pass, acts 0–3 send only pass, and any other
                // value skips the switch and adds neither.
                case 4: // Submit score
                    payload += "score=" + GameClock.score + "&" +
                              "md5_score=" + HashUtil.md5(MenuScreen.key + ":" + GameClock.score) + "&" +
                              "date_time=" + System.currentTimeMillis() + "&";
                case 5:
                    payload += "table=" + MenuScreen.scoreIds[MenuScreen.selectedIndex] + "&";
                case 0:
                case 1:
                case 2:
                case 3:
                    payload += "pass=" + AssetUtil.urlEncode(MenuScreen.password) + "&";
                    break;
            }
            
            payload += "lang=" + AssetUtil.language;
            
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod(HttpConnection.POST);
            
            os = connection.openOutputStream();
            os.write(payload.getBytes());
            os.flush();
            
            // A non-200 status counts as failure; the finally block still closes whatever was
            // opened.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                response = AssetUtil.textToString(AssetUtil.getText(61));
                success = false;
                return;
            }
            
            is = connection.openInputStream();
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            
            int ch;
            while ((ch = reader.read()) != -1) {
                response = response + (char) ch;
            }
        } catch (Exception e) {
            // Catches every exception, including connection and encoding errors, so they never
            // reach run.
            response = AssetUtil.textToString(AssetUtil.getText(61));
            success = false;
            e.printStackTrace();
        } finally {
            // close can throw IOException, which leaves the method and is caught in run.
            if (is != null) is.close();
            if (os != null) os.close();
            if (connection != null) connection.close();
        }
    }

    public final void run() {
        // Lowered so the network wait competes less with the game thread.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        
        try {
            sendRequest(action);
        } catch (Exception e) {
            success = false;
            response = AssetUtil.textToString(AssetUtil.getText(61));
            e.printStackTrace();
        }
        
        // Set last, so a poller that sees done also sees the final response and success.
        done = true;
    }

    public static final void start2(int act) {
        if (instance == null) {
            new RushClient();
        }
        // Reset before the thread starts, so isDone reads false and isSuccess reads true until
        // this request finishes.
        success = true;
        action = act;
        done = false;
        running = true;
        
        new Thread(instance).start();
    }

    public static synchronized boolean isDone() {
        return RushClient.done;
    }

    public final static synchronized String getResponse() {
        // Until the request completes, returns text 18 instead of a partly read response.
        if (done) {
            return response;
        }
        return AssetUtil.textToString(AssetUtil.getText(18));
    }

    public final static synchronized int getAction() {
        return action;
    }

    public final static synchronized boolean isSuccess() {
        return success;
    }

    static {
        String partnerId;
        // Falls back to "p000" when the application property is absent.
        if ((partnerId = GameMidlet.instance.getAppProperty(BundleManager.rewriteJadParam("PartnerID"))) == null) {
            partnerId = "p000";
        }
        
        apiUrl = "http://rush.api.example/" + partnerId + "-rush/japi.aspx";
    }
}
