package jp.co.welnono.ulizaplayer.net;

/**
 * The Class HttpUnauthorizedException.
 */
public class HttpUnauthorizedException extends HttpException
{

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new http unauthorized exception with status code 401.
     */
    public HttpUnauthorizedException()
    {
        super(401);
    }


    /**
     * Instantiates a new http unauthorized exception.
     * 
     * @param detailMessage
     *            the detail message
     */
    public HttpUnauthorizedException(String detailMessage)
    {
        super(detailMessage);
    }

    /**
     * Instantiates a new http unauthorized exception.
     * 
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public HttpUnauthorizedException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    /**
     * Instantiates a new http unauthorized exception.
     * 
     * @param throwable
     *            the throwable
     */
    public HttpUnauthorizedException(Throwable throwable)
    {
        super(throwable);
    }

}
