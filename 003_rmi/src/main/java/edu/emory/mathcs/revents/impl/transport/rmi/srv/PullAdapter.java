package edu.emory.mathcs.revents.impl.transport.rmi.srv;

import edu.emory.mathcs.revents.EventServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote pull interface for events, with support for exceptions on the service side
 * wrapped in {@link Result}.
 */
public interface PullAdapter extends Remote {
        /**
         * Pull remote events. How many events are returned largely depends on the implementation.
         * <p>
         * @param maxBatchSize a hint for the maximum number of events to receive
         * @param maxTimeout a hint for the maximum time to wait for an event.
         * @param lastBatch the id of the last batch the client got.
         * @return wrapped in Result.
         */
        public Result pullEvents(final int maxBatchSize, final long maxTimeout, long lastBatch)
            throws RemoteException;

        /**
         * Changes the remote infoset.
         * @return void (null for Result).
         */
        public Result subscribe(String topicPath, String id,
                          String scope, String selector)
               throws RemoteException;

        /**
         * Changes the remote infoset.
         * @return void (null for Result).
         */
         public Result terminateSubscription(String topicPath, String id)
               throws RemoteException;

        /**
         * Requests welcome events.
         * @return void (null for Result).
         */
         public Result requestWelcomeEvents(String topicPath, String id, long requestTag)
               throws RemoteException;

        /**
         * Stops all activity.
         * @return void (null for Result)
         */
         public Result close()
               throws RemoteException;



        /**
         * Exception wrapping class.
         */
        public static class Result implements Serializable
        {
            /**
            *  This can be null, possibly because exception occured at the
            *  server side.
            */
            public Object result;

             /**
             * This can be null. Holds the exception thrown at the server side,
             * rethrown on the client by {@link #getResult()}.
             */
            public ExceptionInfo exception;

            public Result(Object result, ExceptionInfo exception) {
                this.result = result;
                this.exception = exception;
            }

            public static Result forResult(Object result) {
                return result == null ? null : new Result(result, null);
            }

            public static Result forException(Throwable exception) {
                return new Result(null, new ExceptionInfo(exception));
            }

            public Object getResult() throws EventServiceException
            {
                if(exception != null) {
                   Throwable e;
                   try {
                        e = exception.getException();
                   } catch (ClassNotFoundException e1) {
                        throw new EventServiceException(exception.type + ": "
                         + exception.message, e1);
                   } catch (IOException e1) {
                       throw new EventServiceException(exception.type + ": "
                        + exception.message, e1);
                   }
                   if (e instanceof EventServiceException) {
                       throw (EventServiceException) e;
                   } else if (e instanceof RuntimeException) {
                       throw (RuntimeException) e;
                   } else if (e instanceof Error) {
                       throw (Error) e;
                   }
                        throw new EventServiceException("Exception occured at the server side",
                                e);
                } else
                  return result;
            }
        }


        public static class  ExceptionInfo implements Serializable
        {
            public String type;
            public String message;
            /**
             * Text representation of the original stack trace.
             */
            public String trace;
            public byte[] marshalledException;

            public ExceptionInfo(Throwable exception) {
                this.type = exception.getClass().getName();
                this.message = exception.getMessage();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                exception.printStackTrace(pw);
                this.trace = sw.toString();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(bos);
                    oos.writeObject(exception);
                    oos.close();
                    marshalledException = bos.toByteArray();
                } catch (IOException e) {
                    // Not serializable (e.g. a field or cause): getException reports that, and
                    // getResult falls back to the type and message.
                }
            }

            /**
             * Get the original exception
             */
            public Throwable getException() throws ClassNotFoundException, IOException {
                if(marshalledException == null) throw new NotSerializableException(type);
                ObjectInputStream ois = new ObjectInputStream(
                     new ByteArrayInputStream(marshalledException));
                return (Throwable)ois.readObject();
            }
        }
}
