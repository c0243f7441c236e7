/*
 * Sends one request to every connection in a map concurrently and gathers one result per
 * connection id. Each connection gets its own task. The tasks are submitted to a fixed pool with
 * one thread per connection. Finished futures are taken in the order they complete and matched
 * back to their task. Each outcome is wrapped in an InfoBaseExecuteCommandResult holding either
 * the response or the exception. The map passed to the constructor is kept by reference, so later
 * changes to it affect the next execute call.
 */
package com.soldetix.muse.factory.infobase.util.validator;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.request.InfoBaseXmlRequest;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.util.net.InfoBaseConnection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Concurrently executes a command on a list of connections and collects the result from each connection.
 */
public class InfoBaseCommandTasksExecutor {
    private Map<String, InfoBaseConnection> connections = null;
    private ICELog log = null;
    private static final String CLASS_NAME = "com.soldetix.muse.factory.infobase.util.validator.InfoBaseCommandTasksExecutor";

    public InfoBaseCommandTasksExecutor(Map<String, InfoBaseConnection> connections) {
        this.connections = connections;
    }

    /**
     * It creates a task for each connection and submits the tasks to a thread pool, then waits for all of them
     * to finish.
     *
     * @param request the {@link InfoBaseXmlRequest} sent to each connection
     * @param timeout the timeout used during execution. If it is not positive, the connection timeout is used.
     * @return the map which contains the result for each connection id
     */
    public Map<String, InfoBaseExecuteCommandResult> execute(InfoBaseXmlRequest request,
                                                            int timeout) {

        // A fixed pool cannot be built with zero threads, so an empty connection map returns an
        // empty result map before any pool exists.
        if (connections.isEmpty()) {
            return new LinkedHashMap<>();
        }
        //submit a task to each connection
        ExecutorService connectionPool = Executors.newFixedThreadPool(connections.size());
        // The completion service makes take() hand back futures as they finish instead of in
        // submission order.
        CompletionService<InfoBaseXmlResponse> pool = new ExecutorCompletionService<>(connectionPool);

        Map<String, InfoBaseExecuteCommandResult> responses = new LinkedHashMap<>();
        // Links each future to its task so a taken future can be traced back to its connection id
        // and request.
        Map<Future<InfoBaseXmlResponse>, InfoBaseExecuteCommandTask> futures =
                new LinkedHashMap<>();
        List<InfoBaseExecuteCommandTask> tasks = new ArrayList<>(connections.size());

        // create task for each connections
        for (String connectionID : connections.keySet()) {
            InfoBaseExecuteCommandTask task = new InfoBaseExecuteCommandTask(connectionID,
                    connections.get(connectionID),
                    request, timeout);
            tasks.add(task);
            log(ICELog.DEBUG, "Submit to execute command to " + task.getConnectionId());
            Future<InfoBaseXmlResponse> future = pool.submit(task);
            futures.put(future, task);
        }
        // wait for tasks to be finished
        Future<InfoBaseXmlResponse> completedFuture = null;
        InfoBaseExecuteCommandResult executeCommandResult = null;
        InfoBaseExecuteCommandTask finishedTask = null;
        // Each pass removes one finished future, so the loop runs once per submitted task, and
        // take() blocks until the next one completes.
        while (futures.size() > 0) {
            // These are reset each pass so the catch and finally blocks never reuse the previous
            // task's values.
            completedFuture = null;
            executeCommandResult = null;
            finishedTask = null;
            try {
                completedFuture = pool.take();
                finishedTask = futures.get(completedFuture);
                futures.remove(completedFuture);
                // The result is created before get() so that either catch block can attach an
                // exception to it.
                executeCommandResult = new InfoBaseExecuteCommandResult(
                        finishedTask.getConnectionId(),
                        finishedTask.getRequest(),
                        null,
                        null);
                InfoBaseXmlResponse result = completedFuture.get();
                // A null response leaves the result with neither response nor exception; the
                // finally block still stores it.
                if (result != null) {
                    log(ICELog.DEBUG, "Retrieved result from "
                            + finishedTask.getConnectionId() + " = " + result.toXMLString());
                    executeCommandResult.setResponse(result);
                    responses.put(finishedTask.getConnectionId(), executeCommandResult);
                }
            } catch (InterruptedException e) {
                log(ICELog.ERROR, "InterruptedException " + e.getMessage());
                if (executeCommandResult != null) {
                    executeCommandResult.setException(e);
                }
            } catch (ExecutionException e) {
                // get() wraps whatever call() threw, such as a MuseInfoBaseException, so the cause
                // is unwrapped. The wrapper itself is kept only when it has no cause.
                Throwable exception = e.getCause();
                if (exception == null) {
                    exception = e;
                }
                log(ICELog.ERROR, "An error occurred when execute task for [" + (finishedTask != null ? finishedTask.getConnectionId() : "")
                        + "]: " + exception.getMessage());
                if (executeCommandResult != null) {
                    executeCommandResult.setException(exception);
                }
            } finally {
                // Stores a result for every task whose future was taken, whether it succeeded or
                // failed. Map order therefore follows completion order, not connection order. If
                // take() itself is interrupted, no task is known and nothing is stored for that
                // pass.
                if (finishedTask != null) {
                    responses.put(finishedTask.getConnectionId(), executeCommandResult);
                }
            }
        }
        // shutdown current pool
        connectionPool.shutdown();
        log(ICELog.DEBUG, "Finish to execute tasks.");
        return responses;
    }

    public void setLog(ICELog log) {
        this.log = log;
    }

    /**
     * Logging is skipped silently until setLog provides a log.
     */
    private void log(int level, String message) {
        if (this.log != null) {
            log.log(level, CLASS_NAME, message);
        }
    }
}
