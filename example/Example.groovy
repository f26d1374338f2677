// Example: what a caller of this module does (see README)
import galnoTor.services.LicenseManager

LicenseManager licenseManager = new LicenseManager()
try {
    licenseManager.checkLicense()
}
catch (Exception ex) {
    println ex.message
}
finally {
    licenseManager.close()
}
