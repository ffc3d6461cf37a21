/*
 * Holds the values of the email opt-out form as Struts bean properties, and checks during
 * validation that the submitted address belongs to an existing user. Status and error strings
 * start empty and are filled by callers through the setters. validate first runs the rules
 * declared for the form. It then counts useritem rows whose email matches the request's email
 * parameter, ignoring case. It adds a userNotExists message when no row matches or when the lookup
 * fails.
 */
package lorlelin.beans.d;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.ValidatorForm;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.StringFunctions;

/**
 * Contains form values for the email opt out form.
 */
public class OptOutForm extends ValidatorForm {
    
    /**
     * Stays -1 until setUserItemID is called.
     */
    private int userItemID = -1;
    /**
     * Filled by setEmail; validate does not read this field and takes the email straight from the
     * request parameters instead.
     */
    private String email = null;
    
    // Values left empty unless something was found.
    private String optoutSuccessful = "";
    /**
     * Exposed as the bean property dbError through getdbError and setdbError, not under the
     * field's own name.
     */
    private String OptOutBean = "";         // Database error
    private String emailEmpty = "";         // Error local to email field
    private String userItemIDInvalid = "";  // Error local to UserItemID field
    
    private String confirmPririTiaOptOut = "";
    private String cancelOptOut = "";
    
    private String encryptedEmail = "";
    
    private String verificationLink = "";
    
    public OptOutForm()
    {
        super();
    }

    // Get/set methods
    public int getUserItemID()
    {
        return this.userItemID;
    }
    
    public void setUserItemID( int theUserItemID )
    {
        this.userItemID = theUserItemID;
    }
    
    public String getEmail()
    {
        return this.email;
    }
    
    public void setEmail( String theEmail )
    {
        this.email = theEmail;
    }

    public String getOptoutSuccessful()
    {
        return optoutSuccessful;
    }
    
    public void setOptoutSuccessful(String isOptOutSuccessful)
    {
        this.optoutSuccessful = isOptOutSuccessful;
    }
    
    public String getdbError()
    {
        return OptOutBean;
    }
    
    public void setdbError(String hasDbError)
    {
        this.OptOutBean = hasDbError;
    }
    
    public String getEmailEmpty()
    {
        return emailEmpty;
    }
    
    public void setEmailEmpty(String isEmailEmpty)
    {
        this.emailEmpty = isEmailEmpty;
    }
    
    public String getUserItemIDInvalid()
    {
        return userItemIDInvalid;
    }
    
    public void setUserItemIDInvalid(String isUserItemIDInvalid)
    {
        this.userItemIDInvalid = isUserItemIDInvalid;
    }
    
    public String getConfirmPririTiaOptOut()
    {
        return confirmPririTiaOptOut;
    }
    
    /**
     * Writes cancelOptOut; despite the parameter's name, the confirm property is left unchanged.
     */
    public void setCancelOptOut( String theConfirmPririTiaOptOut )
    {
        this.cancelOptOut = theConfirmPririTiaOptOut;
    }

    public String getCancelOptOut()
    {
        return cancelOptOut;
    }
    
    /**
     * Writes confirmPririTiaOptOut, whatever the parameter is called.
     */
    public void setConfirmPririTiaOptOut( String theOptOutReverted )
    {
        this.confirmPririTiaOptOut = theOptOutReverted;
    }

    public String getEncryptedEmail()
    {
        return encryptedEmail;
    }
    
    /**
     * Stores the argument as encryptedEmail; verificationLink has its own setter.
     */
    public void setEncryptedEmail( String theEmailVerificationLink )
    {
        this.encryptedEmail = theEmailVerificationLink;
    }

    public String getVerificationLink()
    {
        return verificationLink;
    }
    
    public void setVerificationLink( String theVerificationLink )
    {
        this.verificationLink = theVerificationLink;
    }
    
    /**
     * Overrides the validate method in ValidatorForm
     */
    public ActionErrors validate( ActionMapping mapping , HttpServletRequest request )        
    {
        // The declared validator rules run first, so the user check below only adds to whatever
        // messages they produced.
        ActionErrors errors = super.validate( mapping, request );        
        
        // Falls back to an empty string when the parameter is absent, so a missing or blank email
        // skips the database lookup and adds no error.
        String email = lorlelin.servlet.util.RequestParams.getParameterString( "email", "", request );
        if( !StringFunctions.isEmpty( email ) )
        {
            // Check if user exists
            boolean userExists = false;
            Connection con = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try
            {
                con = ConnectionPools.getConnection();
                
                String sql = "select count(*) from useritem where upper(email) = upper(?)";
                
                ps = con.prepareStatement( sql );
                ps.setString( 1, email );
                rs = ps.executeQuery();
                
                // count(*) without grouping yields one row, and userExists becomes true only when
                // that count is above zero.
                if( rs != null && rs.next() != false )
                {                
                    // The user exists if any row matches the email
                    userExists = rs.getInt( 1 ) > 0;
                }
                
                rs.close();
                ps.close();
                // Resources are released here only on success; on any failure the catch block
                // releases all three through closeAndCatch.
                ConnectionPools.closeConnection( con );
                
            } // try
            catch( Throwable t )
            {
                // A failed lookup leaves userExists false, so a database error reaches the user as
                // an unknown address.
                t.printStackTrace();
                ConnectionPools.closeAndCatch( rs, ps, con );
            } // catch
                        
            if( userExists == false )
            {
                errors.add( "userNotExists", new ActionMessage( "emailoptout.noSuchUser" ) );
            } // if user not found
            
        } // if email address is not empty

        return errors;
    }
}
