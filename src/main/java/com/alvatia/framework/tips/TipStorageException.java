/*
 * Signals a failure in loading, parsing or storing tips, usually with the underlying exception as
 * cause.
 */
package com.alvatia.framework.tips;

public class TipStorageException extends TipsException
{
    public TipStorageException(String detailMessage)
    {
        super(detailMessage);
    }

    public TipStorageException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
