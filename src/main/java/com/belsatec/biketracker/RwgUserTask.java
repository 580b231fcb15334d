/*
 * Runs one Ride with GPS API request off the main thread: it builds a GET URL from the configured
 * server, an endpoint and a query string, fetches it with OkHttp, parses the body as JSON and
 * picks the first top-level key holding an array or object. Callers construct it, add parameters
 * with addParam, then execute it; cancelRequest stops it while it runs. Results go to the optional
 * completion callback on the background thread, then to the listener on the main thread.
 */
package com.belsatec.biketracker;

import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.core.util.Util;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RwgUserTask extends AsyncTask<Void, Integer, String>
{
    /**
     * Parsed body; stays null when the body is not valid JSON.
     */
    private JSONObject response = null;
    /**
     * Key reported to the callbacks; if no key qualifies it is the last one examined.
     */
    private String currentKey = "";

    private RequestListener listener = null;
    private RecordHandler completionCallback = null;

    private boolean cancelled = false, running = false, hasError = false, hostUnresolved = false;
    private NamedItem pendingRequest = null;
    private String rootKey = "";

    private OkHttpClient httpClient = null;
    private String endpoint = "";
    private StringBuilder queryParams = new StringBuilder();


    /**
     * Signs in with the stored email and password and fetches the current user under the "user"
     * root key.
     */
    public RwgUserTask(RequestListener listener)
    {
        this.listener = listener;

        queryParams.append("&apikey=YOUR_RWG_API_KEY");
        queryParams.append("&email=" + Uri.encode(SharedState.email));
        queryParams.append("&password=" + Uri.encode(SharedState.password, "utf-8"));
        queryParams.append("&version=2");

        endpoint = "users/current.json";
        rootKey = "user";
    }


    /**
     * Authenticates with the stored token for any endpoint and root key.
     */
    public RwgUserTask(RequestListener listener, String endpoint, String rootKey)
    {
        this.listener = listener;

        this.endpoint = endpoint;
        this.rootKey = rootKey;

        queryParams.append("apikey=YOUR_RWG_API_KEY");
        queryParams.append("&version=2");
        queryParams.append("&auth_token=" + SharedState.authToken);
    }


    /**
     * Key and value are appended as given, so any needed URL encoding must already be done.
     */
    public void addParam(String key, String value)
    {
        queryParams.append("&" + key + "=" + value);
    }


    /**
     * Returns false, and sets no flag, before doInBackground has started or after onPostExecute
     * has run.
     */
    public boolean cancelRequest()
    {
        boolean result = running;

        if (result)
        {
            // The client is built only once the request runs, so it may not be there yet.
            if (httpClient != null)
            {
                httpClient.dispatcher().cancelAll();
            }
            cancelled = true;
        }

        return result;
    }


    protected String doInBackground(Void... params)
    {
        String output = "";

        running = true;

        try
        {
            // The endpoint is appended directly, so the server value needs its trailing slash.
            String server = PreferenceManager.getDefaultSharedPreferences(TrackerService.getInstance()).getString("textRWGServer", "https://ridewithgps.com/");
            String completeUrl = Util.format("%0%1", server, endpoint);

            if (queryParams.length() > 0)
            {
                completeUrl += "?" + queryParams.toString();
            }

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.connectTimeout(15, TimeUnit.SECONDS);
            builder.readTimeout(15, TimeUnit.SECONDS);
            httpClient = builder.build();

            Request.Builder rBuilder = new Request.Builder();

            rBuilder.url(completeUrl);

            Request request = rBuilder.build();
            // Blocks until a response arrives or a 15 second timeout; cancelAll from cancelRequest
            // makes it throw, which lands in the IOException handler.
            Response httpResponse = httpClient.newCall(request).execute();

            // The query string carries credentials, so only the endpoint is logged.
            TrackerService.getInstance().log.write(Util.format("RWG Request = %0", Util.format("%0%1", server, endpoint)));

            // After a cancel the body is left unread, so output stays empty and the JSON parse
            // below fails.
            if (!cancelled)
            {
                // isSuccessful means a 2xx status; on other codes the body is still read and later
                // passed to onRequestFinished.
                if (httpResponse.isSuccessful())
                {
                    TrackerService.getInstance().log.write("RWG Connected");
                    output = httpResponse.body().string();
                }
                else
                {
                    TrackerService.getInstance().log.write(Util.format("RWG Code = %0", httpResponse.code()));
                    output = httpResponse.body().string();
                    TrackerService.getInstance().log.write(Util.format("Actual Response = %0", output));

                    hasError = true;
                }
            }

            try
            {
                // Error bodies are parsed too; a parse failure is only logged and does not set
                // hasError, so onRequestParsed then gets a null response.
                response = new JSONObject(output.replaceAll("\000,", ""));

                Iterator<?> keys = response.keys();

                // Stops at the first key, other than those starting with "additional", whose value
                // is a JSON array or object.
                while (keys.hasNext())
                {
                    String key = keys.next().toString();
                    currentKey = key;

                    if (!key.startsWith("additional")) // Skip "additional" keys.
                    {
                        try
                        {
                            if (response.getJSONArray(currentKey) != null)
                            {
                                break;
                            }
                        }
                        catch (Exception error)
                        {
                            // Not an array; tried as an object below.
                        }

                        try
                        {
                            if (response.getJSONObject(currentKey) != null)
                            {
                                break;
                            }
                        }
                        catch (Exception error)
                        {
                            TrackerService.getInstance().log.write(Util.format("Error B = %0", error.getMessage()));
                        }
                    }
                }
            }
            catch (JSONException error)
            {
                TrackerService.getInstance().log.write(Util.format("Error C = %0", error.getMessage()));
                Util.log("JSONException: %0", error.getMessage());
            }
        }
        catch (IOException ioError)
        {
            TrackerService.getInstance().log.write(Util.format("Error D = %0", ioError.getMessage()));
            Util.log("Error in RequestTask = %0", ioError.getMessage());

            // Host-name failures are recognised by "resolve" in the exception message; the flag is
            // passed to onRequestFinished.
            if (ioError.getMessage() != null && ioError.getMessage().toLowerCase().contains("resolve"))
            {
                hostUnresolved = true;
            }

            hasError = true;
        }
        catch (Exception error)
        {
            TrackerService.getInstance().log.write(Util.format("Error E = %0", error.getMessage()));
            Util.log("Error in RequestTask (5) = %0", error.getMessage());

            hasError = true;
        }

        // Runs on the background thread, before onPostExecute, and may receive a null response.
        if (!cancelled && completionCallback != null)
        {
            completionCallback.handleRecord(response, this, currentKey);
        }

        return output;
    }


    protected void onPostExecute(String output)
    {
        super.onPostExecute(output);

        // Cleared only here, so cancelRequest still reports true until the main thread has handled
        // the result.
        running = false;

        if (!cancelled)
        {
            if (hasError)
            {
                listener.onRequestFinished(this, output, hostUnresolved, rootKey);
            }
            else
            {
                listener.onRequestParsed(response, this, currentKey, pendingRequest);
            }
        }
    }
}
