/*
 * Runs one HTTP request in the background while a progress dialog is shown, then reports back to
 * the launching activity, which must implement Listener. The request is described by the data map.
 * A UrlEncodedFormEntity under "parameters" makes it a POST; otherwise it is a GET whose URL gets
 * the "datacontentparameter" map as a query string and, if given, a Basic authentication header.
 * doInBackground stores any exception in error and returns the body as one string. onPostExecute
 * then calls either Error with the original map or resultado with a map holding the body and
 * echoed request keys, and dismisses the dialog.
 */
package ixdadex.hobotnica.com.ixdadex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;

public class BusquedaGenerica extends AsyncTask<String, Void, String> {
    private String title;
    private int page;
    private Activity activity;
    private ProgressDialog dialog;
    private HashMap<String, Object> data;
    public Listener delegate=null;
    /**
     * Set only in doInBackground's catch block; onPostExecute checks it to choose the callback.
     */
    private Exception error;

    public BusquedaGenerica(Activity activity, HashMap<String, Object> data) {
        this.activity = activity;
        // The activity itself receives the callbacks; if it does not implement Listener, this cast
        // throws ClassCastException before the task starts.
        delegate = (Listener) activity;
        this.data=data;
    }

    @Override
    protected void onPreExecute() {

        dialog = new ProgressDialog(this.activity);
        dialog.setMessage("Espere ...");
        // Indeterminate, so it shows a spinner without progress from onPreExecute until
        // onPostExecute dismisses it.
        dialog.setIndeterminate(true);

        dialog.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... vals) {

        InputStream inputStream = null;

        String result = "";




        // create HttpClient; its connections are released in the finally block
        HttpClient httpclient = new DefaultHttpClient();

        try {

            // Appending "" converts the stored value to text; an absent url becomes the string
            // "null".
            String url=data.get("url")+"";

            HttpResponse httpResponse=null;

            // POST when form parameters are given, otherwise GET
            HttpPost httpPost = new HttpPost(url);

            // A value under "parameters" that is not a UrlEncodedFormEntity throws
            // ClassCastException, which the catch below turns into an Error callback.
            UrlEncodedFormEntity urlencoder =(UrlEncodedFormEntity) data.get("parameters");
            if(urlencoder!=null) {
                httpPost.setEntity(urlencoder);
                // The JSON accept header is added on the POST path only.
                httpPost.addHeader("accept", "application/json");
                httpResponse = httpclient.execute(httpPost);
            }else{

                HashMap<String, Object> datacontentparameter=(HashMap<String,Object>)data.get("datacontentparameter");

                if(datacontentparameter!=null) {


                    List keys = new ArrayList(datacontentparameter.keySet());

                    // Query pairs follow HashMap order and the values are URL-encoded as UTF-8,
                    // ending in "&": {"q":"a b"} gives "url?q=a+b&".
                    url+="?";


                    for (int x=0;x<keys.size();x++){

                        url+=keys.get(x)+"="+URLEncoder.encode(datacontentparameter.get(keys.get(x))+"", "UTF-8")+"&";

                    }

                }


                HttpGet httpGet = new HttpGet(url);

                if (data.get("authenticateCredentials") != null) {
                    HashMap<String, Object> authenticateCredentials = (HashMap<String, Object>) data.get("authenticateCredentials");
                    // Builds an Authorization header with Basic credentials encoded in UTF-8,
                    // where false marks it as a server header rather than a proxy header; an
                    // absent usuario or password becomes the text "null".
                    httpGet.addHeader(BasicScheme.authenticate(
                            new UsernamePasswordCredentials(authenticateCredentials.get("usuario")+"", authenticateCredentials.get("password")+""),
                            "UTF-8", false));
                }

                // Execute GET request to the given URL
                httpResponse = httpclient.execute(httpGet);
            }



            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();
            // convert inputstream to string
            if(inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";



        } catch (Exception e) {
            // On any failure, onPostExecute hands the request to the delegate's Error.
            error = e;
            Log.d("InputStream", "request failed", e);
        } finally {
            // Runs on both success and failure, closing the client's connections after the body
            // has been read.
            httpclient.getConnectionManager().shutdown();
        }

        // On failure this is still the empty string, but onPostExecute ignores it because error is
        // set.
        return result;

    }

    // onPostExecute hands the results of the AsyncTask to the delegate.
    @Override
    protected void onPostExecute(String response) {
        // The body goes under "responsedata"; the other keys copy request entries such as url,
        // class, responsedto and synchronizeEntity back to the listener.
        HashMap<String, Object> responseListener = new HashMap<String, Object>();
        responseListener.put("responsedata", response);
        responseListener.put("responselistener", data.get("responselistener"));


        HashMap<String, Object> datacontentparameter=(HashMap<String,Object>)data.get("datacontentparameter");
        // The query map is echoed only when it was given, so for POST or plain GET calls the
        // listener sees no such key.
        if(datacontentparameter!=null){
            responseListener.put("datacontentparameter",datacontentparameter);
        }


        responseListener.put("url", data.get("url")+"");
        responseListener.put("class", data.get("class"));
        responseListener.put("responsedto", data.get("responsedto"));
        responseListener.put("synchronizeEntity", data.get("synchronizeEntity"));
        if (error != null) {
            // Error receives the original request map, not the response map.
            delegate.Error(data, error);
        } else {
            delegate.resultado(responseListener);
        }
        // Dismissed only after the chosen callback returns.
        dialog.dismiss();
    }

    /**
     * Lines are joined without separators, so a body "a\nb" becomes "ab"; bytes are decoded with
     * the platform default charset.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }



}
