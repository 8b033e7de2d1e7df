/*
 * Declares the sync contract each entity class fulfils: narrowing a server response, storing or
 * deleting lists locally, and checksumming stored rows against server objects.
 */
package ixdadex.hobotnica.com.ixdadex.domain;

import android.content.Context;

import java.util.List;

public abstract class BaseDomain<x extends BaseDomain> {

    public abstract ResponseDTO getResponseDTO(Object o);
    public abstract void updatestoreList(List<x> list, Context context);
    public abstract void deletestoreList(List<x> list, Context context);
    public  abstract String clientCheckSum(List<EntitytoStoreSync> lista);
    public  abstract String checkSumServer(List<x> lista);
}
