/*
 * Plain mutable holder of string criteria and boolean flags, exposed both as public fields and
 * through matching getters and setters with no validation or other logic.
 */
package call.free.international.phone.callfree.module.realization.billing;

public class NumberParameter {

    /**
     * Fields are public, so direct access and the accessors see the same value; each accessor only
     * reads or writes its one field.
     */
    public String AreaCode;
    /**
     * This is the only field with a set default: true until setBeta(false). Every other boolean
     * starts false and every String starts null.
     */
    public boolean Beta = true;
    public String Contains;
    public String Country;
    /**
     * Kept as a String, so no numeric check is made on it here.
     */
    public String Distance;
    public boolean ExcludeAllAddressRequired;
    public boolean ExcludeForeignAddressRequired;
    public boolean ExcludeLocalAddressRequired;
    public String InLata;
    public String InPostalCode;
    public String InRateCenter;
    public String InRegion;
    public boolean MmsEnabled;
    public String NearLatLong;
    public String NearNumber;
    public boolean SmsEnabled;
    /**
     * This is the only field whose name starts lower-case; anything that maps fields by name sees
     * it exactly as written.
     */
    public String type;
    public boolean VoiceEnabled;

    
    /**
     * Each getter returns the stored reference as is, or null if it was never set.
     */
    public String getAreaCode() {
        return this.AreaCode;
    }

    public String getContains() {
        return this.Contains;
    }

    public String getCountry() {
        return this.Country;
    }

    public String getDistance() {
        return this.Distance;
    }

    public String getInLata() {
        return this.InLata;
    }

    public String getInPostalCode() {
        return this.InPostalCode;
    }

    public String getInRateCenter() {
        return this.InRateCenter;
    }

    public String getInRegion() {
        return this.InRegion;
    }

    public String getNearLatLong() {
        return this.NearLatLong;
    }

    public String getNearNumber() {
        return this.NearNumber;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Returns true for a freshly built instance unless Beta has been changed.
     */
    public boolean isBeta() {
        return this.Beta;
    }

    public boolean isExcludeAllAddressRequired() {
        return this.ExcludeAllAddressRequired;
    }

    public boolean isExcludeForeignAddressRequired() {
        return this.ExcludeForeignAddressRequired;
    }

    public boolean isExcludeLocalAddressRequired() {
        return this.ExcludeLocalAddressRequired;
    }

    public boolean isMmsEnabled() {
        return this.MmsEnabled;
    }

    public boolean isSmsEnabled() {
        return this.SmsEnabled;
    }

    public boolean isVoiceEnabled() {
        return this.VoiceEnabled;
    }

    /**
     * Each setter stores its argument as given, null or empty included, with no trimming or
     * checks; a later call overwrites an earlier one.
     */
    public void setAreaCode(String areaCode) {
        this.AreaCode = areaCode;
    }

    /**
     * Besides direct field assignment, this is the only way to clear the default of true.
     */
    public void setBeta(boolean beta) {
        this.Beta = beta;
    }

    public void setContains(String contains) {
        this.Contains = contains;
    }

    public void setCountry(String country) {
        this.Country = country;
    }

    public void setDistance(String distance) {
        this.Distance = distance;
    }

    public void setExcludeAllAddressRequired(boolean excludeAllAddressRequired) {
        this.ExcludeAllAddressRequired = excludeAllAddressRequired;
    }

    public void setExcludeForeignAddressRequired(boolean excludeForeignAddressRequired) {
        this.ExcludeForeignAddressRequired = excludeForeignAddressRequired;
    }

    public void setExcludeLocalAddressRequired(boolean excludeLocalAddressRequired) {
        this.ExcludeLocalAddressRequired = excludeLocalAddressRequired;
    }

    public void setInLata(String inLata) {
        this.InLata = inLata;
    }

    public void setInPostalCode(String inPostalCode) {
        this.InPostalCode = inPostalCode;
    }

    public void setInRateCenter(String inRateCenter) {
        this.InRateCenter = inRateCenter;
    }

    public void setInRegion(String inRegion) {
        this.InRegion = inRegion;
    }

    public void setMmsEnabled(boolean mmsEnabled) {
        this.MmsEnabled = mmsEnabled;
    }

    public void setNearLatLong(String nearLatLong) {
        this.NearLatLong = nearLatLong;
    }

    public void setNearNumber(String nearNumber) {
        this.NearNumber = nearNumber;
    }

    public void setSmsEnabled(boolean smsEnabled) {
        this.SmsEnabled = smsEnabled;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVoiceEnabled(boolean voiceEnabled) {
        this.VoiceEnabled = voiceEnabled;
    }

    
}
