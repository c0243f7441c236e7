package com.soldetix.muse.factory.infobase.util.validator;

import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.request.InfoBaseXmlRequest;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.util.net.InfoBaseConnection;

import java.util.concurrent.Callable;

/**
 * Connection's command executor
 */
public class InfoBaseExecuteCommandTask implements Callable<InfoBaseXmlResponse> {

    /**
     * The connection id
     */
    private String connectionId = null;
    /**
     * the connection to server
     */
    private InfoBaseConnection connection = null;
    /**
     * The request to send to server
     */
    private InfoBaseXmlRequest request = null;

    /**
     * The timeout
     */
    private int timeout = 0;

    /**
     * A timeout of zero or less means each call uses the connection's own configured timeout.
     */
    public InfoBaseExecuteCommandTask(String connectionId, InfoBaseConnection connection,
                                      InfoBaseXmlRequest request,
                                      int timeout) {

        this.request = request;
        this.connection = connection;
        this.connectionId = connectionId;
        this.timeout = timeout;
    }

    /**
     * It executes the command on server using given request. If the task timeout is not positive,
     * the connection timeout is used.
     *
     * @return the response from server
     * @throws MuseInfoBaseException the error which occurs when  execute the command
     */
    @Override
    public InfoBaseXmlResponse call() throws MuseInfoBaseException {
        InfoBaseXmlResponse response = null;
        // The timeout is read at call time, so setTimeout after construction but before execution
        // changes which value is used.
        if (this.timeout > 0) {
            response = this.connection.executeCommand(request, timeout);
        } else {
            // Falls back to the timeout from the connection's TIMEOUT configuration entry.
            response = this.connection.executeCommand(request, connection.getTimeout());
        }
        // May be null when the connection returns no response; the executor then records a result
        // with no response and no exception.
        return response;
    }


    public InfoBaseConnection getConnection() {
        return connection;
    }

    public void setConnection(InfoBaseConnection connection) {
        this.connection = connection;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public InfoBaseXmlRequest getRequest() {
        return request;
    }

    public void setRequest(InfoBaseXmlRequest request) {
        this.request = request;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
