/*
 * Checked exception that pairs an EntityError code with a message; the one-argument constructor
 * stores an empty message, so GetErrorMsg never returns null from it.
 */
package MitaRex.Persistence;

public class EntityException extends Exception
{
    private EntityError m_error;
    private String      m_msg;



    public EntityException( EntityError error )
    {
        m_error = error;
        m_msg   = "";
    }

    public EntityException( EntityError error, String msg )
    {
        m_error = error;
        m_msg   = msg;
    }

    public EntityError GetErrorCode()
    {
        return m_error;
    }

    public String GetErrorMsg()
    {
        return m_msg;
    }

}
