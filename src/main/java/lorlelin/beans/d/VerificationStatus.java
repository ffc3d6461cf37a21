package lorlelin.beans.d;

/**
 * Holder for the outcome of an email verification. Booleans default to false and strings to null
 * until set. Getters keep the "Is" prefix, so the bean properties are named
 * isVerificationSuccessful, isNewAccount and isPririTiaInstalled. The fields are package-private, so
 * classes in lorlelin.beans.d can read them directly.
 */
public class VerificationStatus {
    
    boolean isVerificationSuccessful;
    String verifiedEmail;
    String unverifiedEmail;
    boolean verifiedEmailExists;
    boolean authenticationFailed;
    boolean isNewAccount;
    boolean isPririTiaInstalled;
    
    public VerificationStatus()
    {
        
    }
    
    public boolean getIsVerificationSuccessful()
    {
        return isVerificationSuccessful;
    }
    
    public void setIsVerificationSuccessful( boolean isVerificationSuccessful )
    {
        this.isVerificationSuccessful = isVerificationSuccessful;
    }
    
    public String getVerifiedEmail()
    {
        return verifiedEmail;
    }
    
    public void setVerifiedEmail( String verifiedEmail )
    {
        this.verifiedEmail = verifiedEmail;
    }
    
    public String getUnverifiedEmail()
    {
        return unverifiedEmail;
    }
    
    public void setUnverifiedEmail( String unverifiedEmail )
    {
        this.unverifiedEmail = unverifiedEmail;
    }    
    
    public boolean getVerifiedEmailExists()
    {
        return verifiedEmailExists;
    }
    
    public void setVerifiedEmailExists( boolean verifiedEmailExists )
    {
        this.verifiedEmailExists = verifiedEmailExists;
    }

    public boolean getAuthenticationFailed()
    {
        return authenticationFailed;
    }
    
    public void setAuthenticationFailed( boolean authenticationFailed )
    {
        this.authenticationFailed = authenticationFailed;
    }
    
    
    public boolean getIsNewAccount()
    {
        return isNewAccount;
    }
    
    public void setIsNewAccount( boolean isNewAccount )
    {
        this.isNewAccount = isNewAccount;
    }
    
    public boolean getIsPririTiaInstalled()
    {
        return isPririTiaInstalled;
    }
    
    public void setIsPririTiaInstalled( boolean isPririTiaInstalled )
    {
        this.isPririTiaInstalled = isPririTiaInstalled;
    }
}
