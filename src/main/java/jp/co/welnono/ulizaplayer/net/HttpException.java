package jp.co.welnono.ulizaplayer.net;

import java.io.IOException;

/**
 * An HTTP request that ended with an unexpected status.
 */
public class HttpException extends IOException
{

    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new http exception for the status code.
     *
     * @param statusCode
     *            the HTTP status code
     */
    public HttpException(int statusCode)
    {
        super("HTTP status " + statusCode);
    }

    public HttpException(String detailMessage)
    {
        super(detailMessage);
    }

    public HttpException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public HttpException(Throwable throwable)
    {
        super(throwable);
    }
}
