package com.ericsson.mmaps.util;

/**
 * Interface used by the DataLoader for sending back the given data to the caller.
 * This should be used by all that uses the DataLoader.
 */
public interface EventReceiver {
    /**
     * Method for receiving data from the DataLoader.
     * @param event special type of the given data like request the data as being image data.
     * @param id given id for the data, which is to be used to keep track of similar data.
     * @param tag a tag used to keep reference to the given data.
     * @param data the data that have been returned from the DataLoader.
     */
    void event(Object event, Object id, Object tag, Object data);

    /**
     * Method for receiving error data from the DataLoader.
     * @param event special type of the given data like request the data as being image data.
     * @param id given id for the data, which is to be used to keep track of similar data.
     * @param tag a tag used to keep reference to the given data.
     * @param message the error message describing the failure.
     */
    void error(Object event, Object id, Object tag, String message);

}
