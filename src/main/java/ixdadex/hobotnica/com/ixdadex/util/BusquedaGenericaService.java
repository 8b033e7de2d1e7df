/*
 * Performs one HTTP GET synchronously inside its constructor, on the calling thread, for a
 * ServiceManager that also acts as Listener. The data map supplies the URL, an optional query map
 * and optional Basic credentials, as on BusquedaGenerica's GET path. On success, resultado
 * receives a map with the body under "serverresponse" plus echoed request entries, including the
 * credentials. On any exception, the thread waits one minute and Error then receives the original
 * map.
 */
package ixdadex.hobotnica.com.ixdadex.util;

import android.app.ProgressDialog;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;

import ixdadex.hobotnica.com.ixdadex.service.ServiceManager;

public class BusquedaGenericaService {
    private String title;
    private int page;
    private ServiceManager activity;
    private ProgressDialog dialog;
    private HashMap<String, Object> data;
    public Listener delegate=null;

    public BusquedaGenericaService(ServiceManager activity, HashMap<String, Object> data) {
        this.activity = activity;
        this.data=data;
        // Casting a null activity gives a null delegate, which skips the request entirely.
        delegate = (Listener) activity;

        if(delegate!=null) {

            InputStream inputStream = null;

            String result = "";

            // its connections are released in the finally block
            DefaultHttpClient httpclient = new DefaultHttpClient();

            try {

                String url = data.get("url") + "";

                HashMap<String, Object> datacontentparameter = (HashMap<String, Object>) data.get("datacontentparameter");

                if (datacontentparameter != null) {


                    // Keys are appended in the map's iteration order, each value URL-encoded as
                    // UTF-8 with "&" after every pair, e.g. "?id=7&".
                    List keys = new ArrayList(datacontentparameter.keySet());

                    url += "?";


                    for (int x = 0; x < keys.size(); x++) {

                        url += keys.get(x) + "=" + URLEncoder.encode(datacontentparameter.get(keys.get(x))+"", "UTF-8") + "&";

                    }

                }


                HttpGet httpGet = new HttpGet(url);

                if (data.get("authenticateCredentials") != null) {
                    HashMap<String, Object> authenticateCredentials = (HashMap<String, Object>) data.get("authenticateCredentials");
                    httpGet.addHeader(BasicScheme.authenticate(
                            new UsernamePasswordCredentials(authenticateCredentials.get("usuario") + "", authenticateCredentials.get("password") + ""),
                            "UTF-8", false));
                }


                Log.i("ServicioRest", "mensage");
                // Execute GET request to the given URL

                HttpResponse httpResponseGET = httpclient.execute(httpGet);

                //get the content from response
                inputStream = httpResponseGET.getEntity().getContent();

                //get response String
                if (inputStream != null)
                    result = convertInputStreamToString(inputStream);

                // If the entity gave no stream, the body stays empty. Unlike BusquedaGenerica, the
                // body goes under "serverresponse" and responselistener is stored as text, so an
                // absent value becomes "null".
                HashMap<String, Object> responseListener = new HashMap<String, Object>();
                responseListener.put("serverresponse", result);
                responseListener.put("responselistener", data.get("responselistener") + "");


                if (datacontentparameter != null) {
                    responseListener.put("datacontentparameter", datacontentparameter);
                }


                responseListener.put("url", data.get("url") + "");
                responseListener.put("class", data.get("class"));
                responseListener.put("responsedto", data.get("responsedto"));
                responseListener.put("synchronizeEntity", data.get("synchronizeEntity"));
                // Credentials are echoed too, so the listener receives the usuario and password in
                // the map.
                responseListener.put("authenticateCredentials", data.get("authenticateCredentials"));


                // resultado runs inside the try, so an exception it throws also leads to the
                // one-minute wait and a call to Error.
                delegate.resultado(responseListener);

            } catch (Exception e) {

                // On failure, the caller's thread blocks for one minute, then Error receives the
                // original data. If that wait is interrupted, Error is called at once and the
                // thread keeps its interrupt.
                System.out.print(e.getMessage());
                try {
                    TimeUnit.MINUTES.sleep(1);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
                delegate.Error(data,e);

            } finally {
                // Shuts down the client's connections on every path, after the callbacks have
                // returned.
                httpclient.getConnectionManager().shutdown();
            }
        }

    }


    /**
     * Joins entries as key=value pairs separated by "&", without the trailing "&" that the query
     * builder above leaves: {"a":"1","b":"x y"} gives "a=1&b=x+y", in the map's iteration order.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Same joining as in BusquedaGenerica: line breaks are dropped and the platform default
     * charset decodes the bytes.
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
