package call.free.international.phone.callfree.tools.dao.bean;

/**
 * A number split by CountryCodeHelper.parseDigitEntry: dialing code ("+44"), the rest of the
 * digits, and the country's flag and name. Fields no code matched stay null.
 */
public class DigitEntry {
    private String code;
    private String number;
    private String flagUnicode;
    private String countryName;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFlagUnicode() {
        return flagUnicode;
    }

    public void setFlagUnicode(String flagUnicode) {
        this.flagUnicode = flagUnicode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
