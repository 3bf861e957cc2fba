/*
 * Serializable holder for a registration's contact details: eleven public string fields, each
 * paired with a getter and setter that read or write it directly without checks or conversion.
 * userEmail and emailAddress are separate fields that nothing here keeps in step.
 */
package welmeto.management;

import java.io.Serializable;

public class RegistrationInfo implements Serializable {
    /**
     * Fixed serial version, so serialized instances stay readable across builds as long as the
     * fields remain compatible.
     */
    private final static long serialVersionUID = 1;

    public String userName;
    public String userEmail;
    public String phoneNumber;
    public String companyName;
    public String emailAddress;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String postalCode;
    public String country;

    /**
     * JavaBeans introspection keeps the lower-case letter after get and set, so the property names
     * match the field names, such as userName.
     */
    public String getuserName()
    {
            return userName;
    }

    public void setuserName(String value)
    {
            userName = value;
    }

    public String getuserEmail()
    {
            return userEmail;
    }

    public void setuserEmail(String value)
    {
            userEmail = value;
    }

    public String getphoneNumber()
    {
            return phoneNumber;
    }

    public void setphoneNumber(String value)
    {
            phoneNumber = value;
    }

    public String getcompanyName()
    {
            return companyName;
    }

    public void setcompanyName(String value)
    {
            companyName = value;
    }

    public String getemailAddress()
    {
            return emailAddress;
    }

    public void setemailAddress(String value)
    {
            emailAddress = value;
    }

    public String getaddress1()
    {
            return address1;
    }

    public void setaddress1(String value)
    {
            address1 = value;
    }

    public String getaddress2()
    {
            return address2;
    }

    public void setaddress2(String value)
    {
            address2 = value;
    }

    public String getcity()
    {
            return city;
    }

    public void setcity(String value)
    {
            city = value;
    }

    public String getstate()
    {
            return state;
    }

    public void setstate(String value)
    {
            state = value;
    }

    public String getpostalCode()
    {
            return postalCode;
    }

    public void setpostalCode(String value)
    {
            postalCode = value;
    }
    
    public String getcountry()
    {
            return country;
    }

    public void setcountry(String value)
    {
            country = value;
    }
}
