/*
 * Fetches the game data behind a shared link and keeps it until it is taken. didReceiveDynamicLink
 * sends a Volley GET for the link. The reply goes to didReceiveGameData, which saves the "android"
 * object under the id "SharedGame" and notifies the delegate on a new thread. hasSharedGame checks
 * for a stored game, and popSharedGame returns it once and removes it.
 */
package com.meltetra.crosswords.sharedgame;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.meltetra.crosswords.game.Storage;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedGame {

    public interface Listener {
        void onSharedGameReceived( String gameJson );
    }

    private static SharedGame INSTANCE = null;
    /**
     * The single instance is created on the first call and returned on every later call.
     */
    public  static SharedGame Instance() {
        if (INSTANCE == null)
            INSTANCE = new SharedGame();

        return INSTANCE;
    }

    /**
     * The delegate is called on a freshly started thread, not the caller's thread.
     */
    public Listener     delegate            = null;
    private RequestQueue queue              = null;

    private static final String             TAG = "SharedGame";

    public boolean  isValidShareGameLink( String link ) {
        if (link == null)
            return false;

        return link.matches("^https://crosswords\\.example.*");
    }

    public void didReceiveDynamicLink( Uri link, Context ctx ) {
        // The first call creates the Volley queue and later ones reuse it. Failures are only
        // logged, and nothing is stored.
        if (queue == null)
            queue = Volley.newRequestQueue( ctx );

        // A GET with no request body. The reply must parse as a JSON object to reach onResponse.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
            link.toString(),
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i(TAG, response.toString() );
                    didReceiveGameData( response );
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        Log.e(
                            TAG,
                            error.getLocalizedMessage() !=
                                null ? error.getLocalizedMessage() :
                                "Nao foi possivel baixar o json do jogo"
                        );
                    }
                }
            }
        );

        queue.add( request );
    }

    /**
     * The reply is expected in the form {"code":n,"result":{"game":{"android":{...}}}}. A missing
     * key or a wrong type makes getInt or getJSONObject throw a JSONException, which is logged and
     * gives false.
     */
    private boolean didReceiveGameData(JSONObject response) {
        try {
            int code = response.getInt("code");

            // Only negative codes are rejected, so code 0 passes on to reading the result.
            if ( code < 0 ) {
                Log.i(TAG, "server error");
                return false;
            }

            JSONObject result = response.getJSONObject("result");

            if ( result == null ) {
                Log.i(TAG, "server return an invalid result");
                return false;
            }

            JSONObject game = result.getJSONObject("game");
            if ( game == null ) {
                Log.i(TAG, "server return an invalid game");
                return false;
            }

            JSONObject android = game.getJSONObject( "android" );
            if ( android == null ) {
                Log.i(TAG, "server return an invalid android game");
                return false;
            }

            final String gameStr = android.toString();

            // A later save under the same id replaces the earlier game. popSharedGame reads the
            // game from here.
            Storage.Instance().saveDataWithId( "SharedGame", gameStr );
            Log.i( TAG, gameStr );

            if ( delegate != null )
            {
                new Thread( new Runnable() { public void run() {
                    delegate.onSharedGameReceived( gameStr );
                }}).start();
            }

            return true;
        }
        catch( JSONException e ) {
            Log.e(TAG, e.getLocalizedMessage() );
        }

        return false;
    }

    public boolean  hasSharedGame() {
        return Storage.Instance().hashDataWithId("SharedGame");
    }

    /**
     * This returns null when nothing is stored. Otherwise it deletes the entry after reading it,
     * so a second call returns null until a new link is received.
     */
    public String popSharedGame() {
        if ( !Storage.Instance().hashDataWithId( "SharedGame" ) )
            return null;

        String gameJson = new String( Storage.Instance().loadDataWithId( "SharedGame" ) );
        Storage.Instance().deleteDataWithId( "SharedGame" );
        return gameJson;
    }
}
