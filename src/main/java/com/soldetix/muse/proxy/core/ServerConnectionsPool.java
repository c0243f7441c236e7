/*
 * Bundles one plain HTTP pool and one decrypted HTTPS pool of outbound connections so both can be
 * cleaned in one pass. Each Server creates one instance and registers it with the janitor as a
 * Cleanable, and clean evicts idle connections from both pools and logs a summary.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.protocol.http.cache.DecryptedHttpsPool;
import com.soldetix.muse.proxy.core.protocol.http.cache.HttpPool;
import com.soldetix.muse.proxy.util.Cleanable;

public class ServerConnectionsPool implements Cleanable{

    private HttpPool httpConnectionsPool = null;
    private DecryptedHttpsPool decryptedHttpsConnectionsPool = null;

    public ServerConnectionsPool(){
        this.httpConnectionsPool = new HttpPool();
        this.decryptedHttpsConnectionsPool = new DecryptedHttpsPool();
    }

    public HttpPool getHttpConnectionsPool(){
        return this.httpConnectionsPool;
    }

	public DecryptedHttpsPool getDecryptedHttpsConnectionsPool(){
        return this.decryptedHttpsConnectionsPool;
    }

    /**
     * Only positive counts are added, so a negative return from a pool does not reduce the totals.
     * A message is logged only when something was cleaned; for example, 2 HTTP and 1 HTTPS
     * connections cleaned with 4 left gives "Cleaned 3 idle connections with target sites.
     * Remained 4 connections with target sites."
     */
    public void clean(){

        int cleanedItems = 0;
        int remainedItems = 0;

        int cleanedHttpConnections = this.httpConnectionsPool.clean();
        if (cleanedHttpConnections > 0){
            cleanedItems += cleanedHttpConnections;
        }

        int remainedHttpConnections = this.httpConnectionsPool.getRemainingConectionsNumber();
        if (remainedHttpConnections > 0){
            remainedItems += remainedHttpConnections;
        }

        int cleanedDecryptedHttpsConnections = this.decryptedHttpsConnectionsPool.clean();
        if (cleanedDecryptedHttpsConnections > 0){
            cleanedItems += cleanedDecryptedHttpsConnections;
        }

        int remainedDecryptedHttpsConnections = this.decryptedHttpsConnectionsPool.getRemainingConectionsNumber();
        if (remainedDecryptedHttpsConnections > 0){
            remainedItems += remainedDecryptedHttpsConnections;
        }

        if (cleanedItems > 0){
            StringBuilder message = new StringBuilder();
            message.append("Cleaned ");
            if (cleanedItems == 1){
                message.append("1 idle connection with target site.");
            } else {
                message.append(cleanedItems).append(" idle connections with target sites.");
            }
            message.append(" Remained ");
            if (remainedItems == 1){
                message.append("1 connection with target site.");
            } else {
                message.append(remainedItems).append(" connections with target sites.");
            }
            MuseProxy.log(ICELog.NOTICE, this,  message.toString());
        }
    }

}
