/*
 * Signs a user in, either against the server or, when the device is offline, against the user last
 * stored on the device. login checks the fields and hands a form-encoded POST to BusquedaGenerica,
 * which answers through the Listener methods resultado or Error; Error simply passes on to
 * resultado, which parses the JSON answer into a map. On an "ok" answer the user is saved as JSON
 * in a DatabaseHandler table, with its token and a salted PBKDF2 hash of the password, and
 * onLoginSuccess restarts DatabaseService and closes the screen. The login button stays disabled
 * from the moment a request is sent until success or failure enables it again.
 */
package ixdadex.hobotnica.com.ixdadex.dao;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import ixdadex.hobotnica.com.ixdadex.R;
import ixdadex.hobotnica.com.ixdadex.database.DatabaseHandler;
import ixdadex.hobotnica.com.ixdadex.domain.EntitytoStore;
import ixdadex.hobotnica.com.ixdadex.domain.Obra;
import ixdadex.hobotnica.com.ixdadex.domain.Usuario;
import ixdadex.hobotnica.com.ixdadex.service.DatabaseService;
import ixdadex.hobotnica.com.ixdadex.util.BusquedaGenerica;
import ixdadex.hobotnica.com.ixdadex.util.Constants;
import ixdadex.hobotnica.com.ixdadex.util.Listener;

public class LoginActivity extends AppCompatActivity implements Listener {
    private static final String TAG = "LoginActivity";
    EditText _userText;
    EditText _passwordText;
    Button _loginButton;
    /**
     * Set to this in onCreate and handed to BusquedaGenerica as the Listener that receives the
     * answer.
     */
    public  LoginActivity instance;
    /**
     * An activity started with this request code and answering RESULT_OK closes the login screen
     * in onActivityResult.
     */
    private static final int REQUEST_SIGNUP = 0;
    CheckBox remember ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        instance = this;
        _userText = (EditText) findViewById(R.id.input_usuario);
        _passwordText = (EditText) findViewById(R.id.input_password);
        _loginButton = (Button) findViewById(R.id.btn_login);
        remember = (CheckBox) findViewById(R.id.remember);

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * Invalid input only shows the failure toast. Otherwise the button is disabled, so a second
     * tap cannot send another request while this one is pending, and it stays disabled until
     * onLoginSuccess or onLoginFailed enables it again.
     */
    public void login() {
        Log.d(TAG, "Login");
        if (!validate()) {
            onLoginFailed();
        } else {

            _loginButton.setEnabled(false);
            String username = _userText.getText().toString();
            String password = _passwordText.getText().toString();

            HashMap<String,Object> data =  new HashMap<>();
            // The credentials go in a POST form body, so that they stay out of the URL.
            List<NameValuePair> credentials = new ArrayList<>();
            credentials.add(new BasicNameValuePair("username", username));
            credentials.add(new BasicNameValuePair("password", password));
            data.put("url", Constants.getUrlLogin());
            try {
                data.put("parameters", new UrlEncodedFormEntity(credentials, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run.
                throw new IllegalStateException(e);
            }
            // resultado acts only when the answer's responselistener reads "login", the tag given
            // here with the request.
            data.put("responselistener","login");
            BusquedaGenerica busqueda = new BusquedaGenerica(instance,data);
            busqueda.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGNUP) {
            if (resultCode == RESULT_OK) {
                this.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing the login screen.
        moveTaskToBack(true);
    }

    /**
     * Any running DatabaseService is stopped before a new one is started. Errors while stopping
     * are printed and ignored, so they never block the login.
     */
    public void onLoginSuccess() {
        try {
            if (DatabaseService.instance != null) {
                DatabaseService.instance.stopService();
            }
        } catch (Exception e) {
            System.out.println(e.getStackTrace());
        }
        Obra dto = new Obra();
        // Drops the row keyed by Obra's class name from the lastupdatesdatabase table, if there is
        // one, before the service starts again. A row exists only when datastring is non-empty,
        // because a miss returns an empty entity.
        DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(), "lastupdatesdatabase");
        EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(dto.getClass().getName());
        if (entity.getDatastring() != null && !entity.getDatastring().equalsIgnoreCase("")) {
            helperStoresincdat.deleteEntitytoStore(entity);
        }
        Intent databaseService = new Intent(getBaseContext(), DatabaseService.class);
        startService(databaseService);

        _loginButton.setEnabled(true);
        this.finish();
    }

    public void onLoginFailed() {
        Toast.makeText(getBaseContext(), "Login failed", Toast.LENGTH_LONG).show();

        _loginButton.setEnabled(true);
    }

    /**
     * Both fields are checked on every call, so each one shows or clears its own error. For
     * example, "abc" (3 characters) and "abcdefghijk" (11 characters) both fail, while "abcd"
     * passes.
     */
    public boolean validate() {
        boolean valid = true;

        String username = _userText.getText().toString();
        String password = _passwordText.getText().toString();

        if (username.isEmpty()) {
            _userText.setError("ingrese un nombre de usuario");
            valid = false;
        } else {
            _userText.setError(null);
        }

        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            _passwordText.setError("el password debe tener entre 4 y 10 caracteres alfanuméricos");
            valid = false;
        } else {
            _passwordText.setError(null);
        }

        return valid;
    }

    @Override
    public void resultado(HashMap<String, Object> response) {
        // Concatenating with "" turns a missing value into the text "null" rather than throwing.
        // For responsedata, Gson then reads "null" as a null map, which sends the login down the
        // offline branch.
        String metod = ""+response.get("responselistener");
        String result = ""+response.get("responsedata");
        Map<String, Object> map = new HashMap<String, Object>();
        Gson gson= new Gson();
        GsonBuilder gsonbuilder = new GsonBuilder();

        // dates arrive as epoch milliseconds
        JsonDeserializer<Date> dateDeserializer = new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        };
        gsonbuilder.registerTypeAdapter(Date.class, dateDeserializer);

        try {
            // map.getClass() is a plain HashMap, so values come back as Gson's default types, such
            // as String for "resultado" and "token".
            map = gsonbuilder.create().fromJson(result, map.getClass());
        } catch (JsonSyntaxException e) {
            // a body that is not a JSON object, such as an error page, counts as no answer
            map = null;
        }

        if(result.equalsIgnoreCase("")){

        }
        if(metod.equalsIgnoreCase("login")){
            String username = _userText.getText().toString();
            String password = _passwordText.getText().toString();
            // Built from what was typed, with the plain password replaced by its hash before
            // anything is stored.
            Usuario usuario = new Usuario();
            usuario.setUsername(username);
            usuario.setPassword(password);
            usuario.setRemember(remember.isChecked());

            if(map!= null){
                // Written as "ok".equals so that a missing "resultado" key counts as a failure
                // instead of throwing.
                if("ok".equals(map.get("resultado"))) {
                    usuario.setToken(""+map.get("token"));
                    // only a salted hash of the password is stored
                    usuario.setPassword(hashPassword(password, null));
                    boolean existeentity = false;
                    // The table name is the class name with its dots removed, and the row key is
                    // the full class name, so one user row is kept. The offline branch reads this
                    // same row back.
                    DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(), usuario.getClass().getName().replace(".",""));
                    EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(usuario.getClass().getName());
                    // A non-empty datastring means a row already exists; it is then updated
                    // through the id that was read, and added otherwise.
                    if(entity.getDatastring()!= null && !entity.getDatastring().equalsIgnoreCase("")){
                        existeentity = true;
                    }
                    entity.setDatastring(gson.toJson(usuario));
                    entity.setTimelocation(usuario.getClass().getName());
                    if(existeentity){
                        helperStoresincdat.updateEntitytoStore(entity);
                    }else{
                        helperStoresincdat.addEntitytoStore(entity);
                    }
                    onLoginSuccess();
                }else{
                    onLoginFailed();
                }
            }else{
                // offline: check against the locally stored user
                if(!isNetworkAvailable()){
                    DatabaseHandler helperStoresincdat = new DatabaseHandler(getApplicationContext(), usuario.getClass().getName().replace(".",""));
                    EntitytoStore entity = helperStoresincdat.getEntitytoStorefortime(usuario.getClass().getName());
                    if(entity.getDatastring()!= null && !entity.getDatastring().equalsIgnoreCase("")){
                        Usuario database = gson.fromJson(entity.getDatastring(), Usuario.class);
                        String stored = database.getPassword();
                        // a password stored before hashing, of at most 10 characters as validate
                        // allows, is compared as it is
                        boolean hashed = stored.length() > 10;
                        // A hashed stored value is re-derived from the typed password with the
                        // stored salt, so the strings match only for the same password. For
                        // example, a stored "salt:hash" of 69 characters is longer than 10 and
                        // takes this path.
                        if(usuario.getUsername().equals(database.getUsername()) && stored.equals(hashed ? hashPassword(usuario.getPassword(), stored) : usuario.getPassword())){
                            onLoginSuccess();
                        }else{
                            onLoginFailed();
                        }
                    }else{
                        onLoginFailed();
                    }
                }else{
                    // There is a network but no usable answer, so no offline check is made.
                    onLoginFailed();
                }
            }
        }
    }

    /**
     * The request failed, so no answer came: resultado then checks the stored user when offline,
     * and fails the login otherwise.
     */
    @Override
    public void Error(HashMap<String, Object> response, Exception error) {
        resultado(response);
    }

    /**
     * PBKDF2 of the password as "salt:hash" in Base64, with the salt of stored, or a new random
     * salt when stored is null.
     */
    private static String hashPassword(String password, String stored) {
        // 16 salt bytes give 24 Base64 characters and the 256-bit key gives 32 bytes, or 44
        // characters. "salt:hash" is therefore 69 characters long, always longer than the 10 that
        // validate allows for a plain password.
        byte[] salt = new byte[16];
        if (stored == null) {
            new SecureRandom().nextBytes(salt);
        } else {
            // Reuses the salt before the first ':' in stored, so the same password with the same
            // salt yields the same string.
            salt = Base64.decode(stored.substring(0, stored.indexOf(':')), Base64.NO_WRAP);
        }
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when no network is active, or when the active one is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
