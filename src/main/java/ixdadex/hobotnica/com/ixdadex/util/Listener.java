/*
 * Callback that receives either a result map or the request parameters with the exception.
 */
package ixdadex.hobotnica.com.ixdadex.util;

import java.util.HashMap;

public interface Listener {
    public void resultado(HashMap<String, Object> resultado);
    public void Error(HashMap<String,Object> parametros,Exception e);
}
